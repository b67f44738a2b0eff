package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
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
 * Keeps track of the resources that each trigger is interested in.
 * This class will periodically monitor the resources, and if they become available, resume the corresponding trigger.
 *
 * Retrieve the singleton instance of this class using getInstance()
 *
 */
public class JMSTriggerResourceMonitor
{
  /**
   * Created lazily by the synchronized getInstance. isInitialized reads this field without
   * locking.
   */
  private static JMSTriggerResourceMonitor _instance;
  /**
   * Maps a resource monitoring service's full name to the triggers waiting on it. All access is
   * guarded by synchronizing on this map.
   */
  private HashMap<String,TriggerQueue> _resumeTasks;
  private CronJob _monitorTask = null;

  private static final String LS = System.getProperty("line.separator");
  private static final String MONITOR_TASK_NAME = "JMS Trigger Resource Monitor";
  private static final String MONITORING_INTERVAL_PROPERTY = "watt.server.jms.trigger.monitoringInterval";
  /**
   * The interval is in seconds and is converted to milliseconds when the task is scheduled.
   */
  private static final int MONITORING_INTERVAL_DEFAULT = 60;

  // This class is a singleton with the corresponding static constructor
  private JMSTriggerResourceMonitor()
  {

    _resumeTasks = new HashMap<String,TriggerQueue>();
  }

  /**
   * Return the singleton instance of this class
   */
  public static synchronized JMSTriggerResourceMonitor getInstance()
  {
    if (_instance == null)
    {
      _instance = new JMSTriggerResourceMonitor();
    }
    return _instance;
  }

  /**
   * Indicate whether the JMSTriggerResourceMonitor singleton is initialized
   */
  public static boolean isInitialized()
  {
    return (_instance != null);
  }

  /**
   * Returns the size of the resource resume triggers.
   */
  public int size()
  {
    return _resumeTasks.size();
  }

  /**
   * Adds the given trigger to the resource monitor.
   *
   * @param trigger to be monitored
   */
  public void addTrigger(JMSTrigger trigger) throws JMSSubsystemException
  {
    addTrigger(new JMSTriggerFacade(trigger));
  }

  /**
   * Adds the given trigger to the resource monitor.
   *
   * @param trigger to be monitored
   */
  public void addTrigger(JMSTriggerFacade trigger) throws JMSSubsystemException
  {
    // A trigger without a monitoring service cannot be keyed, so it is rejected as a missing
    // parameter.
    if (trigger == null || trigger.getResourceMonitoringSvcName() == null)
    {
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "trigger");
    }
    String serviceName = trigger.getResourceMonitoringSvcName().getFullName();
    synchronized(_resumeTasks)
    {
      if (_resumeTasks.containsKey(serviceName))
      {
        TriggerQueue queue = (TriggerQueue) _resumeTasks.get(serviceName);
        // Adding a trigger whose name is already queued has no effect.
        queue.add(trigger);
      }
      else
      {
        TriggerQueue queue = new TriggerQueue(trigger);
        _resumeTasks.put(serviceName, queue);
      }

      // Start monitoring system task (if not already running).
      if (!isTaskRunning())
      {
        scheduleNewTask();
      }
    }
  }

  /**
   * Remove the given trigger from the resource monitor.
   *
   * @param trigger to be removed.
   */
  public void removeTrigger(JMSTriggerFacade trigger)
  {
    if (trigger ==null)
    {
      return;
    }

    synchronized(_resumeTasks)
    {
      String[] serviceNames = getServiceNames();
      if (serviceNames != null)
      {
        // A trigger is removed from the first queue that holds it only, and the loop stops there.
        for (int i=0; i< serviceNames.length; i++)
        {
          TriggerQueue queue = (TriggerQueue) _resumeTasks.get(serviceNames[i]);
          if (queue.remove(trigger))
          {
            // remove from hashtable if there are no more triggers
            if (queue.size() < 1)
            {
              _resumeTasks.remove(serviceNames[i]);
              // The scheduled task is cancelled once nothing is left to monitor.
              if (_resumeTasks.isEmpty())
              {
                cancelTask();
              }
            }
            break;
          }
        }
      }
    }
  } // removeTrigger()

  /**
   * Indicate whether the monitoring system task, which checks if a resource becomes
   * available periodically, is currently running.
   */
  private boolean isTaskRunning()
  {
    CronJob[] cronJobs = Scheduler.getTaskList();

    if (cronJobs != null)
    {
      for (int i=0; i<cronJobs.length; i++)
      {
        if (cronJobs[i].getName().equals(MONITOR_TASK_NAME))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Create and schedule the monitoring system task, and add it to the
   * resource task queue.
   */
  private void scheduleNewTask()
  {
    // An existing task that has not been cancelled is reused. A cancelled one is replaced, because
    // it cannot be scheduled again.
    if (_monitorTask == null || _monitorTask.isCancelled())
    {
      // The first run comes one full interval after scheduling. With the default of 60, interval =
      // 60000 ms.
      long interval = Config.getIntProperty(MONITORING_INTERVAL_DEFAULT, MONITORING_INTERVAL_PROPERTY) * 1000; // get the interval in millisecs
      long when = System.currentTimeMillis() + interval;
      _monitorTask = new CronJob(MONITOR_TASK_NAME, new Monitor(), when, interval);
    }
    Scheduler.scheduleTask(_monitorTask);
    JournalLogger.logDebug(72, 134);
  }

  /**
   * Cancel the monitoring system task.
   */
  private void cancelTask()
  {
    if (_monitorTask != null)
    {
      Scheduler.cancelTask(_monitorTask);
    }
    // The field is cleared so that the next scheduleNewTask builds a fresh CronJob.
    _monitorTask = null;
    JournalLogger.logDebug(73, 134);
  }

  /**
   * Retrieve an array of resource service names (needed to retrieve the trigger HashMap).
   */
  private String[] getServiceNames()
  {
    synchronized(_resumeTasks)
    {
      // Returns null, not an empty array, when nothing is monitored. Callers check for null.
      if (_resumeTasks == null || _resumeTasks.isEmpty())
      {
        return null;
      }

      Set<String> set = _resumeTasks.keySet();
      String[] serviceNames = new String[set.size()];
      set.toArray(serviceNames);
      return serviceNames;
    }
  }

  /**
   * Dumps the contents of the resource queue, for debug purposes.
   */
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Trigger Resource Monitor system task is running: " + isTaskRunning());

    synchronized(_resumeTasks)
    {
      String[] serviceNames = getServiceNames();

      if (serviceNames != null)
      {
        for (int i=0; i<serviceNames.length; i++)
        {
          sb.append(LS + "Monitoring service: " + serviceNames[i]);
          TriggerQueue queue = (TriggerQueue) _resumeTasks.get(serviceNames[i]);
          JMSTriggerFacade[] triggers = queue.getAll();

          for (int j=0; j<triggers.length; j++)
          {
            sb.append(LS + "  Trigger: " + triggers[j].getTriggerName());
          }
        }
      }
    }
    return sb.toString();
  }

  /**
   * Inner class representing a queue for storing triggers waiting to be resumed.
   *
   */
  private class TriggerQueue
  {
    HashMap<String,JMSTriggerFacade> queue = null;

    private TriggerQueue(JMSTriggerFacade trigger)
    {
      String name = trigger.getTriggerName();
      queue = new HashMap<String,JMSTriggerFacade>();
      queue.put(name, trigger);
      JournalLogger.logDebug(74, 134, name);
    }

    private void add(JMSTriggerFacade trigger)
    {
      String name = trigger.getTriggerName();

      if (!queue.containsKey(name))
      {
        queue.put(name, trigger);
        JournalLogger.logDebug(74, 134, name);
      }
    }

    private boolean remove(JMSTriggerFacade trigger)
    {
      String name = trigger.getTriggerName();
      if (queue.containsKey(name))
      {
        queue.remove(name);
        return true;
      }
      return false;
    }

    private int size()
    {
      return queue.size();
    }

    private JMSTriggerFacade[] getAll()
    {
      Collection<JMSTriggerFacade> collection = queue.values();
      JMSTriggerFacade[] out = new JMSTriggerFacade[collection.size()];
      collection.toArray(out);

      return out;
    }

    private void clear()
    {
      queue.clear();
    }
  }

  /**
   * Inner class representing the monitoring system task.
   *
   */
  public class Monitor implements Runnable
  {
    /**
     * Main body of the monitoring system task. Executed periodically by the server scheduler.
     */
    @Override
    public void run()
    {
      // get the array of resource service names
      String[] serviceNames = JMSTriggerResourceMonitor.this.getServiceNames();

      if (serviceNames != null)
      {
        for (int i=0; i<serviceNames.length; i++)
        {
          // see if the resource is available by checking the return value of this service
          boolean isSuccessful = invokeService(serviceNames[i]);
          String status;

          if (isSuccessful)
            status = "available";
          else
            status = "not available";

          JournalLogger.logDebug(75, 134, serviceNames[i], status);

          if (isSuccessful)
          {
            // resumeTriggers, the removal and the cancel run under one lock, so a trigger cannot
            // be added between the resume and the removal of its entry.
            synchronized(_resumeTasks)
            {
              resumeTriggers(serviceNames[i]);

              // remove from _resumeTasks
              _resumeTasks.remove(serviceNames[i]);

              if (_resumeTasks.isEmpty())
              {
                cancelTask();
              }
            }
          }
        } // for
      }
    } // run()

    /**
     * Invokes the resource monitoring service and checks the return value.
     *
     * @param serviceName The name of the resource monitoring service
     *
     * Return: true if the output parameter "isAvailable" equals "true", and false otherwise
     */
    private boolean invokeService(String serviceName)
    {
      try
      {
        // Each check runs in a new session named after the task, as the trigger user.
        Session session = new Session(MONITOR_TASK_NAME);

        // service should return a String in the field isAvailable
        Values v = session.invoke(TriggerManager.getTriggerUser(), NSName.create(serviceName), null);
        if (v == null)
        {
          return false;
        }
        IDataCursor dc = v.getIData().getCursor();

        // Only an isAvailable value equal to "true", ignoring case, counts as available. A missing
        // field or a null output counts as unavailable.
        if (dc.first("isAvailable"))
        {
          String value = (String) dc.getValue();
          dc.destroy();

          if (!value.equalsIgnoreCase("true"))
          {
            return false;
          }
          return true;
        }
        return false;
      }
      catch (Exception ex)
      {
        JournalLogger.logError(76, 134, serviceName, ex);
        return false;
      }
    } // invokeService()

    /**
     * Resume triggers that are waiting for the given service to become available.
     *
     * @param serviceName The name of the resource monitoring service to check
     */
    private void resumeTriggers(String serviceName)
    {
      // get list of triggers
      if (_resumeTasks.containsKey(serviceName))
      {
        TriggerQueue queue = (TriggerQueue) _resumeTasks.get(serviceName);
        JMSTriggerFacade[] triggers = queue.getAll();

        // Clear the queue of all triggers for the service before resuming them.
        queue.clear();

        for (int j=0; j<triggers.length; j++)
        {
          try
          {
            // reset the cached resource monitoring service name
            triggers[j].resetResourceMonitoringSvcName();
            triggers[j].resumeTrigger();

            JournalLogger.logDebug(77, 134, triggers[j].getTriggerName());
          }
          catch(Exception ex)
          {
            JournalLogger.logError(78, 134, triggers[j].getTriggerName(), ex);
          }
        } // for j
      } // if _resumeTasks contains serviceName
    } // resumeTriggers()
  } // class Monitor
}
