package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * OAuthFlow of the namespace model, as its callers use it.
 */
public class OAuthFlow {
    private java.util.List scopesList;

    public java.util.List getScopesList() {
        return scopesList;
    }
}
