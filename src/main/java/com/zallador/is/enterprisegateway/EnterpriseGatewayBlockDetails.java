package com.zallador.is.enterprisegateway;

/**
 * A temporary block of an IP address ("*" for all addresses) by a denial of service filter: it
 * ends blockInterval minutes after it was made.
 */
public class EnterpriseGatewayBlockDetails {

    private final long blockInterval;
    private final String ipAddress;
    private final String limitBy;
    private final long unblockAt;

    public EnterpriseGatewayBlockDetails(long blockInterval, String ipAddress, String limitBy) {
        this.blockInterval = blockInterval;
        this.ipAddress = ipAddress;
        this.limitBy = limitBy;
        this.unblockAt = System.currentTimeMillis() + blockInterval * 60000L;
    }

    public long getBlockInterval() {
        return blockInterval;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getLimitBy() {
        return limitBy;
    }

    /** When the block ends, in milliseconds since the epoch. */
    public long getUnblockAt() {
        return unblockAt;
    }
}
