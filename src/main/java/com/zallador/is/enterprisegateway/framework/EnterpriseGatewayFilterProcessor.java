package com.zallador.is.enterprisegateway.framework;

import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;

/**
 * Applies one kind of filter to a request; a rejected request ends in EnterpriseGatewayException.
 */
public interface EnterpriseGatewayFilterProcessor {

    void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
            HttpHeader internalRequestHeader) throws EnterpriseGatewayException;
}
