/*
 * Connects a trigger to the digital event service through a shared durable subscription and feeds
 * each received event into the listener's message queue. createListener derives the event type
 * name from the trigger's first channel, sizes the client window from the queue capacity and
 * thread settings, and subscribes with the inner ack listener and the status observer. The ack
 * listener must exist before the subscriber is created, because it is passed to the subscription.
 * Each incoming event is wrapped in a DESConsumerEvent and queued for the dispatcher that
 * initMessageDispatcher starts. stopListener and unsubscribe close the subscriber, either keeping
 * or removing the durable subscription.
 */
package com.wm.app.b2b.server.dispatcher.des.trigger;

import com.zallador.events.Event;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.subscriber.AnyOrderAckHandler;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.DurableSubscriber;
import com.zallador.events.routing.subscriber.ReceiveInfo;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.routing.subscriber.SubscriberObserver;
import com.zallador.events.routing.subscriber.SubscriberStatus;
import com.zallador.events.type.EventType;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.DESConnectionAlias;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.util.JournalLogger;

public class DESListener extends AbstractListener<DESConsumerEvent> {
    private TriggerAnyOrderAckListener _messageListener;
    private DESConnectionAlias _alias;
       /**
        * Holds the subscriber id, not the event type name, once createListener succeeds; it
        * appears in the log messages when the subscription is stopped or removed.
        */
       private String _subscriptionName = null;
    private DurableSubscriber _subscriber = null;
    /**
     * Created once per listener and reused for every subscriber, so status updates from each
     * recreated subscription reach the same trigger.
     */
    private TriggerEventObserver _triggerEventObserver = new TriggerEventObserver();

    public DESListener(DESConnectionAlias alias,
                       Trigger trigger,
                       ControlledTriggerSvcThreadPool threadPool) throws CommException {
        super(trigger, threadPool);
        _alias = alias;
    }    

    protected void initMessageDispatcher() {	
        // When the trigger is already marked suspended, processing is suspended before consumption
        // starts, so consumption begins in the suspended state.
        DESMessageDispatcher disp = new DESMessageDispatcher(String.valueOf("0"), this);
        
        if (_trigger.isProcessingSuspended()) {
            suspendProcessing();
        }

        disp.consumeAndProcessMessages();
    }    

   @Override
    public boolean isRetrievalSuspended() {
        // Retrieval counts as suspended whenever no message listener is running, except while the
        // listener state is STARTING.
        return !_messageListenerRunning && _state != STATE.STARTING;
    }

    @Override
    protected void createListener() throws CommException
    {
        String msg = "[WM.DES.LISTENER.01] createListener: name= "+_trigger.getName();
        JournalLogger.logDebugPlus(2, 998, 153, msg);

        // Fails early with a missing-parameter error when there is no channel or no client prefix,
        // before any listener or subscriber is created.
        if (_channelFilterPairs == null || _channelFilterPairs.isEmpty())
        {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "Listener#createListener channelFilterPairs");
        }

        String prefix = _alias.getPrefix();
        if (prefix  == null || prefix.length() < 1) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "Connection Alias client prefix");
        }

        _messageListener = new TriggerAnyOrderAckListener();       
        // The subscription id passed to the subscriber is built from the alias client prefix.
        String subscriptionID = createSubscriptionNameString(prefix);
        try     // start the subscription
        {
            String subscriptionName = _channelFilterPairs.get(0).getChannelName();

            // only the first channel/filter pair is used
            String serverSideFilter = _channelFilterPairs.get(0).getUMFilter();
            // The channel name becomes the event type name. A "wm::is::" prefix (8 characters) or
            // a "wm::offline::" prefix (13 characters) is removed, and the remaining "::"
            // separators become dots, so "wm::is::orders::Created" turns into "orders.Created".
            if (subscriptionName.startsWith("wm::is::")) {
                subscriptionName = subscriptionName.substring(8);
            } 
            else if (subscriptionName.startsWith("wm::offline::")) {
                subscriptionName = subscriptionName.substring(13);
            }

            subscriptionName = subscriptionName.replace("::", "."); 
            JournalLogger.logDebugPlus(2, 998, 153,
                "[WM.DES.LISTENER.02] Crete Listener: trigger= "+_trigger.getName()+", subscription name= "+subscriptionName+", subscriptionID= "+subscriptionID+", filter= "+serverSideFilter+", alias= "+_alias.getName()+", alias prefix= "+_alias.getPrefix()
            );

            int clientWindowSize;
            // The client window covers the local queue plus the events in flight. With a queue
            // capacity of 10 and 4 concurrent threads it is 10 + 4 + 5 = 19; for a serial trigger
            // with the same queue it is 10 + 6 = 16.
            if (_trigger.allowsConcurrent()) {
                clientWindowSize = _queueCapacity + _trigger.getMaxConcurrentThreads() + 5;
            }
            else
            {
                clientWindowSize = _queueCapacity + 6;                
            }
            _subscriber = createSubscriber(subscriptionName, subscriptionID, clientWindowSize);
            
            _subscriptionName = subscriptionID;

            JournalLogger.logDebugPlus(2, 998, 153,
                "[WM.DES.LISTENER.03] Trigger "+_trigger.getName()+" added subscriber on channel "+subscriptionName+": nameStr = "+_subscriptionName+", clientWindowSize= "+clientWindowSize
            );
        }
        catch(Throwable e) {
            // Any failure, including a missing event type, is logged. It leaves the listener
            // marked as not running with no ack listener, and is rethrown wrapped in a
            // MessagingSubsystemException.
            JournalLogger.logError(108, 153, new String[] { _trigger.getName(), e.toString() });
            Server.logError(e);

            _messageListener = null;
            _messageListenerRunning = false;

            throw new MessagingSubsystemException(e);
        }

        // Reached only after the subscriber has been created.
        _messageListenerRunning = true;
    }

    private DurableSubscriber createSubscriber(String typeName, String subscriberId, int clientWindowSize) throws Exception
    {
        EventType  eventType;
        try
        {
           // A null result or any lookup failure is logged and rethrown as a plain Exception whose
           // message names the type.
           eventType = DigitalEventManager.instance().getUniqueEventType(typeName);
           if( eventType == null)
           {
              throw new Exception("No digital event type found with name " + typeName + ". The publishable document type may not be in sync with the repository.");
           }
        } catch(Exception ex)
        {
           Server.logError(ex);
           throw new Exception("Event type lookup failed for " + typeName + ": " + ex.getMessage());
        }
        try
        {
           //create a SharedDurableParams object with the event type, subscriber Id, observer and client window size
           SharedDurableParams sharedDurableParams = SharedDurableParams.create(eventType, subscriberId, _triggerEventObserver, clientWindowSize);

           //create a subscriber for Shared Durable 
           EventRouting er = DigitalEventManager.instance().getEventRoutingInstance();
           // The subscription delivers events to _messageListener and status changes to the shared
           // observer, with the client window size carried in the params.
           return er.subscribeSharedDurable(_messageListener, sharedDurableParams);

        } catch(Exception ex)
        {
            Server.logError(ex);
            throw new Exception("Create Subscriber failed: " + ex.getMessage());
        }
    }

    @Override
    protected void pauseListener() throws Exception
    {
        // Pausing closes the subscriber but keeps the durable subscription; resumeListener then
        // runs createListener again to build a new subscriber.
        stopListener(false);
    }
    
    @Override
    protected void resumeListener() throws Exception {
        // recreate the listener and its subscriber
        createListener();
    }

    @Override
    protected void stopListener(boolean deleteSubscription) throws Exception
    {
        Exception removeSubscriberEx = null;
        // Does nothing when no ack listener is active, so a second stop after a pause or a failed
        // create has no effect.
        if (_messageListener != null)
        {
            //
            // a failure while closing the subscriber is kept and
            // thrown at the end, after the listener has been stopped
            //
            _messageListener.destroy();

            // Message processing is stopped before the subscriber is closed. deleteSubscription
            // chooses between closeAndUnsubscribe, which removes the durable subscription, and
            // close, which keeps it.
            try
            {
                if (_subscriber != null) {
                    if (deleteSubscription) {
                        _subscriber.closeAndUnsubscribe();
                        JournalLogger.logDebugPlus(2, 998, 153,
                            "[WMM.DES.LISTENER.04] Subscription "+_subscriptionName+" has been stopped and removed."
                        );
                    } else {
                        _subscriber.close();
                        JournalLogger.logDebugPlus(2, 998, 153,
                            "[WMM.DES.LISTENER.05] Subscription "+_subscriptionName+" has been stopped."
                        );
                    }
				}
            }
            catch (Exception ex)
            {
                // it should only be thrown at the very end of the stop
                // so that all components are notified
                removeSubscriberEx = ex;
            }

            _messageListener = null;

            // The inherited stop runs even when closing the subscriber failed; the saved exception
            // is rethrown only afterwards.
            stopListener();

            if (removeSubscriberEx != null)
            {
                throw removeSubscriberEx;
            }
        }
    }

    public void unsubscribe() {
        // With a shared client prefix, nothing is stopped or removed; only an info message is
        // logged.
        if (_alias.isClientPrefixShared()) {
            JournalLogger.logInfo(107, 153);
            return;
        }
        if (!isStoppedOrStopping()) {
        	// The listener is stopped first unless it is already stopped or stopping.
        	stop(1000);  //stops the listener and its subscriber
        }
		// close the durable subscriber and remove its subscription
		if (_subscriber != null) {
			try {
				// A failure to remove the subscription is logged and not thrown to the caller.
				_subscriber.closeAndUnsubscribe();
				JournalLogger.log(998, 153,
				        "[DES TRIGGER] Removing DES subscription: " + _subscriptionName);
				
			} catch (EventRoutingException e) {
                Server.logError(e);
                JournalLogger.log(998, 153,
                                  "[DES TRIGGER] Unable to remove DES subscription: " + _subscriptionName);
			}
		}
    }

    @Override
    protected ConnectionAlias getConnectionAlias() {
        return _alias;
    }
    
    class TriggerAnyOrderAckListener implements AnyOrderAckListener
    {
        /**
         * Called for each delivered event; every exception is caught and logged here, so none
         * reaches the routing library.
         */
        public void onEvent(Event event, ReceiveInfo receiveInfo, AnyOrderAckHandler anyOrderAckHandler)
        {
            try
            {
                DESConsumerEvent consumerEvent;
                // The ack handler travels with the event so the execution task can acknowledge it
                // later. A null handler makes the constructor throw, which the outer catch logs.
                consumerEvent = new DESConsumerEvent(event, receiveInfo, anyOrderAckHandler);

                try
                {
                    // If put is interrupted while the listener is running, it sleeps one second
                    // and retries once, and a second interrupt is logged as critical. When the
                    // listener is no longer running, the event is not queued at all.
                    _messageQueue.put(consumerEvent);
                } catch(InterruptedException e)
                {
                    // if still running, no interrupts expected!
                    if (isRunning()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            // ignore
                        }
                        try {
                            _messageQueue.put(consumerEvent);
                        } catch (InterruptedException e2) {
                            Server.logError(e2);
                            JournalLogger.logCritical(999, 153, e2);
                        }
                    }
                }
                
                // pause processing after queueing the event
                pauseProcessing();
            }
            catch(Exception ex)
            {
                //catch all exceptions and log them
                JournalLogger.log(998, 153,
                        "[DES TRIGGER] Processing failed: " + ex);

                Server.logError(ex);
            }
        }
        
        /**
         * Stops processing for the enclosing listener; stopListener calls this before closing the
         * subscriber.
         */
        void destroy()
        {
            stopProcessing();
        }
    }
    
    public class TriggerEventObserver implements SubscriberObserver
    {
        /**
         * Maps the subscriber status to the trigger's error state. A null or DISCONNECTED status
         * records a provider-disconnected error, a status carrying an exception records that
         * exception, and any other status clears the last error.
         */
        public void notify(SubscriberStatus subscriberStatus)
        {
            if (subscriberStatus == null) {
                _trigger.setLastError(new MessagingSubsystemException(MessagingBundle.DES_PROVIDER_DISCONNECTED), Trigger.ErrorType.RUNTIME);
                JournalLogger.logDebugPlus(2, 9999, 159,
                        "SubscriberObserver notified for trigger " + _trigger.getName() + ": without subscriberStatus");
            } else {
                // The exception is checked before the status, so a DISCONNECTED status that
                // carries an exception records the exception instead; only this branch logs at
                // error level.
                if (subscriberStatus.getException() != null) {
                    _trigger.setLastError(subscriberStatus.getException(), Trigger.ErrorType.RUNTIME);

                    JournalLogger.logError(9999, 159, 
                           "SubscriberObserver notified for trigger " + _trigger.getName()
                           + ":  " 
                           + "serviceId = " + subscriberStatus.getServiceId()
                           + " subscriberId = " + subscriberStatus.getSubscriberId()
                           + " exception = " + subscriberStatus.getException()
                           + " status = " + subscriberStatus.getStatus());
                }
                else if (SubscriberStatus.Status.DISCONNECTED == subscriberStatus.getStatus()) {
                    _trigger.setLastError(new MessagingSubsystemException(MessagingBundle.DES_PROVIDER_DISCONNECTED), Trigger.ErrorType.RUNTIME);
                    JournalLogger.logDebugPlus(2, 9999, 159,
                            "SubscriberObserver notified for trigger " + _trigger.getName()
                            + ":  " 
                            + "serviceId = " + subscriberStatus.getServiceId()
                            + " subscriberId = " + subscriberStatus.getSubscriberId()
                            + " status = " + subscriberStatus.getStatus());
                }
                else {
                    _trigger.resetError();
                    JournalLogger.logDebugPlus(2, 9999, 159,
                            "SubscriberObserver notified for trigger " + _trigger.getName()
                            + ":  "
                            + "serviceId = " + subscriberStatus.getServiceId()
                            + " subscriberId = " + subscriberStatus.getSubscriberId()
                            + " status = " + subscriberStatus.getStatus());
                }
            }
        }

        /**
         * Exceptions raised while processing events go to the error journal and the audit error
         * log, but the trigger's last error is left unchanged.
         */
        public void onEventProcessingException(Exception ex) {

            JournalLogger.logError(9999, 159, 
                                   "SubscriberObserver exception for trigger " + _trigger.getName() + ":  " 
                                   + "exception = " + ex.getMessage());

            AuditLogManager.errorLog(ex);
        }
    }
 
}
