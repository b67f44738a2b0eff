package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * The factory of the e-mail listeners; registered with WmRoot's listener manager at the start,
 * it brings back the e-mail ports that the packages' listeners.cnf keep (factoryKey "Email").
 */
public class EmailListenerFactory implements ListenerFactory {

    public static final String KEY = "Email";

    public String getKey() {
        return KEY;
    }

    public String getName() {
        return "Email Listener";
    }

    public ServerListenerIf createListener(Values properties) throws ServerListenerException {
        return new EmailListener(properties);
    }
}
