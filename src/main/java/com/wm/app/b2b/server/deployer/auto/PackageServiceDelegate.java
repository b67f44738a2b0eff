/*
 * Wraps the wm.server.packages services that auto deploy uses: listing deployable files,
 * installing one file and activating one package. Each service is invoked as the configured run-as
 * user on a fresh InvokeState. getInstallCandidates() passes each listed file through a
 * DirtyReadChecker, leaving out files whose size is still changing under the replicate autodeploy
 * directory. install() turns the service output into an InstallInvokeResult, which
 * AutoPackageDeployer and PackageActivator later read for the package name and the archived file
 * to delete on failure. activate() reduces the service output to a boolean.
 */
package com.wm.app.b2b.server.deployer.auto;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.resources.AutoDeployMsgBundle;
import com.wm.util.JournalLogger;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;

class PackageServiceDelegate {

    private static final String PACKAGES_IFC = "wm.server.packages";
    private static final String LIST_SVC = "packageListForAutoDeploy";
    private static final String INSTALL_SVC = "packageInstall";
    private static final String ACTIVATE_SVC = "packageActivate";

    /**
     * Created once per delegate; it reads its interval and retry settings from server
     * configuration in its own constructor.
     */
    private DirtyReadChecker dirtyReadChecker;
    private String runAsUser;

    PackageServiceDelegate() {
        dirtyReadChecker = new DirtyReadChecker();
    }

    static String getTargetDir() {
        return  Server.getResources().getReplicateInDir().getAbsolutePath();
    }

    /**
     * Absolute path of the directory where each listed file name is resolved for the dirty read
     * check.
     */
    static String getSourceDir() {
        return  Server.getResources().getReplicateAutoDeployDir().getAbsolutePath();
    }

    // Invokes wm.server.packages:packageListForAutoDeploy to return list of packages (filenames)
    Collection<String> getInstallCandidates() throws Exception {
        // The result is a set, so a name listed twice yields one candidate; a missing or null
        // autodeploy list gives an empty set.
        Collection<String> candidates = new HashSet<>();

        IData output = invokeService(PACKAGES_IFC, LIST_SVC, IDataFactory.create());
        IDataCursor cursor = output.getCursor();

        // Get list of packages for auto deploy
        if (cursor.first("autodeploy")) {
            // The cast requires the "autodeploy" value to be a String array; any other type throws
            // ClassCastException to the caller.
            String[] pkgs = (String[]) cursor.getValue();
            if (pkgs != null) {
                for (String pkg : pkgs) {

                    Path pkgPath = Paths.get(getSourceDir(), pkg);
                    // Each check may sleep through several intervals. With the defaults of 2
                    // seconds and 10 retries, a file that keeps growing holds this call for about
                    // 20 seconds.
                    if (!dirtyReadChecker.isWritingInProgress(pkgPath)) {
                        candidates.add(pkg);
                    }
                }
            }
        }
        cursor.destroy();
        return candidates;
    }

    // Invokes wm.server.packages:packageInstall to install specified package
    InstallInvokeResult install(String pkg) throws Exception {
        IDataMap input = new IDataMap();
        input.put("file", pkg);
        // The archivedFileName read back from the output is what callers later pass to
        // ArchiveFileCleaner when install or activation fails.
        input.put("archiveOnInstall", Boolean.TRUE.toString());

        JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_INSTALL_PACKAGE, 171, new Object[] { input.toString() });
        IData output = invokeService(PACKAGES_IFC, INSTALL_SVC, input.getIData());

        IDataCursor cursor = output.getCursor();
        // A missing installcode reads as 0, which the deployer treats as success only together
        // with a $result of "OK".
        int installCode = IDataUtil.getInt(cursor, "installcode", 0);
        String message = IDataUtil.getString(cursor, "message");
        String pkgName = IDataUtil.getString(cursor, "pkgname");
        String archivedFileName = IDataUtil.getString(cursor, "archivedFileName");

        String resultCode = IDataUtil.getString(cursor, "$result");

        JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_INSTALL_PACKAGE_MESSAGE, 171, new Object[] { pkg, message });

        InstallInvokeResult result = new InstallInvokeResult(installCode, resultCode, message, pkgName, archivedFileName);

        return result;
    }

    // Invokes wm.server.packages:packageActivate to activate specified package
    boolean activate(String pkg) throws Exception {
        IDataMap input = new IDataMap();
        input.put("package", pkg);

        JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_ACTIVATE_PACKAGES, 171, new Object[] { pkg });
        IData output = invokeService(PACKAGES_IFC, ACTIVATE_SVC, input.getIData());

        IDataCursor cursor = output.getCursor();
        String message = IDataUtil.getString(cursor, "message");
        JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_ACTIVATE_PACKAGES_MESSAGE, 171, new Object[] { pkg, message });

        int code = IDataUtil.getInt(cursor, "code", 0);
        // Only code 1 counts as activated; a missing code defaults to 0 and counts as a failure.
        return (code == 1);
    }

    // Invoke a service
    private IData invokeService(String ifc, String svc, IData input) throws Exception {
        // Replaces the current thread's invoke state on every call so that the user set by
        // setRunAsUser applies to this invocation.
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser(getRunAsUser()));
        return Service.doInvoke(ifc, svc, input);
    }

    /**
     * Installation response
     */
    static class InstallInvokeResult {

        /**
         * The fields are set once in the constructor and only read through getters; equality is
         * object identity, so sets of results never merge two results for the same package.
         */
        private int installCode;
        private String resultCode;
        private String message;
        private String pkgName;
        private String archivedFileName;

        public InstallInvokeResult(int installCode, String resultCode, String message, String pkgName, String archivedFileName) {
            this.installCode = installCode;
            this.resultCode = resultCode;
            this.message = message;
            this.pkgName = pkgName;
            this.archivedFileName = archivedFileName;
        }

        public int getInstallCode() {
            return installCode;
        }

        public String getResultCode() {
            return resultCode;
        }

        public String getMessage() {
            return message;
        }

        public String getPkgName() {
            return pkgName;
        }

        public String getArchivedFileName() {
            return archivedFileName;
        }
    }

    public String getRunAsUser() {
        return runAsUser;
    }

    public PackageServiceDelegate setRunAsUser(String runAsUser) {
        this.runAsUser = runAsUser;
        return this;
    }
}
