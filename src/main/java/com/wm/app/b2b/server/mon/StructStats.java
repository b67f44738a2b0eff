package com.wm.app.b2b.server.mon;

import com.wm.data.IData;

/**
 * The server's current statistics (threads, memory, requests), as the statistics service reports them.
 */
public class StructStats {

    private final IData data;

    private StructStats(IData data) {
        this.data = data;
    }

    static StructStats create() throws ISMException {
        return new StructStats(Util.serviceInvoke(ISServer.svc_getStats, null));
    }

    /** The values as the service returned them. */
    public IData getData() {
        return data;
    }

    public String toString() {
        return String.valueOf(data);
    }
}
