package com.wm.app.b2b.server.mon;

import com.wm.data.IData;

/**
 * The server's remote invoke settings, as the settings service reports them.
 */
public class StructRIPInfo {

    private final IData data;

    private StructRIPInfo(IData data) {
        this.data = data;
    }

    static StructRIPInfo create() throws ISMException {
        return new StructRIPInfo(Util.serviceInvoke(ISServer.svc_getSettings, null));
    }

    /** The values as the service returned them. */
    public IData getData() {
        return data;
    }

    public String toString() {
        return String.valueOf(data);
    }
}
