package com.zallador.is.monitor.api;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Entry point of the monitoring engine. The engine keeps the records it is given in memory, the
 * newest up to the configured number; records become visible to readers when the index is
 * refreshed. It takes records only while it is enabled in the server configuration and started.
 */
public final class API implements IMonitorAPI, IMonitorAdmin {

    private static final API INSTANCE = new API();

    private MonitorSettings settings = new MonitorSettings();
    private String serverId;
    private String clusterName;
    private long openedSince;
    private final List<IMonitorEventList> pending = new ArrayList<IMonitorEventList>();
    private final ArrayDeque<IMonitorEventList> records = new ArrayDeque<IMonitorEventList>();

    private API() {
    }

    public static IMonitorAPI get() {
        return INSTANCE;
    }

    public static IMonitorAdmin getAdmin() {
        return INSTANCE;
    }

    public synchronized boolean isEnabled() {
        return settings.isEnabled();
    }

    public synchronized MonitorSettings getSettings() {
        return settings;
    }

    public synchronized void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public synchronized void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public IMonitorEventList createEventList(long timestamp, String type) {
        return new MonitorEventList(timestamp, type);
    }

    public synchronized void insertData(IMonitorEventList record) throws StorageException {
        if (openedSince == 0)
            throw new StorageException("The monitoring engine is not started");
        if (serverId != null)
            record.setStringValue("serverId", serverId);
        if (clusterName != null)
            record.setStringValue("clusterName", clusterName);
        pending.add(record);
        if (pending.size() >= settings.getMaxRecords())
            refreshIndex();
    }

    public synchronized ISearchResults getPrometheusMetrics() {
        final List<ISearchResult> found = new ArrayList<ISearchResult>();
        for (IMonitorEventList record : records)
            if (record.getStoredProps().get("metricName") != null)
                found.add((ISearchResult) record);
        return new ISearchResults() {
            public int getStatus() {
                return 1;
            }

            public Iterator<ISearchResult> iterator() {
                return found.iterator();
            }

            public void close() {
                found.clear();
            }
        };
    }

    public synchronized void startEngine() {
        if (openedSince == 0 && settings.isEnabled())
            openedSince = System.currentTimeMillis();
    }

    public synchronized void stopEngine(boolean clear) {
        refreshIndex();
        openedSince = 0;
        if (clear)
            records.clear();
    }

    public synchronized long getOpenedSince() {
        return openedSince;
    }

    public synchronized void refreshIndex() {
        records.addAll(pending);
        pending.clear();
        while (records.size() > settings.getMaxRecords())
            records.removeFirst();
    }

    public synchronized void backToDefaultSettings() {
        settings = new MonitorSettings();
    }

    public synchronized void configure(IData settings) throws IOException {
        File dir = Server.getResources().getMonitorDir();
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "monitor.cnf"))) {
            new IDataXMLCoder().encode(out, settings);
        }
    }
}
