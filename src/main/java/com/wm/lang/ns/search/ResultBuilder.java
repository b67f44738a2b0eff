/*
 * Collects a node name, package and type through chained setters, then passes them to the
 * package-private SearchResult constructor.
 */
package com.wm.lang.ns.search;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSType;

/**
 * Builds a SearchResult: ResultBuilder.searchResult().setNsName(..).setNodePackage(..).setType(..).build().
 */
public class ResultBuilder {

    private NSName nsName;
    private String nodePackage;
    private NSType type;

    /**
     * Private, so searchResult() is the only way to start a builder.
     */
    private ResultBuilder() {
    }

    public static ResultBuilder searchResult() {
        return new ResultBuilder();
    }

    public ResultBuilder setNsName(NSName nsName) {
        this.nsName = nsName;
        return this;
    }

    public ResultBuilder setNodePackage(String nodePackage) {
        this.nodePackage = nodePackage;
        return this;
    }

    public ResultBuilder setType(NSType type) {
        this.type = type;
        return this;
    }

    /**
     * Unset values reach the result as null; each call makes a new result.
     */
    public SearchResult build() {
        return new SearchResult(nsName, nodePackage, type);
    }
}
