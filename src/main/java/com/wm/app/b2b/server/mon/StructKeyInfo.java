package com.wm.app.b2b.server.mon;

import com.wm.data.IData;

/**
 * The server's licence key information, as the key information service reports it.
 */
public class StructKeyInfo {

    private final IData data;

    private StructKeyInfo(IData data) {
        this.data = data;
    }

    static StructKeyInfo create() throws ISMException {
        return new StructKeyInfo(Util.serviceInvoke(ISServer.svc_getKeyInfo, null));
    }

    /** The values as the service returned them. */
    public IData getData() {
        return data;
    }

    public String toString() {
        return String.valueOf(data);
    }
}
