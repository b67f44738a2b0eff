package com.zallador.is.apigateway;

import com.wm.util.ServerException;

/** Raised when a request cannot be mediated for API Gateway, e.g. for an unknown registration alias. */
public class APIGException extends ServerException {

    private static final long serialVersionUID = 1L;

    public APIGException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }
}
