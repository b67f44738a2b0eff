/*
 * Per-token check on a tokenizer of type T that signals a breach by throwing.
 */
package com.zallador.is.enterprisegateway.processors.threatprotection;

import com.zallador.is.enterprisegateway.processors.threatprotection.exception.ThreatDetectedRuntimeException;

public interface ThreatProtector<T> {
    void consume(T tokenizer) throws ThreatDetectedRuntimeException;
}
