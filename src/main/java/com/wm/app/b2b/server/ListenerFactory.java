package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * Makes the listeners of one protocol. A package registers its factory with ListenerAdmin;
 * ListenerManager uses it to bring back the listeners saved in the package's listeners.cnf
 * (their properties name the factory under "factoryKey").
 */
public interface ListenerFactory {

    /** The key that saved listeners name under "factoryKey" ("HTTP" for HTTP and HTTPS). */
    String getKey();

    /** The protocol's display name. */
    String getName();

    /** A listener for the saved properties. */
    ServerListenerIf createListener(Values properties) throws ServerListenerException;
}
