/*
 * Deletes one named file from the server's package archive directory, resolving the name against
 * Server.getPkgArchiveDir() and removing it only when it exists; any exception is logged rather
 * than thrown.
 */
package com.wm.app.b2b.server.deployer.auto;

import com.wm.app.b2b.server.Server;
import com.wm.resources.AutoDeployMsgBundle;
import com.wm.util.JournalLogger;

import java.io.File;

public class ArchiveFileCleaner {

    private String fileName;            // file name to be deleted

    ArchiveFileCleaner(String fileName) {
        this.fileName = fileName;
    }

    void invoke() {
        try {
            File archiveDir = Server.getPkgArchiveDir();
            File archiveFile  = new File(archiveDir, fileName);
            if (archiveFile != null && archiveFile.exists()) {
                JournalLogger.logDebugPlus(AutoDeployMsgBundle.AUTO_DEPLOY_FILE_DELETING_FROM_ARCHIVE, 171,
                        new Object[]{ archiveFile.getName()});
                archiveFile.delete();
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, so a failed cleanup does not stop the caller's
            // loop over other packages.
            JournalLogger.logError(AutoDeployMsgBundle.AUTO_DEPLOY_ERROR, 171, new Object[] { e.getMessage() });
            Server.logError(e);
        }
    }
}
