package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * The factory of the file polling listeners; registered with WmRoot's listener manager at the start,
 * it brings back the file polling ports saved in the packages' listeners.cnf (factoryKey "FilePolling").
 */
public class FilePollingListenerFactory implements ListenerFactory {

    public static final String KEY = "FilePolling";

    public String getKey() {
        return KEY;
    }

    public String getName() {
        return "File Polling Listener";
    }

    public ServerListenerIf createListener(Values properties) throws ServerListenerException {
        if (properties == null || properties.getNonEmptyString("monitorDir") == null) {
            throw new ServerListenerException("A saved file polling listener has no monitorDir");
        }
        return new FilePollingListener(properties);
    }
}
