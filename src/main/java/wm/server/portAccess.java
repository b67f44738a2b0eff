package wm.server;

import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.portAccess) that the monitor
 * and the port deployer call: the service access settings of a port (input "port", the listener's
 * key) that PortManager checks and saves in the port's listeners.cnf. With type include every
 * service but the port's nodes is allowed, with exclude only its nodes.
 */
public final class portAccess {

    /** Outputs type and nodeList. */
    public static void getPort(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        String port = IDataUtil.getString(c, "port");
        IDataUtil.put(c, "type", PortManager.getType(port));
        IDataUtil.put(c, "nodeList", PortManager.getNodes(port));
        c.destroy();
    }

    /** Sets the port's type; a port without access settings gets them first. */
    public static void setType(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String port = IDataUtil.getString(c, "port");
        PortManager.addListener(port);
        done(c, PortManager.setType(port, IDataUtil.getString(c, "type")), "The access mode of port " + port);
    }

    /** Adds the nodes of "services" (one a line) to the port's nodes. */
    public static void addNodes(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String port = IDataUtil.getString(c, "port");
        String services = IDataUtil.getString(c, "services").trim();
        done(c, PortManager.addNodes(port, services.isEmpty() ? new String[0] : services.split("\\s*\\n\\s*")), "The nodes of port " + port);
    }

    /** Removes "node" from the port's nodes. */
    public static void deleteNode(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String port = IDataUtil.getString(c, "port");
        done(c, PortManager.deleteNode(port, IDataUtil.getString(c, "node")), "The nodes of port " + port);
    }

    /** Outputs message when the settings were saved, else refuses. */
    private static void done(IDataCursor c, boolean saved, String what) throws ServiceException {
        try {
            if (!saved) {
                throw new ServiceException(what + " could not be saved");
            }
            IDataUtil.put(c, "message", what + " saved");
        } finally {
            c.destroy();
        }
    }
}
