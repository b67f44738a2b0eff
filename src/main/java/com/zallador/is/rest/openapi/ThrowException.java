package com.zallador.is.rest.openapi;

/**
 * Represents an operation that accepts a single input argument, returns no result
 * and may throw a checked exception.
 */
@FunctionalInterface
interface ThrowException<T, E extends Exception> {

	/**
	 * Same shape as Consumer.accept, but declared to throw E.
	 */
	void accept(T t) throws E;

}
