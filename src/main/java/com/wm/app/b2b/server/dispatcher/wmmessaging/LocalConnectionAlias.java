package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.data.IData;

/**
 * The alias of local publishing: documents go to the triggers of this server, without a
 * messaging server and without a client side queue. It is connected whenever it is enabled.
 */
public class LocalConnectionAlias extends ConnectionAlias {

    private volatile boolean _enabled = true;

    protected LocalConnectionAlias(IData data) throws Exception {
        super();
        super.init(data);
        setUseCSQ(false);
    }

    public TYPE getType() {
        return TYPE.LOCAL;
    }

    public void setEnabled(boolean enable) {
        _enabled = enable;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public boolean isConnected() {
        return _enabled;
    }

    public boolean canStart() {
        return _enabled;
    }

    protected void startConnection() throws Exception {
    }

    public void updateFromData(IData data) throws MessagingSubsystemException {
        setFromData(data);
    }

    public long getCSQCount() {
        return 0;
    }
}
