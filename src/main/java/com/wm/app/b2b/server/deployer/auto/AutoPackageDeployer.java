/*
 * Schedules and runs a periodic package auto deploy cycle: initialize() registers a CronJob with
 * an instance of this class as its target, and run() performs one cycle. Each cycle asks
 * PackageServiceDelegate for install candidates and installs those whose VerifyingCopier result is
 * SKIPPED or PASSED. It then keeps only results with install code 0 and result "OK". Failed
 * installs have their archived file removed through ArchiveFileCleaner, and successful ones are
 * ordered by LoadOrderGenerator and handed to a PackageActivator on a new thread. The static job
 * field links initialize() to shutdown(), so shutdown() cancels something only after initialize()
 * has scheduled a job.
 */
package com.wm.app.b2b.server.deployer.auto;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.resources.AutoDeployMsgBundle;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The constructor names the thread after the class; initialize() hands the instance to CronJob and
 * never calls start() on it.
 */
public class AutoPackageDeployer extends Thread {

    public static final String AUTODEPLOY_ENABLED = "watt.server.autodeploy.enabled";
    public static final String AUTODEPLOY_INTERVAL = "watt.server.autodeploy.interval";

    private static final String RUN_AS_USER = "Administrator";
    private static final String JOB_NAME = "Auto Package Deployer";
    private static final int DEFAULT_INTERVAL = 5;            // default interval in minutes

    /**
     * All three collaborators are created per instance; the package delegate runs its services as
     * the fixed RUN_AS_USER.
     */
    private final VerifyingCopier verifyingCopier;
    private final LoadOrderGenerator loadOrderGenerator;
    private final PackageServiceDelegate packageServiceDelegate;

    /**
     * Static so that shutdown() can cancel the job created by initialize(); it stays null when
     * initialize() returns early.
     */
    private static CronJob job;

    public AutoPackageDeployer() {
        super(AutoPackageDeployer.class.getSimpleName());
        verifyingCopier = new VerifyingCopier();
        loadOrderGenerator = new LoadOrderGenerator();
        packageServiceDelegate = new PackageServiceDelegate();
        packageServiceDelegate.setRunAsUser(RUN_AS_USER);
    }

    public static void initialize() {
        boolean microServicesLicensed = KeyInfo.getISComponentInfo().isMicroservicesLicensed();
        // Auto deploy is set up only on a microservices-licensed server that also has
        // watt.server.autodeploy.enabled set to true (default false).
        if (!microServicesLicensed) {              // dont initialize if it is not microservice product
            return;
        }

        boolean autoDeployEnabled = Config.getBooleanProperty(false, AUTODEPLOY_ENABLED);
        if (!autoDeployEnabled) {
            return;
        }

        int intervalInMinutes = Config.getIntProperty(DEFAULT_INTERVAL, AUTODEPLOY_INTERVAL);
        // Out-of-range values are logged and replaced; for example, 0 or 2000 becomes the default
        // of 5 minutes.
        if (intervalInMinutes < 1 || intervalInMinutes > 1440) {   // range is 1 to 1440
            Object[] params = { AUTODEPLOY_INTERVAL, String.valueOf(intervalInMinutes), String.valueOf(DEFAULT_INTERVAL) };
            JournalLogger.logError(6, 77, params);
            intervalInMinutes = DEFAULT_INTERVAL;
        }
        // Converts minutes to milliseconds: 5 gives 300000. The product is computed in int and
        // stays in range because the interval is capped at 1440 minutes (86,400,000 ms).
        long interval =  (intervalInMinutes * 60 * 1000);


        // Create auto deploy job & schedule it
        AutoPackageDeployer target = new AutoPackageDeployer();
        job = new CronJob(JOB_NAME, target, 0L, interval,  Scheduler.getCron(), true);
        Scheduler.scheduleTask(job);
        JournalLogger.logInfo(AutoDeployMsgBundle.AUTO_DEPLOY_INITIALIZED, 171);
    }

    public static void shutdown() {
        if (job != null) {
            Scheduler.cancelTask(job);
        }
    }

    @Override
    public void run() {
        // Any exception in the cycle is caught below and logged, so it never propagates out of
        // run().
        try {
            // collect install candidates
            Collection<String> installCandidates = packageServiceDelegate.getInstallCandidates();
            // getInstallCandidates returns only files that the dirty read check judged not still
            // being written.
            if (!installCandidates.isEmpty()) {
                Collection<PackageServiceDelegate.InstallInvokeResult> invokeResults = invokeInstall(installCandidates);
                if (!invokeResults.isEmpty()) {
                    // install - activated list is what we need
                    Collection<PackageServiceDelegate.InstallInvokeResult> activationCandidates = new HashSet<>();
                    // Copies every install result without filtering, so failed installs also reach
                    // invokeActivate, which separates them by install and result code.
                    for (PackageServiceDelegate.InstallInvokeResult invokeResult : invokeResults) {
                        activationCandidates.add(invokeResult);
                    }

                    if (!activationCandidates.isEmpty()) {
                        invokeActivate(activationCandidates);
                    }
                }
            }
        } catch (Exception e) {
            JournalLogger.logError(AutoDeployMsgBundle.AUTO_DEPLOY_ERROR, 171, new Object[] { e.getMessage() });
            Server.logError(e);
        }
    }

    // Invokes wm.server.packages:packageInstall to install one by one & collect list for activation
    private Collection<PackageServiceDelegate.InstallInvokeResult> invokeInstall(Collection<String> installCandidates) throws Exception{

        // InstallInvokeResult has no equals or hashCode, so each result object is its own entry in
        // this set.
        Collection<PackageServiceDelegate.InstallInvokeResult> activationCandidates = new HashSet<>();
        for (String installCandidate : installCandidates) {

            // verify the checksum (if .md5 file is present)
            VerifyingCopier.ChecksumVerificationResult verificationResult = verifyingCopier.invoke(installCandidate);
            // Only SKIPPED and PASSED lead to an install; any other verification result leaves the
            // candidate uninstalled in this run.
            switch (verificationResult) {

                case SKIPPED:       // checksum.md5 file not present - copy with out verification
                    PackageServiceDelegate.InstallInvokeResult result = packageServiceDelegate.install(installCandidate);
                    activationCandidates.add(result);
                    break;
                case PASSED:        // copied after available checksum verified
                    result = packageServiceDelegate.install(installCandidate);
                    activationCandidates.add(result);
                    break;
            }
        }

        return activationCandidates;
    }

    // Invokes wm.server.packages:packageActivate after having load order details
    private void invokeActivate(Collection<PackageServiceDelegate.InstallInvokeResult> installInvokeResults) {

        if (!installInvokeResults.isEmpty()) {

            // activation candidates are installed successfully
            Map<String, PackageServiceDelegate.InstallInvokeResult> activationCandidates = new HashMap<>();
            for (PackageServiceDelegate.InstallInvokeResult installInvokeResult : installInvokeResults) {

                int installCode = installInvokeResult.getInstallCode();
                String resultCode = installInvokeResult.getResultCode();
                // Both conditions must hold; for example, install code 0 with a null result code
                // is a failure, and its archived file is deleted. Successes are keyed by package
                // name, so a later result with the same name replaces an earlier one.
                if (installCode == 0 && "OK".equals(resultCode)) {
                    activationCandidates.put(installInvokeResult.getPkgName(), installInvokeResult);
                } else {            // clean up from replicate/archive
                    ArchiveFileCleaner archiveFileCleaner = new ArchiveFileCleaner(installInvokeResult.getArchivedFileName());
                    archiveFileCleaner.invoke();
                }
            }

            if (!activationCandidates.isEmpty()) {
                // get load order for all the sucessfully installed packages
                String[] loadOrder = loadOrderGenerator.generate(activationCandidates.keySet());
                // A null or empty load order skips activation entirely, leaving the installed
                // packages unactivated.
                if (loadOrder != null && loadOrder.length > 0) {
                    // activate packages in separate thread
                    PackageActivator packageActivator = new PackageActivator(loadOrder, activationCandidates, RUN_AS_USER);
                    // Activation runs on its own thread, so run() returns without waiting, and
                    // activation errors are logged inside PackageActivator instead of here.
                    new Thread(packageActivator).start();
                }
            }
        }
    }
}
