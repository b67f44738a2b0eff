/*
 * Blocks requests from listed mobile app versions by reading the User-Agent header. A missing
 * header is reported as an error at once. Otherwise each configured entry is tried in order. An
 * entry applies only when the agent mentions its device type and contains "appName/version". The
 * extracted version is compared with the configured one under the entry's condition, and the first
 * entry that matches reports an error and ends processing. relation turns the comparison result
 * into the message text for the condition.
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.MobileAppFilter;
import com.zallador.is.enterprisegateway.filters.MobileAppProperties;
import com.zallador.is.enterprisegateway.framework.Condition;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.i18n.MessageFormatter;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rejects requests from mobile application versions that the filter lists. The application, its
 * version and the device type are read from the User-Agent header, in which the application
 * appears as "name/version" and the device type by its name.
 */
public class MobileAppFilterProcessor implements EnterpriseGatewayFilterProcessor {

    private static final MobileAppFilterProcessor INSTANCE = new MobileAppFilterProcessor();
    private static final String USER_AGENT = "User-Agent";

    private MobileAppFilterProcessor() {
    }

    public static MobileAppFilterProcessor getInstance() {
        return INSTANCE;
    }

    public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
            HttpHeader internalRequestHeader) throws EnterpriseGatewayException {
        String agent = httpState.getReqHdr().getFieldValue(USER_AGENT);
        if (agent == null) {
            EnterpriseGatewayUtil.processError(filter,
                    MessageFormatter.format(BundleUtil.getString(bundle, "149.19"), new Object[] {USER_AGENT}), alertConfig);
            // Without a User-Agent there is nothing to match, so processing stops after the error.
            return;
        }
        String lowerAgent = agent.toLowerCase(Locale.ROOT);
        for (MobileAppProperties p : ((MobileAppFilter) filter).getProperties()) {
            // The device type is matched as a case-insensitive substring anywhere in the agent, so
            // "android" matches "Mozilla/5.0 (Linux; Android 13)".
            if (!lowerAgent.contains(p.getDeviceType().toLowerCase(Locale.ROOT))) {
                continue;
            }
            // Pattern.quote keeps regex characters in the app name literal. The group takes a
            // version that starts with a digit, followed by digits and dots, so "MyApp/2.10.3
            // (iOS)" gives "2.10.3". Only the first occurrence is used.
            Matcher m = Pattern.compile(Pattern.quote(p.getAppName()) + "/([0-9][0-9.]*)", Pattern.CASE_INSENSITIVE).matcher(agent);
            if (!m.find()) {
                continue;
            }
            String version = m.group(1);
            int result = EnterpriseGatewayUtil.compareVersions(p.getAppVersion(), version, p.getCondition());
            // A result of 0 or more counts as a match, and the same value is later read by
            // relation as a Condition ordinal. A negative result means this entry does not block
            // the request.
            if (result >= 0) {
                EnterpriseGatewayUtil.processError(filter, MessageFormatter.format(BundleUtil.getString(bundle, "149.20"),
                        new Object[] {version, relation(result), p.getAppVersion(), p.getAppName(), p.getDeviceType()}),
                        alertConfig);
                // The first matching entry ends the check, so later entries are not consulted.
                return;
            }
        }
    }

    /**
     * Maps a Condition ordinal to its message text. GREATER_THAN, LESS_THAN and NOT_EQUALS have
     * their own keys, and every other condition uses 149.21. The ordinal must lie within
     * Condition.values().
     */
    private static String relation(int conditionOrdinal) {
        Condition c = Condition.values()[conditionOrdinal];
        switch (c) {
            case GREATER_THAN:
                return BundleUtil.getString(bundle, "149.23");
            case LESS_THAN:
                return BundleUtil.getString(bundle, "149.22");
            case NOT_EQUALS:
                return BundleUtil.getString(bundle, "149.24");
            default:
                return BundleUtil.getString(bundle, "149.21");
        }
    }
}
