package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Singleton class used to track and resume triggers that have been temporarily 
 * stopped following a RESOURCE_UNAVAILABLE error.  A periodic system task is created
 * to monitor whether a trigger's associated resource is available.  If it is available,
 * the system task is responsible for resuming trigger operation.  Multiple triggers
 * that use the same resource monitoring service can be tracked by the same resource 
 * monitor system task.  A resource monitor system task only exists while there
 * are triggers in the tracker queue.  
 */
public class TriggerResourceMonitor
{
    private static TriggerResourceMonitor _instance;
    // A map of resource monitoring services and the collection of triggers that are
    // using it.  Using a map improves the efficiency of the system task, which
    // only needs to invoke resource monitoring services once even if multiple
    // triggers are using it.
    private final HashMap<String, TriggerQueue> _resumeTasks;
    private CronJob _monitorTask = null;
    
    private static final String LS = System.getProperty("line.separator");
    
    // Name of the system task that monitors trigger resources
    private static final String MONITOR_TASK_NAME = "Common Messaging Trigger Resource Monitor";
    
    // Configurable property that defines in seconds how often the system task runs
    private static final String MONITORING_INTERVAL_PROPERTY = "watt.server.commonmessaging.trigger.monitoringInterval";
    // Number of seconds between resource monitor task iterations
    private static final int MONITORING_INTERVAL_DEFAULT = 60;

    private TriggerResourceMonitor()
    {
        _resumeTasks = new HashMap<String, TriggerQueue>();
    }

    /**
     * Returns the TriggerResourceMonitor.
     * 
     * @returns instance of the TriggerResourceMonitor
     */
    public static synchronized TriggerResourceMonitor getInstance()
    {
        // Lazily creates the single instance under the class lock, so concurrent first callers all
        // get the same object.
        if (_instance == null)
        {
            _instance = new TriggerResourceMonitor();
        }
        return _instance;
    }
    
    /**
     * Returns whether the TriggerResourceMonitor's instance has been 
     * initialized.
     * 
     * @returns boolean, true if the instance has been initialized.
     */
    public static boolean isInitialized()
    {
        // Unsynchronized read of the static field; it never creates the instance, so callers can
        // probe without starting anything.
        return (_instance != null);
    }
    
    /**
     * Returns the number of resource monitoring services currently being tracked.
     * 
     * @returns int, the number of tracked resource monitoring services
     */
    public int size()
    {
        return _resumeTasks.size();
    }
    
    /**
     * Adds a trigger to the resume tasks Hashmap.  If the system task is not
     * running, then it is started.
     * 
     * @param trigger - the trigger to resume when its resource is available
     */
    public void addTrigger(Trigger trigger) throws Exception
    {
        // A trigger without a monitoring service cannot be resumed by this task, so it is rejected
        // rather than tracked.
        if ((trigger == null) || (trigger.getResourceMonitoringSvcName() == null))
        {
            throw new CommonMessagingException(
                CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "trigger");
        }
        else
        {
            // Triggers are grouped by the service's full name, so two triggers with the same
            // service share one queue and one invocation per run.
            String serviceName = trigger.getResourceMonitoringSvcName().getFullName();
            synchronized(_resumeTasks)
            {
                if (_resumeTasks.containsKey(serviceName))
                {
                    TriggerQueue queue = _resumeTasks.get(serviceName);
                    queue.add(trigger);
                }
                else
                {
                    TriggerQueue queue = new TriggerQueue(trigger);
                    _resumeTasks.put(serviceName, queue);
                }
                // The existence check and the scheduling happen while holding the map lock, so two
                // concurrent adds cannot both schedule a task.
                if (!isTaskRunning())
                {
                    scheduleNewTask();
                }
            }
        }
    }
    
    /**
     * Returns whether a resource monitor task has been started.
     * 
     * @returns boolean, true if a task is scheduled for execution.
     */
    private boolean isTaskRunning()
    {
        // Looks the task up by name in the scheduler rather than trusting _monitorTask, which may
        // still hold a cancelled job.
        CronJob[] cronJobs = Scheduler.getTaskList();
        if (cronJobs != null)
        {
            for (CronJob job : cronJobs)
            {
                if (job.getName().equals(MONITOR_TASK_NAME))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Starts the periodic resource monitor task.
     */
    
    private void scheduleNewTask()
    {
        // A cancelled job is replaced, because it should not be scheduled again; a live job is
        // reused.
        if ((_monitorTask == null) || _monitorTask.isCancelled())
        {
            // The property is in seconds; with the default of 60 the first run is 60000 ms from
            // now and repeats every 60000 ms.
            long interval = Config.getIntProperty(MONITORING_INTERVAL_DEFAULT, 
                MONITORING_INTERVAL_PROPERTY) * 1000;
            long when = System.currentTimeMillis() + interval;
            _monitorTask = new CronJob(MONITOR_TASK_NAME, new Monitor(), when, interval);
        }
        Scheduler.scheduleTask(_monitorTask);
        JournalLogger.logDebugPlus(2, 72, 173);
    }
    
    /**
     * Stops the resource monitor task so that it does not reschedule itself.
     */
    private void cancelTask()
    {
        if (_monitorTask != null)
        {
            Scheduler.cancelTask(_monitorTask);
        }
        // Cleared even when there was no job, so the next add builds a fresh CronJob.
        _monitorTask = null;
        JournalLogger.logDebug(73, 173);
    }
    
    /**
     * Returns the list of currently tracked resource monitoring services. 
     * 
     * @returns String[], list of service names that services are monitoring.
     */
    private String[] getServiceNames()
    {
        synchronized(_resumeTasks)
        {
            if (_resumeTasks.isEmpty())
            {
                // Returns null, not an empty array, when nothing is tracked; callers must check
                // for null.
                return null;
            }
            else
            {
                // Copies the keys into an array so callers can iterate while the monitor task
                // removes entries from the map.
                Set<String> set = _resumeTasks.keySet();
                String[] serviceNames = new String[set.size()];
                set.toArray(serviceNames);
                return serviceNames;
            }
        }
    }
    
    /**
     * Returns a string representation of the Trigger Resource Monitor instance.
     * 
     * @returns String, TriggerResourceMonitor information.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(
            "Trigger Resource Monitor system task is running: " + isTaskRunning());
        // Holds the map lock for the whole walk so no entry can be removed between reading the
        // names and reading their queues.
        synchronized(_resumeTasks)
        {
            String[] serviceNames = getServiceNames();
            if (serviceNames != null)
            {
                for (String name: serviceNames)
                {
                    sb.append(LS);
                    sb.append("Monitoring service: ");
                    sb.append(name);
                    TriggerQueue queue = _resumeTasks.get(name);
                    Trigger[] triggers = queue.getAll();
                    for (Trigger trigger: triggers)
                    {
                        sb.append(LS);
                        sb.append("  Trigger: ");
                        sb.append(trigger.getName());
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Inner class used to maintain a list of triggers that share a resource monitoring service.
     */
    private class TriggerQueue
    {
        // Queue of triggers.  Triggers are stored in a HashMap so the queue will
        // not contain multiple instances of the same trigger.
        HashMap<String, Trigger> queue;
        
        /**
         * Constructor
         * 
         * @param trigger - the trigger to add to the queue.
         */
        private TriggerQueue(Trigger trigger)
        {
            String name = trigger.getName();
            queue = new HashMap<String, Trigger>();
            queue.put(name, trigger);
            JournalLogger.logDebugPlus(2, 74, 173, name);
        }
        
        /**
         * Adds a trigger to the queue if it isn't already there.
         * 
         * @param trigger - the trigger to add to the queue
         */
        private void add(Trigger trigger)
        {
            String name = trigger.getName();
            // Triggers are keyed by name, so adding a trigger that is already queued is a no-op
            // and the first instance is kept.
            if (!queue.containsKey(name))
            {
                queue.put(name, trigger);
                JournalLogger.logDebug(74, 173, name);
            }
        }
        
        /**
         * Returns the list of tracked triggers.
         * 
         * @returns Trigger[], the list of tracked triggers.
         */
        private Trigger[] getAll()
        {
            Collection<Trigger> collection = queue.values();
            Trigger[] out = new Trigger[collection.size()];
            collection.toArray(out);
            return out;
        }
        
        /**
         * Clears the queue.
         */
        private void clear()
        {
            queue.clear();
        }
    }
    

    /**
     * The monitoring system task.
     */
    public class Monitor implements Runnable
    {
        @Override
        public void run()
        {
            // get a list of the services currently being used
            String[] serviceNames = getServiceNames();
            // Null means no services are tracked, so this run does nothing.
            if (serviceNames != null)
            {
                for (String name: serviceNames)
                {
                    // The service is invoked outside the map lock, so a slow service does not
                    // block addTrigger.
                    boolean isSuccessful = invokeService(name);
                    String status;
                    if (isSuccessful)
                    {
                        status = "available";
                    }
                    else
                    {
                        status = "not available";
                    }
                    JournalLogger.logDebug(75, 173, name, status);
                    if (isSuccessful)
                    {
                        // Resume, remove and the empty check happen under one lock so a trigger
                        // added meanwhile is never dropped with the entry.
                        synchronized(_resumeTasks)
                        {
                            resumeTriggers(name);
                            _resumeTasks.remove(name);
                            // When the last service is removed the periodic task cancels itself,
                            // so it exists only while triggers are waiting.
                            if (_resumeTasks.isEmpty())
                            {
                                cancelTask();
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * Invokes the resource monitoring service.
         * 
         * @param serviceName - the name of the service to invoke.
         * 
         * @returns boolean, the output of the invoked service
         */
        private boolean invokeService(String serviceName)
        {
            try
            {
                Session session = new Session(MONITOR_TASK_NAME);
                Values v = session.invoke(TriggerManager.getTriggerUser(),
                                          NSName.create(serviceName),
                                              null);
                // A null result, a missing isAvailable field, a value other than "true" (case
                // ignored), or any exception all count as not available.
                if (v == null)
                {
                    return false;
                }
                
                IDataCursor dc = v.getIData().getCursor();
                
                if (!dc.first("isAvailable"))
                {
                  return false;
                }
                
                String value = (String)dc.getValue();
                // The cursor is only destroyed on this path; the early return for a missing field
                // skips it.
                dc.destroy();
                
                if (!value.equalsIgnoreCase("true"))
                {
                    return false;
                }
                
                return true;
            }
            catch (Exception ex)
            {
                JournalLogger.logError(76, 173, serviceName, ex);
            }
            return false;
        }
        
        /**
         * Resumes operation of all triggers tracking the specified resource monitoring service.
         * 
         * @param serviceName - the name of the service that is monitoring the trigger resource.
         */
        private void resumeTriggers(String serviceName)
        {
            if (_resumeTasks.containsKey(serviceName))
            {
                TriggerQueue queue = _resumeTasks.get(serviceName);
                Trigger[] triggers = queue.getAll();
                // The queue is emptied before enabling, and a failure to enable one trigger is
                // logged without stopping the others.
                queue.clear();
                for (Trigger trigger: triggers)
                {
                    try
                    {
                        trigger.enable();
                        JournalLogger.logDebugPlus(2, 77, 173, trigger.getName());
                    }
                    catch (Exception ex)
                    {
                        JournalLogger.logError(78, 173, trigger.getName(), ex);
                    }
                }
            }
        }
    }

}
