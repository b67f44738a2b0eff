package com.wm.app.b2b.server.deployer.auto;

import com.wm.app.b2b.server.Server;
import com.wm.resources.AutoDeployMsgBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * Handles dirty read check for package to be installed
 *
 * If replicate/autodeploy folder is too large,there is a possibility of package zip file may be still being copied (eg., via FTP or from
 * some other system), attempting to install this file may cause dirty reads when partially copied zip file is referenced. To handle such scenario,
 * before installing a zip file, it's size is compared with earlier size after a given interval, if the size doesn't match, it is assumed that zip
 * file is still being copied, thereby skipping it to be installed in current auto deploy run & retries the same in next auto deploy. If the size
 * matches, then it's assumed zip file was already available in the folder before last auto deploy run & thereby going ahead to install.
 *
 * This dirty read check is configured by following server configuration properties in server.cnf
 *
 * watt.server.autodeploy.dirtyReadCheckIntervalInSeconds=2
 * watt.server.autodeploy.dirtyReadCheckMaxRetries=10
 *
 */
class DirtyReadChecker {

    private static final String AUTODEPLOY_DIRTY_READ_CHECK_INTERVAL = "watt.server.autodeploy.dirtyReadCheckIntervalInSeconds";
    private static final String AUTODEPLOY_DIRTY_READ_CHECK_MAX_RETRIES = "watt.server.autodeploy.dirtyReadCheckMaxRetries";

    private int dirtyReadCheckInterval;         // watt.server.autodeploy.dirtyReadCheckIntervalInSeconds
    private int maxRetries;                     // watt.server.autodeploy.dirtyReadCheckMaxRetries

    DirtyReadChecker() {
        this.dirtyReadCheckInterval = Config.getIntProperty(2, AUTODEPLOY_DIRTY_READ_CHECK_INTERVAL);
        this.maxRetries = Config.getIntProperty(10, AUTODEPLOY_DIRTY_READ_CHECK_MAX_RETRIES);
    }

    /**
     * Compares the size of zip file before and after a given interval, if there is
     * a leap in the size, then there may be a chance of file is considered to be
     * skipped for deployment in the current auto deployment cycle.
     */
    boolean isWritingInProgress(Path path) {
        try {

            // Loop till maximum of maxRetries configured
            for (int retryCount = 1; retryCount <= maxRetries; retryCount++) {
                // Directories are measured by total contents so an unzip in progress is detected
                // too.
                final File file = path.toFile();
                long checkPointBefore = file.isDirectory() ? FileUtils.sizeOfDirectory(file) : FileUtils.sizeOf(file);
                JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_FOLDER_SIZE, 171, new Object[] { path.getFileName(), String.valueOf(checkPointBefore) });
                try {
                    JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_FOLDER_SIZE_WATCH_INTERVAL, 171, new Object[] { String.valueOf(dirtyReadCheckInterval) });
                    Thread.sleep(dirtyReadCheckInterval * 1000L);
                    JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_FOLDER_SIZE_RETRY_COUNT, 171, new Object[] { String.valueOf(retryCount) });
                } catch (InterruptedException e) {
                    JournalLogger.logError(AutoDeployMsgBundle.AUTO_DEPLOY_ERROR, 171, new Object[] { e.getMessage() });
                    // nothing to do
                }

                long checkPointAfter = file.isDirectory() ? FileUtils.sizeOfDirectory(file) : FileUtils.sizeOf(file);
                JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_FOLDER_SIZE, 171, new Object[] { path.getFileName(), String.valueOf(checkPointAfter) });
                if (checkPointBefore == checkPointAfter) {
                    JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_FOLDER_SIZE_CONSISTENT, 171, new Object[] { path.getFileName(), String.valueOf(checkPointAfter) });
                    return false;
                }

                if (retryCount == maxRetries) {
                    JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_FOLDER_SIZE_RETRIES_EXHAUSTED, 171, new Object[] { String.valueOf(retryCount) });
                    return true;  // It's assumed we are still not complete writing/unzipping
                }
            }

            // Reached when maxRetries is 0 or less, so the candidate is then always treated as
            // still being written.
            return true;
        } catch (Exception e) {
            JournalLogger.logError(AutoDeployMsgBundle.AUTO_DEPLOY_ERROR, 171, new Object[] { e.getMessage() });
            Server.logError(e);
            return true;            // return true (i.e. can't proceed)
        }

    }
}
