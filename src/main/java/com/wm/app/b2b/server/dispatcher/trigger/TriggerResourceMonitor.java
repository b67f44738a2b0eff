package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class that manages resource monitoring services for triggers that have been suspended because
 * of processing errors. 
 *
 */
public class TriggerResourceMonitor {

	/**
	 * Created lazily by getInstance; it stays null until the first call, which is what
	 * isInitialized reports.
	 */
	private static TriggerResourceMonitor _instance;
	/**
	 * Keyed by the full name of a resource monitoring service, with one queue of waiting triggers
	 * per service. compute and computeIfPresent are used so that queue updates for one service are
	 * atomic with respect to each other.
	 */
	private ConcurrentHashMap<String, TriggerQueue> _resumeTasks;
	/**
	 * The single CronJob shared by every monitored service. It is null while no task has been
	 * created or after cancelTask has run.
	 */
	private CronJob _monitorTask = null;

	private static final String LS = System.getProperty("line.separator");
	private static final String MONITOR_TASK_NAME = "Trigger Resource Monitor";
	private static final String MONITORING_INTERVAL_PROPERTY = "watt.server.trigger.monitoringInterval";
	/**
	 * Given in seconds and multiplied by 1000 when the task is built. The default of 60 gives a
	 * 60000 ms delay and repeat period.
	 */
	private static final int MONITORING_INTERVAL_DEFAULT = 60;

	// Private constructor
	private TriggerResourceMonitor() {
		_resumeTasks = new ConcurrentHashMap<String, TriggerQueue>();
	}

	/**
	 * Returns the singleton instance of the {@code TriggerResourceMonitor} class.
	 * 
	 * @return the singleton TriggerResourceMonitor instance
	 */
	public static synchronized TriggerResourceMonitor getInstance() {
		if (_instance == null) {
			_instance = new TriggerResourceMonitor();
		}
		return _instance;
	}

	/**
	 * Returns true if the TriggerResourceMonitoring class has been initialized.
	 * 
	 * @return true if the TriggerResourceMonitoring class has been initialized
	 */
	public static boolean isInitialized() {
		// Unsynchronized read. This only reports whether getInstance has ever been called.
		return _instance != null;
	}

	/**
	 * Returns the number of resource monitoring services that are monitored by this class.
	 * @return the number of resource monitoring services that are monitored by this class.
	 */
	public int size() {
		return _resumeTasks.size();
	}
	
	/**
	 * Add a trigger for which processing has been automatically suspended because of an error connecting to a resource.
	 * This class will monitor the service specified by the trigger until it successfully returns.
	 * At that time, the trigger automatically resumes processing. 
	 * 
	 * @param trigger A {@code Trigger} object that requires its resource monitoring service to be monitored by this class.
	 */
	public synchronized void addTrigger(Trigger trigger) throws IllegalArgumentException {
		// A trigger without a monitoring service name has no queue key and could never be resumed,
		// so it is rejected.
		if(trigger == null || trigger.getResourceMonitoringSvcName() == null) {
			throw new IllegalArgumentException();
		}
		
		// Triggers that share a monitoring service share one queue, so one successful poll resumes
		// all of them.
		final String serviceName = trigger.getResourceMonitoringSvcName().getFullName();
		
		// update the queue for the resource monitoring service
		_resumeTasks.compute(serviceName, (svc, queue) -> {
			
			// create the queue if this is the first one for this service
			if(queue == null) {
				queue = new TriggerQueue(trigger);
			} else {
				queue.add(trigger);
			}

			// The check looks in the Scheduler's task list by name rather than at _monitorTask.
			// This means a task that has already been scheduled is never scheduled a second time.
			boolean isTaskRunning = isTaskRunning();

			JournalLogger.logDebug(9999,
					98,
					"isTaskRunning = " + isTaskRunning + 
					" for service " + serviceName +
					" trigger " + trigger.getNSName().getFullName());

			// If it's not running, schedule a new task. If it is, it will pick up the new scheduler
			// list on the next interation.
			if(!isTaskRunning) {
				// This runs inside compute, so the map entry for this service is still being
				// written. It is visible to the monitor only after compute returns.
				scheduleNewTask(trigger.getNSName().getFullName(), serviceName);
			}

			return queue;
		});
	}

	/**
	 * Remove the trigger from monitoring.
	 * 
	 * @param triggerName A String containing the fully formatted name of the trigger to remove from monitoring.
	 */
	public void removeTrigger(String triggerName) {
		// A null or empty name cannot match any queued trigger, so the map is not scanned.
		if(triggerName == null || triggerName.length() < 1) { 
			return;
		}

		// The keys are copied to a snapshot so the loop can remove entries without iterating over
		// the live key set.
		String[] serviceNames = getServiceNames();

		if(serviceNames != null) {

			for(int i = 0; i < serviceNames.length; i++) {

				_resumeTasks.computeIfPresent(serviceNames[i], (svc, queue) -> { 

					// Attempt to remove the trigger from the queue
					boolean removedTrigger = queue.remove(triggerName);

					// If we removed the trigger, no other triggers are associated with this
					// service and this is the only service being monitored, deactivate the task.
					if(removedTrigger && queue.size() < 1 && _resumeTasks.size() == 1) {
						cancelTask();

						// Return null to cause the pair that contains this queue to be removed
						// from the map.
						return null;
					}

					return queue; // Return the queue to ensure it is not removed from the map
				});
			}
		}
	}

	/* Checks to see if the Trigger Resource Monitoring system task already exists. */
	private boolean isTaskRunning() {

		// A task counts as running if any scheduled job carries MONITOR_TASK_NAME, whichever
		// instance created it.
		CronJob cronJobs[] = Scheduler.getTaskList();
		if (cronJobs != null) {
			for (int i = 0; i < cronJobs.length; i++) {
				if (cronJobs[i].getName().equals(MONITOR_TASK_NAME)) {
					return true;
				}
			}
		}
			
		return false;
	}

	/* Creates a singleton system task to perform resource monitoring when needed. */
	private void scheduleNewTask(String triggerName, String serviceName) {
		
		// Create a CronJob
		if(_monitorTask == null || _monitorTask.isCancelled()) {
			long interval = Config.getIntProperty(MONITORING_INTERVAL_DEFAULT, MONITORING_INTERVAL_PROPERTY)*1000;
			long when = System.currentTimeMillis() + interval;
			_monitorTask = new CronJob(MONITOR_TASK_NAME, new Monitor(), when, interval);
		} 
	
		// This is reached only when isTaskRunning is false, so an existing, uncancelled
		// _monitorTask gets rescheduled here.
		Scheduler.scheduleTask(_monitorTask);		
		
		JournalLogger.logDebug(9999,
				98,
				MONITOR_TASK_NAME + " scheduled new system task for trigger " + triggerName);
	}

	private void cancelTask() {
	
		
		if(_monitorTask != null) {
			//cancel the task
			Scheduler.cancelTask(_monitorTask);
			// Clearing the field makes the next scheduleNewTask build a new CronJob.
			_monitorTask = null;
			JournalLogger.logDebug(111, 98);
		} else {
			JournalLogger.logDebug(9999,
					98,
					"No monitor task availabe to be cancelled");
		}
	}

	/* Get an array containing the list of services that this class is monitoring. */
	private String[] getServiceNames() {
	
		// Callers treat null as "nothing monitored", never as an empty array.
		if(_resumeTasks == null || _resumeTasks.isEmpty()) {
			return null;
		}
		
		Set<String> set = _resumeTasks.keySet();
		String[] serviceNames = new String[set.size()];
		set.toArray(serviceNames);
		
		return serviceNames;
	}

	/**
	 * Get the names of the triggers that are waiting for the specified service to be invoked successfully.
	 * @param serviceName the name of a service that this class is monitoring.
	 * @return An array of strings containing the fully formatted trigger names. Returns null if the
	 * service name is empty or if the service is not being monitored.
	 */
	private String[] getTriggerNames(String serviceName) {

		if(serviceName == null || serviceName.length() < 1) {
			return null;
		}
		
		String[] triggerNames = null;
		// This can be null if the monitor removed the service after the names were snapshotted. In
		// that case null is returned and the caller leaves out triggerNames.
		TriggerQueue queue = _resumeTasks.get(serviceName);
		
		if(queue != null) {
			Trigger[] triggers = queue.getAll();
			triggerNames = new String[triggers.length];
			for(int i=0; i < triggers.length; i++) {
				triggerNames[i] = triggers[i].getNSName().getFullName();
			}
		}
		
		return triggerNames;
	}
		
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(MONITOR_TASK_NAME + " system task is running: " + isTaskRunning());
		
		String[] serviceNames = getServiceNames();
		if(serviceNames != null) {
			for(int i = 0; i < serviceNames.length; i++) {
				sb.append(LS + "Monitoring service: "+serviceNames[i]);
				// The queue may already have been removed by the monitor since the name snapshot
				// was taken.
				TriggerQueue queue = _resumeTasks.get(serviceNames[i]);
				if(queue == null) {
					continue;
				}
				Trigger[] triggers = queue.getAll();
				for(int j = 0; j < triggers.length; j++) {
					sb.append(LS + "  Trigger: "+triggers[j].getNSName().getFullName());
				}
			}
		}
		
		return sb.toString();
	}

	/**
	 * Get an IData containing the state of resource monitoring for triggers.
	 * 
	 * @return An IData object describing the monitored services and their triggers.
	 */
	public IData toIData() {
	
		IData out = IDataFactory.create();
		IDataCursor ic = out.getCursor();
		
		IDataUtil.put(ic, "isSystemTaskRunning", String.valueOf(isTaskRunning()));
		
		String[] services = getServiceNames();
		
		if(services  != null) {
			IData[] resourceMonitoring = new IData[services.length];
			for(int i = 0; i < services.length; i++) {
				
				resourceMonitoring[i] = IDataFactory.create();
				ic = resourceMonitoring[i].getCursor();
				
				IDataUtil.put(ic, "serviceName", services[i]);
				
				String[] triggers = getTriggerNames(services[i]);
				if(triggers != null) {
					IDataUtil.put(ic, "triggerNames", triggers);
				}
				
				// Each per-service cursor is released before ic is reassigned to the top-level
				// document.
				ic.destroy();
			}
			
			ic = out.getCursor();
			IDataUtil.put(ic, "resourceMonitoring", resourceMonitoring);
			ic.destroy();
		}
		
		return out;
	}

	// Class that controls access to the collection of triggers associated with a service
	private class TriggerQueue {
		/**
		 * Keyed by the trigger's full name, so a trigger appears at most once per service. The map
		 * is plain HashMap, so safe access relies on the callers going through compute or
		 * computeIfPresent.
		 */
		HashMap<String, Trigger> queue = null;

		// Creates the queue with its first trigger.
		private TriggerQueue(Trigger trigger) {
			queue = new HashMap<String, Trigger>();
			queue.put(trigger.getNSName().getFullName(), trigger);

			JournalLogger.logDebug(112,
					98,
					trigger.getNSName().getFullName());
		}

		// Adds the trigger unless it is already queued, preventing duplicate entries.
		private void add(Trigger trigger) {

			// Add the trigger if it's not already on the queue.
			if(!queue.containsKey(trigger.getNSName().getFullName())) {
				queue.put(trigger.getNSName().getFullName(), trigger);

				JournalLogger.logDebug(112,
						98,
						trigger.getNSName().getFullName());
			}
		}

		// Returns true if a trigger was removed.
		private boolean remove(String triggerName) {
			if(queue.containsKey(triggerName)) {
				queue.remove(triggerName);
				return true;
			}

			return false;
		}
		
		private int size() {
			return queue.size();
		}

		private Trigger[] getAll() {
			// The values are copied into an array so callers can iterate after the queue has been
			// cleared.
			Collection<Trigger> collection = queue.values();
			Trigger[] out = new Trigger[collection.size()];
			collection.toArray(out);

			return out;
		}

		// Empties the contents of the queue
		private void clear() {
			queue.clear();
		}
	}	

	// Task that polls all services that are being monitored.
	public class Monitor implements Runnable {

		@Override
		public void run() {

			// Iterate over each service, monitoring each one individually. When a service is available,
			// resume processing of its triggers and remove it and its triggers from the list of available
			// services.
			String[] serviceNames = getServiceNames();

			// Nothing is being monitored, so this run does nothing. The task itself stays
			// scheduled.
			if(serviceNames == null) {
				return;
			}

			for(int i = 0; i < serviceNames.length; i++) {

				// Each service is polled on its own, so one unavailable resource does not hold
				// back the triggers of another.
				boolean isSuccessful = invokeService(serviceNames[i]);

				if(isSuccessful) {

					// Log the successful polling event
					JournalLogger.logDebug(113,
							98,
							serviceNames[i]);

					// resumeTriggers removes the entry from the map and then resumes its triggers.
					resumeTriggers(serviceNames[i]);

					// If there are no more triggers being monitored, terminate the system task.
					synchronized(TriggerResourceMonitor.this) {
						if(_resumeTasks.isEmpty()) {
							cancelTask();
						}
					}
				} else {

					// Log the failed polling attempt
					JournalLogger.logDebug(114,
							98,
							serviceNames[i]);
				}
			}
		}

		/*
		 * Invokes the resourse monitoring service. 
		 * 
		 * @param serviceName A String containing the fully formatted resource monitoring service name.
		 * 
		 * @return true if the service was invoked successfully and it returned a value of "true" for the output 
		 * variable named "isAvailable". Otherwise, false is returned.
		 */
		private boolean invokeService(String serviceName) {

			try {
				Session session = new Session(MONITOR_TASK_NAME);
				// The service runs as the trigger user with no input. Its output must carry
				// isAvailable.
				Values v = session.invoke(TriggerManager.getTriggerUser(), NSName.create(serviceName), null);

				if(v == null) {
					return false;
				}

				IDataCursor dc = v.getIData().getCursor();

				// A missing isAvailable counts as unavailable. Note that this early return leaves
				// the cursor without destroy.
				if(!dc.first("isAvailable")) {
					return false;
				}

				String value = (String)dc.getValue();
				dc.destroy();

				// Only a case-insensitive "true" counts as available. Any other string means the
				// service is polled again next interval.
				if(!value.equalsIgnoreCase("true")) {
					return false;
				}
			} catch(Exception ex) {
				JournalLogger.logError(9998,98, ex);
				return false;
			}

			return true;
		}

		// Start processing/retrieval of resumeable triggers that use the specified service.
		private void resumeTriggers(String serviceName) {

			// If we've made it this far, its expected that there's a non-null mapping associated with the 
			// service key, but we check anyway.
			if(_resumeTasks.containsKey(serviceName)) {
				TriggerQueue queue = _resumeTasks.remove(serviceName);
				if(queue == null) {
					return;
				}

				// Get this list of all waiting triggers and empty the queue for this resource.
				Trigger[] triggers = queue.getAll();
				// The queue is emptied before resuming so no trigger is resumed twice if a later
				// step fails.
				queue.clear();

				JournalLogger.logDebug(9999,
						98,
						"No of triggers associated with the service " + serviceName + " is " + triggers.length);
				
				for(int j = 0; j < triggers.length; j++) {
					try {
						// The monitoring service name is reset before resuming, so a later failure
						// can set a new monitoring service.
						triggers[j].resetResourceMonitoringSvcName();

						// Resume both processing and retrieval through the trigger facade.
						TriggerFacade facade = new TriggerFacade(triggers[j]);
						// Processing and retrieval are both resumed, mirroring the pair of suspend
						// calls made when the trigger was added.
						facade.setProcessingSuspended(false, false, true);
						facade.setRetrievalSuspended(false, false, true);

						JournalLogger.logDebug(115,
								98,
								triggers[j].getNSName().getFullName());
					} catch(Exception ex) {
						JournalLogger.logError(116,
								98, 
								triggers[j].getNSName().getFullName(), 
								ex.toString());
					}
				}
			}
		} //end resumeTriggers
	} //end Monitor class
}
