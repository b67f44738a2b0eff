package com.wm.app.b2b.server.dispatcher.trigger;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.lang.ns.NSName;
import com.wm.msg.ICondition;
import com.wm.util.Config;

/**
 * Abstraction of a Trigger instance from the point of view of the trigger management UI so that
 * Trigger instances can stay internal to the dispatcher package. 
 *
 */
public final class TriggerFacade 
{
    private Trigger _trigger;
    private String _triggerName;
    private String _lockingMode;

    public static final String KEY_NS_LOCK_PROPERTY = "watt.server.ns.lockingMode";
    private static final boolean ENFORCE_LOCK = Config.getBooleanProperty(true, "watt.beta.messaging.trigger.update.enforceNodeLock");


    /**
     * Construct a TriggerFacade by looking up the Trigger with the given name using the TriggerManager.
     * @param triggerName  the qualified name of the trigger
	 * @throws ServiceException  if the trigger does not exist.
     * 
     */
    public TriggerFacade (String triggerName) throws ServiceException
    {
        if (triggerName==null || triggerName.length()<1)
        {
            throw new ServiceException (DispatchExceptionBundle.class, 
                                        DispatchExceptionBundle.MISSING_REQUIRED_PARAMETER, "", "triggerName");
        }
        
        TriggerManager tm = TriggerManager.getDefault();  
        _trigger = tm.getTrigger (triggerName);
        _triggerName = triggerName;
        
        if (_trigger==null)
        {
            throw new ServiceException (DispatchExceptionBundle.class, 
                                        DispatchExceptionBundle.TRIGGER_NOT_FOUND, "", triggerName);    
        }
    }

    
    /**
     * Construct a TriggerFacade with the given Trigger.
     *
     */
    public TriggerFacade (Trigger trigger) throws ServiceException
    {
        if (trigger==null)
        {
            throw new ServiceException (DispatchExceptionBundle.class, 
                                        DispatchExceptionBundle.MISSING_REQUIRED_PARAMETER, "", "trigger");
        }
        
        _trigger = trigger;
        _triggerName = trigger.getNSName().getFullName();
    }


    /**
     * Returns the display value of the trigger's name.
     * @return the qualified name of the trigger
     *
     */
    public String getTriggerName()
    {
        return _triggerName;
    }


    /**
     * Returns the display value of the trigger's type.
     * @return trigger type display value 
     *
     */    
    public String getTypeDisplayValue()
    {
        return _trigger.getTypeDisplayValue();
    }


    /**
     * Returns the display value of the trigger's connection alias.
     * @return the connection alias display value
     *
     */
    public String getConnectionAliasDisplayValue()
    {
        return _trigger.getConnectionAliasDisplayValue();
    }


    /**
     * Returns the canonical name of the trigger's connection alias.
     * @return the connection alias name
     *
     */
    public String getConnectionAliasName()
    {
        return _trigger.getConnectionAliasName();
    }


    /**
     * Returns the name of the user the trigger runs as.
     * @return the name of the execution user
     *
     */    
    public String getExecuteUser()
    {
        return _trigger.getExecuteUser();
    }


    /**
     * Returns a TriggerRunTimeStatus instance with the trigger's run-time status.
     * @return the TriggerRunTimeStatus instance
     * @throws  ServiceException  if the status cannot be retrieved.
     *
     */    
    public TriggerRunTimeStatus getTriggerRunTimeStatus() throws ServiceException
    {
        return new TriggerRunTimeStatus();
    }


    /**
     * Returns the trigger's  state (for wM Messaging triggers only).
     * @return the trigger state
     *
     */     
    public String getUMTriggerState()
    {
        return _trigger.getTriggerState();
    }


    /**
     * Returns the trigger's messaging state (for wM Messaging triggers only).
     * @return the messaging state
     *
     */     
    public String getMessagingTriggerSate()
    {
        return _trigger.getMessagingTriggerSate();
    }


    /**
     * Returns a TriggerThrottleValues instance with the trigger's throttle values.
     * @return the TriggerThrottleValues instance
     *
     */ 
    public TriggerThrottleValues getTriggerThrottleValues()
    {
        return new TriggerThrottleValues();
    }


    /**
     * Returns the trigger's condition array.
     * @return array of conditions on the trigger.
     *
     */    
    public ICondition[] getConditions()
    {
        return _trigger.getConditions();
    }


    /**
     * Returns the trigger's document type array.
     * @return list of documents that the trigger monitors.
     *
     */    
    public String[] getDocumentNames()
    {
        return _trigger.getDocumentNames();
    }


    /**
     * Returns the the maximum number of documents fetched during a trigger retrieval attempt.
     * @return  maximum number of documents to prefetch per retrieval cycle.
     *
     */    
    public int getMaxDocsPrefetch()
    {
         return _trigger.getMaxDocsPrefetch();
    }


    /**
     * Returns the minimum number of documents in a trigger retrieval cycle.
     * @return minimum number of documents in a retrieval batch.
     *
     */    
    public int getMinDocsPrefetch()
    {
         return _trigger.getMinDocsPrefetch();
    }


    /**
     * Returns the qualified name of the resource monitoring service for this trigger (if any).
     * @return the resource monitoring service name
     *
     */    
    public NSName getResourceMonitoringSvcName()
    {
        return _trigger.getResourceMonitoringSvcName();
    }


    /**
     * Returns a value indicating the action to be taken if redelivery attempts are exhausted.
     * @return the redelivery failure action
     *
     */    
    public int getRedeliveryFailureAction()
    {
         return _trigger.getRedeliveryFailureAction();
    }


    /**
     * Returns the transport-level (persistent store) ack batch size.
     * Specifies the number of unacknowledged PSAs to accumulate before sending a 
     * server-side transaction commit message. Only applicable for SAG brokers.
     * @return the transaction size
     *
     */    
    public int getTransportAckSize()
    {
         return _trigger.getTransportAckSize();
    }


    /**
     * Returns the maximum number of active concurrent threads.
     * @return  the maximum number of active concurrent threads.
     *
     */    
    public int getMaxConcurrentThreads()
    {
         return _trigger.getMaxConcurrentThreads();
    }


    /**
     * Returns true if PSAs are placed in the priority queue.
     * @return true if PSAs are placed in the priority queue.
     *
     */    
    public boolean isPriorityEnabled()
    {
        return _trigger.getPriorityProcessingInd();
    }


    /**
     * Returns the number of milliseconds to wait for simultaneous execution to complete.
     * @return number of milliseconds to wait for execution to complete
     *
     */   
     public long getJoinTimeout()
    {
        return _trigger.getJoinTimeout();
    }


    /**
     * Returns the resolution history TTL value, expressed in milliseconds.
     * @return resolution history TTL value
     *
     */    
    public long getResolutionHistoryTTL()
    {
         return _trigger.getResolutionHistoryTTL();
    }


    /**
     * Returns the qualified service name of the trigger's associated resolver service.
     * @return the qualified service name 
     *
     */    
    public NSName getResolverServiceName()
    {
         return _trigger.getResolverServiceName();
    }


    /**
     * Returns the maximum number of delivery attempts to make before giving up.
     * @return  maximum number of delivery attempts.
     *
     */    
    public int getMaxDeliveryAttempts()
    {
         return _trigger.getMaxDeliveryAttempts();
    }


    /**
     * Returns the number of milliseconds to wait before a document is redelivered.
     * @return number of milliseconds to wait before redelivery.
     *
     */    
    public long getRedeliveryDelay()
    {
         return _trigger.getRedeliveryDelay();
    }


    /**
     * Returns the qualified service name of the trigger's endpoint resumption service.
     * @return qualified service name of the endpoint resumption service
     *
     */    
    public NSName getResumeTaskSvcName()
    {
        return _trigger.getResourceMonitoringSvcName();
    }


    /**
     * Returns the trigger's additional principal list.
     * @return the additional principal list
     *
     */    
    public String[] getAdditionalPrincipals()
    {
        return _trigger.getAdditionalPrincipals();
    }


    /**
     * Returns true if the in-doubt detection mechanism has been enabled.
     * @return *true* if in-doubt detection is enabled
     *
     */    
    public boolean isInDoubtDetection()
    {
        return _trigger.getInDoubtDetection();
    }


    /**
     * Returns true if the trigger is set up to use the resolution history table to resolve duplicate processing.
     * @return true if trigger resolution history is active
     *
     */    
    public boolean isResolveWithHistory()
    {
        return _trigger.getResolveWithHistory();
    }


    /**
     * Returns true if this trigger executes concurrently.
     * @return true if the trigger executes concurrently.
     */
    public boolean isConcurrent()
    {
        return _trigger.allowsConcurrent();
    }

    
    /**
     * Returns the trigger execution enabled flag.
     * @return true if the trigger is enabled, false otherwise.
     */
    public boolean isExecuteEnabled()
    {
        return _trigger.getExecuteEnabled();
    }

    
    /**
     * A value indicating whether this trigger suspends processing when a
     * delivery fails.
     * @return true if processing is suspended, false otherwise.
     */
    public boolean isSerialSuspendOnError()
    {
        return _trigger.getSerialSuspendOnError();
    }

    
    /**
     * Specifies whether the node is currently locked (i.e. transient node flag).
     * @return true if the node is locked, false otherwise.
     */
    public boolean isNodeLocked()
    {
        _lockingMode = Config.getProperty("full", KEY_NS_LOCK_PROPERTY);

        if ("none".equals(_lockingMode))
            return false;

        return NSLockManager.isLocked(_triggerName);
    }
    

    /**
     * Returns whether retrieval for the trigger is suspended.
     * @return  if retrieval is suspended for the trigger
     */
    public boolean isRetrievalSuspendedTemp() throws Exception
    {
        TriggerInputControl tic = getTriggerInputControl(_triggerName);
        return tic.isSuspended();
    }


    /**
     * Returns whether processing for the trigger is suspended.
     * @return  if processing is suspended for the trigger
     */
    public boolean isProcessingSuspendedTemp() throws Exception
    {
        TriggerOutputControl toc = getTriggerOutputControl(_triggerName);
        return toc.isSuspended();
    }

    
    /**
     * Suspends or resumes processing for the trigger.
     * @param suspendFlag  true to suspend, otherwise false
     * @param persistFlag  if true the new state is persisted otherwise only the run-time state is changed
     * @throws ServiceException  if unable to update the suspend state
     */
    public void setProcessingSuspended (boolean suspendFlag, boolean persistFlag) throws ServiceException
    {
        setProcessingSuspended (suspendFlag, persistFlag, false);
    }


    /**
     * Suspends or resumes processing for the trigger.
     * @param suspendFlag  true to suspend, otherwise false
     * @param persistFlag  if true the new state is persisted otherwise only the run-time state is changed
     * @param overrideLock  if true any node transient lock of the trigger is ignored and the state is updated
     * @throws ServiceException  if unable to update the suspend state
     */
    public void setProcessingSuspended (boolean suspendFlag, boolean persistFlag, boolean overrideLock) throws ServiceException
    {
        if (!overrideLock && this.isNodeLocked())
            throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.TRIGGER_IS_LOCKED, "", _triggerName);

        if (_trigger.isMessagingTrigger())
        {
            if (suspendFlag)
                _trigger.suspendTriggerProcessing();
            else
                _trigger.resumeTriggerProcessing();       
        }
        else
        {
            int outputThrottle = TriggerDispatcherStrategy.getInstance().getMax();
            TriggerOutputControl toc = getTriggerOutputControl(_triggerName);

            if (toc == null)
            {
                if (suspendFlag)
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_SUSPEND, "",
                                                new String[] {"processing", _triggerName});
                else
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_RESUME, "",
                                                new String[] {"processing", _triggerName});
            }

            try
            {
                if (suspendFlag)
                {
                    toc.suspend();
                }
                else
                {
                    toc.resume();

                    if (outputThrottle < 100)
                    {
                        try
                        {
                            toc.stepDown (100 - (outputThrottle));
                        }
                        catch (Exception ex)
                        {
                            throw new ServiceException (ex);
                        }
                    }

                }
            }
            catch (ControlException cex)
            {
                if (suspendFlag)
                {
                    String[] args = new String[] {"processing", _triggerName, cex.toString()};
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_SUSPEND_EX, "",
                                                args);
                }
                else
                {
                    String[] args = new String[] {"processing", _triggerName, cex.toString()};
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_RESUME_EX, "",
                                                args);
                }
            }
        }

        if (persistFlag)
        {
            try
            {
                _trigger.persistProcessingSuspended (suspendFlag);
                _trigger.setProcessingSuspended (suspendFlag);
            }
            catch (Exception ex)
            {
                throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_PERSIST_CHANGE, "",
                                            new String[] {_triggerName, ex.toString()});
            }
        }
    }


    /**
     * Suspends or resumes retrieval for the trigger.
     * @param suspendFlag true to suspend, otherwise false
     * @param persistFlag if true the new state is persisted otherwise only the run-time state is changed
     * @throws ServiceException  if unable to update the suspend state
     */
    public void setRetrievalSuspended (boolean suspendFlag, boolean persistFlag) throws ServiceException
    {
        setRetrievalSuspended (suspendFlag, persistFlag,false);
    }


    /**
     * Suspends or resumes retrieval for the trigger.
     * @param suspendFlag true to suspend, otherwise false
     * @param persistFlag if true the new state is persisted otherwise only the run-time state is changed
     * @param overrideLock if true any node transient lock of the trigger is ignored and the state is updated
     * @throws ServiceException  if unable to update the suspend state
     */
    public void setRetrievalSuspended (boolean suspendFlag, boolean persistFlag, boolean overrideLock) throws ServiceException
    {
        if (!overrideLock && this.isNodeLocked())
            throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.TRIGGER_IS_LOCKED, "", _triggerName);

        if (_trigger.isMessagingTrigger())
        {
            try
            {
                if (suspendFlag)
                    _trigger.suspendTriggerRetrieval();
                else
                    _trigger.resumeTriggerRetrieval();       
            }
            catch (MessagingSubsystemException e)
            {
                if (suspendFlag)
                {
                    String[] args = new String[] {"retrieval", _triggerName, e.toString()};
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_SUSPEND_EX, "",
                                                args);
                }
                else
                {
                    String[] args = new String[] {"retrieval", _triggerName, e.toString()};
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_RESUME_EX, "",
                                                args);
                }
            }
        }
        else if (!_trigger.isLocalTrigger())
        {
            int inputThrottle = InboundBrokerDocStrategy.getInstance().getMax();
            TriggerInputControl tic = getTriggerInputControl(_triggerName);

            if (tic == null)
            {
                if (suspendFlag)
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_SUSPEND, "",
                                                new String[] {"retrieval", _triggerName});
                else
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_RESUME, "",
                                                new String[] {"retrieval", _triggerName});
            }

            BrokerTransportFactory btf = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
            String brokerClientId = btf.resolveTriggerName(NSName.create(this.getTriggerName()));
            BrokerTransport brokerTransport = (BrokerTransport)btf.getTransport(brokerClientId);
            BrokerClient bClient = brokerTransport.getBrokerClient();

            try
            {
                if (suspendFlag)
                {
                    if (bClient == null)
                    {
                        throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_SUSPEND_EX, "", new String[] {"retrieval", _triggerName, DispatchExceptionBundle.BROKER_NOT_REACHABLE});
                    }
                    tic.suspend();
                    synchronized (bClient)
                    {
                        try
                        {
                            bClient.cancelGetEvents();
                        } 
                        catch (BrokerException e) 
                        {                        
                        }
                    }
                    brokerTransport.setGet_events_suspended(true);
                }
                else
                {
                    brokerTransport.setGet_events_suspended(false);
                    tic.resume();

                    if (inputThrottle < 100)
                    {
                        try
                        {
                            tic.stepDown (100 - (inputThrottle));
                        }
                        catch (Exception ex)
                        {
                            throw new ServiceException (ex);
                        }
                    }
                }
            }
            catch (ControlException cex)
            {
                if (suspendFlag)
                {
                    String[] args = new String[] {"retrieval", _triggerName, cex.toString()};
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_SUSPEND_EX, "",
                                                args);
                }
                else
                {
                    String[] args = new String[] {"retrieval", _triggerName, cex.toString()};
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_RESUME_EX, "",
                                                args);
                }
            }
        }            


        if (persistFlag)
        {
            try
            {
                if (!_trigger.isLocalTrigger())
                    _trigger.persistRetrievalSuspended (suspendFlag);

                _trigger.setRetrievalSuspended (suspendFlag);
            }
            catch (Exception ex)
            {
                throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_PERSIST_CHANGE, "",
                                            new String[] {_triggerName, ex.toString()});
            }
        }
    }

    void checkEvents (String retrievalSuspend)
    {
        if (isBrokerLocalTrigger())
        {
            BrokerTransportFactory btf = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
            NSName triggerNSName = NSName.create(getTriggerName());
            String brokerClientId = btf.resolveTriggerName(triggerNSName);
            BrokerTransport brokerTransport = (BrokerTransport)btf.getTransport(brokerClientId);

            BrokerClient bClient = brokerTransport.getBrokerClient();

            if ("true".equals(retrievalSuspend))
            {
                if (bClient == null)
                    brokerTransport.setGet_events_suspended(true);
                else
                synchronized (bClient)
                {
                    try
                    {
                        bClient.cancelGetEvents();
                    } 
                    catch (BrokerException e) 
                    {                        
                    }
                    brokerTransport.setGet_events_suspended(true);
                }                    
            }
            else
            {
                brokerTransport.setGet_events_suspended(false);
            }
        }   
    }    
    
    /**
     * Specifies whether the trigger is a broker local trigger.
     * @return true if this is a locally defined broker trigger; false otherwise
     */
    public boolean isBrokerLocalTrigger()
    {
        return _trigger.isBrokerLocalTrigger();
    }

    /**
     * Specifies whether the trigger is a wM Messaging trigger.
     * @return true if this is a messaging trigger; false otherwise
     */
    public boolean isUMTrigger()
    {
        return _trigger.isUMTrigger();
    }

    /**
     * Specifies whether the trigger is a local client trigger.
     * Such triggers use the local broker or messaging server and are transient.
     * @return true if this is a local client trigger; false otherwise
     */
    public boolean isLocalTrigger()
    {
        return _trigger.isLocalTrigger();
    }

    /**
     * Specifies whether the trigger is any type of broker trigger.
     * @return true if this is a broker trigger; false otherwise
     */
    public boolean isBrokerTrigger()
    {
        return _trigger.isBrokerTrigger();
    }


    /**
     *  Sets the trigger's concurrent processing properties and updates the trigger's associated output throttle.
     *  May only be performed when the trigger's connection alias is disabled.
     *  @param  isConcurrent             new concurrent property value
     *  @param  maxExecutionThreads      maximum number of threads that can execute simultaneously
     *  @throws ServiceException         if unable to update the trigger
     */
    public void setProcessingModeProperties (boolean isConcurrent, int maxExecutionThreads) throws ServiceException
    {
        ConnectionAlias alias = _trigger.getConnectionAlias();

        if ((alias != null) && alias.isEnabled())
            throw new ServiceException ("TriggerFacade can only update the trigger's processing mode when the trigger's connection alias is disabled.");

        try
        {
            _trigger.persistProcessingMode (String.valueOf(isConcurrent), String.valueOf(maxExecutionThreads));
        }
        catch (Exception ex)
        {
            throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_PERSIST_CHANGE, "",
                                        new String[] {_triggerName, ex.toString()});
        }

        _trigger.setMaxConcurrentThreads (maxExecutionThreads);
        _trigger.setConcurrent(isConcurrent);

        TriggerOutputControl toc = getTriggerOutputControl(_triggerName);

        if (toc != null)
        {
             boolean isSuspended = true;

             try
             {
                 isSuspended = toc.isSuspended();
             }
             catch (ControlException ce)
             {
                 ce.printStackTrace();
             }

             if (!isSuspended)
             {
                 try
                 {
                     toc.reset();
                 }
                 catch (Exception ex)
                 {
                     throw new ServiceException (ex);
                 }

                 int outputThrottle = TriggerDispatcherStrategy.getInstance().getMax();

                 if (outputThrottle < 100)
                 {
                     try
                     {
                         toc.stepDown (100 - (outputThrottle));
                     }
                     catch (Exception ex)
                     {
                         throw new ServiceException (ex);
                     }

                 }
             }
        }
    }

    
    /**
     *  Sets the trigger's runtime properties and updates the trigger's associated input and output throttles.
     *  @param  queueCapacity            maximum number of documents to prefetch in a cycle
     *  @param  queueRefillLevel         minimum number of documents in a cycle
     *  @param  maxExecutionThreads      maximum number of threads that can execute simultaneously
     *  @throws  ServiceException        if unable to update the trigger
     */
    public void setRunTimeProperties (String queueCapacity, String queueRefillLevel, String maxExecutionThreads) throws ServiceException
    {
        if (this.isNodeLocked())
            throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.TRIGGER_IS_LOCKED, "", _triggerName);

        int queueCapacityInt = 0;
        int queueRefillLevelInt = 0;
        int maxExecutionThreadsInt = 0;

        try
        {
            if (queueCapacity==null || queueCapacity.length()<=0)
            {
                queueCapacityInt = _trigger.getMaxDocsPrefetch();
            }
            else
            {
                queueCapacityInt = Integer.parseInt (queueCapacity);
            }

            if (queueRefillLevel==null || queueRefillLevel.length()<=0)
            {
                queueRefillLevelInt = _trigger.getMinDocsPrefetch();
            }
            else
            {
                queueRefillLevelInt = Integer.parseInt (queueRefillLevel);
            }

            if (maxExecutionThreads==null || maxExecutionThreads.length()<=0)
            {
                maxExecutionThreadsInt = _trigger.getMaxConcurrentThreads();
            }
            else
            {
                maxExecutionThreadsInt = Integer.parseInt (maxExecutionThreads);
            }

            if (maxExecutionThreadsInt < 1)
            {
                throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.NUMBER_MUST_BE_POSITIVE, "",
                                            "maxExecutionThreadsInt");
            }

            if (queueCapacityInt < 1)
            {
                throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.NUMBER_MUST_BE_POSITIVE, "",
                                            "queueCapacityInt");
            }

            if (queueRefillLevelInt < 0)
            {
                throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.NUMBER_MUST_BE_POSITIVE, "",
                                            "queueRefillLevelInt");
            }

            if (maxExecutionThreadsInt > queueCapacityInt)
            {
                throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.EXTHREADS_CANT_EXCEED_CAP, "");
            }

            if (queueRefillLevelInt > queueCapacityInt)
            {
                throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.REFILL_CANT_EXCEED_CAP, "");
            }
        }
        catch (NumberFormatException nfex)
        {
            throw new ServiceException (nfex);
        }

        try
        {
            _trigger.persistRunTimeProperties (queueCapacity, queueRefillLevel, maxExecutionThreads);
        }
        catch (Exception ex)
        {
            throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_PERSIST_CHANGE, "",
                                         new String[] {_triggerName, ex.toString()});
        }

        boolean retrievalChangeFlag = false;
        boolean processingChangeFlag = false;

        if (queueCapacity!=null && queueCapacity.length()>0)
        {
            _trigger.setMaxDocsPrefetch (Integer.parseInt (queueCapacity));
            retrievalChangeFlag = true;
        }

        if (queueRefillLevel!=null && queueRefillLevel.length()>0)
        {
            _trigger.setMinDocsPrefetch (Integer.parseInt (queueRefillLevel));
            retrievalChangeFlag = true;
        }

        if (maxExecutionThreads!=null && maxExecutionThreads.length()>0)
        {
            _trigger.setMaxConcurrentThreads (Integer.parseInt (maxExecutionThreads));
            processingChangeFlag = true;
        }

        if (retrievalChangeFlag)
        {
            TriggerInputControl tic = getTriggerInputControl(_triggerName);

            if (tic != null)
            {
                boolean isSuspended = true;

                try
                {
                    isSuspended = tic.isSuspended();
                }
                catch (ControlException ce)
                {
                    ce.printStackTrace();
                }

                if (!isSuspended)
                {
                    tic.reset();
                    int inputThrottle = InboundBrokerDocStrategy.getInstance().getMax();

                    if (inputThrottle < 100)
                    {
                        try
                        {
                            tic.stepDown (100 - (inputThrottle));
                        }
                        catch (Exception ex)
                        {
                            throw new ServiceException (ex);
                        }
                    }
                }
            }
        }

        if (processingChangeFlag)
        {
            TriggerOutputControl toc = getTriggerOutputControl(_triggerName);

            if (toc != null)
            {
                boolean isSuspended = true;

                try
                {
                    isSuspended = toc.isSuspended();
                }
                catch (ControlException ce)
                {
                    ce.printStackTrace();
                }

                if (!isSuspended)
                {
                    try
                    {
                        toc.reset();
                    }
                    catch (Exception ex)
                    {
                        throw new ServiceException (ex);
                    }

                    int outputThrottle = TriggerDispatcherStrategy.getInstance().getMax();

                    if (outputThrottle < 100)
                    {
                        try
                        {
                            toc.stepDown (100 - (outputThrottle));
                        }
                        catch (Exception ex)
                        {
                            throw new ServiceException (ex);
                        }
                    }
                }
            }
        }
    }


    // ------------------------------- private methods -------------------------------

    private int getQueueCount (Object store) throws TSException, PersistenceException
    {
        int count = 0;

        if (store!=null)
        {
            if (store instanceof IMessageStore)
                count = ((IMessageStore)store).getMsgStoreSize();
            else
                count = ((SimpleQueue)store).size();        }

        return count;
    }


    private TriggerOutputControl getTriggerOutputControl (String triggerName) throws ServiceException
    {
        TriggerOutputControl toc = null;
        TriggerDispatcherStrategy tds = TriggerDispatcherStrategy.getInstance();

        if (tds != null)
        {
            try
            {
                toc = (TriggerOutputControl)tds.find(triggerName);
            }
            catch (ControlException ce)
            {
                throw new ServiceException (ce);
            }
        }

        return toc;
    }


    private TriggerInputControl getTriggerInputControl (String triggerName) throws ServiceException
    {
        TriggerInputControl tic = null;
        InboundBrokerDocStrategy ibds = InboundBrokerDocStrategy.getInstance();

        if (ibds != null)
        {
            try
            {
                tic = (TriggerInputControl)ibds.find(triggerName);
            }
            catch (ControlException ce)
            {
                throw new ServiceException (ce);
            }
        }

        return tic;
    }


    // ------------------------------- inner classes ---------------------------------

    /**
     *  Encapsulates the dynamic run-time state of a trigger.
     *  Included are actual processing/retrieval suspend/resume states and active thread counts. 
     *
     */
    public class TriggerRunTimeStatus
    {

        private int activeThreadCount = 0;
        private int volatileQueueCount = 0;
        private int persistedQueueCount = 0;
        private String processingState;
        private String retrievalState;
        private String runtimeState = "NA";

        private TriggerRunTimeStatus() throws ServiceException
        {
            boolean isProcessingSuspended = false;
            boolean isRetrievalSuspended = false;

            if (_trigger.isMessagingTrigger())
            {
                if (_trigger.isConsumerStarted())
                {
                    isRetrievalSuspended = _trigger.isTriggerRetrievalSuspended();
                    isProcessingSuspended = _trigger.isTriggerProcessingSuspended();

                    retrievalState = getRetrievalStateDisplayValue (isRetrievalSuspended, true);
                    processingState = getProcessingStateDisplayValue (isProcessingSuspended, true);
                }
                else
                {
                    retrievalState = getRetrievalStateDisplayValue (false, false);
                    processingState = getProcessingStateDisplayValue (false, false);
                }

                activeThreadCount = _trigger.getTriggerActive();
                volatileQueueCount = _trigger.getTriggerQueueSize();
                persistedQueueCount = 0;    // does not exist for wM Messaging triggers
                runtimeState = _trigger.getTriggerState();
            }
            else
            {
                TriggerOutputControl toc = getTriggerOutputControl(_triggerName);

                if (toc==null)
                {
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS,
                                                "", _triggerName);
                }

                TriggerInputControl tic = getTriggerInputControl(_triggerName);

                if (tic==null)
                {
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS,
                                                "", _triggerName);
                }

                try
                {
                    isRetrievalSuspended = tic.isSuspended();
                }
                catch (ControlException cex)
                {
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS_EX,
                                                "", new String[] {_triggerName, cex.toString()});
                }

                try
                {
                    activeThreadCount = toc.getActive();
                    isProcessingSuspended = toc.isSuspended();
                }
                catch (ControlException cex)
                {
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS_EX,
                                                "", new String[] {_triggerName, cex.toString()});
                }

                ProcessingState ps = _trigger.getProcessingState();

                try
                {
                    volatileQueueCount = getQueueCount(ps.getVolatileMessageStore());
                    persistedQueueCount = getQueueCount(ps.getMessageStore());
                }
                catch (Exception ex)
                {
                    throw new ServiceException (DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS_EX,
                                                "", new String[] {_triggerName, ex.toString()});
                }

                retrievalState = getRetrievalStateDisplayValue (isRetrievalSuspended, true);
                processingState = getProcessingStateDisplayValue (isProcessingSuspended, true);
            }
        }


        private String getRetrievalStateDisplayValue (boolean isRetrievalSuspended, boolean isConnected)
        {
            String value;
            boolean isSuspendedOnDisk = _trigger.isRetrievalSuspended();

            if (isConnected)
            {
                if (isRetrievalSuspended)
                {
                    value = isSuspendedOnDisk ? "suspended" : "suspended-temp";
                }
                else
                {
                    value = !isSuspendedOnDisk ? "active" : "active-temp";
                }
            }
            else
            {
                // trigger disabled
                if (isRetrievalSuspended)
                {
                    value = isSuspendedOnDisk ? "suspended-disabled" : "suspended-disabled-temp";
                }
                else
                {
                    value = isSuspendedOnDisk ? "suspended-disabled" : "active-disabled";
                }
            }

            return value;
        }


        private String getProcessingStateDisplayValue (boolean isProcessingSuspended, boolean isConnected)
        {
            String value;
            boolean isSuspendedOnDisk = _trigger.isProcessingSuspended();

            if (isConnected)
            {
                if (isProcessingSuspended)
                    value = isSuspendedOnDisk ? "suspended" : "suspended-temp";
                else
                    value = !isSuspendedOnDisk ? "active" : "active-temp";
            }
            else
            {
                // trigger disabled
                value = isSuspendedOnDisk ? "suspended-disabled" : "active-disabled";
            }

            return value;
        }


        /**
         * Returns the trigger active thread count.
         * @return the active thread count
         *
         */        
        public int getActiveThreadCount()
        {
            return activeThreadCount;
        }


        /**
         * Returns the trigger processing state.
         * @return the trigger processing state
         *
         */        
        public String getProcessingState()
        {
            return processingState;
        }


        /**
         * Returns the trigger retrieval state.
         * @return the trigger retrieval state
         *
         */        
        public String getRetrievalState()
        {
            return retrievalState;
        }


        /**
         * Returns the trigger runtime state (only applies to wM Messaging triggers).
         * @return the trigger runtime state
         *
         */        
        public String getRuntimeState()
        {
            return runtimeState;
        }


        /**
         * Returns the trigger persisted queue count.
         * @return the persisted queue count
         *
         */        
        public int getPersistedQueueCount()
        {
            return persistedQueueCount;
        }


        /**
         * Returns the trigger volatile queue count.
         * @return the volatile queue count
         *
         */        
        public int getVolatileQueueCount()
        {
            return volatileQueueCount;
        }
    }


    /**
     *  Encapsulates the current throttle values of a trigger.
     *  Falls back to the trigger-level settings when the throttle controls are unavailable.
     *
     */
    public class TriggerThrottleValues
    {
        int maxDocsPrefetchThrottle;
        int minDocsPrefetchThrottle;
        int maxConcurrentThreadsThrottle;

        private TriggerThrottleValues()
        {
            maxDocsPrefetchThrottle = _trigger.getMaxDocsPrefetch();
            minDocsPrefetchThrottle = _trigger.getMinDocsPrefetch();
            maxConcurrentThreadsThrottle = _trigger.getMaxConcurrentThreads();

            try
            {
                TriggerInputControl tic = getTriggerInputControl(_triggerName);
                TriggerOutputControl toc = getTriggerOutputControl(_triggerName);
    
                maxDocsPrefetchThrottle = tic.getMax();
                minDocsPrefetchThrottle = tic.getMin();
                maxConcurrentThreadsThrottle = toc.getMax();
            }
            catch (Exception e)
            {
                // ignore and return trigger-level values
            }
        }


        /**
         * Returns the trigger's maximum number of concurrent threads throttle setting.
         * @return the maxConcurrentThreads throttle
         *
         */
        public int getMaxConcurrentThreadsThrottle()
        {
            return maxConcurrentThreadsThrottle;
        }


        /**
         * Returns the trigger's maximum number of documents to prefetch throttle setting.
         * @return the maxDocsPrefetch throttle
         *
         */
        public int getMaxDocsPrefetchThrottle()
        {
            return maxDocsPrefetchThrottle;
        }


        /**
         * Returns the trigger's minimum number of documents in a retrieval batch throttle setting.
         * @return the minDocsPrefetch throttle
         *
         */
        public int getMinDocsPrefetchThrottle()
        {
            return minDocsPrefetchThrottle;
        }
    }


    /**
     * Returns the last error (if any) thrown by the trigger.
     * @return the trigger's last error, if any
     */
    public Throwable getLastError()
    {
        Throwable t = _trigger.getLastError();

        if (t == null)
            return null;

        if ((_trigger.isUMTrigger() && !_trigger.isConsumerStarted())
                || _trigger.isDESTrigger() || _trigger.isDAppTrigger() || _trigger.isBrokerLocalTrigger())
            return t;

        return null;
    }


    /**
     * Returns the trigger's error type.
     * @return the trigger's error type
     */
    public Trigger.ErrorType getErrorType()
    {
        return _trigger.getErrorType();
    }


    /**
     * Returns the trigger statistics tracker class.
     * @return the trigger deivery statistics tacker
     */
    public TriggerStatTracker getTriggerStats()
    {
        return _trigger.getTriggerStats();
    }
}
