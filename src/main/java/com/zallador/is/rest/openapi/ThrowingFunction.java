package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.UncheckedServiceException;

import java.util.function.Function;

/**
 * A function that may throw a checked exception, for use where a java.util.function.Function is
 * needed (e.g. Optional.map): uncheck() wraps the checked exception in an
 * UncheckedServiceException.
 */
@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {

    R apply(T t) throws E;

    static <T, R, E extends Exception> Function<T, R> uncheck(ThrowingFunction<T, R, E> f) {
        return t -> {
            try {
                return f.apply(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new UncheckedServiceException(e);
            }
        };
    }
}
