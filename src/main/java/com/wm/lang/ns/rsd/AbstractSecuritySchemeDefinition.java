package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * AbstractSecuritySchemeDefinition of the namespace model, as its callers use it.
 */
public class AbstractSecuritySchemeDefinition {
    private String type;

    public String getType() {
        return type;
    }
}
