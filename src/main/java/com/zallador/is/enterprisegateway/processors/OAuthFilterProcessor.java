/*
 * Requires an OAuth bearer token. The request passes only when its Authorization header, after
 * trimming, starts with "Bearer " in any letter case; otherwise an error is reported through
 * EnterpriseGatewayUtil.processError. The token after the prefix is not examined.
 */
package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.i18n.MessageFormatter;


/** Rejects a request that carries no OAuth bearer token in its Authorization header. */
public class OAuthFilterProcessor implements EnterpriseGatewayFilterProcessor {

    private static final OAuthFilterProcessor INSTANCE = new OAuthFilterProcessor();

    private OAuthFilterProcessor() {
    }

    public static OAuthFilterProcessor getInstance() {
        return INSTANCE;
    }

    public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
            HttpHeader internalRequestHeader) throws EnterpriseGatewayException {
        String auth = httpState.getReqHdr().getFieldValue("Authorization");
        // regionMatches with ignoreCase compares the first 7 characters. So "bearer abc" passes,
        // while "Bearer" alone, "Basic xyz" and any header shorter than 7 characters after
        // trimming fail.
        if (auth == null || !auth.trim().regionMatches(true, 0, "Bearer ", 0, 7)) {
            EnterpriseGatewayUtil.processError(filter, MessageFormatter.format(BundleUtil.getString(bundle, "149.16")), alertConfig);
        }
    }
}
