package com.zallador.is.monitor.api;

import java.util.Iterator;

/**
 * The records a search of the monitoring engine found; status 1 when the search succeeded.
 */
public interface ISearchResults {

    int getStatus();

    Iterator<ISearchResult> iterator();

    void close();
}
