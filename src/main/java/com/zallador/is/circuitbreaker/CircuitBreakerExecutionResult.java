/*
 * Carries one guarded call's outcome from invokeService to the state handlers: the output on
 * success, otherwise timeout and counted-error flags and any caught exception.
 */
package com.zallador.is.circuitbreaker;

import com.wm.data.IData;

public class CircuitBreakerExecutionResult {
	
	protected IData output;
	protected boolean isTimedOut;
	protected boolean isError;
	protected Exception exception;
	
	protected  CircuitBreakerExecutionResult(IData output, boolean isTimedOut, boolean isError, Exception exception) {
		this.output = output;
		this.isTimedOut = isTimedOut;
		this.isError = isError;
		this.exception = exception;
	}
}
