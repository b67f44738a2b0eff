package com.zallador.is.enterprisegateway.framework;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;

import java.util.ResourceBundle;

/**
 * Applies one kind of filter to a request; a rejected request ends in EnterpriseGatewayException.
 */
public interface EnterpriseGatewayFilterProcessor {

    /** The messages of the enterprise gateway, for the failures the processors report. */
    ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");

    void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
            HttpHeader internalRequestHeader) throws EnterpriseGatewayException;
}
