/*
 * Unchecked root of the threat exceptions, letting callers handle limit breaches and processing
 * failures in one catch.
 */
package com.zallador.is.enterprisegateway.processors.threatprotection.exception;

public class ThreatDetectedRuntimeException extends RuntimeException {
    public ThreatDetectedRuntimeException() {
        super();
    }

    public ThreatDetectedRuntimeException(Throwable throwable) {
        super(throwable);
    }
}
