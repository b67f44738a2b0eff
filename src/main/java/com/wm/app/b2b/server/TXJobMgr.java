package com.wm.app.b2b.server;

import java.util.Hashtable;

/**
 * The guaranteed-delivery job manager of the server: keeps the status of each transaction by
 * its transaction id.
 */
public class TXJobMgr {

    /** The status of a transaction the manager does not know. */
    public static final String UNKNOWN = "UNKNOWN";

    private static TXJobMgr gInstance;

    private final Hashtable<String, String> _status = new Hashtable<String, String>();

    private TXJobMgr() {
    }

    /** The server's job manager, created on first use. */
    public static synchronized TXJobMgr init() {
        if (gInstance == null) {
            gInstance = new TXJobMgr();
        }
        return gInstance;
    }

    /** The status of transaction tid, or UNKNOWN. */
    public String getStatus(String tid) {
        String s = (tid == null) ? null : _status.get(tid);
        return (s == null) ? UNKNOWN : s;
    }
}
