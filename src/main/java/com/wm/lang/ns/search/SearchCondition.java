package com.wm.lang.ns.search;

/**
 * What to search for: a text (a name pattern, or a pipeline path), in node names, fields or both,
 * and for refactoring the node the change comes from.
 */
public class SearchCondition {

    public enum SearchStringType {
        NODE, FIELD, BOTH
    }

    private final String searchString;
    private final SearchStringType searchStringType;
    private Object sourceNode;
    private String originalPath;
    private String signatureType;

    public SearchCondition(String searchString, SearchStringType type) {
        this.searchString = searchString;
        this.searchStringType = type == null ? SearchStringType.BOTH : type;
    }

    public String getSearchString() {
        return searchString;
    }

    public SearchStringType getSearchStringType() {
        return searchStringType;
    }

    public Object getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(Object sourceNode) {
        this.sourceNode = sourceNode;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }
}
