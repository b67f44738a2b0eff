/*
 * Quiesce mode pauses and later restores server activity: it suspends JMS triggers and native
 * trigger retrieval and processing, pauses the scheduler, and waits for running services to
 * finish. Each suspend method returns the names it actually suspended, or a flag for the
 * scheduler. The matching resume method takes that value back, so only what this code stopped is
 * restarted. Failures for one trigger are logged as warnings and the loop moves on to the next. No
 * state is kept on the instance, so callers must hold the returned lists between the suspend and
 * resume calls.
 */
package com.wm.app.b2b.server.quiesce.framework;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManagementUtil;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerResourceMonitor;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.ArrayList;

/**
 * This is Request Stopper for Quiesce Mode
 *   
 */
public class QuiesceModeRequestStopper {
  
  /**
   * Holds no fields; all state passes through the returned lists and the boolean flag.
   */
  public QuiesceModeRequestStopper() {
  }

  /**
   * Suspends each JMS trigger whose state is 0 and returns their names in the order the sorted
   * name list gives. Triggers in any other state are neither suspended nor listed, so
   * resumeSuspendedJMSTriggers never touches them.
   */
  public ArrayList<String> getSuspendedJMSTriggers() {
    ArrayList<String> suspendedTriggers = new ArrayList<String>();;
    String[] triggerNameList = com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade.getSortedJMSTriggerNames();
    if (triggerNameList != null && triggerNameList.length >= 1) 
    {
      for (int i=0; i<triggerNameList.length; i++) {
        // Any exception from the lookup, getState or suspendTrigger is caught for this trigger
        // alone, and its name is not added to the list.
        try { 
          JMSTriggerFacade facade = new JMSTriggerFacade(triggerNameList[i]);
          if (facade != null) {
            int triggerState = facade.getState();
            if (triggerState == 0)
            {
              facade.suspendTrigger();
              suspendedTriggers.add(triggerNameList[i]);
              JournalLogger.logDebugPlus(301, 145, "JMS trigger " + triggerNameList[i]); 
            }
          }
        } 
        catch (Exception e) {
          JournalLogger.logWarning(302, 145,
              new Object[]{"JMS trigger "  + triggerNameList[i], e.getMessage()}); 
        } 
     }
      // This summary is logged whenever the name list was non-empty, even if nothing was suspended
      // or every trigger failed.
      JournalLogger.logInfo(303, 145, new Object[]{"JMS"});
      
    }
    else 
    {
      JournalLogger.logDebugPlus(300, 145);
    }
    return suspendedTriggers;
  }

  /**
   * A null list is logged and ignored; an empty list only logs the closing message.
   */
  public void resumeSuspendedJMSTriggers(ArrayList<String> suspendedJMSTriggers) {
    if (suspendedJMSTriggers == null) {
      JournalLogger.logDebugPlus(1, 304, 145, new Object[]{"JMS"});
      return;
    }
    
    for (int i=0; i<suspendedJMSTriggers.size(); i++) {
      try {
        JMSTriggerFacade facade = null;
        try {
          facade =  new JMSTriggerFacade(suspendedJMSTriggers.get(i));
        }
        catch (JMSSubsystemException jse) {
          //trigger not found, continue with the next trigger in the list
          JournalLogger.logDebugPlus(1, 308, 145,
              new Object[]{"JMS trigger " + (String)suspendedJMSTriggers.get(i)});
          // Skipping here keeps resumeTrigger from being called on a null facade.
          continue;
        }
        facade.resumeTrigger();
        JournalLogger.logDebugPlus(305, 145, "JMS trigger " + (String)suspendedJMSTriggers.get(i)); 
      }
      catch (Exception e) {
        // Failures from resumeTrigger are caught per trigger, so the remaining names are still
        // resumed.
        JournalLogger.logWarning(306, 145,
            new Object[]{"JMS trigger "  + (String)suspendedJMSTriggers.get(i), e.getMessage()}); 
      }
    }
    JournalLogger.logDebugPlus(307, 145, new Object[]{"JMS"});
  }

  /**
   * Suspends retrieval for native triggers whose retrieval state is "active" or "active-temp", and
   * also stops the broker client's pending getEvents when a broker transport is found. A name is
   * recorded whenever its retrieval was suspended.
   */
  public ArrayList<String> getRetrievalSuspendedNativeTriggers() {
    ArrayList<String> suspendedRetrievalTriggers = new ArrayList<String>();;
    String[] triggerNameList = TriggerManagementUtil.getTriggerList();
    if (triggerNameList != null && triggerNameList.length >= 1) 
    {
      for (int i=0; i<triggerNameList.length; i++) {
        try { 
          TriggerFacade facade = new TriggerFacade(triggerNameList[i]);
          if (facade != null) {
            TriggerFacade.TriggerRunTimeStatus status = facade.getTriggerRunTimeStatus();
            String retrievalState = status.getRetrievalState();
            if (retrievalState.equals("active") || retrievalState.equals("active-temp"))   {
              // Retrieval is marked suspended before the broker lookup. If any later step throws,
              // the catch logs a warning and the name is not recorded, though retrieval was
              // already set suspended.
              facade.setRetrievalSuspended(true, false, true);
             
              // look up the broker transport for this trigger
                BrokerTransportFactory btf = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
                NSName triggerNSName = NSName.create(facade.getTriggerName());
                // The trigger name maps to a broker client id, which is the key for the transport
                // lookup.
                String brokerClientId = btf.resolveTriggerName(triggerNSName);
                BrokerTransport brokerTransport = (BrokerTransport) btf.getTransport(brokerClientId);
                // disable getEvents
                if (brokerTransport != null) {
                  BrokerClient bClient = brokerTransport.getBrokerClient();
                  // The cancel runs while holding the client's monitor, which is the lock any
                  // other synchronized user of this client also takes.
                  synchronized(bClient){
                    try{
                        // A BrokerException from the cancel is dropped, so the transport is still
                        // flagged below.
                        bClient.cancelGetEvents();
                    }catch (BrokerException e){}
                  }
                    // This flag is what resumeSuspendedRetrievalNativeTriggers clears again.
                    brokerTransport.setGet_events_suspended(true);
                }
                // A trigger with no transport is still added, since its retrieval is already
                // marked suspended, so resume will re-enable it.
                suspendedRetrievalTriggers.add(triggerNameList[i]);
                JournalLogger.logDebugPlus(301, 145, "Retrieval for native trigger " + triggerNameList[i]); 
            }
          }
        } 
        catch (Exception e) {
          JournalLogger.logWarning(302, 145,
              new Object[]{"Retrieval for native trigger "  + triggerNameList[i], e.getMessage()}); 
        } 
     }
      JournalLogger.logInfo(303, 145, new Object[]{"native trigger retrieval "});
       
    }
    else 
    {
      JournalLogger.logDebugPlus(309, 145);
    }
    return suspendedRetrievalTriggers;
  }
  
  /**
   * Works like the retrieval method but checks the processing state and calls
   * setProcessingSuspended. No broker transport is touched, so a name is listed as soon as
   * processing is suspended.
   */
  public ArrayList<String> getPrcessingSuspendedNativeTriggers() {
    ArrayList<String> suspendedProcessingTriggers = new ArrayList<String>();;
    String[] triggerNameList = TriggerManagementUtil.getTriggerList();
    if (triggerNameList != null && triggerNameList.length >= 1) 
    {
      for (int i=0; i<triggerNameList.length; i++) {
        try { 
          TriggerFacade facade = new TriggerFacade(triggerNameList[i]);
          if (facade != null) {
            TriggerFacade.TriggerRunTimeStatus status = facade.getTriggerRunTimeStatus();
            String processingState = status.getProcessingState();
            
            if (processingState.equals("active") || processingState.equals("active-temp")) {
              facade.setProcessingSuspended(true, false, true);
              suspendedProcessingTriggers.add(triggerNameList[i]);
              JournalLogger.logDebugPlus(301, 145, "Processing for native trigger " + triggerNameList[i]); 
            }
          }
        } 
        catch (Exception e) {
          JournalLogger.logWarning(302, 145,
              new Object[]{"Processing for native trigger "  + triggerNameList[i], e.getMessage()}); 
        } 
     }
      JournalLogger.logInfo(303, 145, new Object[]{"native trigger processing "});
       
    }
    else 
    {
      // Uses the same message id as the empty branch of the retrieval method.
      JournalLogger.logDebugPlus(309, 145);
    }
    return suspendedProcessingTriggers;
  }
  
  /**
   * Reverses getRetrievalSuspendedNativeTriggers: it resumes retrieval, clears the transport's
   * get-events flag and may drop the trigger from the resource monitor. A null list is logged and
   * ignored.
   */
  public void resumeSuspendedRetrievalNativeTriggers(ArrayList<String> suspendedRetrievalTriggers) {
    if (suspendedRetrievalTriggers == null) {
      JournalLogger.logDebugPlus(1, 304, 145, new Object[]{"retrieval of native"});
      return;
    }
    
    for (int i=0; i<suspendedRetrievalTriggers.size(); i++) {
      String triggerName = suspendedRetrievalTriggers.get(i);
      try {
        TriggerFacade facade = null;
        try {
          facade =  new TriggerFacade(triggerName);
        }
        catch (ServiceException se) {
          //trigger not found, continue with the next trigger in the list
          JournalLogger.logDebugPlus(1, 308, 145,
              new Object[]{"Retrieval for native trigger " + triggerName});
          continue;
        }
        // Retrieval is resumed before the transport flag is cleared; an exception here skips the
        // flag and the monitor step for this trigger.
        facade.setRetrievalSuspended(false, true, true);
      
        BrokerTransportFactory btf = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        NSName triggerNSName = NSName.create(facade.getTriggerName());
        String brokerClientId = btf.resolveTriggerName(triggerNSName);
        BrokerTransport brokerTransport = (BrokerTransport) btf.getTransport(brokerClientId);
          // enable getEvents
        if (brokerTransport != null) {
          // Only the suspended flag is cleared; this method does not issue a new getEvents call.
          brokerTransport.setGet_events_suspended(false);
        }
        // must check if trigger is in the resource monitor wait list 
        if (TriggerResourceMonitor.isInitialized()) {
          TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
          // Removal happens only when the monitor holds at least one entry and retrieval is not
          // temporarily suspended. For example, with size 0 nothing is removed, and a trigger
          // still marked temp-suspended stays on the wait list.
          if (trm.size() >= 1 &&  !facade.isRetrievalSuspendedTemp()) {
            trm.removeTrigger (triggerName);
        }
      }
      
     
        // Reached only when every step above succeeded for this trigger.
        JournalLogger.logDebugPlus(305, 145, "Retrieval for native trigger " + triggerName); 
      }
      catch (Exception e) {
        JournalLogger.logWarning(306, 145,
            new Object[]{"Retrieval for native trigger "  + triggerName, e.getMessage()}); 
      }
    }
    JournalLogger.logDebugPlus(307, 145, new Object[]{"retrieval of native"});
  }
  
  /**
   * Processing counterpart of the retrieval resume; there is no broker transport step, only the
   * resume and the resource monitor check.
   */
  public void resumeSuspendedPrcessingNativeTriggers(ArrayList<String> suspendedProcessingTriggers) {
    if (suspendedProcessingTriggers == null) {
      JournalLogger.logDebugPlus(1, 304, 145, new Object[]{"processing of native"});
      return;
    }
    
    for (int i=0; i<suspendedProcessingTriggers.size(); i++) {
      String triggerName = suspendedProcessingTriggers.get(i);
      try {
        TriggerFacade facade = null;
        try {
          facade =  new TriggerFacade(triggerName);
        }
        catch (ServiceException se) {
          //trigger not found, continue with the next trigger in the list
          JournalLogger.logDebugPlus(1, 308, 145,
              new Object[]{"Processing for native trigger " + triggerName});
          continue;
        }
        facade.setProcessingSuspended(false, true, true);
        
      if (TriggerResourceMonitor.isInitialized()) {
          TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
          // must check if trigger is in the resource monitor wait list 
          if (trm.size() >= 1 &&   !facade.isProcessingSuspendedTemp()) {
            trm.removeTrigger (triggerName);
          }
      }
        JournalLogger.logDebugPlus(305, 145, "Processing for native trigger " + triggerName); 
      }
      catch (Exception e) {
        JournalLogger.logWarning(306, 145,
            new Object[]{"Processing for native trigger "  + triggerName, e.getMessage()}); 
      }
    }
    JournalLogger.logDebugPlus(307, 145, new Object[]{"processing of native"});
    
  }
  
  /**
   * Pauses the scheduler if it is running and returns true only when this call paused it. An
   * already paused scheduler returns false, so resumeScheduler will not resume a pause made
   * elsewhere.
   */
  public boolean isSchedulerPaused() {
    boolean schedulerPaused = false;    
    if(!ScheduleManager.isPaused()) {
      ScheduleManager.pause();
      schedulerPaused = true;
      JournalLogger.logInfo(310, 145);
    } else {
      JournalLogger.logDebugPlus(1, 311, 145);
    }    
    return schedulerPaused;
  }
  
  /**
   * Pass the value from isSchedulerPaused; false leaves the scheduler as it is.
   */
  public void resumeScheduler(boolean schedulerPaused) {
    if(schedulerPaused) {
      ScheduleManager.resume();
      JournalLogger.logDebugPlus(312, 145);
    } else {
      JournalLogger.logDebugPlus(1, 313, 145);
    }
  }
  
  /**
   * Polls the service thread count every 10 seconds until it reaches zero or the timeout passes. A
   * zero or negative timeout returns at once without waiting.
   */
  public void waitForServicesToComplete(int timeoutInMinutes) {
    
    if (timeoutInMinutes <= 0) {
      JournalLogger.logInfo(314, 145);
      return;
    }
    
    long startTime = System.currentTimeMillis();
    // The 1000L literal makes the last multiply a long; 5 minutes gives 5*60 = 300, then 300 *
    // 1000L = 300000 ms.
    long duration = timeoutInMinutes * 60 * 1000L;
    
    // If no services are running at the start, the loop is skipped and completion is logged
    // straight away.
    long runningServices = Statistics.getServiceThreadCount();
    while(runningServices > 0) {
      try {
        // An interrupt only ends this sleep early; the loop then re-checks the count and the
        // timeout.
        Thread.sleep(10*1000);
      } catch (InterruptedException e) {
          
      }
      
      runningServices = Statistics.getServiceThreadCount();
      if(runningServices == 0) {
        break;
      }
      
      long currentTime = System.currentTimeMillis();
      
      // Elapsed time is checked only after each sleep, so the wait can run past the timeout. With
      // 1 minute and services that never finish, 60000 > 60000 is false at about 60 s, and the
      // loop breaks at about 70 s.
      if(currentTime - startTime > duration) {
        JournalLogger.logWarning(315, 145, 
            new Object[]{Integer.valueOf(timeoutInMinutes), Long.valueOf(runningServices)});
        break;
      }
      
      // Logged once per poll while services remain and the timeout has not passed.
      JournalLogger.logDebugPlus(1, 317, 145, new Object[]{Long.valueOf(runningServices)});
    }
    
    // Logged both when services drain and after a timeout break.
    JournalLogger.logInfo(316, 145);
  }
}
