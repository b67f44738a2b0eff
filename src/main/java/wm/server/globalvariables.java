package wm.server;

import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.data.IData;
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
}
