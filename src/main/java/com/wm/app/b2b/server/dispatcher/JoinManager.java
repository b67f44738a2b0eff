package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.msg.JoinCondition;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;

import java.util.HashMap;

/**
 *  JoinManager handles the join state for join triggers.
 *  It also initialises the join database utility and schedules
 *  the sweeper for expired and finished joins.
 *
 */

public class JoinManager {

	/**
	 * state of JoinManager
	 *
	 */
	public interface JoinManagerState {
		/**
		 * Values for joinManagerState.
		 */
		public final static int NOT_RUNNING = 0;
		public final static int INIT = 1;
		public final static int RUNNING = 2;
		public final static int PAUSED = 3;
		public final static int SHUTDOWN = 4;
	}

	public final static String ACTIVATION = "activation";
	
	private static CronJob reaperTask;	
	private static JoinManagerTimeoutThread reaperThread;	
	/**
	 * Set once by init(); getDefault() returns null before init runs.
	 */
	protected static JoinManager Singleton;
	protected String serverID;
	protected int joinManagerState = JoinManagerState.INIT;

	/**
	 * Return the singleton JoinManager
	 * @return the singleton JoinManager
	 */
	public static JoinManager getDefault() {
		return Singleton;
	}

	private JoinManager() {
		serverID = AuditLogManager.getAuditServerId();
		reaperThread = new JoinManagerTimeoutThread();
	}
	
	/**
	 * Initialize this class and the JoinDBUtil.
	 * @throws JoinManagerInitException
	 */
	public synchronized static void init() throws JoinManagerInitException {
	    try {
	    	// Already called once, can't be called again.
	    	if (Singleton != null)
				return;
			Singleton = new JoinManager();
			
			try {
				JoinDBUtil.init();
			} catch (IllegalStateException e) {
				// When the join store cannot start, no reaper is scheduled and init returns
				// without an exception.
				Singleton.joinManagerState = JoinManagerState.NOT_RUNNING;
				JournalLogger.logError(118, 98);
				return;
			}
			
			// Throws NullPointerException when the property is unset; the catch below turns it
			// into a JoinManagerInitException.
			long reapFrequency = Long.getLong("watt.server.dispatcher.join.reaperDelay").longValue();

			// A zero or negative delay disables the reaper sweep.
			if (reapFrequency > 0)
				scheduleReaper(reapFrequency);

			Singleton.joinManagerState = JoinManagerState.RUNNING;
			JournalLogger.logDebug(1, 106, null);
	   }
		catch (Throwable t) {
			Singleton.joinManagerState = JoinManagerState.NOT_RUNNING;
			JoinManagerInitException jmie = new JoinManagerInitException(t.getLocalizedMessage());
			jmie.setStackTrace(t.getStackTrace());
			throw jmie;
		}
	}


	/**
	 * Set the interval at which the reaper thread checks the join store and deletes expired and completed
	 * join triggers.
	 * @param time
	 */
	public static void setReaperDelayInterval(long time) {
		String delay = String.valueOf(time);
		// Writes the system property, so a later init() run reads this value.
		System.setProperty("watt.server.dispatcher.join.reaperDelay", delay);
		// Cancels any running sweep before rescheduling; with a zero or negative time, sweeping
		// stays off.
		Scheduler.cancelTask(reaperTask);	
		if (time > 0)
			scheduleReaper(time);
	}
	
	private static void scheduleReaper(long reapFrequency) {
		if (reapFrequency > 0) {
			// The first run comes one interval from now, then repeats every reapFrequency
			// milliseconds.
			reaperTask = new CronJob("Trigger Join Sweeper", 
					reaperThread, 
					System.currentTimeMillis() + reapFrequency, 
							reapFrequency);
			Scheduler.scheduleTask(reaperTask);
		}		
	}

	
	/**
	 * Tell JoinManager to shutdown.
	 */
	public static void shutDown() {
		if (Singleton != null) {
			Singleton.joinManagerState = JoinManagerState.SHUTDOWN;
		}
	}

	/**
	 * Delete the stored join state of the trigger, unless the server is shutting down.
	 * @param trigger
	 * @throws Exception
	 */
	public synchronized void deleteJoin(Trigger trigger) throws Exception {
		// Deletions are skipped during shutdown, leaving the stored join state in place.
		if (Server.isShuttingDown() || reaperThread == null) return;
		reaperThread.notifyJoinDelete(trigger);
	}
	
	/**
	 * Tests if the documents in the join are valid.  For join type 1 no document
	 * may appear more than once.
	 * @param trigger
	 * @param condition
	 * @return
	 */
	public boolean isValid(Trigger trigger, JoinCondition condition) {
		String[] docArray = condition.getDocumentArray();
		boolean result = true;

		HashMap<String, String> map = new HashMap<>();
		
		// Only join type 1 rejects duplicate document names; every other type is always valid.
		if (condition.getJoinType() == 1) {
			for (int i=0; i< docArray.length; i++) {
				if (map.containsKey(docArray[i])) {
					result = false;
					break;
				}
				map.put(docArray[i], docArray[i]);
			}
		}
		return result;
	}
	
	/**
     * Set the reaper interval for the JoinManager.
     * 
     * @param time - period of time between reaper checks.
     */
	public void setReaperInterval(long time) {
		setReaperDelayInterval(time);
	}

	/**
	 * Thread task for deleting expired and completed joins.
	 *
	 */
	class JoinManagerTimeoutThread implements Runnable {
		public void notifyJoinDelete(Trigger trigger) {
			try {
				// Deletes only this server's rows for the trigger; failures are swallowed.
				JoinDBUtil.deleteTriggerByName(trigger.getNSName().getFullName(), serverID);
			} catch (Exception e) {
			}
		}
		
		public void run() {
			try {
				JoinDBUtil.deleteExpiredAndFinishedTriggers();
			} catch (Exception e) {

			}
		}
		
	}
}
