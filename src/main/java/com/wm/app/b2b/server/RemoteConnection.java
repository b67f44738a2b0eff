package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A connection to a remote server kept in a session ("$rcSession"): the remote server alias's
 * settings and state. SessionManager stores it in its IData form when the session is saved.
 */
public class RemoteConnection {

    private Values data = new Values();

    public RemoteConnection() {
    }

    /** The connection's settings and state as IData. */
    public IData getIData() {
        return data;
    }

    public void setIData(Values v) {
        data = v == null ? new Values() : v;
    }
}
