package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ClusterInvoke;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ISUnrecoverableRuntimeException;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.Dispatcher;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.indoubtresolver.InDoubtResolver;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.impl.RedeliveryCountInDoubtResolver;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.Header;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;

/**
 * A Trigger task helper that sends back errors for all messages [excluding errors returned from services]
 *
 */
public class DefaultTriggerTaskHelper implements TriggerTaskHelper {

    protected static final boolean _debug = false;

    protected IDispatcherManager _dm;
    protected DispatcherMessage _msg;
    protected InDoubtResolver _inDoubtResolver;
    protected ITriggerOutputDispatcher _tod;
    protected Trigger _trigger;
    protected String _triggerName;
    protected String _resolverSvcName;
    protected ProcessingState _processingState;
    protected IMessageStore _store;
    protected IMessageState _messageState;
    protected int _deliveryCount = 5;
    protected long _retryInterval = 10000L;

    public static final String CHECK_LOCAL_TTL_PROPERTY_NAME = "watt.server.trigger.local.checkTTL";
    private static final boolean CHECK_LOCAL_TTL_DEFAULT = false;
    /**
     * Read once at class load; off unless the property is set true.
     */
    private static final boolean CHECK_LOCAL_TTL = Config.getBooleanProperty(CHECK_LOCAL_TTL_DEFAULT, CHECK_LOCAL_TTL_PROPERTY_NAME);

    /**
     * Read once at class load; defaults to true, and false turns sendErrorReply into a no-op.
     */
    private static final boolean deliverNotificationErrors = Config.getBooleanProperty(true, "watt.server.messaging.deliverNotificationErrors");

    public DefaultTriggerTaskHelper(DispatcherMessage msg, Trigger trigger, IMessageState msgState, IDispatcherManager dm, IMessageStore store, ITriggerOutputDispatcher tod) {
        _dm = dm;
        _msg = msg;
        _tod = tod;
        _trigger = trigger;

        if (_trigger!=null) {
            _triggerName = _trigger.getNSName().getFullName();

            NSName svcName = _trigger.getResolverServiceName();

            if (svcName != null) {
                _resolverSvcName = svcName.getFullName();
            }
        }

        _processingState = _trigger.getProcessingState();

        _store = store;
        _messageState = msgState;


        if (_messageState != null) {

            // Seeds "delc" from the store's delivery count only when absent, so an existing header
            // value is kept.
            Header hdr = msg.getHeader("delc");
            if (hdr == null) {
                msg.setHeader("delc", Integer.toString(_messageState.getDeliveryCount()));
            }

         }

        // Trigger settings replace the field defaults of 5 attempts and 10000 ms.
        _deliveryCount = trigger.getMaxDeliveryAttempts();
        _retryInterval = trigger.getRedeliveryDelay();
        _inDoubtResolver = RedeliveryCountInDoubtResolver.getInstance();
    }

    /*
     * Returns false when the message must not be processed (expired local
     * document or in-doubt resolution rejected it).
     */
    @Override
    public boolean preProcess(DispatcherMessage msg) {
        boolean status = true;

        // Check timeToLive
        if(CHECK_LOCAL_TTL)
         {
            try {
                // The TTL check applies only to IData payloads with an _env envelope published
                // locally ("islocalpubid").
                if(msg.getData() instanceof IData)
                 {
                    IData data = (IData)msg.getData();
                    IDataCursor dataCr = data.getCursor();
                    IData env = IDataUtil.getIData(dataCr, "_env");
                    dataCr.destroy();
                    if(env != null)
                     {
                        IDataCursor envCr = env.getCursor();
                        String pubId = IDataUtil.getString(envCr, "pubId");
                        Object recvTimeObj = IDataUtil.get(envCr, "recvTime");
                        envCr.destroy();
                        if(pubId != null && pubId.equals("islocalpubid"))
                         {
                         NSRecord record = (NSRecord)Namespace.current().getNode(msg.getType());
                         int ttl = record.getEventDescription().getTimeToLive();
                            if(ttl > 0 && recvTimeObj instanceof Date) {
                                long recvTime = ((Date)recvTimeObj).getTime();
                                // ttl is in seconds; 1000L keeps the product in long. Example: ttl
                                // 60, now 100000 ms gives 40000, so a document received at 30000
                                // ms is rejected.
                                long expireTime = System.currentTimeMillis() - ttl * 1000L;
                                if(expireTime > recvTime) {
                                    JournalLogger.logDebug(9999, 98, 
                                        "Rejecting document " + msg.getType() + " because it has exceeded its time-to-live.");
                                    return false;
                                }
                            }
                         }
                     }
                }
            } catch (Exception ex)  {
                // Any failure here only prints and leaves status true, so the message is still
                // processed.
                System.out.println("Unable to check document ttl: " + ex);
            }
         }

        // In-doubt resolution runs only with detection enabled and is skipped for volatile
        // messages (PTYPE "0").
        if (msg!=null && _trigger.getInDoubtDetection()) {
            boolean isVolatile = false;

        if (msg.getHeader("PTYPE") != null
            && "0".equals(msg.getHeader("PTYPE").getValue())) {
                isVolatile = true;
            }

        if (isVolatile == false) {

                HashMap<String, Object> conditions = new HashMap<>();

                conditions.put("TRIG_NAME", _trigger.getUniqueId());
                conditions.put("TRIG_DISP_NAME", _triggerName);
                conditions.put("UUID", msg.getMsgID());

                // Positive redelivery counts collapse to ">0"; zero or negative counts keep their
                // numeric text.
                int rCount = msg.getRedeliveryCount();
                String redCount = "0";
                if (rCount > 0) {
                    redCount = ">0";
                } else {
                    redCount = String.valueOf(rCount);
                }

                conditions.put("RED_COUNT", redCount);

                // With history, MSG_HIST "Y" and a TBL_VAL key holding null are added; without it,
                // only MSG_HIST "N".
                if (_trigger.getResolveWithHistory()) {
                    conditions.put("MSG_HIST", "Y");
                    conditions.put("TBL_VAL", null);
                } else {
                    conditions.put("MSG_HIST", "N");
                }

                // R_S_NAME and the null SVC_EXEC entry are added only when the trigger names a
                // resolver service.
                if (_resolverSvcName != null) {
                    conditions.put("RES_SVC", "Y");
                    conditions.put("SVC_EXEC", null);
                    conditions.put("R_S_NAME", _resolverSvcName);
                } else {
                    conditions.put("RES_SVC", "N");
                }

                Header transportHdr = msg.getHeader("TPT");
                conditions.put("TPT", transportHdr!=null ? transportHdr.getValue() : null);

                BrokerTransportFactory btf = (BrokerTransportFactory)_dm.getTransportFactory();
                String brokerClientId = btf.resolveTriggerName(_trigger.getNSName());

                conditions.put("TPT_NAME", brokerClientId);

                // Example: now 1000 ms and history TTL 7200000 ms give 7201000. Also stored as a
                // header so ackInDoubtResolver can pass the same value after processing.
                long expTime = System.currentTimeMillis() + _trigger.getResolutionHistoryTTL();
                conditions.put("EXP_TIME", String.valueOf(expTime));
                msg.setHeader("EXP_TIME", String.valueOf(expTime));

                // The resolver's answer becomes the result; false means the message is not
                // processed.
                status = _inDoubtResolver.resolveDocument(msg, conditions); 
            }
        } // close if msg != null

	    return status;
    }

    /**
     * Processes the document through the trigger.
     *
     * @param msg The DispatcherMessage containing the IData
     *
     * @return Always true.
     *
     * @throws ISRuntimeException Exception related to execution of invoked URI.
     * @throws RetryInterruptedException When the trigger's retry processing was interrupted.
     */
    @Override
    public boolean process(DispatcherMessage msg) throws ISRuntimeException, RetryInterruptedException {

        ISRuntimeException isRuntimeException = null;
        RetryInterruptedException retryInterruptedException = null;;

        // Exceptions to rethrow are only recorded in the inner handlers and thrown from the
        // finally block, after suspension, logging and rejection have run.
        try {
            try
            {
                _trigger.processMessage(msg);
            }
            catch (RetryInterruptedException rie)
            {
                // Recorded and rethrown unchanged; no suspension or rejection happens for an
                // interrupted retry.
                retryInterruptedException = rie;
            }
            catch (ISUnrecoverableRuntimeException ure)
            {
                // An unrecoverable error suspends processing and retrieval, then points the
                // resource monitor at the audit subsystem DB service. Any failure in these steps
                // is logged and does not stop the rest.
                try {
                    
                    // suspend processing and retrieval for this trigger
                    
                    TriggerFacade facade = new TriggerFacade(_trigger);
                    facade.setProcessingSuspended(true, false, true);
                    facade.setRetrievalSuspended(true, false, true);

                    String[] args = new String[3];
                    
                    args[0] = _trigger.getNSName().getFullName();
                    args[1] = ure.getExceptionCause();
                    args[2] = ure.getMessage();

                    JournalLogger.logCritical(119, 98, args); 
                    // have the resource monitor watch the audit subsystem DB
                    
                    _trigger.overrideResourceMonitoringSvcName(NSName.create("wm.server.triggers:monitorAuditSubsystemDB")); 
                    TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
                    // add the trigger to the monitor list
                    trm.addTrigger(_trigger);
                 
                } // end of try 
                catch (Throwable t)
                {
                    // log and continue
                    JournalLogger.logCritical(9998, 98, t);
                }

                // remove the message from the in-doubt resolution store

                if (_trigger.getInDoubtDetection() && _trigger.getResolveWithHistory()) {
                	try {
                	    _inDoubtResolver.deleteUUID(_trigger.getUniqueId(), msg.getMsgID());
                	} catch (Throwable t) {
                    		// log and continue
                    		JournalLogger.logCritical(9998, 98, t);
                	}
                }

	 	// The wrapped runtime exception is rethrown by the finally block.
	 	isRuntimeException = ure.getRuntimeException();

            }
            catch (Throwable unse)
            {
                // Only an ISRuntimeException with redelivery failure action 1 suspends the
                // trigger; every other failure takes the reject path below.
                if (unse instanceof ISRuntimeException && _trigger.getRedeliveryFailureAction() == 1)
                {
                    // retries are exhausted and the trigger is set to suspend on retry failure
                    try {
        			TriggerFacade facade = new TriggerFacade(_trigger);
				facade.setProcessingSuspended(true, false, true);
				facade.setRetrievalSuspended(true, false, true);
                        
                            	String msgDebug = "Trigger Retry Failure occurred for trigger " + _trigger.getNSName().getFullName() +": " + unse + " This trigger will be automatically suspended.";
                             	JournalLogger.logWarning(9999, 98, msgDebug);
                                // The trigger is added to the resource monitor only when it has a
                                // monitoring service configured.
                                if (_trigger.getResourceMonitoringSvcName() != null) {
                        		TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
                    	        	// add the trigger to the monitor list
                    	        	trm.addTrigger(_trigger);
				}
			}
                                                
                    catch (Throwable t)
                    {
                    	    // log and continue
                    		JournalLogger.logCritical(9998, 98, t);
                    }

                    // remove the message from the in-doubt resolution store

                        if (_trigger.getInDoubtDetection() && _trigger.getResolveWithHistory()) {
                            try {
                                _inDoubtResolver.deleteUUID(_trigger.getUniqueId(), msg.getMsgID());
                            } catch (Throwable t) {
                                // log and continue
                                JournalLogger.logCritical(9998, 98, t);
                            }
                        }

                    isRuntimeException = (ISRuntimeException)unse;
                }
                else
                {
                        // A serial trigger set to suspend on error is suspended through the
                        // suspendTrigger service without persisting the change. The change spans
                        // the cluster only when cluster invoke is enabled.
                        if (!_trigger.allowsConcurrent() && _trigger.getSerialSuspendOnError()) // trig is Serial based
                        { try
                            { String[] triggerName =  new String[1];
                              triggerName[0] = _trigger.getNSName().getFullName();
                              boolean clusterSync = ClusterInvoke.isFeatureEnabled();
                              // apply the suspension across the cluster when cluster sync is enabled
                              IData input = IDataFactory.create();
                              IDataCursor inputCursor = input.getCursor();
                              IDataUtil.put( inputCursor, "triggerNameList", triggerName );
			      IDataUtil.put( inputCursor, "retrievalSuspend", "true"  );
                              IDataUtil.put( inputCursor, "processingSuspend", "true"  );
                              IDataUtil.put( inputCursor, "persistChange", "false"  );
                              IDataUtil.put( inputCursor, "applyChangeAcrossCluster", String.valueOf(clusterSync));
                              inputCursor.destroy();
                              Service.doInvoke( "wm.server.triggers",  "suspendTrigger", input );
                              JournalLogger.logInfo( 108, 98, triggerName);
                            }
                          catch (Throwable t)
                            {
                              JournalLogger.logError( 9998, 98, t);
                            }
                        }

                        // log, send back an error message and reject the message
                        
                        Object[] args = new Object[2];
                        args[0] = unse.toString();
                        args[1] = _triggerName;
            
                        JournalLogger.logCritical(125, 98, args);
            
                        try {
                            // this should only attempt to send back an error doc if the doc is not of
                            // event type wm.server.messaging:errorDocument otherwise we will potentially
                            // keep looping with a trigger that subscribes to error documents and always
                            // fails.

                            if (!Dispatcher.ERROR_EVENT.getFullName().equals(msg.getType())) {
                                // At journal level 13 or higher the error reply carries the full
                                // stack trace; otherwise only the exception text.
                                if (JournalLogger.getLevel() >= 13) {
                                    StringWriter sw = new StringWriter();
                                    PrintWriter pw = new PrintWriter(sw, true);
                                    unse.printStackTrace(pw);
                                    pw.flush();
                                    sendErrorReply(msg, sw.toString());
                                } else {
                                    sendErrorReply(msg, unse.toString());
                                }

                            } else {
                                JournalLogger.logCritical(58, 98, new Object[]{_triggerName, msg.getType()});                                
                            }

                            // Rejected after the error reply; failures in either are swallowed so
                            // process still returns true.
                            _trigger.rejectMessage(msg);
                        } catch (Throwable t) {
                        }

                }
            }
        }
        catch (Throwable t)
        {
            try {
                JournalLogger.logCritical(9998, 98, t);

                Object[] args = new Object[2];
                args[0] = t.toString();
                args[1] = _triggerName;
    
                rejectMessage(args, msg);
            } catch (Throwable t2) {

            }
        }
        finally
        {
            // A retry interrupt takes precedence over a runtime exception; either one replaces the
            // normal return of true.
            if (retryInterruptedException != null)
            {
                throw retryInterruptedException;
            }

            if (isRuntimeException != null)
            {
                throw isRuntimeException;
            }
        }
	return true;
    }

    /*
     * Completes the in-doubt record on success and acks or nacks the message in the store.
     */
    @Override
    public void postProcess(DispatcherMessage msg, boolean success, boolean ack) {
        // The in-doubt record is completed only on success and only for non-volatile messages with
        // history resolution. A failure here is logged and does not skip the store ack.
        try {
            if (success)
            {
                // delete in-doubt resolution record

                if (msg.getHeader("PTYPE") == null
                    || !"0".equals(msg.getHeader("PTYPE").getValue())) {

                if (_trigger.getInDoubtDetection() && _trigger.getResolveWithHistory())
                    ackInDoubtResolver(msg);
                }
            }
        } catch (Throwable t) {
             Object[] args = new Object[2];
                args[0] = t.toString();
                args[1] = _trigger.getNSName();

                JournalLogger.logCritical(126, 98, args);
        }

        // ack it in the store
            try
            {
                // Ack or nack follows the ack flag alone, independent of success.
                if (ack)
                    ackStore(msg);
		else
		    nackStore(msg);
            }
            catch (Throwable t)
            {
                Object[] args = new Object[2];
                args[0] = t.toString();
                args[1] = _triggerName;

                JournalLogger.logCritical(49, 98,args);
            }
    }


    protected void rejectMessage(Object[] args, DispatcherMessage msg) throws CommException {
	JournalLogger.logCritical(125, 98, args);

	//audit the problem
	if (msg != null) {
	    // get a handle on the client
            BrokerTransportFactory btf = (BrokerTransportFactory)_dm.getTransportFactory();
            String brokerClientId = btf.resolveTriggerName(_trigger.getNSName());


	    PersistenceManager.auditLogDocument(msg, brokerClientId, 4);
	}

	// now send a message to the Message Producer, if present with the error information
	try {
	    // A failed error reply is ignored so the message is still rejected.
	    sendErrorReply(msg,(String)args[0]);
	} catch (CommException e) {
	}

	try {
	    _trigger.rejectMessage(msg);
	} catch (Throwable t1) {
	}
    }


    /**
    * Delivers an error document to the document's errorsTo address (or its
    * publisher id), unless that address is local or notification errors
    * are disabled.
    *
    * @param msg the dispatcher message which caused this problem
    * @param errorMsg the error text to send
    */
    protected void sendErrorReply(DispatcherMessage msg, String errorMsg) throws CommException
    {
	if(!deliverNotificationErrors) return;

        BrokerTransportFactory btf = (BrokerTransportFactory)_dm.getTransportFactory();
        String brokerClientId = btf.resolveTriggerName(_trigger.getNSName());
        BrokerBaseTransport brokerTransport = (BrokerBaseTransport)btf.getTransport(brokerClientId);

        // Without a broker transport for this trigger, no error document is sent.
        if (brokerTransport != null) {

            // check and see if the document has an errorsTo field, and if it is an internal pubid
            IData data = _dm.getDispatcherMessageCoder().decodeToIData(msg, false);

            // setup cursor to our msg
            IDataCursor cr = data.getCursor();
            IData envelope = (IData)IDataUtil.get(cr,"_env");

            if (envelope != null) {
                IDataCursor envelopeCr = envelope.getCursor();
                String errorsTo = IDataUtil.getString(envelopeCr, "errorsTo");

                // An empty or missing errorsTo falls back to the publisher id.
                if (errorsTo == null || errorsTo.length() < 1) {
                     errorsTo = IDataUtil.getString(envelopeCr, "pubId");
                }

                // Never replies to a locally published document, because there is no remote
                // publisher to reach.
                if (errorsTo != null && errorsTo.length() > 0 && !"islocalpubid".equals(errorsTo)) {
                    IData errorData = IDataFactory.create();
                    IDataCursor errorDataCr = errorData.getCursor();
                    errorDataCr.insertAfter("adapterType", "Integration Server");
                    errorDataCr.insertAfter("errorCategory", "Application");
                    errorDataCr.insertAfter("errorText", errorMsg);

                    // pull the receipt ID from the original message and assign as the 'event id' in the error doc
                    Header receiptHdr = msg.getHeader("reid");
                    if (receiptHdr != null) {
            		// The receipt header is parsed as a long and becomes the error document's
            		// eventId.
            		errorDataCr.insertAfter("eventId", new Long(receiptHdr.getValue()));
                    }

                    //finally deliver the document
                    try {
                        DispatchFacade.deliver(Dispatcher.ERROR_EVENT, errorData, errorsTo);

                    } catch (CommException ce) {
                        // A delivery failure is only printed and is not thrown to the caller.
                        System.out.println("TriggerTask===> error while delivering error reply=" + ce);
                    }

                    errorDataCr.destroy();
                }

                envelopeCr.destroy();
            }

            cr.destroy();
        }
    }

    /**
    * Nacks the message in the store.
    *
    * @param msg the dispatcher message that corresponds to which document we should
    *        be nacking
    */
    private void nackStore(DispatcherMessage msg) throws TSException {
	_store.nackMessage(msg.getMsgID());
    }

    /**
    * Queues an ack of the message to the store through the trigger output dispatcher.
    *
    * @param msg the dispatcher message that corresponds to which document we should
    *        be acking
    */
    protected void ackStore(DispatcherMessage msg) throws CommException {
    	// The ack goes through the output dispatcher's queue, not directly to the store as the
    	// nack does.
    	_tod.queueAckToMsgStore(msg, _store);
    }

    /**
     * Helper method for ack'ing the msg with the in-doubt resolution service.
     *
     * @param msg The dispatcher message with the in-doubt resolution meta-data.
     *
     * @throws InDoubtException if there is a problem completing the msg.
     */
    protected void ackInDoubtResolver (DispatcherMessage msg) throws InDoubtException {
        HashMap<String, String> information = new HashMap<>();
        information.put("TRIG_NAME", _trigger.getUniqueId());
        information.put("TRIG_DISP_NAME", _triggerName);

        // check for and add the expiration time
        Header hdr = msg.getHeader("EXP_TIME");
        // EXP_TIME is present only when preProcess ran in-doubt resolution for this message.
        if (hdr != null) {
            information.put("EXP_TIME", hdr.getValue());
        }

        _inDoubtResolver.markComplete(msg, information);
    }
}
