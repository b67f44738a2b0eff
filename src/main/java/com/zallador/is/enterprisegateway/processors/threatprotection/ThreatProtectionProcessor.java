/*
 * Contract for scanning a whole input stream, signalling a detected threat with the unchecked
 * ThreatDetectedRuntimeException.
 */
package com.zallador.is.enterprisegateway.processors.threatprotection;

import com.zallador.is.enterprisegateway.processors.threatprotection.exception.ThreatDetectedRuntimeException;

import java.io.InputStream;

public interface ThreatProtectionProcessor {
    void process(InputStream inputStream) throws ThreatDetectedRuntimeException;
}
