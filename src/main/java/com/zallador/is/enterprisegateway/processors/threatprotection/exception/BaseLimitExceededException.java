/*
 * Unchecked exception recording which limit was breached, the size reached and the maximum; it
 * carries no cause.
 */
package com.zallador.is.enterprisegateway.processors.threatprotection.exception;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;

public class BaseLimitExceededException extends ThreatDetectedRuntimeException {
    private final int consumedSoFar;
    private final int maxAllowedSize;
    private final EnterpriseGatewayConstants.ThreatLimit threatLimit;

    public BaseLimitExceededException(EnterpriseGatewayConstants.ThreatLimit limitName, int consumedSoFar, int maxAllowedSize) {
        threatLimit = limitName;
        this.consumedSoFar = consumedSoFar;
        this.maxAllowedSize = maxAllowedSize;
    }

    @Override
    public String getMessage() {
        // With maximum 2 and 3 used, this is getLimitName() followed by " exceeded
        // MaxAllowedSize=2 Used=3".
        return threatLimit.getLimitName() + " exceeded MaxAllowedSize=" +
                maxAllowedSize + " Used=" + consumedSoFar;
    }
}
