package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * RequestBody of the namespace model, as its callers use it.
 */
public class RequestBody {
    private String content;

    public String getContent() {
        return content;
    }
}
