package com.pcbsys.nirvana.client;

import com.pcbsys.foundation.logger.storelogger.StoreLogConfigLevel;

/**
 * Stand-in for nConstants of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nConstants {

    private static int _clientLogLevel = 4;
    private static boolean _reconnectImmediately;
    private static long _reconnectInterval = 5000;
    private static long _eventWait = 60000;
    private static int _traceFolderLogSize;
    private static int _traceStoreLogSize;
    private static StoreLogConfigLevel _traceStoreLogLevel = StoreLogConfigLevel.OFF;
    private static String _traceStores;
    private static String _traceLoggerPath;

    private nConstants() {
    }

    public static synchronized void setClientLogLevel(int level) { _clientLogLevel = level; }
    public static synchronized int getClientLogLevel() { return _clientLogLevel; }
    public static synchronized void setReconnectImmediately(boolean on) { _reconnectImmediately = on; }
    public static synchronized void setReconnectInterval(long ms) { _reconnectInterval = ms; }
    public static synchronized long getReconnectInterval() { return _reconnectInterval; }
    /** How long (ms) a client waits for the realm's answer. */
    public static synchronized long getEVENTWAIT() { return _eventWait; }
    public static synchronized void setTraceFolderLogSize(int size) { _traceFolderLogSize = size; }
    public static synchronized void setTraceStoreLogSize(int size) { _traceStoreLogSize = size; }
    public static synchronized void setTraceStoreLogLevel(StoreLogConfigLevel level) { _traceStoreLogLevel = level; }
    public static synchronized void setTraceStores(String stores) { _traceStores = stores; }
    public static synchronized void setTraceLoggerPath(String path) { _traceLoggerPath = path; }
}
