package com.talrero.sc.directory;

/**
 * What a directory search looks for: names that contain the search string (any name when it is
 * null), at most a number of results, and the attributes to return (all when null).
 */
public class DirectorySearchQuery {

    private final String searchString;
    private final int maxResults;
    private final String[] attributes;

    public DirectorySearchQuery(String searchString, int maxResults, String[] attributes) {
        this.searchString = searchString;
        this.maxResults = maxResults;
        this.attributes = attributes;
    }

    public String getSearchString() {
        return searchString;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public String[] getAttributes() {
        return attributes;
    }

    /** Whether the name matches the search string, ignoring case. */
    public boolean matches(String name) {
        return searchString == null
                || (name != null && name.toLowerCase().contains(searchString.toLowerCase()));
    }
}
