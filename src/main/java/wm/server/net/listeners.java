package wm.server.net;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.Values;

/**
 * Services of the server's system package WmRoot (interface wm.server.net.listeners) that the port
 * deployer calls: a package's listener (input "listenerKey" and "pkg") looked up, disabled, added
 * or replaced through ListenerAdmin and the listener factory its properties name ("factoryKey"),
 * saved in the package's listeners.cnf.
 */
public final class listeners {

    /** The pipeline's values that steer the deploy and are no property of the listener. */
    private static final String[] NOT_PROPERTIES = {"listenerKey", "oldPkg", "operation", "enable", "validatePortAlias", "access"};

    /** Outputs the listener's properties (factoryKey among them); nothing for an unknown listener. */
    public static void getListener(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        ServerListenerIf l = ListenerAdmin.getListener(IDataUtil.getString(c, "listenerKey"), IDataUtil.getString(c, "pkg"));
        if (l != null) {
            IDataUtil.merge(l.getProperties(), pipeline);
        }
        c.destroy();
    }

    /** Stops the listener and saves it disabled. */
    public static void disableListener(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String pkg = IDataUtil.getString(c, "pkg");
        ServerListenerIf l = existing(IDataUtil.getString(c, "listenerKey"), pkg);
        try {
            if (l.isListening()) {
                l.stopListening();
            }
            l.setEnabled(false);
            ListenerAdmin.updateListener(l, l.getPackage());
            IDataUtil.put(c, "message", "Listener " + l.getKey() + " disabled");
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /**
     * Adds the listener of the pipeline's properties to package "pkg", with the access settings
     * that the bootstrapped primary port gets; outputs its listenerKey.
     */
    public static void addListener(IData pipeline) throws ServiceException {
        ServerListenerIf l = create(pipeline);
        try {
            ListenerAdmin.registerListener(l, l.getPackage());
            PortManager.addPort(l.getKey(), null, false);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        started(pipeline, l, "listenerKey", "added");
    }

    /** Replaces listener "listenerKey" of "oldPkg" (else "pkg") by one of the pipeline's properties; outputs newlistenerKey. */
    public static void updateListener(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String oldPkg = IDataUtil.getString(c, "oldPkg");
        oldPkg = oldPkg != null ? oldPkg : IDataUtil.getString(c, "pkg");
        ServerListenerIf old = existing(IDataUtil.getString(c, "listenerKey"), oldPkg);
        c.destroy();
        ServerListenerIf l = create(pipeline);
        try {
            ListenerAdmin.reregisterListener(old, oldPkg, l, l.getPackage());
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        started(pipeline, l, "newlistenerKey", "updated");
    }

    /**
     * Service wm.server.net:changeIPAccessType (its node names this class, as no class can be named
     * as the package wm.server.net): sets the listener's IP access mode from "newtype" (global uses
     * the server's setting, include denies the listed hosts, exclude allows only them) and saves it.
     */
    public static void changeIPAccessType(IData pipeline) throws ServiceException {
        changeAccess(pipeline, (l, c) -> {
            String type = IDataUtil.getString(c, "newtype");
            if ("global".equals(type)) {
                l.setIPAccessMode(ServerListenerIf.IPACCESS_MODE_UNDEFINED);
            } else if ("include".equals(type)) {
                l.setIPAccessMode(ServerListenerIf.IPACCESS_MODE_DENY);
            } else if ("exclude".equals(type)) {
                l.setIPAccessMode(ServerListenerIf.IPACCESS_MODE_ALLOW);
            } else {
                throw new ServiceException("Unknown IP access type " + type);
            }
            return "The IP access type of listener " + l.getKey() + " saved";
        });
    }

    private static ServerListenerIf existing(String key, String pkg) throws ServiceException {
        ServerListenerIf l = ListenerAdmin.getListener(key, pkg);
        if (l == null) {
            throw new ServiceException("No listener " + key + " in package " + pkg);
        }
        return l;
    }

    /** A listener of the pipeline's properties, made by the factory that they name. */
    private static ServerListenerIf create(IData pipeline) throws ServiceException {
        Values props = Values.use(pipeline).copy();
        for (String key : NOT_PROPERTIES) {
            props.remove(key);
        }
        ListenerFactory fac = ListenerAdmin.getFactory(props.getString("factoryKey"));
        if (fac == null) {
            throw new ServiceException("No listener factory " + props.getString("factoryKey"));
        }
        try {
            return fac.createListener(props);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Starts an enabled listener that was registered; outputs its key and a message that tells whether it listens. */
    private static void started(IData pipeline, ServerListenerIf l, String keyName, String done) throws ServiceException {
        if (ListenerAdmin.getListener(l.getKey(), l.getPackage()) != l) {
            throw new ServiceException("Listener " + l.getKey() + " is not " + done + ": its port alias is not unique");
        }
        String message = "Listener " + l.getKey() + " " + done;
        if (l.isEnabled()) {
            try {
                l.startListening();
            } catch (Exception e) {
                message += "; it cannot start: " + e.getMessage();
            }
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, keyName, l.getKey());
        IDataUtil.put(c, "message", message);
        c.destroy();
    }

    /** Stops the listener and removes it from its package's listeners.cnf; outputs message. */
    public static void deleteListener(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String pkg = IDataUtil.getString(c, "pkg");
        ServerListenerIf l = existing(IDataUtil.getString(c, "listenerKey"), pkg);
        try {
            ListenerAdmin.unregisterListener(l, pkg);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        IDataUtil.put(c, "message", "Listener " + l.getKey() + " deleted");
        c.destroy();
    }

    /** Outputs listeners: the properties of each listener, with its key, pkg and protocol. */
    public static void listListeners(IData pipeline) {
        ServerListenerIf[] all = ListenerAdmin.listListeners();
        Values[] list = new Values[all == null ? 0 : all.length];
        for (int i = 0; i < list.length; i++) {
            list[i] = all[i].getProperties().copy();
            list[i].put("key", all[i].getKey());
            list[i].put("pkg", all[i].getPackage());
            list[i].put("protocol", all[i].getProtocol());
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "listeners", list);
        c.destroy();
    }

    /**
     * Service wm.server.net:ipRuleAdd (its node names this class): adds the hosts of "allow" or
     * "deny" (comma separated) to the listener's allow or deny list and saves it.
     */
    public static void ipRuleAdd(IData pipeline) throws ServiceException {
        changeAccess(pipeline, (l, c) -> {
            String allow = IDataUtil.getString(c, "allow");
            boolean isAllow = allow != null;
            String hosts = isAllow ? allow : IDataUtil.getString(c, "deny");
            l.setAccessList(hosts == null ? null : hosts.split(","), isAllow);
            return "The " + (isAllow ? "allow" : "deny") + " list of listener " + l.getKey() + " saved";
        });
    }

    /**
     * Service wm.server.net:ipHostListServiceAdd (its node names this class): the service that
     * lists the allowed ("allowListService", "allowListServiceInterval") or denied hosts
     * ("denyListService", "denyListServiceInterval") of the listener, saved.
     */
    public static void ipHostListServiceAdd(IData pipeline) throws ServiceException {
        changeAccess(pipeline, (l, c) -> {
            String allow = IDataUtil.getString(c, "allowListService");
            boolean isAllow = allow != null;
            l.setHostListService(isAllow ? allow : IDataUtil.getString(c, "denyListService"), isAllow);
            l.setHostListServiceInterval(IDataUtil.getString(c, isAllow ? "allowListServiceInterval" : "denyListServiceInterval"), isAllow);
            return "The host list service of listener " + l.getKey() + " saved";
        });
    }

    private interface AccessChange {
        /** Changes the listener's access settings from the pipeline's values; answers the message. */
        String apply(ServerListenerIf l, IDataCursor pipeline) throws ServiceException;
    }

    /** The change made on listener "listenerKey" of "pkg", saved; outputs its message. */
    private static void changeAccess(IData pipeline, AccessChange change) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String pkg = IDataUtil.getString(c, "pkg");
        ServerListenerIf l = existing(IDataUtil.getString(c, "listenerKey"), pkg);
        try {
            String message = change.apply(l, c);
            ListenerAdmin.updateListener(l, pkg);
            IDataUtil.put(c, "message", message);
        } finally {
            c.destroy();
        }
    }

    /**
     * Service wm.server.net:ipRuleList (its node names this class): outputs the listener's IP access
     * "type" (include, exclude or global) and its "deny" (include) or "allow" (exclude) list; for
     * listenerKey "global" the server's watt.server.hostAccessMode and its watt.server.hostDeny or
     * watt.server.hostAllow list.
     */
    public static void ipRuleList(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String key = IDataUtil.getString(c, "listenerKey");
        String type;
        String[] list;
        if ("global".equals(key)) {
            type = Config.getProperty("include", "watt.server.hostAccessMode");
            String hosts = Config.getProperty("include".equals(type) ? "watt.server.hostDeny" : "watt.server.hostAllow");
            list = hosts == null ? null : hosts.split(",");
        } else {
            ServerListenerIf l = existing(key, IDataUtil.getString(c, "pkg"));
            int mode = l.getIPAccessMode();
            type = mode == ServerListenerIf.IPACCESS_MODE_DENY ? "include" : mode == ServerListenerIf.IPACCESS_MODE_ALLOW ? "exclude" : "global";
            list = "global".equals(type) ? null : l.getAccessList(!"include".equals(type));
        }
        IDataUtil.put(c, "type", type);
        if (list != null) {
            IDataUtil.put(c, "include".equals(type) ? "deny" : "allow", list);
        }
        c.destroy();
    }
}
