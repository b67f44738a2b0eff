package com.zallador.is.cors;

import com.wm.app.b2b.server.HTTPState;

/**
 * The kind of a request as to cross-origin resource sharing: a preflight request (OPTIONS with
 * Access-Control-Request-Method), an actual cross-origin request (with Origin), or another one.
 */
public enum CORSType {
    PREFLIGHT,
    ACTUAL,
    OTHER;

    public static CORSType retrieve(HTTPState state) {
        if (state.getRequestFieldValue(CORSHeaders.REQUEST_ORIGIN.getValue()) == null) {
            return OTHER;
        }
        if ("OPTIONS".equalsIgnoreCase(state.getRequestTypeAsString())
                && state.getRequestFieldValue(CORSHeaders.REQUEST_ACCESS_METHOD.getValue()) != null) {
            return PREFLIGHT;
        }
        return ACTUAL;
    }
}
