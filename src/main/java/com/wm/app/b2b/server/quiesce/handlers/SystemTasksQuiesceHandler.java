/*
 * Suspends a fixed set of named scheduler tasks while the server is quiesced, and unsuspends them
 * on resume. Both the regular and the extended task lists from the Scheduler are scanned, and
 * every task whose name is in the set is acted on. Quiesce does this only when the status is
 * ACTIVE, while resume always unsuspends. The reports never record failed assets. The required
 * flag is only stored and returned.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.util.CronJob;
import com.wm.util.CronJobExt;
import com.wm.util.JournalLogger;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

/**
 * This class handles quiesce and resume asset operations for system tasks
 *
 */
public class SystemTasksQuiesceHandler implements QuiesceAssetHandler {

    private boolean requiredHandler = false;

    /**
     * The list has a fixed size, so add or remove calls on it throw. Names are tested with
     * contains, which needs an exact, case-sensitive match.
     */
    private final List<String> systemTasksToSuspend = Arrays.asList("DB Session Sweeper", "Alert Purge Job", "Trigger Join Sweeper", "Certificate Expiry Check");

	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
		JournalLogger.logDebugPlus(1100, 145);

		ResourceBundle langBundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport handlerReport = new QuiesceAssetHandlerReport(interestedAssetType(), langBundle.getString("145.1104"));

		if (isStatus == IS_STATUS.ACTIVE) {
            disableSystemTasks();
        }

		JournalLogger.logInfo(1001, 145);
		return handlerReport;
	}

    private void disableSystemTasks() {
        // Both lists are fetched fresh on each call, so any task added since the last quiesce is
        // included.
        CronJobExt[] cronJobsExt = Scheduler.getExtTaskList();
        CronJob[] cronJobs = Scheduler.getTaskList();
        if (cronJobs != null && cronJobs.length > 0) {
            // Null and empty arrays are skipped. Every index whose task name matches is suspended,
            // so two tasks with the same listed name are both suspended.
            IntStream.range(0, cronJobs.length).filter(index -> systemTasksToSuspend.contains(cronJobs[index].getName())).forEach(index -> cronJobs[index].suspend());
        }
        if (cronJobsExt != null && cronJobsExt.length > 0) {
            IntStream.range(0, cronJobsExt.length).filter(index -> systemTasksToSuspend.contains(cronJobsExt[index].getName())).forEach(index -> cronJobsExt[index].suspend());
        }
    }

    /**
     * Selects tasks by name in the same way, so it also unsuspends a listed task that was
     * suspended by some other means.
     */
    private void reEnableSystemTasks() {
        CronJobExt[] cronJobsExt = Scheduler.getExtTaskList();
        CronJob[] cronJobs = Scheduler.getTaskList();
        if (cronJobs != null && cronJobs.length > 0) {
            IntStream.range(0, cronJobs.length).filter(index -> systemTasksToSuspend.contains(cronJobs[index].getName())).forEach(index -> cronJobs[index].unsuspend());
        }
        if (cronJobsExt != null && cronJobsExt.length > 0) {
            IntStream.range(0, cronJobsExt.length).filter(index -> systemTasksToSuspend.contains(cronJobsExt[index].getName())).forEach(index -> cronJobsExt[index].unsuspend());
        }
    }

	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		JournalLogger.logDebugPlus(1102, 145);

		ResourceBundle langBundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport handlerReport = new QuiesceAssetHandlerReport(interestedAssetType(), langBundle.getString("145.1103"));

		// Unlike quiesce, there is no status check here.
		reEnableSystemTasks();

		JournalLogger.logInfo(1103, 145);

		return handlerReport;
	}

	@Override
	public AssetType interestedAssetType() {
		return AssetType.SYSTEM_TASKS;
	}

    @Override
    public void setRequiredHandler(boolean requiredHandler) {
        this.requiredHandler = requiredHandler;
    }

    @Override
    public boolean isRequiredHandler() {
        return requiredHandler;
    }

    /**
     * Hands out the field itself, so callers see the same fixed-size list.
     */
    public List<String> getSystemTasksToSuspend() {
        return systemTasksToSuspend;
    }
}
