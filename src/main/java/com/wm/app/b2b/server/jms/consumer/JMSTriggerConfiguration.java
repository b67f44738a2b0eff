package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Keeps triggers by name and observes each connection alias that has at least one trigger,
 * starting and stopping its triggers on alias notifications.
 */
public class JMSTriggerConfiguration implements Observer {

  // JMS trigger list
  private HashMap<String, JMSTrigger> triggerMap = new HashMap<String, JMSTrigger>();

  private JMSSubsystem _jmsSubsystem;

  // JMS Trigger Thread Pool
  private ControlledConsumerThreadPool _threadPool;

  
  // JMS trigger processing throttle
  private static final String JMSTRIGGER_PROCESSING_THROTTLE_PROPERTY = "watt.server.jms.trigger.processingThrottle";
  private static final int JMSTRIGGER_PROCESSING_THROTTLE_DEFAULT = 100;
  private int _processingThrottle;

  // JMS Trigger Thread Pool thread throttle
  private static final String JMSTRIGGER_THREAD_POOL_THROTTLE_PROPERTY = "watt.server.jms.trigger.threadPoolThrottle";
  private static final int JMSTRIGGER_THREAD_POOL_THROTTLE_DEFAULT = 100;
  private int _threadPoolThrottle;

  
 
  public JMSTriggerConfiguration(JMSSubsystem jmsSubsystem) {
    // remember the JMS subsystem
    _jmsSubsystem = jmsSubsystem;

    // get the JMS trigger processing throttle property
    _processingThrottle = Config.getIntProperty(
        JMSTRIGGER_PROCESSING_THROTTLE_DEFAULT,
        JMSTRIGGER_PROCESSING_THROTTLE_PROPERTY);

    // thread throttle
    _threadPoolThrottle = Config.getIntProperty(
      JMSTRIGGER_THREAD_POOL_THROTTLE_DEFAULT,
      JMSTRIGGER_THREAD_POOL_THROTTLE_PROPERTY);

    
    // create the thread pool
    try {
      // If creation fails the error is only logged and _threadPool stays null, so later
      // setThrottles or startTrigger calls get a null pool.
      _threadPool = ControlledConsumerThreadPool.create(_threadPoolThrottle);
      JournalLogger.logDebugPlus(1, 51, 134, _threadPool.getMax());
    } catch (Exception ex) {
      // looks like we have a problem!
      JournalLogger.logError(2, 134, ex);
    }
  }

  /**
   * Adds a new JMS trigger.
   * 
   * @param jmsTrigger
   *          The JMS trigger to be registered.
   * @throws JMSSubsystemException 
   */
  public void registerTrigger(JMSTrigger jmsTrigger) throws JMSSubsystemException {
    if (jmsTrigger == null) {
      return;
    }

    // Checking for the alias and adding the trigger share one lock so two registrations for a new
    // alias add the observer only once.
    synchronized (triggerMap) {
      // if the connection alias doesn't already have at least one
      // trigger associated, we need to do a few things:
      // 1) we need to mark the alias as being associated with a trigger
      // 2) the trigger should listen for changes to the alias (start/stop)
      if (!hasConnectionAlias(jmsTrigger.getAliasName())) {
        try {
          ConnectionAlias alias = _jmsSubsystem.getRuntimeConfiguration().getConnectionAlias(jmsTrigger.getAliasName());
          alias.addObserver(this);
          alias.setTriggerDependency(true);
        } catch (JMSSubsystemException ex) {
          // If the alias couldn't be located, we may well be in the process of loading triggers and aliases
          // at initial load time.  This won't be a problem so long as we can verify that the alias does
          // indeed exist.
          if (_jmsSubsystem.getRuntimeConfiguration().doesConnectionAliasExist(jmsTrigger.getAliasName())) {
            throw ex;
          }
        }
      }

      // register the trigger
      triggerMap.put(jmsTrigger.getName(), jmsTrigger);
    }
  }

  /**
   * Unregister the JMS trigger by deleting it from the trigger name list.
   * 
   * @param jmsTrigger
   *          The JMS trigger to be unregistered.
   * @throws JMSSubsystemException 
   */
  protected void unregisterTrigger(JMSTrigger jmsTrigger) throws JMSSubsystemException {
    if (jmsTrigger == null) {
      return;
    }

    synchronized (triggerMap) {
      // remove the trigger from list
      triggerMap.remove(jmsTrigger.getName());
      
      //attempting to unregister the hot deployer listener
      HotDeploymentManager.getInstance().unRegisterHotDeploymentListener(jmsTrigger);
      JournalLogger.logDebugPlus(4, 404, 134, jmsTrigger.getName().toString());

      // if we have no other triggers associated with the connection alias, we need to:
      // 1) mark the alias as no longer having a dependent trigger
      // 2) remove ourselves from the alias's observer list
      try {
        // Only when this was the alias's last trigger is the observer removed and the dependency
        // cleared.
        if (!hasConnectionAlias(jmsTrigger.getAliasName())) {
          ConnectionAlias alias = _jmsSubsystem.getRuntimeConfiguration().getConnectionAlias(jmsTrigger.getAliasName());
          alias.deleteObserver(this);
          alias.setTriggerDependency(false);
        }
      } catch (JMSSubsystemException ex) {
        // If the alias couldn't be located, we may well be in the process of loading triggers and aliases
        // at initial load time.  This won't be a problem so long as we can verify that the alias does
        // indeed exist.
        if (_jmsSubsystem.getRuntimeConfiguration().doesConnectionAliasExist(jmsTrigger.getAliasName())) {
          throw ex;
        }
      }
    }
  }

  /**
   * Delete the JMS trigger from the connection alias cache.
   * 
   * @param jmsTrigger
   *          Trigger to be deleted.
   */
  public void deleteTrigger(JMSTrigger jmsTrigger) {
    if (jmsTrigger == null) {
      return;
    }

    // stop forcibly; the trigger is going away for good
    jmsTrigger.stopTrigger(true);
    jmsTrigger.destroy();
    try {
      unregisterTrigger(jmsTrigger);
    } catch (Exception ex) {
      // failures while unregistering are ignored
    }
  }

  /**
   * Notify all triggers that the processing throttle has changed.
   */
  private void notifyThrottleChanges() {
    JMSTrigger[] triggers = getJMSTriggers();
    if (triggers == null) {
      return;
    }
    for(int i = 0; i < triggers.length; i++) {
        triggers[i].notifyThrottleChange();
    }
  }
  
  // Implement Observer interface

  /**
   * Receive notification of a connection alias state change. Called by the
   * Observable.notifyObservers() method of the Observable connection alias.
   * 
   * 0 - start triggers<br/> 1 - stop triggers immediately<br/> 3 - stop
   * triggers allowing jobs to drain<br/> other values are ignored
   * 
   * @param o
   *          The Observable connection alias.
   * @param arg
   *          The notification state.
   */
  @Override
  public void update(Observable o, Object arg) {
    // Assumes arg is a non-null Integer; anything else throws. Values other than 0, 1 and 3 are
    // ignored.
    if (((Integer) arg).intValue() == 0) {
      startTriggers((ConnectionAlias) o);
    } else if (((Integer) arg).intValue() == 1) {
      stopTriggers((ConnectionAlias) o, true);
    } else if (((Integer) arg).intValue() == 3) {
      stopTriggers((ConnectionAlias) o, false);
    }
  }
  

  /**
   * Get the JMS Trigger Thread Pool
   * 
   * @return The thread pool.
   */
  ControlledConsumerThreadPool getThreadPool() {
    return _threadPool;
  }
  
  /**
   * Start the JMS triggers of a connection alias.
   * 
   * @param alias
   *          The connection alias the JMS triggers are associated with.
   */
  private void startTriggers(ConnectionAlias alias) {
    JournalLogger.logDebug(52, 134, alias.getName());
    // get a list of all triggers defined for the connection alias
    JMSTrigger[] triggers = getJMSTriggers(alias.getName());
    if (triggers == null) {
      return;
    }
    for (int i = 0; i < triggers.length; i++) {
      // try to start only enabled triggers which are not already started
      if (triggers[i].isEnabled() && !triggers[i].isConsumerStarted()) {
        try {
          // start trigger
          triggers[i].startTrigger(alias, _threadPool);
        } catch (Exception ex) {
          // log the error and continue
          JournalLogger.logError(53, 134, triggers[i].getName(), ex);
          alias.addFailedTrigger(triggers[i].getName(), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_STARTING);
        }
      }
    }
  }
  
  /** Retry starting one or more triggers of a connection alias.
   * 
   * @param alias To retry for
   * @param triggerNames to start/retry running for the ConnectionAlias
   * @return true only if all triggers started successfully
   */
  public boolean startTriggers(ConnectionAlias alias, String[] triggerNames) {
    boolean totalSuccess = true;
    for (int i = 0; i < triggerNames.length; i++) {
      JMSTrigger trigger = getJMSTrigger(triggerNames[i]);
      // Make sure the alias is correct to avoid running triggers for the wrong alias due to trigger naming
      if (trigger != null && trigger.getAliasName().equals(alias.getName())) {
        try {
          JournalLogger.logInfo(998, 134, "JMS trigger " + triggerNames[i] + " attempting to restart.");
          trigger.startTrigger(alias, _threadPool);
          // If successfully started, remove the failed trigger entry
          alias.removeFailedTrigger(triggerNames[i]);

        } catch (Exception ex) {
          // log the error and continue; keep track of total failures
          totalSuccess = false;
          JournalLogger.logInfo(998, 134, "JMS trigger " + triggerNames[i] + " failed restart: " + ex);
        }
      }
    }
    return totalSuccess;
  }


  /**
   * Stop the JMS triggers of a connection alias.
   * 
   * @param alias
   *           The connection alias the JMS triggers are associated with.
   * @param force
   *           Indicates whether to stop immediately (true)
   *           or to allow jobs to drain (false)
   */
  private void stopTriggers(ConnectionAlias alias, boolean force) {
    JournalLogger.logDebug(54, 134, alias.getName());
    // get a list of all triggers defined for the connection alias
    JMSTrigger[] triggers = getJMSTriggers(alias.getName());
    if (triggers == null) {
      return;
    }
    
    // tell each of the triggers we're going to halt soon
    for (int t = 0; t < triggers.length; t++) {
      if (triggers[t].isEnabled()) {
        triggers[t].prepareToStopTrigger();
      }
    }

    // iterate over all the enabled triggers associated
    // with the connection alias and stop them.
    for (int t = 0; t < triggers.length; t++) {
      if (triggers[t].isEnabled()) {
        triggers[t].stopTrigger(force);
      }
    }
  }

  /**
   * Get a list of all trigger names sorted in ascending alphabetical order.
   * 
   * @return A list of JMS trigger names.
   */
  public String[] getSortedJMSTriggerNames() {
    synchronized (triggerMap) {
      if (triggerMap.size() < 1) {
        return new String[0];
      }

      // create the list of trigger names
      ArrayList<String> list = new ArrayList<String>();

      // iterate over the triggers, adding each to the list
      Set<Map.Entry<String,JMSTrigger>> set = triggerMap.entrySet();
      Iterator<Map.Entry<String,JMSTrigger>> it = set.iterator();
      while (it.hasNext()) {
        Map.Entry<String,JMSTrigger> entry = it.next();
        list.add(entry.getKey());
      }

      // convert the list into an array of strings
      String[] triggerNames = new String[list.size()];
      list.toArray(triggerNames);

      // sort the list
      Arrays.sort(triggerNames);

      return triggerNames;
    }
  }

  /**
   * Get a list of all trigger names for a given connection alias sorted in
   * ascending alphabetical order.
   * 
   * @param aliasName
   *          The connection alias name.
   * @return A list of JMS trigger names.
   */
  public String[] getSortedJMSTriggerNamesForAlias(String aliasName) {
    // Null or empty alias names give an empty array, never null.
    if (aliasName == null || aliasName.length() < 1) {
      return new String[0];
    }

    synchronized (triggerMap) {
      if (triggerMap.size() < 1) {
        return new String[0];
      }

      // create the list of trigger names
      ArrayList<String> list = new ArrayList<String>();

      // iterate over the triggers
      Set<Map.Entry<String,JMSTrigger>> set = triggerMap.entrySet();
      Iterator<Map.Entry<String,JMSTrigger>> it = set.iterator();
      while (it.hasNext()) {
        // add triggers that match the requested alias name
        Map.Entry<String, JMSTrigger> entry = it.next();
        if (aliasName.equals(entry.getValue().getAliasName())) {
          list.add(entry.getKey());
        }
      }

      // convert the list into an array of strings
      String[] triggerNames = new String[list.size()];
      list.toArray(triggerNames);

      // sort the list
      Arrays.sort(triggerNames);

      return triggerNames;
    }
  }

  /**
   * Get a list of trigger names for a given trigger type sorted in ascending
   * alphabetical order.
   * 
   * @param jmsTriggerType
   *          The type of JMS trigger.
   * @return A list of JMS trigger names for a particular type of trigger.
   */
  public String[] getSortedJMSTriggerNames(int jmsTriggerType) {
    synchronized (triggerMap) {
      if (triggerMap.size() < 1) {
        return new String[0];
      }

      // create the list of trigger names
      ArrayList<String> list = new ArrayList<String>();

      // iterate over the triggers
      Set<Map.Entry<String,JMSTrigger>> set = triggerMap.entrySet();
      Iterator<Map.Entry<String,JMSTrigger>> it = set.iterator();
      while (it.hasNext()) {
        Map.Entry<String,JMSTrigger> entry = it.next();
        // add the trigger if it matches the requested trigger type
        if (entry.getValue().getJmsTriggerType() == jmsTriggerType) {
          list.add(entry.getKey());
        }
      }

      if (list.size() < 1) {
        return new String[0];
      }

      // convert the list into an array of strings
      String[] triggerNames = new String[list.size()];
      list.toArray(triggerNames);

      // sort the list
      Arrays.sort(triggerNames);

      return triggerNames;
    }
  }

  /**
   * Return the complete list of all the JMS triggers.
   *
   * @return A list of the complete JMS triggers list
   */  
  public JMSTrigger[] getJMSTriggers() {
    return getJMSTriggers(null);
  }
  
  /**
   * Return the complete list of all JMS triggers (for an alias).
   * 
   * @return A list of the complete JMS triggers list, or null if there are none
   */  
  public JMSTrigger[] getJMSTriggers(String aliasName) {
    // This check is made outside the lock; returns null rather than an empty array when nothing
    // matches.
    if (triggerMap == null || triggerMap.isEmpty()) {
      return null;
    }

    synchronized (triggerMap) {
      // create the list of triggers
      ArrayList<JMSTrigger> triggerList = new ArrayList<JMSTrigger>();

      // iterate over the triggers
      Iterator<String> it = triggerMap.keySet().iterator();
      while (it.hasNext()) {
        String key = it.next();
        JMSTrigger trigger = triggerMap.get(key);
        // A null alias name selects every trigger.
        if (aliasName != null && !aliasName.equals(trigger.getAliasName())) {
          continue;
        }
        triggerList.add(trigger);
      }
      
      if (!triggerList.isEmpty()) {
        // make an array out of the list of triggers
        JMSTrigger[] triggerArray = new JMSTrigger[triggerList.size()];
        triggerList.toArray(triggerArray);
        return triggerArray;
      } else {
        return null;
      }
    }
  }

  /**
   * Locate a JMS trigger by name.
   * 
   * @param triggerName
   *          The JMS trigger name.
   * @return The JMS trigger object, or null if there is no matching trigger.
   */
  public JMSTrigger getJMSTrigger(String triggerName) {
    if (triggerName == null || triggerName.length() < 1) {
      return null;
    }

    // Read before locking; the map field is never reassigned, so the null test never succeeds.
    if (triggerMap == null || triggerMap.isEmpty()) {
      return null;
    }

    synchronized (triggerMap) {
      return triggerMap.get(triggerName);
    }
  }

  /**
   * Get the JMS trigger processing throttle.
   * 
   * @return The JMS trigger processing throttle.
   */
  public int getProcessingThrottle() {
    return _processingThrottle;
  }

  
  /**
   * Get the Thread Pool Thread Throttle
   * 
   * @return Thread Pool Thread Throttle
   */
  public int getThreadPoolThrottle() {
    return _threadPoolThrottle;
  }

  /**
   * Set the JMS trigger processing throttle; if either number is invalid (less
   * than 1 or greater than 100), then the range limit will be set to 100.
   * 
   * @param threadPoolThrottle
   *          The Thread Pool Thread Throttle to set the trigger thread to
   * @param processingThrottle
   *          The JMS trigger processing throttle to set the trigger to.
   * @throws Exception
   *           If the thread pool maximum or a property cannot be set.
   */
  public void setThrottles(int threadPoolThrottle, int processingThrottle) throws Exception {
    // Out-of-range values become 100, e.g. 0 or 150 both give 100.
    if (threadPoolThrottle < 1 || threadPoolThrottle > 100) {
    	threadPoolThrottle = 100;
    }
    if (processingThrottle < 1 || processingThrottle > 100) {
      processingThrottle = 100;
    }

    // if the processing throttle has changed, we need to update
    // the "throttle" property for each JMS trigger
    if (_processingThrottle != processingThrottle) {
      _processingThrottle = processingThrottle;
      notifyThrottleChanges();
      Config.setProperty(JMSTRIGGER_PROCESSING_THROTTLE_PROPERTY, String.valueOf(processingThrottle));
    } 

    // if the thread pool throttle has changed, we need to
    // update the Thread Pool Thread Throttle.
    if (_threadPoolThrottle != threadPoolThrottle) {
      // Set on the pool first; if setMax throws, the stored value and property are left unchanged.
      _threadPool.setMax(threadPoolThrottle);
      _threadPoolThrottle = threadPoolThrottle;
      Config.setProperty(JMSTRIGGER_THREAD_POOL_THROTTLE_PROPERTY, String.valueOf(threadPoolThrottle));
    }

  }


  /**
   * Return the maximum number of threads for the thread pool.
   *
   * @return The JMS trigger service's thread pool max thread count, or 0 if unavailable
   */
  public int getThreadPoolsMaxThreadCount() {

      int maxThreads = 0;

      try {
        // Returns 0 if the pool is null or getMax throws.
        maxThreads = _threadPool.getMax();
      }
      catch (Exception ex) {
          // don't fail if the pool is unavailable
      }

      return maxThreads;
  }
  
  /**
   * Checks whether the alias is associated with any JMS triggers or not.
   * 
   * @param aliasName
   *          The connection alias name.
   * @return boolean True (If a trigger is associated with the given alias).
   */
  public boolean hasConnectionAlias(String aliasName) {
    boolean hasTrigger = false;

    // Not synchronized; callers such as register and unregister already hold the triggerMap lock.
    // A null aliasName throws if any trigger exists.
    Set<Map.Entry<String, JMSTrigger>> set = triggerMap.entrySet();
    Iterator<Map.Entry<String, JMSTrigger>> it = set.iterator();
    while (it.hasNext()) {
      Map.Entry<String, JMSTrigger> entry = it.next();
      if (aliasName.equals(entry.getValue().getAliasName())) {
        hasTrigger = true;
        break;
      }
    }

    return hasTrigger;
  }



  /**
   * Is there a JMS trigger defined with the given name?
   * 
   * @param triggerName
   *          The JMS trigger name.
   * @return True or false.
   */
  public boolean doesTriggerExist(String triggerName) {
    if (triggerName == null || triggerName.length() < 1) {
      return false;
    }
    
    // return whether the map contains the trigger name
    return triggerMap.containsKey(triggerName);
  }

}
