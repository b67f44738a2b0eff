package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * OpenApiOAuth2Definition of the namespace model, as its callers use it.
 */
public class OpenApiOAuth2Definition {
    private OAuthFlows oauthflows;

    public OAuthFlows getOauthflows() {
        return oauthflows;
    }
}
