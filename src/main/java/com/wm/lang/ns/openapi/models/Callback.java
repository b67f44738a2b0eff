package com.wm.lang.ns.openapi.models;

import java.util.Map;

/** A callback of an OpenAPI operation: the path items it calls back, by runtime expression. */
public class Callback {

    private Map<String, PathItem> expressions;
    private Map<String, Object> extensions;

    public void setExpressions(Map<String, PathItem> expressions) {
        this.expressions = expressions;
    }

    public void setExtentions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }
}
