package com.wm.app.b2b.server.control;

import com.wm.control.ControlException;
import com.wm.control.IControl;
import com.wm.control.IControlStrategy;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The server-wide registry of control strategies, each kept under its identity, through which
 * the admin services reach the controlled pools and producers.
 */
public class ServerController {

    private static final ServerController INSTANCE = new ServerController();

    private final Map<String, IControlStrategy> _strategies = new LinkedHashMap<String, IControlStrategy>();

    private ServerController() {
    }

    public static ServerController getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a strategy under its identity; a strategy registered again under the same
     * identity replaces the earlier one.
     */
    public synchronized void register(IControl control) throws ControlException {
        if (!(control instanceof IControlStrategy)) {
            throw new ControlException(control == null ? "null" : control.getClass().getName());
        }
        _strategies.put(control.getIdentity(), (IControlStrategy) control);
    }

    public synchronized void unregister(IControl control) throws ControlException {
        if (control != null) {
            _strategies.remove(control.getIdentity());
        }
    }

    /** The strategy registered under identity, or null. */
    public synchronized IControlStrategy get(String identity) {
        return _strategies.get(identity);
    }

    /** The registered strategies, in registration order. */
    public synchronized Enumeration list() {
        return new Vector<IControlStrategy>(_strategies.values()).elements();
    }
}
