package com.wm.app.b2b.server.deployer.auto;

import com.wm.app.b2b.server.Server;
import com.wm.resources.AutoDeployMsgBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Map;

/**
 * Activates list of packages candidates which gets passed from AutoPackageDeployer including it's load order from SerialPackageLoader
 *
 * When 'watt.server.autodeploy.alwaysUseHotDeployment' server property is set to true, it enables hot deployment mode,
 * if it is not enabled by default and it activates one by one with hot deployment enabled. After auto deployment run
 * is completed, it disables the hot deployment. If it is enabled by default, then it neither enables nor disables it.
 */
public class PackageActivator implements Runnable {

    /**
     * Defaults to true when unset.
     */
    private static final String AUTODEPLOY_ALWAYS_USE_HOT_DEPLOYMENT = "watt.server.autodeploy.alwaysUseHotDeployment";

    private final String[] activationCandidatesInLoadOrder;

    // Holds actuall install response to clean up in case of activation failure for any of the packages
    private final Map<String, PackageServiceDelegate.InstallInvokeResult> activationCandidates;

    private final HotDeploymentServiceDelegate hotDeploymentServiceDelegate;
    private final PackageServiceDelegate packageServiceDelegate;

   PackageActivator(String[] activationCandidatesInLoadOrder, Map<String, PackageServiceDelegate.InstallInvokeResult> activationCandidates, String runAsUser) {
        this.activationCandidatesInLoadOrder = activationCandidatesInLoadOrder;
        this.activationCandidates = activationCandidates;
        hotDeploymentServiceDelegate = new HotDeploymentServiceDelegate();
        hotDeploymentServiceDelegate.setRunAsUser(runAsUser);
        packageServiceDelegate = new PackageServiceDelegate();
        packageServiceDelegate.setRunAsUser(runAsUser);
    }

    @Override
    public void run() {

        try {
            boolean alwaysUseHotDeployment = Config.getBooleanProperty(true, AUTODEPLOY_ALWAYS_USE_HOT_DEPLOYMENT);
            boolean isHotDeploymentEnabledByDefault = false;
            if (alwaysUseHotDeployment) {       // This is by default 'true'
                // enable hot deployment (if not enabled by default)
                isHotDeploymentEnabledByDefault = hotDeploymentServiceDelegate.enableHotDeployment();
            }

            try {
                // activation one by one
                for (String activationCandidate : activationCandidatesInLoadOrder) {
                    // Activation follows load order, and a failed package does not stop the remaining
                    // ones.
                    boolean activated = packageServiceDelegate.activate(activationCandidate);
                    if (!activated) {                   // clean up from replicate/archive
                        // Every load-order name is expected to be a key of activationCandidates; a
                        // missing one throws and ends the loop.
                        PackageServiceDelegate.InstallInvokeResult installInvokeResult = activationCandidates.get(activationCandidate);
                        ArchiveFileCleaner archiveFileCleaner = new ArchiveFileCleaner(installInvokeResult.getArchivedFileName());
                        archiveFileCleaner.invoke();
                    }
                }
            } finally {
                // Hot deployment is switched off again only when this run switched it on, even if an
                // exception occurred above.
                if (alwaysUseHotDeployment && !isHotDeploymentEnabledByDefault) {
                    // disable hot deployment (if it was not enabled by default)
                    hotDeploymentServiceDelegate.disableHotDeployment();
                }
            }

        } catch (Exception e) {
            JournalLogger.logError(AutoDeployMsgBundle.AUTO_DEPLOY_ERROR, 171, new Object[] { e.getMessage() });
            Server.logError(e);
        }
    }
}
