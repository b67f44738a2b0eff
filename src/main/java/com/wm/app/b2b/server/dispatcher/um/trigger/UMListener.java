/*
 * Connects a trigger to Universal Messaging channels and feeds the received events into the queue
 * inherited from AbstractListener. init opens an nSession, which must exist before createListener
 * looks up each channel, registers a named object on it and subscribes one shared MessageListener
 * with a client window size. MessageListener.go puts each event on _messageQueue, and
 * initMessageDispatcher starts a UMMessageDispatcher that consumes it. Pause, resume and stop all
 * walk the same channel array. ReconnectHandler and AsyncExceptionListener react to session
 * events, the latter by rebuilding the session and subscriptions through refreshTrigger.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nAsyncExceptionListener;
import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nDurable;
import com.pcbsys.nirvana.client.nEventListener;
import com.pcbsys.nirvana.client.nNameDoesNotExistException;
import com.pcbsys.nirvana.client.nRealmUnreachableException;
import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAlreadyInitialisedException;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMClientAuthSettings;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.List;
import java.util.Random;

/**
 * UMListener class is the implementation of the AbstractListener for UM triggers.
 */
public class UMListener extends AbstractListener<nConsumeEvent> {
    /**
     * Supplies the realm name, prefix, SSL and auth settings, channel lookup and named object
     * registration. It stays null when the second constructor receives a trigger whose alias is
     * not a UMConnectionAlias.
     */
    private UMConnectionAlias _alias;
    /**
     * Created by init and needed by createListener for channel lookup. destroy closes it. While it
     * is null, isRetrievalSuspended returns false and suspendRetrieval and resumeRetrieval do
     * nothing.
     */
    private nSession _session;
    /**
     * One handler instance is passed to every session createSession builds, including the
     * temporary sessions opened by unsubscribe.
     */
    private ReconnectHandler _reconnectHandler = new ReconnectHandler();
    /**
     * Added to every session createSession builds, so channel-level notifications reach
     * handleException.
     */
    private AsyncExceptionListener _asyncExceptionListener = new AsyncExceptionListener();
    /**
     * Supplies the jitter delay in ReconnectHandler.tryAgain.
     */
    private Random _random = new Random();

    /**
     * A single listener object is subscribed on every channel. A null value means no subscription
     * exists, and resumeListener then calls createListener instead of resuming.
     */
    private MessageListener _messageListener = null;
    /**
     * Indexed the same way as _channelFilterPairs. Entries are set to null once their subscriber
     * is removed, and stop and pause skip null entries.
     */
    private nChannel[] _messageListenerChannelAry = null;
    /**
     * Overwritten for each channel in createListener, so it ends up holding the name registered on
     * the last channel. unsubscribe reuses it and falls back to recomputing the name when it is
     * null or empty.
     */
    private String _namedObjectString = null;
    /**
     * Like _alias, it is only set by the second constructor when the trigger's alias is a
     * UMConnectionAlias.
     */
    private MessagingLogger _messagingLogger;
    
    // set while subscriptions are being resumed so that incoming events are not rolled back
    private boolean _isResumingListener = false;
    
    public static final String ALLOW_PRIORITY_NO_PROP = "watt.server.messaging.trigger.allowPriorityNamedObjects";
    /**
     * Read once when the class loads and defaults to true, so changing the property later does not
     * affect running listeners.
     */
    private static final boolean _allowPriorityNamedObjects = Config.getBooleanProperty(true, ALLOW_PRIORITY_NO_PROP);

    /**
     * Constructor of UMListener with connection alias.
     * 
     * @param alias  - a UMConnectionAlias
     * @param trigger - a Trigger
     * @param threadPool - the thread pool used for trigger services
     */
    public UMListener (UMConnectionAlias alias, Trigger trigger, ControlledTriggerSvcThreadPool threadPool) throws CommException {
        // The superclass stores the trigger, which is why the next line can already read _trigger.
        super(trigger, threadPool);
        this._alias = alias;
        this._messagingLogger = new MessagingLogger(alias, MessagingLogger.Type.MSG_CONSUMER, _trigger.getName());        
    }

    /**
     * Constructor with the channel/filter pairs to subscribe to.
     * @param trigger
     * @param channelFilterPairs
     * @throws CommException
     */
    public UMListener(Trigger trigger, List<UMChannelFilterPair> channelFilterPairs) throws CommException {
        // The superclass stores the trigger and the channel/filter pairs that createListener and
        // unsubscribe iterate.
        super(trigger, channelFilterPairs);
        // Only a UMConnectionAlias is kept. For any other alias type, both _alias and
        // _messagingLogger remain null.
        if(trigger.getConnectionAlias() instanceof UMConnectionAlias) {
            this._alias = (UMConnectionAlias) trigger.getConnectionAlias();
            this._messagingLogger = new MessagingLogger(_alias, MessagingLogger.Type.MSG_CONSUMER, trigger.getName());
        }
    }

    /**
     * <p>Initialize the listener.</p>
     * @throws Exception
     */
    @Override
    protected void init() throws Exception {
        // The superclass initialises first, before this session is created.
        super.init();

        // if the resource is unavailable, try again with a retry count
        try {
            // The first attempt uses an initial retry count of 0. A ResourceUnavailableException
            // here comes from createSession when the realm is unreachable or the session is not
            // connected.
            this._session = createSession(_alias.getRnameString(), 0, _channelFilterPairs.size());
        } catch (ResourceUnavailableException e) {
            // A single second attempt with retry count 2. If it fails again, the exception
            // propagates to the caller.
            this._session = createSession(_alias.getRnameString(), 2, _channelFilterPairs.size());
        }
    }


    /**
     * <p>Creates a Consumer and starts running the listener to receive the incoming messages.</p>
     * @exception MessagingSubsystemException.<p>A Runtime exception during the consumer creation</p>.
     */
    @Override
    protected void createListener() throws CommException {
        if (_debugTrace) {
            String msg = "[WMM.UM.LISTENER.TRACE.03] createListener: name= " + _trigger.getName();
            JournalLogger.logDebugPlus (2, 998, 153, msg);
        }

        // An empty or null pair list is rejected before any subscriber or named object is created.
        if (_channelFilterPairs == null || _channelFilterPairs.isEmpty()) {
            throw new MessagingSubsystemException (MessagingBundle.MISSING_REQUIRED_PARAMETER,
            "Listener#createListener channelFilterPairs");
        } else {
            // A fresh listener is created on each call, so a rebuild never reuses a listener that
            // stop has already destroyed.
            _messageListener = new MessageListener();
            _messageListenerChannelAry = new nChannel[_channelFilterPairs.size()];
            // One subscription name is computed from the alias prefix and shared by the named
            // objects on all channels.
            String nameStr = createSubscriptionNameString(_alias.getPrefix());
            for (int i = 0; i < _channelFilterPairs.size(); i++) {
                try {
                    String channelName = _channelFilterPairs.get(i).getChannelName();
                    String umFilter = _channelFilterPairs.get(i).getUMFilter();
                    if (_debugTrace) {
                        String msg = "[WMM.UM.LISTENER.TRACE.04] createListener entry: name= " + _trigger.getName()
                                + ", channelName= " + channelName + ", umFilter= " + umFilter;
                        JournalLogger.logInfo(998, 153, msg);
                    }
                    // Depends on _session, so init must have run first.
                    _messageListenerChannelAry[i] = _alias.lookupChannel(_session, channelName);
                    // Serial triggers use priority named objects unless disabled by property
                    nDurable nameObj;
                    // A serial trigger gets a priority named object unless the property disables
                    // it. Concurrent triggers, and serial ones with the property false, get a
                    // shared named object.
                    if(!_trigger.allowsConcurrent() && _allowPriorityNamedObjects) {
                       nameObj = _alias.registerSerialNamedObject(_messageListenerChannelAry[i], nameStr, _trigger);
                    } else {
                        // Concurrent
                        nameObj = _alias.registerSharedNamedObject(_messageListenerChannelAry[i], nameStr, _trigger);
                    }
                    // The name comes from the registered object rather than nameStr, and later
                    // iterations overwrite it.
                    this._namedObjectString = nameObj.getName();
                    
                    String msg = "[WMM.UM.LISTENER.TRACE.05] createListener named object entry: name= "
                            + _trigger.getName() + ", channelName= " + channelName + ", nameStr= " + _namedObjectString;
                    // Logged on every channel, not only when debug tracing is on.
                    JournalLogger.logDebugPlus(2, 998, 153, msg);
                             
                    // The filter is rewritten only when it is non-empty and the document type is
                    // not protobuf, so isProtobuf runs only for non-empty filters. String.replace
                    // removes every occurrence of each prefix, not only a leading one.
                    if (umFilter != null && umFilter.length() > 0 && !isProtobuf(this._channelFilterPairs.get(i).getPdtName())) {
                        // strip the "_properties." and "_env." prefixes so that the standard Universal Messaging
                        // filter syntax (e.g., "Country = 'US'") is used in place of "_properties.Country = 'US'"
                        umFilter = umFilter.replace("_properties.", "");
                        umFilter = umFilter.replace("_env.", "");
                        } 
                    // Set window size to 1 if concurrent is disabled
                    int clientWindowSize = 1;
                    // If we do allow concurrent, we use the queue size + the number of allowed concurrent threads to set the window size
                    if(_trigger.allowsConcurrent()) {
                        // For example, a queue capacity of 10 and 4 maximum threads gives a window
                        // of 10 + 4 + 5 = 19 events.
                        clientWindowSize = _queueCapacity + _trigger.getMaxConcurrentThreads() + 5;
                        // Keeps the window at least 1 if the sum comes out zero or negative.
                        if(clientWindowSize < 1) {
                            clientWindowSize = 1;
                        }
                    }

                    // From here on, events from this channel that pass the filter are delivered to
                    // MessageListener.go.
                    _messageListenerChannelAry[i].addSubscriber(_messageListener, nameObj, umFilter, clientWindowSize);

                    JournalLogger.logDebugPlus(2,
                                               998,
                                               153,
                                               "webMethods Messaging trigger " + _trigger.getName()
                                               + " added subscriber on channel " + channelName
                                               + ": nameStr = " + _namedObjectString
                                               + ", windowSize = " + clientWindowSize);

                } catch (Throwable e) {
                    // Any Throwable on any channel aborts the whole setup, so subscriptions end up
                    // on all channels or on none.
                    JournalLogger.logError(108, 153, new String[]{_trigger.getName(), e.toString()});
                    Server.logError(e);
                    // On the first channel there is nothing to roll back. Only the channel array
                    // and the listener are cleared.
                    if (i > 0) {
                        // Subscriptions already added on channels 0 to i-1 are removed. A failure
                        // to remove one is logged as critical, and the loop still moves on to the
                        // next channel.
                        for (int j = 0; j < i; j++) {
                            try {
                                _messageListenerChannelAry[j].removeSubscriber(_messageListener);
                                if (_debugTrace) {
                                    String msg = "[WMM.UM.LISTENER.TRACE.08] createListener subscriber removed because of error: name= "
                                            + _trigger.getName() + ", channelName= "
                                            + _messageListenerChannelAry[j].getChannelAttributes().getName();
                                    JournalLogger.logError(998, 153, msg);
                                }
                                JournalLogger.logInfo(998, 153,
                                        "[WMM.UM.LISTENER.05] createListener subscriber removed because of error: name= "
                                        + _trigger.getName() + ", channelName= "
                                        + _messageListenerChannelAry[j].getChannelAttributes().getName());
                            } catch (Throwable t) {
                                JournalLogger.logCritical(999, 153,
                                        "WMM.UM.LISTENER.06] Unable to remove subscription "
                                        + _messageListenerChannelAry[j].getName()
                                        + " after multiple subscriptions were registered:" + t);
                            }
                            // Cleared whether or not removal succeeded, so later stop or pause
                            // calls do not touch this channel again.
                            _messageListenerChannelAry[j] = null;
                        }
                        _messageListener = null;
                        _messageListenerRunning = false;
                    }
                    // Cleared on every failure, including the first channel. stop, pause and
                    // resume then see no subscription, and the error is rethrown wrapped.
                    _messageListenerChannelAry = null;
                    _messageListener = null;
                    throw new MessagingSubsystemException (e);
                }
                // Set after each successful channel, so it is already true while later channels
                // are still being subscribed.
                _messageListenerRunning = true;
            }
        }
    }
    
    /**
    * Determines whether the document type with the given name uses protobuf encoding.
    * @param pdtName - the name of the publishable document type
    * @return boolean
    */
    private boolean isProtobuf(String pdtName) throws MessagingCoderException {
        // A missing document type name is an error rather than being treated as non-protobuf.
        if (pdtName == null) {
            throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "Listener#isProtobuf pdtName is null: " + pdtName );
        }
        // Resolves the name in the current namespace. The node is cast to NSRecord to read its
        // protobuf flag.
        NSName pdt = NSName.create(pdtName);
        NSNode node = Namespace.current().getNode(pdt);
        return ((NSRecord)node).isProtobuf();
    }

    /**
     * <p>Stops the listener</p>
     * @throws Exception
     */
    @Override
    protected void stopListener(boolean deleteSubscription) throws Exception {
        // Does nothing when no subscription exists.
        if (_messageListenerChannelAry != null && _messageListenerChannelAry.length > 0 && _messageListener != null) {
            // Processing is stopped before subscribers are removed from the channels.
            _messageListener.destroy();
            nBaseClientException removeSubscriberEx=null;
            // Every channel is attempted even after a failure. Only the last nBaseClientException
            // is remembered, and each one is logged.
            for (int i = 0; i < _messageListenerChannelAry.length; i++) {
                if ( _messageListenerChannelAry[i] != null ) {
                    try {
                        JournalLogger.logDebugPlus(2,
                                                   998,
                                                   153,
                                                   "[WMM.UM.LISTENER.07] Trigger: " + _trigger.getName()
                                                   + " removing subscriber from channel: " + _messageListenerChannelAry[i].getName());
                        _messageListenerChannelAry[i].removeSubscriber(_messageListener);
                    } catch (nBaseClientException e) {
                        removeSubscriberEx = e;
                        Server.logError(e);
                    }
                    _messageListenerChannelAry[i] = null;
                }
            }
            // Clearing the listener makes a later resumeListener call createListener rather than
            // resume.
            _messageListener = null;

            // The superclass's no-argument stopListener runs before any removal error is rethrown,
            // so the listener is stopped even when a channel failed.
            stopListener();
            if (removeSubscriberEx != null) {
                throw removeSubscriberEx;
            }
        }
    }

    /**
     * <p>Pauses the subscriptions</p>
     * @throws Exception 
     */
    @Override
    protected void pauseListener() throws Exception {
        // Unlike stopListener, pausing keeps the channel array and the listener, so resumeListener
        // can resume the same subscriptions.
        if (_messageListenerChannelAry != null && _messageListenerChannelAry.length > 0 && _messageListener != null) {
            nBaseClientException pauseError = null;
            for (int i = 0; i < _messageListenerChannelAry.length; i++) {
                if (_messageListenerChannelAry[i] != null) {
                    try {
                        JournalLogger.logDebugPlus(2,
                                                   998,
                                                   153,
                                                   "Pausing subscription " + _messageListenerChannelAry[i].getName()
                                                   + " for trigger " + _trigger.getName());
                        _messageListenerChannelAry[i].pauseSubscriber(_messageListener);

                    } catch (nBaseClientException e) {
                        // Pause errors are not logged here. Only the last one is rethrown, after
                        // the superclass stopListener has run.
                        pauseError = e;
                    }
                }
            }
            stopListener();
            if(pauseError != null) {
                throw pauseError;
            }
        }
    }

    
    /**
     * <p>Resumes the subscriptions</p>
     * @throws Exception 
     */
    @Override
    protected void resumeListener() throws Exception {
        // Set before resuming so that go does not roll back events that arrive while
        // _messageListenerRunning is still false.
        _isResumingListener = true;
        try {
            if (_messageListenerChannelAry != null && _messageListenerChannelAry.length > 0 && _messageListener != null) {
                nBaseClientException resumeError=null;
                // Each channel is resumed independently, and the last failure is rethrown after
                // all channels have been tried.
                for (int i = 0; i < _messageListenerChannelAry.length; i++) {
                    if ( _messageListenerChannelAry[i] != null ) {
                        try {
                            JournalLogger.logDebugPlus(2,
                                                       998,
                                                       153,
                                                       "Resuming subscription " + _messageListenerChannelAry[i].getName()
                                                       + " for trigger " + _trigger.getName());
                            _messageListenerChannelAry[i].resumeSubscriber(_messageListener);

                        } catch (nBaseClientException e) {
                            resumeError = e;
                            Server.logError(e);
                        }
                    }
                }
                // Marked running even if some channels failed to resume.
                this._messageListenerRunning = true;
                // Reset this latch that has to be "open" for restart to work correctly
                _stopLatch.semReset();
                if (resumeError != null) {
                    throw resumeError;
                }
            } else if (_messageListener == null) {
                // no listener exists yet; set up the listener
                this.createListener();
            }
        } finally {
            // Cleared even when resuming or createListener throws, so go goes back to rolling back
            // events while the listener is not running.
            _isResumingListener = false;
        }
    }


    /**
     * Utility method to create a UM session object.
     * 
     * @param realmDetails - the UM realm details.
     * @param initialRetryCount - the initial retry count for the session attributes
     * @param channelCount - the number of channels
     * @return the session
     * @throws MessagingSubsystemException
     */
    private nSession createSession(String realmDetails, int initialRetryCount, int channelCount) throws MessagingSubsystemException, ResourceUnavailableException {
        // Returns an initialised session, or a session that reported it was already initialised.
        // It throws ResourceUnavailableException only when the realm is unreachable or the session
        // is not connected.
        nSession session = null;
        nSessionAttributes sa = null;
        try {
            // Any failure while building the attributes, including the SSL and follow-the-master
            // settings, becomes a MessagingSubsystemException.
            sa = new nSessionAttributes(realmDetails, initialRetryCount);
            _alias.setSessionAttributesForSSL(sa);
            // The session name is built from the trigger name.
            sa.setName("IS Trigger: " + _trigger.getName());
            sa.setFollowTheMaster(_alias.isFollowTheMasterEnabledForSubscribe());
        } catch (Exception ex) {
            throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_UM_SESSION_ATTRIBUTES, new String[] {_alias.getName(), ex.toString()});
        }

        try {
            // Credentials are passed only when the alias uses basic auth and has a user. Otherwise
            // the session is created without them.
            if (_alias.isAuthTypeBasic() && _alias.getUser() != null) {
                session = nSessionFactory.create(sa, _reconnectHandler, _alias.getUser(), UMClientAuthSettings.retrievePassword(_alias.getName()));
            } else {
                session = nSessionFactory.create(sa, _reconnectHandler);
            }
            session.addAsyncExceptionListener(_asyncExceptionListener);

            // Additional principals are optional. A NoSuchMethodError from a client library that
            // lacks setAdditionalPrincipals is swallowed below.
            String[] principals = _trigger.getAdditionalPrincipals(_alias);
            if (principals != null && principals.length > 0) {
                try {
                    session.setAdditionalPrincipals(principals);
                    for (int i=0; i<principals.length; i++) {
                        JournalLogger.logDebugPlus(2, 40, 153, new String[]{_trigger.getName(), principals[i]});
                    }
                } catch (NoSuchMethodError ex) {
                    // ignored when the UM client library does not provide this method
                }
            }

        } catch (Exception e) {
            // Any failure while creating the session or adding listeners is wrapped, and no retry
            // is signalled.
            throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_SESSION, e.toString());
        }
        try {
            // Each failure closes the session before throwing. A security failure is final, while
            // unreachable or not-connected failures become ResourceUnavailableException, which
            // init catches to retry once.
            session.init();

        } catch (nSecurityException ex) {
            session.close();
            throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_UM_SESSION, ex.toString());

        } catch (nRealmUnreachableException ex) {
            session.close();
            throw new ResourceUnavailableException(MessagingBundle.ERROR_CREATING_UM_SESSION, ex.toString());

        } catch (nSessionNotConnectedException ex) {
            session.close();
            throw new ResourceUnavailableException(MessagingBundle.ERROR_CREATING_UM_SESSION, ex.toString());

        } catch (nSessionAlreadyInitialisedException ex) {
            // An already initialised session is only logged and is returned as it is.
            JournalLogger.logError(47, 153);
        }

        return session;
    }


    /*
     * Overridden methods from super class.
     */

    /**
     * Overrides the method in the abstract class.
     * Always return false if no session exists.
     */
    @Override
    public boolean isRetrievalSuspended() {
        // With no session yet, retrieval is reported as not suspended whatever the superclass
        // state is.
        return (_session==null ? false : super.isRetrievalSuspended());
    }

    /**
     * Suspending is skipped silently when there is no session or it is disconnected.
     */
    @Override
    public void suspendRetrieval() throws MessagingSubsystemException {
        if (_session == null || !_session.isConnected()) {
            return;
        }
        super.suspendRetrieval();
    }

    /**
     * Resuming is skipped silently when there is no session or it is disconnected.
     */
    @Override
    public void resumeRetrieval() throws MessagingSubsystemException {
        if (_session == null || !_session.isConnected()) {
            return;
        }
        super.resumeRetrieval();
    }


    /**
     * The superclass is torn down first, then the session is closed. The field keeps the closed
     * session until init replaces it.
     */
    @Override
    protected void destroy(boolean deleteSubscription) {
        super.destroy(deleteSubscription);

        if (_session != null) {
            _session.close();
        }
    }

    /**
     * <p>Delete Durable Consumer</p>
     */
    @Override
    public void unsubscribe() {
        // When the client prefix is shared, the durable subscription is left in place and only an
        // info entry is logged.
        if (_alias.isClientPrefixShared()) {
            JournalLogger.logInfo(107, 153);
            return;
        }

        // The listener is stopped first if it is not already stopped or stopping.
        if (!isStoppedOrStopping()) {
            this.stop(1000);
        }
        String channelName;
        String nameStr;
        // Prefers the name actually registered in createListener over recomputing it from the
        // prefix.
        nameStr = this._namedObjectString != null && this._namedObjectString.length() > 0 ? this._namedObjectString : createSubscriptionNameString(_alias.getPrefix());
        // Only logs. The loop condition below already handles a null list.
        if (_channelFilterPairs == null || _channelFilterPairs.isEmpty()) {
            JournalLogger.logInfo(105, 153, new String[] { nameStr, "---", _alias.getName(), "Missing required input _channelFilterPairs" });
        }
        // the subscription on each channel is removed here
        for (int k = 0; this._channelFilterPairs != null && k < this._channelFilterPairs.size(); k++) {
            channelName = _channelFilterPairs.get(k).getChannelName();
            // Checked on each channel. Once the alias is disconnected, the method returns and
            // later channels keep their durables.
            if (!_alias.isConnected()) {
                JournalLogger.logInfo(106, 153, new String[] { nameStr, channelName, _alias.getName() });
                return;
            }
            nChannel channel = null;
            nSession tempSession = null;
            try {
                // A separate temporary session is opened for each channel and always closed in the
                // finally block.
                tempSession = createSession(_alias.getRnameString(), 0, 0);
                channel = _alias.lookupChannel(tempSession, channelName);
                try {
                    // A durable that no longer exists is ignored. Any other error is logged per
                    // channel, and the loop continues.
                    channel.getDurableManager().delete(channel.getDurableManager().get(nameStr));
                    JournalLogger.logInfo(104, 153, new String[] { nameStr, channelName, _alias.getName() });
                } catch (nNameDoesNotExistException ex) {
                    // ignored
                }
            } catch (Throwable e) {
                JournalLogger.logError(105, 153, new String[] { nameStr, channelName, _alias.getName(), e.toString() });
            } finally {
                // close the session that was created for this unsubscribe
                if (tempSession != null) {
                    tempSession.close();
                }
            }
        }
    }


    @Override
    protected ConnectionAlias getConnectionAlias() {
        return this._alias;
    }

    @Override
    protected void initMessageDispatcher() {
        // A single dispatcher is created, identified as "0", and drains the inherited queue.
        UMMessageDispatcher mlp = new UMMessageDispatcher("0", this, _messagingLogger);
        // Processing is suspended before consumption starts when the trigger has processing
        // suspended.
        if(_trigger.isProcessingSuspended()) {
            suspendProcessing();
        }
        mlp.consumeAndProcessMessages();
    }

    //--------------------------------------------------------------------------------------------------------
    // Inner classes - message listener, reconnect handler, and asynchronous exception listener
    //--------------------------------------------------------------------------------------------------------

    /**
     * Implements the nEventListener interface.
     *
     */
    class MessageListener implements nEventListener {

        /**
         * Add messages received from UM to the queue.
         * @param consumeEvent - a UM nConsumeEvent
         */
        public void go(nConsumeEvent consumeEvent) {
            // Runs on the client's delivery thread for every event on every subscribed channel.
            if(_messagingLogger.isLoggable()) {
                _messagingLogger.logInfo(100, consumeEvent.getEventTag(), _alias.getName(), consumeEvent.getChannelName(), String.valueOf(consumeEvent.getEventID()), _trigger.getName());
            }

            // roll back events received after the subscription was stopped
            if (!_messageListenerRunning && !_isResumingListener) {
                // Only events arriving while the listener is stopped and not being resumed are
                // rolled back. If the rollback itself fails, the event falls through and is queued
                // as usual.
                try {
                    JournalLogger.logInfo(998, 153,
                            "Trigger " + _trigger.getName() + " is rolling back message " + consumeEvent.getEventTag()
                            + " because the message was received after the subscription was stopped.");
                    consumeEvent.rollback(true, true);
                    return;
                } catch (Exception e) {
                    Server.logError(e);
                }
            }

            // Counted only for events that are kept, not for those rolled back above.
            _stats.increment(TriggerStatTracker.Type.RECEIVE);

            if (_debugTrace) {
                String msg = "";
                // The throttled capacity is included in the trace only while throttling is active.
                if(_isThrottled) {
                    msg = " [queueSize: " + _messageQueue.size() + ", queueCapacity: " + _queueCapacity + ", throttledCapacity: " + _throttledQueueCapacity + "]";
                } else {
                    msg = " [queueSize: " + _messageQueue.size() + ", queueCapacity: " + _queueCapacity + "]";
                }
                JournalLogger.logDebugPlus(2, 998, 153,
                                           "[WMM.UM.LISTENER.DT.010] Listener.go ---> trigger " + _trigger.getName()
                                           + " received event " + consumeEvent.getEventTag() + msg);
            }

            // block if the queue is full
            try {
                _messageQueue.put(consumeEvent);
            } catch (InterruptedException ex) {
                // After an interrupt during the blocking put, a running listener waits one second
                // and tries once more. If the listener is not running, the event is neither queued
                // nor rolled back.
                if (isRunning()) {
                    // give the queue processor one second before trying again
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException iex) {
                        // ignored
                    }

                    try {
                        _messageQueue.put(consumeEvent);
                    } catch (InterruptedException iex) {
                        Server.logError(iex);
                        JournalLogger.logCritical(999,
                                                  153,
                                                  iex);
                        // After a second interrupt, only persistent events are rolled back so they
                        // can be redelivered.
                        if (consumeEvent.isPersistant()) {
                            try {
                                consumeEvent.rollback(true, true);
                            } catch (Exception e) {
                                Server.logError(e);
                                JournalLogger.logCritical(999,
                                                          153,
                                                          e);
                            }
                        }
                    }
                }
            }
            // Called after every event that was not rolled back at the start, whether or not the
            // put succeeded.
            pauseProcessing();
        }

        /**
         * Destroys this listener
         */
        void destroy() {
            // Delegates to the outer listener's stopProcessing. stopListener calls this before
            // removing subscribers.
            UMListener.this.stopProcessing();
        }
    }

    /**
     * ReconnectHandler is a nReconnectHandler to handle the session
     * disconnect and reconnect.
     *
     */
    private class ReconnectHandler implements nReconnectHandler {
        /**
         * A disconnect is recorded as a runtime error on the trigger, not only logged.
         */
        public void disconnected(nSession aSession) {
            JournalLogger.logDebugPlus(2,
                               61,
                               153,
                               _trigger.getName());
            MessagingSubsystemException e = new MessagingSubsystemException(MessagingBundle.TRIGGER_DISCONNECTED, _trigger.getName());
            _trigger.setLastError(e, Trigger.ErrorType.RUNTIME);
        }

        public void reconnected(nSession aSession) {
            JournalLogger.logDebugPlus(2,
                                       62,
                                       153,
                                       _trigger.getName());
        }

        /**
         * Returning false tells the session to stop reconnecting. In that case the listener is
         * also stopped immediately with stop(0).
         */
        public boolean tryAgain(nSession session) {
            final int waitTime= 60 * 1000;
            JournalLogger.logDebugPlus(2, 998, 153, "[WMM.UM.LISTENER.18] tryAgain called for trigger " + _trigger.getName());
            // Blocks for up to 60 000 ms waiting for the alias to reconnect.
            boolean shouldTryAgain = _alias.waitForReconnect(waitTime);
            
            if ( !shouldTryAgain ) {
                JournalLogger.logDebugPlus(2, 998, 153, "[WMM.UM.LISTENER.19] tryAgain ended for trigger " + _trigger.getName());
                UMListener.this.stop(0);
            } else {
                // if we're trying again, wait a random time between 100ms and 5s before returning,
                // so that listeners don't all retry at the exact same time
                final int randomWaitTime = _random.nextInt(4900) + 100; // between 100ms and 4999ms
                JournalLogger.logDebugPlus(2, 998, 153,
                        "[WMM.UM.LISTENER.20] trigger " + _trigger.getName()
                        + " will attempt another retry after a delay of " + randomWaitTime + " milliseconds");
                try {
                    // An interrupted sleep is ignored, and the method still returns true.
                    Thread.sleep(randomWaitTime);
                } catch(InterruptedException e) {
                    // ignored
                }
            }
            return shouldTryAgain;
        }

    }

    /**
     * Reacts to asynchronous client exceptions. Only ID 38 leads to a restart, and every other ID
     * is only logged as a warning.
     */
    private class AsyncExceptionListener implements nAsyncExceptionListener {
        public void handleException(nBaseClientException exception) {
            if (exception != null) {
                // This branch handles the notification logged below as a channel delete event,
                // which triggers a full rebuild of the session and subscriptions.
                if (exception.getID() == 38) {
                    // channel removed
                    JournalLogger.logError(998,
                                           153,
                                           "webMethods Messaging trigger " + _trigger.getName()
                                           + " has received notification of a UM channel delete event. The trigger will now be restarted: "
                                           + exception);
                    try {
                        // Waits 500 ms before the first restart attempt.
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        // ignored
                    }
                    // Up to three attempts (i = 1, 2, 3), with a 2000 ms pause after each failure.
                    // At worst this takes about 500 + 3 × 2000 = 6500 ms, and after three failures
                    // the listener is left as the last attempt left it.
                    for (int i=1; i<4; i++) {
                        try {
                            refreshTrigger();
                            JournalLogger.logInfo(998,
                                                  153,
                                                  "webMethods Messaging trigger " + _trigger.getName()
                                                  + " was restarted after channel update.");
                            break;
                        } catch (Exception ex){
                            JournalLogger.logError(998,
                                                   153,
                                                   "webMethods Messaging trigger " + _trigger.getName()
                                                   + " was unable to restart after channel update (attempt: " + i + "): " + ex);
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {
                            // ignored
                        }
                    }
                } else {
                    JournalLogger.logWarning(998,
                            153,
                            "webMethods Messaging trigger " + _trigger.getName()
                            + " has received an asynchronous listener notification: " + exception);
                }
            }
        }
    }

    /**
     * A listener that is reconnecting is also treated as running.
     */
    @Override
    public boolean isRunningOrPreparingToStop() {
        // The RECONNECTING state set by refreshTrigger is treated as running, so callers do not
        // see the listener as stopped mid-rebuild.
        return super.isRunningOrPreparingToStop() || this._state.equals(STATE.RECONNECTING);
    }


    private void refreshTrigger() throws Exception {
        // If any step below throws, the state stays RECONNECTING, because RUNNING is only set at
        // the end.
        this._state = STATE.RECONNECTING;
        
        // Closes the current session but keeps the durable subscriptions. init then opens a new
        // session, which createListener needs for channel lookup.
        destroy(false);    // false meaning don't want to remove durable subscriber
        this.init();
        // Subscriptions are recreated only when the trigger's retrieval is not suspended.
        // Otherwise the listener is left with a session but no subscribers.
        if (!_trigger.isRetrievalSuspended()) {
            createListener();
        }
        this._state = STATE.RUNNING;
    }

}
