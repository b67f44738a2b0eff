/*
 * Writes every scheduled task returned by ScheduleDB back to the database without validation, in
 * two passes: first with both getTasks flags false, then with internalTasksOnly true.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.util.JournalLogger;

public class UTCUpdater
{
	public static void migrateAllTasksToUTC()
	{
		try
		{
			updateTasks(false, false);
			updateTasks(true, false);
		}
		catch (Exception e)
		{
			// A failure in either pass ends the run; it is logged, not rethrown.
			JournalLogger.logError(SchedBundle.SCHED_DB_MIGRATE_TO_UTC_TZ_FAILED, 137, e.getMessage());
            Server.logError(e);
		}
	}

	public static void updateTasks(boolean internalTasksOnly, boolean thisISOnly) throws Exception
	{
        ScheduledTask[] tasks=ScheduleDB.getTasks(internalTasksOnly, thisISOnly);
        for (ScheduledTask t : tasks) {
        	ScheduleDB.updateTheTaskInTheDBNoValidate(t);
        }
	}
}
