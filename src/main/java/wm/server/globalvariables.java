package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.globalvariables) that the
 * deployer calls: the global variables of this server.
 */
public final class globalvariables {

    /** Output globalVariables: one record per variable (key, value, isSecure). */
    public static void listGlobalVariables(IData pipeline) {
        IDataUtil.merge(GlobalVariablesManager.getInstance().getGlobalVariables(), pipeline);
    }

    /** Inputs key, value, isSecure ("true" for a secure value): a new variable; outputs status and message. */
    public static void addGlobalVariable(IData pipeline) throws ServiceException {
        save(pipeline, false);
    }

    /** The inputs of addGlobalVariable: an existing variable changed. */
    public static void editGlobalVariable(IData pipeline) throws ServiceException {
        save(pipeline, true);
    }

    private static void save(IData pipeline, boolean replace) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String key = IDataUtil.getString(c, "key");
        try {
            boolean done = GlobalVariablesManager.getInstance().saveGlobalVariable(key, IDataUtil.getString(c, "value"),
                    IDataUtil.getBoolean(c, "isSecure"), replace);
            IDataUtil.put(c, "status", done ? "Success" : "Error");
            IDataUtil.put(c, "message", "Global variable " + key + (done ? " saved" : replace ? " does not exist" : " already exists"));
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Input key: the variable removed; outputs message. */
    public static void removeGlobalVariable(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String key = IDataUtil.getString(c, "key");
        try {
            boolean done = GlobalVariablesManager.getInstance().removeGlobalVariable(key);
            IDataUtil.put(c, "message", "Global variable " + key + (done ? " removed" : " does not exist"));
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }
}
