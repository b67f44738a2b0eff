package com.zallador.is.monitor.api;

import com.wm.data.IData;

import java.io.IOException;

/**
 * Administration of the monitoring engine: starting and stopping it.
 */
public interface IMonitorAdmin {

    boolean isEnabled();

    void startEngine();

    /** @param clear whether the stored records are dropped */
    void stopEngine(boolean clear);

    /** @return when the engine was started (ms since 1970), or 0 while it is stopped */
    long getOpenedSince();

    /** Makes the records stored so far visible to readers. */
    void refreshIndex();

    /** Drops settings changed at run time; the engine reads the server configuration again. */
    void backToDefaultSettings();

    /** Saves the collector's settings (maxResults, enabled and the rest) in the server's monitor.cnf. */
    void configure(IData settings) throws IOException;
}
