/*
 * Base for per-token limit checks: a subclass fixes the limit kind and maximum, then installs a
 * unit protector that reports sizes through consumeIncremental or consumeAbsolute, which throw
 * BaseLimitExceededException above the maximum. consume skips all work when the maximum is -1,
 * otherwise it delegates to the unit protector.
 */
package com.zallador.is.enterprisegateway.processors.threatprotection;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.is.enterprisegateway.processors.threatprotection.exception.BaseLimitExceededException;
import com.zallador.is.enterprisegateway.processors.threatprotection.exception.ThreatDetectedRuntimeException;
import com.zallador.is.enterprisegateway.processors.threatprotection.exception.ThreatProtectorProcessingException;

public abstract class BaseThreatProtector<T> implements ThreatProtector<T> {
    public static final int ALLOW_INFINITE = -1;
    protected final int maxAllowed;
    private int consumed = 0;
    private ThreatProtector<T> unitProtector;
    private final EnterpriseGatewayConstants.ThreatLimit limit;

    public BaseThreatProtector(EnterpriseGatewayConstants.ThreatLimit limit, int maxAllowed) {
        this.limit = limit;
        this.maxAllowed = maxAllowed;
    }

    public void setUnitProtector(ThreatProtector<T> unitProtector) {
        this.unitProtector = unitProtector;
    }

    /**
     * The total persists across calls and drops on a negative incr; with maximum 2, totals 1, 2, 3
     * throw on the third call with Used=3.
     */
    public void consumeIncremental(int incr) {
        consumed += incr;
        if (consumed > maxAllowed)
            throw new BaseLimitExceededException(limit, consumed, maxAllowed);
    }

    /**
     * The parameter shadows the field, so the running total is untouched; each call judges one
     * standalone value.
     */
    public void consumeAbsolute(int consumed) {
        if (consumed > maxAllowed)
            throw new BaseLimitExceededException(limit, consumed, maxAllowed);
    }

    @Override
    public void consume(T tokenizer) throws ThreatDetectedRuntimeException {
        if (maxAllowed == ALLOW_INFINITE) return;
        try {
            unitProtector.consume(tokenizer);
        } catch (ThreatDetectedRuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ThreatProtectorProcessingException(ex);
        }
    }
}
