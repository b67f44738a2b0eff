package wm.server.net;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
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

    /** Adds the listener of the pipeline's properties to package "pkg"; outputs its listenerKey. */
    public static void addListener(IData pipeline) throws ServiceException {
        ServerListenerIf l = create(pipeline);
        try {
            ListenerAdmin.registerListener(l, l.getPackage());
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
        IDataCursor c = pipeline.getCursor();
        String pkg = IDataUtil.getString(c, "pkg");
        String type = IDataUtil.getString(c, "newtype");
        ServerListenerIf l = existing(IDataUtil.getString(c, "listenerKey"), pkg);
        if ("global".equals(type)) {
            l.setIPAccessMode(ServerListenerIf.IPACCESS_MODE_UNDEFINED);
        } else if ("include".equals(type)) {
            l.setIPAccessMode(ServerListenerIf.IPACCESS_MODE_DENY);
        } else if ("exclude".equals(type)) {
            l.setIPAccessMode(ServerListenerIf.IPACCESS_MODE_ALLOW);
        } else {
            c.destroy();
            throw new ServiceException("Unknown IP access type " + type);
        }
        ListenerAdmin.updateListener(l, pkg);
        IDataUtil.put(c, "message", "The IP access type of listener " + l.getKey() + " saved");
        c.destroy();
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
}
