package wm.server;

import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.hotdeployment): the hot
 * deployment settings of HotDeploymentManager, as the auto deployer reads and edits them.
 */
public final class hotdeployment {

    /** Outputs enableHotDeployment, Timeout and AutoRecover (Yes/No). */
    public static void getHotDeploymentSettings(IData pipeline) {
        HotDeploymentManager m = HotDeploymentManager.getInstance();
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "enableHotDeployment", m.isEnableHotDeployment() ? "Yes" : "No");
        IDataUtil.put(c, "Timeout", Integer.toString(m.getHotDeploymentTimeout()));
        IDataUtil.put(c, "AutoRecover", m.isHotDeploymentAutoRecover() ? "Yes" : "No");
        c.destroy();
    }

    /** Sets the settings given: enableHotDeployment, Timeout (seconds) and AutoRecover (Yes/No). */
    public static void editHotDeploymentSettings(IData pipeline) {
        HotDeploymentManager m = HotDeploymentManager.getInstance();
        IDataCursor c = pipeline.getCursor();
        String enable = IDataUtil.getString(c, "enableHotDeployment");
        String timeout = IDataUtil.getString(c, "Timeout");
        String recover = IDataUtil.getString(c, "AutoRecover");
        c.destroy();
        if (enable != null) {
            m.setEnableHotDeployment("Yes".equalsIgnoreCase(enable));
        }
        if (timeout != null) {
            m.setHotDeploymentTimeout(Integer.parseInt(timeout.trim()));
        }
        if (recover != null) {
            m.setHotDeploymentAutoRecover("Yes".equalsIgnoreCase(recover));
        }
    }
}
