/*
 * Reads and changes the server's hot deployment settings by invoking services in the
 * wm.server.hotdeployment namespace as the user named through setRunAsUser().
 * enableHotDeployment() checks the current Enable value and writes settings only when it is not
 * already "Yes". Its boolean result tells the caller whether to call disableHotDeployment()
 * afterwards to turn the setting back off.
 */
package com.wm.app.b2b.server.deployer.auto;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.resources.AutoDeployMsgBundle;
import com.wm.util.JournalLogger;

class HotDeploymentServiceDelegate {

    private static final String PACKAGES_IFC = "wm.server.hotdeployment";
    private static final String GET_SVC = "getHotDeploymentSettings";
    private static final String EDIT_SVC = "editHotDeploymentSettings";

    private static final String ENABLE_HOTDEPLOYMENT = "Enable";
    private static final String HOTDEPLOYMENT_TIMEOUT = "Timeout";
    private static final String HOTDEPLOYMENT_AUTORECOVER = "AutoRecover";

    private static final String YES = "Yes";
    private static final String NO = "No";

    private static final int DEFAULT_TIMEOUT = 60;

    private String runAsUser;

    /**
     * Enables hot deployment
     *
     * @return - true (if it is already enabled); false (if it is disabled by default & then enabled successfully)
     */
    boolean enableHotDeployment() throws Exception {
        // Returns true with no change when the setting is already on, so a caller disables
        // afterwards only after a false result.
        if (isHotDeploymentEnabledByDefault()) {
            JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_HOT_DEPLOYMENT_ALREADY_ENABLED, 171);
            return true;
        }

        JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_ENABLE_HOT_DEPLOYMENT, 171, new Object[] { DEFAULT_TIMEOUT, YES });
        editHotDeploymentSettings(true);
        return false;
    }

    /**
     * Invokes wm.server.hotdeployment:getHotDeploymentSettings to check if it is enabled by default
     */
    boolean isHotDeploymentEnabledByDefault() throws Exception {
        IData output = invokeService(PACKAGES_IFC, GET_SVC, IDataFactory.create());
        IDataCursor cursor = output.getCursor();
        final String enableHotDeployment = IDataUtil.getString(cursor, ENABLE_HOTDEPLOYMENT);
        // The comparison with "Yes" is case-sensitive, and a missing Enable value counts as not
        // enabled.
        return YES.equals(enableHotDeployment);
    }

    /**
     * Disables hot deployment (if not enabled by default, this is used to disable after auto deployment)
     */
    void disableHotDeployment() throws Exception {
        JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_DISABLE_HOT_DEPLOYMENT, 171);
        editHotDeploymentSettings(false);
    }

    /**
     * Edits hot deployment properties
     */
    void editHotDeploymentSettings(boolean enableHotDeployment) throws Exception {
        IDataMap input = new IDataMap();
        // Every edit rewrites all three settings: Timeout is always 60 and AutoRecover always Yes,
        // whatever they held before, even when disabling.
        input.put(ENABLE_HOTDEPLOYMENT,enableHotDeployment ? YES : NO);
        input.put(HOTDEPLOYMENT_TIMEOUT, String.valueOf(DEFAULT_TIMEOUT));
        input.put(HOTDEPLOYMENT_AUTORECOVER, YES);

        invokeService(PACKAGES_IFC, EDIT_SVC, input.getIData());
    }

    // Invoke a service
    private IData invokeService(String ifc, String svc, IData input) throws Exception {
        // Each call installs a fresh InvokeState on the current thread, with the run-as user,
        // before Service.doInvoke.
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser(getRunAsUser()));
        return Service.doInvoke(ifc, svc, input);
    }

    public String getRunAsUser() {
        return runAsUser;
    }

    public HotDeploymentServiceDelegate setRunAsUser(String runAsUser) {
        this.runAsUser = runAsUser;
        return this;
    }
}
