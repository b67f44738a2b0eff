/*
 * Holds the denial-of-service settings of one rule and converts them to and from the IData form
 * that the configuration uses. setIData rejects non-positive numbers and unparsable ranges with
 * ValidationException. It keeps the trusted ranges twice, as normalized text and as a set of
 * CIDRRange objects. getIData writes the same values back under the same keys. clone gives the
 * copy its own range set.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.CIDRRange;
import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;

import java.net.UnknownHostException;
import java.util.HashSet;

/**
 * Limits the requests of one IP address, or of all together (limitBy IP or GLOBALIP): at most
 * maximumRequests within requestsPerSeconds seconds and inProgressRequests at once. When a limit is
 * exceeded the request is denied, and with the action Block the address is blocked for
 * blockInterval minutes. Addresses in the trusted ranges (one CIDR range a line) are not limited.
 */
public class DenialOfServiceFilter extends EnterpriseGatewayFilter implements Cloneable {

    public static final int DEFAULT_MAX_REQUESTS = 100;
    public static final int DEFAULT_BLOCK_INTERVAL = 60;
    public static final String DENY = "Deny";

    private String limitBy;
    /**
     * Requests allowed within maxRequestInterval seconds, stored under the MAX_REQUESTS key.
     */
    private int maxRequestsInInterval = DEFAULT_MAX_REQUESTS;
    private int maxRequestInterval = EnterpriseGatewayConstants.DEFAULT_INTERVAL;
    private int maxRequestInProgress = EnterpriseGatewayConstants.DEFAULT_IN_PROGRESS_REQUESTS;
    private String action = DENY;
    private int blockInterval = DEFAULT_BLOCK_INTERVAL;
    /**
     * The text form kept for getIData. setTrustedIPRange replaces it together with the parsed set,
     * so the two always describe the same ranges.
     */
    private String trustedIPRange = "";
    private HashSet<CIDRRange> trustedIPRangeSet = new HashSet<CIDRRange>();

    public DenialOfServiceFilter(String filterName, EnterpriseGatewayRule parentRule) {
        super(filterName, parentRule);
    }

    public String getLimitBy() {
        return limitBy;
    }

    public void setLimitBy(String limitBy) {
        this.limitBy = limitBy;
    }

    public int getMaxRequestsInInterval() {
        return maxRequestsInInterval;
    }

    /** In seconds. */
    public int getMaxRequestInterval() {
        return maxRequestInterval;
    }

    public int getMaxRequestInProgress() {
        return maxRequestInProgress;
    }

    /** Deny, or Block. */
    public String getAction() {
        return action;
    }

    /** In minutes. */
    public int getBlockInterval() {
        return blockInterval;
    }

    /**
     * Returns the filter's own set, not a copy.
     */
    public HashSet<CIDRRange> getTrustedIPRangeSet() {
        return trustedIPRangeSet;
    }

    public boolean isDefault() {
        // Default means disabled, with every limit at its default and no trusted range. limitBy is
        // not compared. The action is compared ignoring case, so "deny" also counts as default.
        return !isEnabled() && maxRequestsInInterval == DEFAULT_MAX_REQUESTS
                && maxRequestInterval == EnterpriseGatewayConstants.DEFAULT_INTERVAL
                && maxRequestInProgress == EnterpriseGatewayConstants.DEFAULT_IN_PROGRESS_REQUESTS
                && DENY.equalsIgnoreCase(action) && blockInterval == DEFAULT_BLOCK_INTERVAL
                && trustedIPRangeSet.isEmpty();
    }

    public IData getIData() {
        // Starts from the base form so that the filter name is included.
        IDataMap map = new IDataMap(super.getIData());
        map.put(EnterpriseGatewayConstants.IS_DOS_ENABLED, Boolean.valueOf(isEnabled()));
        map.put(EnterpriseGatewayConstants.LIMIT_BY, limitBy);
        map.put(EnterpriseGatewayConstants.MAX_REQUESTS, Integer.valueOf(maxRequestsInInterval));
        map.put(EnterpriseGatewayConstants.REQUESTS_PER_SECONDS, Integer.valueOf(maxRequestInterval));
        map.put(EnterpriseGatewayConstants.IN_PROGRESS_REQUESTS, Integer.valueOf(maxRequestInProgress));
        map.put(EnterpriseGatewayConstants.WHEN_LIMIT_EXCEEDS, action);
        map.put(EnterpriseGatewayConstants.BLOCK_INTERVAL, Integer.valueOf(blockInterval));
        map.put(EnterpriseGatewayConstants.TRUSTED_IP_RANGE, trustedIPRange);
        return map.getIData();
    }

    public void setIData(IData idata) throws ValidationException {
        super.setIData(idata);
        IDataMap map = new IDataMap(idata);
        // A missing enabled flag means disabled, not the current state.
        setEnabled(map.getAsBoolean(EnterpriseGatewayConstants.IS_DOS_ENABLED, Boolean.FALSE).booleanValue());
        // For the remaining keys, the current field value is the fallback when the key is missing.
        limitBy = map.getAsNonEmptyString(EnterpriseGatewayConstants.LIMIT_BY, limitBy);
        maxRequestsInInterval = positive(map, EnterpriseGatewayConstants.MAX_REQUESTS, maxRequestsInInterval);
        maxRequestInterval = positive(map, EnterpriseGatewayConstants.REQUESTS_PER_SECONDS, maxRequestInterval);
        maxRequestInProgress = positive(map, EnterpriseGatewayConstants.IN_PROGRESS_REQUESTS, maxRequestInProgress);
        action = map.getAsNonEmptyString(EnterpriseGatewayConstants.WHEN_LIMIT_EXCEEDS, action);
        blockInterval = positive(map, EnterpriseGatewayConstants.BLOCK_INTERVAL, blockInterval);
        setTrustedIPRange(map.getAsString(EnterpriseGatewayConstants.TRUSTED_IP_RANGE, ""));
    }

    /**
     * Reads an integer, using dflt when the key is absent. An unparsable value (the
     * RuntimeException) or a value of zero or less becomes a ValidationException that names the
     * key and the raw value. For example, "0" or "ten" under MAX_REQUESTS fails, while an absent
     * key keeps 100 on a new filter.
     */
    private static int positive(IDataMap map, String key, int dflt) throws ValidationException {
        Integer v;
        try {
            v = map.getAsInteger(key, Integer.valueOf(dflt));
        } catch (RuntimeException e) {
            throw new ValidationException("Invalid " + key + ": " + map.get(key));
        }
        if (v == null || v.intValue() <= 0) {
            throw new ValidationException("Invalid " + key + ": " + map.get(key));
        }
        return v.intValue();
    }

    private void setTrustedIPRange(String ranges) throws ValidationException {
        HashSet<CIDRRange> set = new HashSet<CIDRRange>();
        StringBuilder text = new StringBuilder();
        for (String line : ranges.split("[\\r\\n,]+")) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            try {
                set.add(new CIDRRange(line));
            } catch (UnknownHostException | IllegalArgumentException e) {
                throw new ValidationException("Invalid trusted IP range: " + line);
            }
            // Rejoins the trimmed entries with NEWLINE, so the stored text is the normalized list
            // without blank lines.
            if (text.length() > 0) {
                text.append(EnterpriseGatewayConstants.NEWLINE);
            }
            text.append(line);
        }
        trustedIPRange = text.toString();
        trustedIPRangeSet = set;
    }

    public DenialOfServiceFilter clone() throws CloneNotSupportedException {
        DenialOfServiceFilter copy = (DenialOfServiceFilter) super.clone();
        // super.clone copies fields shallowly, so a new set keeps the copy's ranges independent.
        // The CIDRRange objects themselves are shared.
        copy.trustedIPRangeSet = new HashSet<CIDRRange>(trustedIPRangeSet);
        return copy;
    }
}
