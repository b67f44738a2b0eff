package com.zallador.is.apigateway;

import com.wm.app.b2b.server.APIGInvokeDecider;
import com.wm.app.b2b.server.HTTPState;

/**
 * <h1>com.zallador.is.apigateway.APIGInvokeDeciderImpl</h1>
 * Implementation of {@link APIGInvokeDecider}
 * <p/>
 * Note that this implementation natively allows access via the API Gateway.
 */
public class APIGInvokeDeciderImpl implements APIGInvokeDecider {
    /**
     * Determines if resource should be forwarded to API Gateway.
     * @param httpState contains details on the request made
     * @return  true if the request should be forwarded to the API Gateway, false otherwise
     */
    @Override
    public boolean isAPIGInvoke(HTTPState httpState) {
        return true;
    }
}
