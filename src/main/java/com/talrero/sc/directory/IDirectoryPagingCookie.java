package com.talrero.sc.directory;

/**
 * The state of a paged search of one directory: the page size and how far the search has come.
 */
public interface IDirectoryPagingCookie {

    /** @param size the most results a search gives; -1 for no limit */
    void setPageSize(int size);

    int getPageSize();
}
