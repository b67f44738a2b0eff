/*
 * Wraps a failure met while inspecting content, such as a parse error, as its cause.
 */
package com.zallador.is.enterprisegateway.processors.threatprotection.exception;

public class ThreatProtectorProcessingException extends ThreatDetectedRuntimeException {
    public ThreatProtectorProcessingException(Throwable throwable) {
        super(throwable);
    }
}
