package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.UncheckedServiceException;

import java.util.function.Consumer;

/**
 * Represents an operation that accepts a single input argument and throws if any error occurs.
 * {@link #uncheck} wraps it into a {@link Consumer} that rethrows as an unchecked exception.
 */
@FunctionalInterface
public interface ThrowingConsumer<T,E extends Exception> {
	
	void accept(T t) throws E;
	 
	/**
	 * Lets a checked-exception lambda be used where a Consumer is required, for example in
	 * forEach.
	 */
	static <T> Consumer<T> uncheck(ThrowingConsumer<T, Exception> consumer) {
		return t -> {
			try {
				consumer.accept(t);
			} catch (Exception e) {
				// Every exception is wrapped, including unchecked ones, so callers see only
				// UncheckedServiceException.
				throw new UncheckedServiceException(e);
			}
		};
	}
}
