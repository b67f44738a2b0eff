package com.wm.app.b2b.server.dispatcher;

import com.pcbsys.foundation.logger.fLogger;
import com.pcbsys.foundation.logger.storelogger.StoreLogConfigLevel;
import com.pcbsys.nirvana.client.nConstants;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.des.producer.DESProducer;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueueAdmin;
import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.dispatcher.um.trigger.WmMessagingProtocolInfoImpl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.DESConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RequestReplyFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;

/**
 * 
 *         This class provides the set of  APIs for interacting with the dispatcher,
 *         such as publish event or deliver events and so on..
 *         <p>
 *         Key APIs
 *         </p>
 *         init - Initialize the dispatcher.
 *         getRuntimeConfiguration - retrieves the wm messaging Runtime Configuration 
 *                                    object, used mainly for working with the aliases.
 * 
 *         publish a document 
 *         waitForReply - Requestor's call. This is a blocking call. Waits for a reply to a request.
 *         deliver a document
 *         publishAndWait - publish a request that the requestor can wait for a reply on.
 *         deliverAndWait - send a request that the requestor can wait for a reply on.
 *         reply - respond to a publishAndWait/deliverAndWait request.
 *         setClientLogLevel
 *         shutDown
 */
public final class DispatchFacade {
    private static IDispatcherManager _dm;

    /**
     * Constant false. Nothing in this class reads it.
     */
    private static final boolean _debug = false;

    public static final String BROKER = "BROKER";

    public static final String LOCAL = "LOCAL";

    public static final String TRANSPORT_KEY = "TPT";

    public static final String WATT_UM_CLIENTLOG_LEVEL =
        "watt.um.clientLog.level";

    public static final String WATT_UM_CLIENTLOG_FILEDEPTH =
        "watt.um.clientLog.fileDepth";

    public static final String WATT_UM_CLIENTLOG_SIZE =
        "watt.um.clientLog.size";

    public static final String WATT_UM_TRACELOG_LEVEL = 
    	"watt.um.clientTraceLog.level";
    
    public static final String WATT_UM_TRACELOG_STORES = 
    	"watt.um.clientTraceLog.stores";
    
    public static final String WATT_UM_TRACELOG_FOLDERSIZE =
    	"watt.um.clientTraceLog.folderLogSize";
    
    public static final String WATT_UM_TRACELOG_LOGSIZE =
    	"watt.um.clientTraceLog.storeLogSize";
    
    public static final String DEFAULT_UM_TRACELOG_LEVEL =
        "Off";
    
    public static final String DEFAULT_UM_TRACELOG_STORES =
        "*";
    		
    public static final int DEFAULT_UM_TRACELOG_FOLDERSIZE =
        1024;
    
    public static final int DEFAULT_UM_TRACELOG_LOGSIZE =
        10;
    
    public static final String DEFAULT_UM_CLIENTLOG_LEVEL =
        "Error";

    public static final String DEFAULT_UM_CLIENTLOG_FILEDEPTH =
        "2";

    public static final String DEFAULT_UM_CLIENTLOG_SIZE =
        "10";

    /**
     * Multiplier between the megabytes used in the watt size property and the bytes used in
     * LOGSIZE.
     */
    public static final long LOGSIZE_CONVERSION_FACTOR = 1000000;
    
    /**
     * Set to true only at the end of start(), and cleared by a failed init or by shutDown. Every
     * send and reply method checks it first.
     */
    private static boolean _initialized;

    private static RuntimeConfiguration _wmmRuntimeConfiguration;
    private static ClientSideQueueFactory _csqFactory;
    private static ClientSideQueueAdmin _csqAdmin;
    

    private DispatchFacade() {
    }

    /**
     * Initializes the dispatcher using the dispatcher-config file in the default location.
     * 
     * @exception CommException
     *                In case of a communication error, exception will be
     *                thrown
     */
    public static void init() throws CommException {
        init(null);
    }
    
    /**
     * Initializes the dispatcher.
     * <p>
     * If no config file is given, the dispatcher-config file in the default location is used.
     * @param configFile
     * @throws CommException
     */
    public static void init(String configFile) throws CommException {
        // With no file given, the default is dispatch.cnf in the server config directory.
        String dispatchFile = configFile == null ? Server.getConfDir().getPath() + File.separatorChar + "dispatch.cnf" : configFile;
        
        // A dispatch.cnf without a messaging.cnf indicates a migrated broker node
        boolean brokerMigrated = false; 
        
        String messagingFile = Server.getConfDir().getPath() + File.separatorChar + "messaging.cnf";
        // The migration flag is only true when the dispatch file exists and messaging.cnf does
        // not. It is handed to RuntimeConfiguration.
        if (new File(dispatchFile).exists() && !(new File(messagingFile).exists())) {
        	brokerMigrated = true;
        }
        
        // Every failure inside this block, including the CommException thrown for persistence
        // errors, is wrapped again by the outer catch. _initialized stays false after any failure.
        try {
            try {
                Configurator.init(dispatchFile);
                MigrationPersistenceManager.migrate();
            } catch (PersistenceException pse) {
            	JournalLogger.logCritical(9998, 25, pse);
            	_initialized = false;
                throw new CommException(DispatchExceptionBundle.class, 
                    DispatchExceptionBundle.UNABLE_TO_INIT_DISPATCHER, 
                    "", 
                    pse.getMessage());
            }
            
            if (Configurator.isExactlyOnceSupported()) {
                _dm = DispatcherManager.create("EXACTLY_ONCE");
            } else {
                // The migrating state is reset from 3 to 0 only on the path that does not support
                // exactly-once.
                if(Configurator.getMigratingState() == 3) {
                    Configurator.setMigratingState(0);
                }
                _dm = DispatcherManager.create("DEFAULT");
            } 
                        
            // initUM runs before RuntimeConfiguration is built, so the client logging properties
            // are already in place when aliases are created.
            initUM();
            _wmmRuntimeConfiguration = new RuntimeConfiguration(brokerMigrated);
            TriggerManager.init();
            JoinManager.init();

            IOutboundDispatcher od = _dm.getOutboundDispatcher();
            od.init();
            
            JournalLogger.logInfo(32, 25);
        } catch (Exception e) {
            Exception ex =
                new CommException(DispatchExceptionBundle.class, 
                    DispatchExceptionBundle.UNABLE_TO_INIT_DISPATCHER, 
                    "", 
                    e.toString());
            e.printStackTrace();
			Server.logError(ex);
			_initialized = false;
            JournalLogger.logCritical(45, 98, ex);
            throw new CommException(ex);           
        }
    }

    /**
     * Starts the broker 
     */
    public static void start() throws CommException {
        if (!KeyInfo.getISComponentInfo().isPubSubLicensed()) {
        	return;
        }
        		
        TriggerManager.start();

        IOutboundDispatcher od = _dm.getOutboundDispatcher();
        od.start();
        PersistenceManager.startAll();
        
        CommsFactory.start();
        // The flag is only set after all components have started. If any start call throws, the
        // dispatcher stays marked as not initialized.
        _initialized = true;
        JournalLogger.logInfo(36, 25);
    }

    /**
     * Shuts down message delivey and the broker
     */
    public static void shutDown() throws CommException {
        try {
        	Configurator.shutDown();
            //if we were never initialised do nothing
        	if (_initialized) {
            TriggerManager.shutDown();
            JoinManager.shutDown();
            _dm.getOutboundDispatcher().shutdown();
			CommsFactory.shutdown();
            PersistenceManager.shutDown();
            _initialized = false;
            JournalLogger.logInfo(33, 25);
        	}
        } catch (Exception e) {
        	JournalLogger.logError(34, 25, e);
            JournalLogger.logDebug(9998, 98, e);
            throw new CommException(e);
        } finally {
            // This runs whatever path was taken. The runtime configuration is checked for null
            // because init may have failed before creating it. The queue factory is checked for
            // null because initUM may have failed before creating it.
            if ( _wmmRuntimeConfiguration != null )
                _wmmRuntimeConfiguration.shutdown();
            if ( _csqFactory != null )
                _csqFactory.shtdown();
            JournalLogger.logInfo(1, 153);
        }			
    }

    /**
     * Publish the document to the broker
     * @param name - Publishable Document name
     * @param msg - message data
     * @param isLocalPublish - if true, document is only published to this integration server
     * @exception CommException - exception if there is trouble delivering the actual message
     */
    public static void publish(NSName name, IData msg, boolean isLocalPublish) throws CommException {
        publish(name,null,msg,isLocalPublish,false); //On Success
    }

    /**
     * Publish the document to the broker
     * @param name - Publishable Document name
     * @param msg - message data
     * @param isLocalPublish - if true, document is only published to this integration server
     * @exception CommException - exception if there is trouble delivering the actual message
     */
    public static void publish(NSName name, String msgId, IData msg, boolean isLocalPublish) throws CommException {
        publish(name,msgId,msg,isLocalPublish,false); // On Success
    }

    /**
     * Publish the document to the broker
     * @param name - Publishable Document name
     * @param msg - message data
     * @param isLocalPublish - if true, document is only published to this integration server
     * publishOnSuccess - if true, document is only published to the broker after the transaction has succeeded
     * @exception CommException - exception if there is trouble delivering the actual message
     */
    public static void publish(NSName name, IData msg, boolean isLocalPublish, boolean publishOnSuccess) throws CommException {
        publish(name,null,msg,isLocalPublish,publishOnSuccess);
    }

    /**
     * Publish the document to the broker
     * @param name - Publishable Document name
     * @param msg - message data
     * @param isLocalPublish - if true, document is only published to this integration server
     * publishOnSuccess - if true, document is only published to the broker after the transaction has succeeded
     * @exception CommException - exception if there is trouble delivering the actual message
     */
    private static void publish(NSName pdt, String msgId, IData msg, boolean isLocalPublish, boolean publishOnSuccess) throws CommException {
       
        if (!_initialized) {
            throw new CommException(DispatchExceptionBundle.class,
                    DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED, "",
                    "");
        }

        if (pdt == null) {
            throw new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "publishable document type");
        }

        NSNode node = Namespace.current().getNode(pdt);
        if (node == null || !(node instanceof NSRecord))
            throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", pdt.getFullName());
        EventDescription ed = ((NSRecord) node).getEventDescription();
        if (ed == null || ed.getBrokerEventTypeName() == null)
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD, "", pdt.toString());

        /*
         *  See if the alias is specified
         */
        ConnectionAlias alias = null;
        String aliasName = ed.getConnectionAliasName();
        if (aliasName == null || aliasName.length() < 1) {
            alias = _wmmRuntimeConfiguration.getDefaultConnectionAlias();
        } else {
            try {
                alias = _wmmRuntimeConfiguration.getConnectionAlias(aliasName);
            } catch (MessagingSubsystemException e) {
                throw new CommException(new Exception("The alias name was not found, so the send has to fail. "+e));
            }
        }


        // If there is no alias at all, the code takes the BROKER branch. That branch then falls
        // back to local-only publishing.
        ConnectionAlias.TYPE type = (alias==null)? ConnectionAlias.TYPE.BROKER: alias.getType();
        switch (type) {
        case UM: {
            com.wm.app.b2b.server.dispatcher.um.producer.Producer producer =
                new com.wm.app.b2b.server.dispatcher.um.producer.Producer((UMConnectionAlias) alias, pdt, ed);
            // The producer is closed in a finally block, so it is released even if publishing
            // throws.
            try {
                producer.publishMessage(msg, msgId, publishOnSuccess);
            } finally {
                producer.close();
            }
            break;
        }

        case DES: {
            DESProducer desProducer = new DESProducer((DESConnectionAlias)alias, pdt, ed);
            try {
                desProducer.publishMessage(msg, publishOnSuccess);
            } finally {
                desProducer.close();
            }
            break;
        }

        case DAPP: {
        	throw new CommException(DispatchExceptionBundle.class, 
                    DispatchExceptionBundle.OPERATION_NOT_SUPPORTED_WITH_ALIAS, 
                    "", 
                    new Object[] {type.name(), "Publish"});

        }

        case BROKER:
        case LOCAL:
        case UNDEFINED: {
            // Publishing is forced to local-only when no broker is configured, when there is no
            // alias, or when the alias is LOCAL.
            if (!Configurator.isBrokerConfigured() || alias == null || alias.getType().equals(ConnectionAlias.TYPE.LOCAL) ) {
                isLocalPublish = true; // If no broker configured, no alias, or we're
                                        // talking with an LOCAL alias,
                // then we have no option but local-only delivery
            }
	        String edName = ed.getBrokerEventTypeName().toString();
	        // Event types under wm::offline:: can only be published locally. A broker publish of
	        // one of these is rejected.
	        if (!isLocalPublish && edName.startsWith("wm::offline::")) {
	        	throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.SUSPECT_NEED_TO_SYNC_DOC_TO_BROKER, "", pdt.toString());			
	        }
	        IOutboundDispatcher od = _dm.getOutboundDispatcher();
            od.publish(pdt, msgId, msg, null, isLocalPublish, publishOnSuccess);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Deliver the document to the broker
     * @param name - Publishable Document name
     * @param msg - message data
     * @exception CommException - exception if there is trouble delivering the actual message
     */
    public static void deliver(NSName name, IData msg, String destId) throws CommException {
        deliver(name, msg, destId,false); //On Success
    }

    /**
     * Deliver the document to the broker
     * @param name - Publishable Document name
     * @param msg - message data
     * @exception CommException - exception if there is trouble delivering the actual message
     */
    public static void deliver(NSName name, String msgId, IData msg, String destId) throws CommException {
        deliver(name, msgId, msg, destId,false); //On Success
    }

    /**
     * Deliver the document to the specified subscriber
     * @param name - Publishable Document name
     * @param msg - message data
     * @param destId - destination subscriber to which the document is to be delivered.
     * deliverOnSuccess - if true, document is only delivered to the broker after the transaction has succeeded
     * @exception CommException - exception if there is trouble delivering the actual message
     */
    public static void deliver(NSName name, IData msg, String destId, boolean deliverOnSuccess) throws CommException {
    	deliver(name, null, msg, destId, deliverOnSuccess);
    }
        
    /**
     * Deliver the document to the specified subscriber
     * @param name - Publishable Document name
     * @param msg - message data
     * @param destId - destination subscriber to which the document is to be delivered.
     * deliverOnSuccess - if true, document is only delivered to the broker after the transaction has succeeded
     * @exception CommException - exception if there is trouble delivering the actual message
     */
    public static void deliver(NSName pdt, String msgId, IData msg, String destId, boolean deliverOnSuccess) throws CommException {
        
        if (!_initialized) {
            throw new CommException(DispatchExceptionBundle.class,
                    DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,"","");
        }

        NSNode node = Namespace.current().getNode(pdt);
        if (node == null || !(node instanceof NSRecord))
            throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", (pdt==null)? "NULL" : pdt.getFullName());
        EventDescription ed = ((NSRecord) node).getEventDescription();
        if (ed == null || ed.getBrokerEventTypeName() == null)
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD, "", pdt.toString());

        /*
         *  See if the alias is specified
         */
        ConnectionAlias alias = null;
        String aliasName = ed.getConnectionAliasName();
        if (aliasName == null || aliasName.length() < 1) {
            alias = _wmmRuntimeConfiguration.getDefaultConnectionAlias();
        } else {
            try {
                alias = _wmmRuntimeConfiguration.getConnectionAlias(aliasName);
            } catch (MessagingSubsystemException e) {
                throw new CommException(new Exception("The alias name was not found, so the send has to fail. "+e));
            }
        }


        // If there is no alias, the type is treated as LOCAL, and LOCAL cannot deliver. So deliver
        // always needs a UM alias, or a BROKER alias with a broker configured.
        ConnectionAlias.TYPE type = (alias==null)? ConnectionAlias.TYPE.LOCAL: alias.getType();
        switch (type) {
        case UM: {
            com.wm.app.b2b.server.dispatcher.um.producer.Producer producer =
                new com.wm.app.b2b.server.dispatcher.um.producer.Producer((UMConnectionAlias) alias, pdt, ed);
            try {
                producer.deliverMessage(destId, msg, msgId, null, deliverOnSuccess);
            } finally {
                producer.close();
            }
            break;
        }

        case DES:
        case DAPP: {
        	throw new CommException(DispatchExceptionBundle.class, 
                    DispatchExceptionBundle.OPERATION_NOT_SUPPORTED_WITH_ALIAS, 
                    "", 
                    new Object[] {type.name(), "Deliver"});
        }

        case BROKER: {
        	if (!Configurator.isBrokerConfigured()) {
        		Object[] args = {"Broker", "Deliver"};
        		throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_DELIVER, "", args);
        	}
        	IOutboundDispatcher od = _dm.getOutboundDispatcher();
			// A broker delivery goes through the publish path with destId set and local-only
			// switched off.
			od.publish(pdt, msgId, msg, destId, false, deliverOnSuccess);
            break;
        }

        case LOCAL:
        default: {
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.OPERATION_NOT_SUPPORTED_WITH_LOCAL_ALIAS, "", "Deliver");
        }
        }
        
    }
    
    /**
     * reply is used when either the replydoc (or replycorrelation id) is in the server, or in the case of a UM alias,
     * when the requestDocumentEnvelope is an IData with default constants left in place.
     * @param requestDocumentEnvelope null if there is nothing to hang on to the request document so just uses whatever request document happens to be in the invoke state
     * @param replyDocumentName
     * @param replyDocument
     * @throws CommException
     */
    public static void reply( 
        IData requestDocumentEnvelope, 
        NSName replyDocumentName, 
        IData replyDocument) throws CommException {
    	reply(requestDocumentEnvelope, replyDocumentName, replyDocument, false);
    }
    /**
     * reply is used when either the replydoc (or replycorrelation id) is in the server, or in the case of a UM alias,
     * when the requestDocumentEnvelope is an IData with default constants left in place.
     * @param requestDocumentEnvelope null if there is nothing to hang on to the request document so just uses whatever request document happens to be in the invoke state
     * @param replyDocumentName
     * @param replyDocument
     * @param replyOnSuccess
     * @throws CommException
     */
    public static void reply( 
        IData requestDocumentEnvelope, 
        NSName replyDocumentName, 
        IData replyDocument,
        boolean replyOnSuccess) throws CommException {

        if (!_initialized) {
            throw new CommException(DispatchExceptionBundle.class,
                    DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED, "",
                    "");
        }

		// UM is detected first from the protocol of the current invoke. If the invoke came over
		// UM, the reply goes out over UM whatever alias the reply document has.
		boolean isUM = false;
		InvokeState is = InvokeState.getCurrentState();
		if (is != null) {
			ProtocolInfoIf pi = is.getProtocolInfoIf();
			if (pi != null) {
				if ( (pi instanceof WmMessagingProtocolInfoImpl) &&
					 (((WmMessagingProtocolInfoImpl)pi).getSubProtocol()).equals("UM") ) {
					isUM = true;
				}
			}
		}

		NSNode node = Namespace.current().getNode(replyDocumentName);
		// if not isUM yet, check the replyDocumentName for alias
		if (!isUM && (node instanceof NSRecord)) {
			EventDescription ed = ((NSRecord) node).getEventDescription();
			if (ed != null && ed.getBrokerEventTypeName() != null) {
					String aliasName = ed.getConnectionAliasName();
					ConnectionAlias alias = null;
		            if (aliasName == null || aliasName.length() < 1) {
		                alias = _wmmRuntimeConfiguration.getDefaultConnectionAlias();
		            } else {
		                alias = _wmmRuntimeConfiguration.getConnectionAlias(aliasName);
		            	
		            }
		            if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.UM))
		            	isUM = true;
			}
		}
		// On the UM path, the reply document has to be a publishable record. Its alias also has to
		// be present and must not be BROKER.
		if (isUM) {
		    if (node == null || !(node instanceof NSRecord))
	            throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", (replyDocumentName==null)? "NULL" : replyDocumentName.getFullName());
	        EventDescription ed = ((NSRecord) node).getEventDescription();
	        if (ed == null || ed.getBrokerEventTypeName() == null)
	            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD, "", replyDocumentName.toString());

	        /*
	         *  See if the alias is specified
	         */
	        ConnectionAlias alias = null;
	        String aliasName = ed.getConnectionAliasName();
	        if (aliasName == null || aliasName.length() < 1) {
	            alias = _wmmRuntimeConfiguration.getDefaultConnectionAlias();
	            if (alias == null)
	            	throw new CommException(new Exception("ReplyToDocument does not point to a UM alias (alias is null)"));
	        } else {
	            try {
	                alias = _wmmRuntimeConfiguration.getConnectionAlias(aliasName);
	            } catch (MessagingSubsystemException e) {
	                throw new CommException(new Exception("The alias name was not found, so the reply has to fail. "+e));
	            }
	        }

	        if (alias == null || alias.getType().equals(ConnectionAlias.TYPE.BROKER))
	        	throw new CommException(new Exception("ReplyToDocument does not point to a UM alias"));
            // When no envelope is passed in, the incoming message envelope of the current invoke
            // is used to correlate the reply.
            if (requestDocumentEnvelope == null && is != null)
                requestDocumentEnvelope = is.getIncomingMsgEnvelope();

            RequestReplyFacade.reply( (UMConnectionAlias)alias, requestDocumentEnvelope, replyDocumentName, ed, replyDocument, replyOnSuccess);
		} else {
			// Every reply that is not UM goes to the outbound dispatcher, which works out the
			// request from the envelope.
			IOutboundDispatcher od = _dm.getOutboundDispatcher();
			od.reply(requestDocumentEnvelope, replyDocumentName, replyDocument, replyOnSuccess);
		}
    }

    /**
     * Publish and wait for a reply
     * @param name - Publishable Document name
     * @param msg - message data
     * @param replyMsgName - document type to which to respond
     * @param wait - milleseconds for which to wait for a reply
     * @param isLocalPublish - if true, document is only published to this integration server
     * @return reply message IData
     * @throws CommException
     */
    public static IData publishAndWait( NSName name, 
                                        IData msg, 
                                        NSName replyMsgName, 
                                        long wait,
                                        boolean isLocalPublish) throws CommException {
        return publishAndWait(name, null, msg, replyMsgName, wait, isLocalPublish);
    }

    /**
     * Publish and wait for a reply
     * @param name - Publishable Document name
     * @param msg - message data
     * @param replyMsgName - document type to which to respond
     * @param wait - milleseconds for which to wait for a reply
     * @param isLocalPublish - if true, document is only published to this integration server
     * @return reply message IData
     * @throws CommException
     */
    public static IData publishAndWait( NSName pdt, 
                                        String msgId, 
                                        IData msg, 
                                        NSName replyMsgName, 
                                        long wait,
                                        boolean isLocalPublish) throws CommException {
        
        if (!_initialized) {
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,"","");
        }

        NSNode node = Namespace.current().getNode(pdt);
        if ( node == null || !(node instanceof NSRecord)) {
            throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", (pdt==null)? "NULL" : pdt.getFullName());
        }
        
        EventDescription ed = ((NSRecord) node).getEventDescription();
        if (ed == null || ed.getBrokerEventTypeName() == null) {
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD, "", pdt.toString());
        }
        /*
         *  See if the alias is specified
         */
        ConnectionAlias alias = null;
        String aliasName = ed.getConnectionAliasName();
        // If there is neither an alias name nor a default alias, the publish is forced to
        // local-only before the broker check.
        if (aliasName == null || aliasName.length() < 1) {
            alias = _wmmRuntimeConfiguration.getDefaultConnectionAlias();
            if (alias == null)
            	isLocalPublish = true;
        } else {
            try {
                alias = _wmmRuntimeConfiguration.getConnectionAlias(aliasName);
            } catch (MessagingSubsystemException e) {
                throw new CommException(new Exception("The alias name was not found, so the send has to fail. "+e));
            }
        }

        // Confirm that the alias is a UM alias
        if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.UM)) {
        	return RequestReplyFacade.publishAndWait((UMConnectionAlias) alias, pdt, ed, msg, msgId, wait);
        }
        // DES and DAPP aliases are not supported for publishAndWait()
        
        if (alias != null &&
            (alias.getType().equals(ConnectionAlias.TYPE.DES) || alias.getType().equals(ConnectionAlias.TYPE.DAPP))) {
            throw new CommException(DispatchExceptionBundle.class, 
                    DispatchExceptionBundle.OPERATION_NOT_SUPPORTED_WITH_ALIAS, 
                    "", 
                    new Object[] {alias.getType().name(), "Publish and Wait"});
        }

        //Set the isLocalPublish to true if BROKER configured is false
        if (!Configurator.isBrokerConfigured()) {
        	isLocalPublish = true;
        }

        IOutboundDispatcher od = _dm.getOutboundDispatcher();
        return od.publishAndWait(pdt, msgId, msg, null, replyMsgName, wait,isLocalPublish);
    }

    /**
     * Publish and return
     * @param name - Publishable Document name
     * @param msg - message data
     * @param replyMsgName - document type to which to respond
     * @param wait - milleseconds for which to wait for a reply
     * @param isLocalPublish - if true, document is only published to this integration server
     * @return message id for the event published
     * @throws CommException
     */
    public static String publishReq( NSName name, 
                                    IData msg, 
                                    NSName replyMsgName, 
                                    long wait,
                                    boolean isLocalPublish) throws CommException {
        return publishReq(name, null, msg, replyMsgName, wait, isLocalPublish);
    }
    
    /**
     * Publish and return
     * @param name - Publishable Document name
     * @param msg - message data
     * @param replyMsgName - document type to which to respond
     * @param wait - milleseconds for which to wait for a reply
     * @param isLocalPublish - if true, document is only published to this integration server
     * @return message id for the event published
     * @throws CommException
     */
    public static String publishReq( NSName pdt, 
                                    String msgId,
                                    IData msg, 
                                    NSName replyMsgName, 
                                    long wait,
                                    boolean isLocalPublish) throws CommException {
        
        if (!_initialized) {
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,"","");
        }

        NSNode node = Namespace.current().getNode(pdt);
        if ( node == null || !(node instanceof NSRecord)) {
            throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", (pdt==null)? "NULL" : pdt.getFullName());
        }
        
        EventDescription ed = ((NSRecord) node).getEventDescription();
        if (ed == null || ed.getBrokerEventTypeName() == null) {
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD, "", pdt.toString());
        }
        /*
         *  See if the alias is specified
         */
        ConnectionAlias alias = null;
        String aliasName = ed.getConnectionAliasName();
        // The routing rules are the same as in publishAndWait, but this returns the request's id
        // without waiting for the reply. The caller gets the reply later through waitForReply.
        if (aliasName == null || aliasName.length() < 1) {
            alias = _wmmRuntimeConfiguration.getDefaultConnectionAlias();
            if (alias == null)
            	isLocalPublish = true;
        } else {
            try {
                alias = _wmmRuntimeConfiguration.getConnectionAlias(aliasName);
            } catch (MessagingSubsystemException e) {
                throw new CommException(new Exception("The alias name was not found, so the send has to fail. "+e));
            }
        }

        // Confirm that the alias is a UM alias
        
        if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.UM)) {
        	return RequestReplyFacade.publishRequest((UMConnectionAlias) alias, pdt, ed, msg, msgId, wait);
        }
        // DES and DAPP aliases are not supported for publishReq()
        
        if (alias != null &&
            (alias.getType().equals(ConnectionAlias.TYPE.DES) || alias.getType().equals(ConnectionAlias.TYPE.DAPP))) {
        	throw new CommException(DispatchExceptionBundle.class, 
    				DispatchExceptionBundle.OPERATION_NOT_SUPPORTED_WITH_ALIAS, 
    				"", 
    				new Object[] {alias.getType().name(), "Publish and Wait"});

        }

        //Set the isLocalPublish to true if BROKER configured is false
        if (!Configurator.isBrokerConfigured()) {
        	isLocalPublish = true;
        }

        IOutboundDispatcher od = _dm.getOutboundDispatcher();
        return od.publishReq(pdt, msgId, msg, null, replyMsgName, wait, isLocalPublish);
    }
    
    /**
     * Deliver doc and wait for reply
     * @param name - Deliverable Document name
     * @param msg - message data
     * @param replyMsgName - document type to which to respond
     * @param wait - milleseconds for which to wait for a reply
     * @return reply message IData
     * @throws CommException
     */
    public static IData deliverAndWait(   NSName name, 
                                        IData msg,
                                        String destId, 
                                        NSName replyMsgName, 
                                        long wait) throws CommException {
        return deliverAndWait(name, null, msg, destId, replyMsgName, wait);
    }

    /**
     * Deliver doc and wait for reply
     * @param name - Deliverable Document name
     * @param msg - message data
     * @param replyMsgName - document type to which to respond
     * @param wait - milleseconds for which to wait for a reply
     * @return reply message IData
     * @throws CommException
     */
    public static IData deliverAndWait(   NSName pdt, 
                                        String msgId,
                                        IData msg,
                                        String destId, 
                                        NSName replyMsgName, 
                                        long wait) throws CommException {

        if (!_initialized) {
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,"","");
        }

		NSNode node = Namespace.current().getNode(pdt);
		if (node == null || !(node instanceof NSRecord)) {
			throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", (pdt==null)? "NULL" : pdt.getFullName());
		}
		EventDescription ed = ((NSRecord) node).getEventDescription();
		if (ed == null || ed.getBrokerEventTypeName() == null) {
			throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD, "", pdt.toString());
		}

		/*
		 *  See if the alias is specified
		 */
		ConnectionAlias alias = null;
		String aliasName = ed.getConnectionAliasName();
		if (aliasName == null || aliasName.length() < 1) {
		    alias = _wmmRuntimeConfiguration.getDefaultConnectionAlias();
		} else {
		    try {
		        alias = _wmmRuntimeConfiguration.getConnectionAlias(aliasName);
		    } catch (MessagingSubsystemException e) {
		        throw new CommException(new Exception("The alias name was not found, so the send has to fail. "+e));
		    }
		}
	
		// A missing alias is treated the same as a LOCAL one and rejected. A directed request
		// cannot be sent locally.
		if (alias == null || alias.getType().equals(ConnectionAlias.TYPE.LOCAL)) {
			throw new CommException(DispatchExceptionBundle.class, 
					DispatchExceptionBundle.OPERATION_NOT_SUPPORTED_WITH_LOCAL_ALIAS, 
					"", 
					"Deliver and Wait");
	
		} else if (alias.getType().equals(ConnectionAlias.TYPE.UM)) {
        	return RequestReplyFacade.deliverAndWait( (UMConnectionAlias) alias, pdt, ed, msg, msgId, destId, wait);
        } else if (alias.getType().equals(ConnectionAlias.TYPE.DES) || alias.getType().equals(ConnectionAlias.TYPE.DAPP)) {
        	throw new CommException(DispatchExceptionBundle.class, 
    				DispatchExceptionBundle.OPERATION_NOT_SUPPORTED_WITH_ALIAS, 
    				"", 
    				new Object[] {alias.getType().name(), "Deliver and Wait"});
        }

		// At this point only BROKER-type aliases remain, and they need a broker to be configured.
		if (!Configurator.isBrokerConfigured()) {
			Object[] args = {"Broker", "DeliverAndWait"};
			throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_DELIVER, "", args);
		}
		IOutboundDispatcher od = _dm.getOutboundDispatcher();
		return od.publishAndWait(pdt, msgId, msg, destId, replyMsgName, wait, false);
		
    }
    
    /**
     * Deliver doc and return
     * @param name - Deliverable Document name
     * @param msg - message data
     * @param replyMsgName - document type to which to respond
     * @param wait - milleseconds for which to wait for a reply
     * @return message id for the event delivered
     * @throws CommException
     */
    public static String deliverReq(   NSName name, 
                                    IData msg,
                                    String destId,  
                                    NSName replyMsgName, 
                                    long wait) throws CommException {
        return deliverReq(name, null, msg,destId,replyMsgName,wait);
    }

    /**
     * Deliver doc and return
     * @param name - Deliverable Document name
     * @param msg - message data
     * @param replyMsgName - document type to which to respond
     * @param wait - milleseconds for which to wait for a reply
     * @return message id for the event delivered
     * @throws CommException
     */
    public static String deliverReq(   NSName pdt, 
                                    String msgId,
                                    IData msg, 
                                    String destId, 
                                    NSName replyMsgName, 
                                    long wait) throws CommException {
        
        if (!_initialized) {
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,"","");
        }

        NSNode node = Namespace.current().getNode(pdt);
        if ( node == null || !(node instanceof NSRecord)) {
            throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", (pdt==null)? "NULL" : pdt.getFullName());
        }
        
        EventDescription ed = ((NSRecord) node).getEventDescription();
        if (ed == null || ed.getBrokerEventTypeName() == null) {
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.NOT_PUB_RECORD, "", pdt.toString());
        }
        /*
         *  See if the alias is specified
         */
        ConnectionAlias alias = null;
        String aliasName = ed.getConnectionAliasName();
        // This differs from deliverAndWait. A missing alias is not rejected here; it is only
        // refused once no broker is configured.
        if (aliasName == null || aliasName.length() < 1) {
            alias = _wmmRuntimeConfiguration.getDefaultConnectionAlias();
        } else {
            try {
                alias = _wmmRuntimeConfiguration.getConnectionAlias(aliasName);
            } catch (MessagingSubsystemException e) {
                throw new CommException(new Exception("The alias name was not found, so the send has to fail. "+e));
            }
        }

        // Confirm that the alias is a UM alias
        if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.UM)) {
            return RequestReplyFacade.deliverRequest( (UMConnectionAlias) alias, pdt, ed, msg, msgId, destId, wait);
        }
        // Alias should be either UM or BROKER for deliverReq()
        if (alias != null &&
             (alias.getType().equals(ConnectionAlias.TYPE.DES) || alias.getType().equals(ConnectionAlias.TYPE.DAPP))) {
        	throw new CommException(DispatchExceptionBundle.class, 
    				DispatchExceptionBundle.OPERATION_NOT_SUPPORTED_WITH_ALIAS, 
    				"", 
    				new Object[] {alias.getType().name(), "Deliver and Wait"});
        }

        if (!Configurator.isBrokerConfigured()) {
        	Object[] args = {"Broker", "DeliverAndWait"};
        	throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_DELIVER, "", args);
        }
        IOutboundDispatcher od = _dm.getOutboundDispatcher();
        return od.publishReq(pdt, msgId, msg, destId, replyMsgName, wait, false);
    }

    /**
     * Wait for a response message 
     * @param tag - correlation tag
     * @return message data or null if a time-out occurs
     * @throws CommException
     */
    public static IData waitForReply(String tag) throws CommException {

        if (!_initialized) {
            throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED,"","");
        }

        InvokeState is = InvokeState.getCurrentState();
        if (is == null) {
            MessagingSubsystemException e = new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, 
                                                                            "No InvokeState found");
            Server.logError(e);
            throw e;
        }
        
        com.wm.app.b2b.server.dispatcher.wmmessaging.RequestReplyHandler.RequestReplyExchange exchange = null;
        HashMap<String, com.wm.app.b2b.server.dispatcher.wmmessaging.RequestReplyHandler.RequestReplyExchange> exchangeList =
            is.getRequestReplyExchangeList();
        
        //if exchangeList is null there is no UM request on this invoke, so fall back to the outbound dispatcher.
        if (exchangeList != null) {
	        IData reply = null;
	        exchange = exchangeList.get(tag);
	        if (exchange!=null) {
	            reply = RequestReplyFacade.waitForReply(exchange);
	        }
	        return reply;
        } 
        IOutboundDispatcher od = _dm.getOutboundDispatcher();
        return od.waitForReply(tag);
    }
    
    
    /**
     * Sets up the messaging client's logging and reconnect behaviour through system properties and
     * nConstants, then creates the client-side queue factory and admin. Any exception is logged
     * and swallowed. When that happens, the queue factory and admin stay null, and init carries on
     * without them.
     */
    private static void initUM() {
        try {
            String logSize = System.getProperty(WATT_UM_CLIENTLOG_SIZE, getDefaultLogSizeValue());
            if (logSize == null)
                logSize = DEFAULT_UM_CLIENTLOG_SIZE;
    
            // Initialize the UM log file size.
            System.setProperty("LOGSIZE", convertMbStrToBytesStr(logSize));
            System.setProperty(WATT_UM_CLIENTLOG_SIZE, logSize);
    
            // set the log file manager type to NumberManager
            System.setProperty("LOGMANAGER", "NUMBERMANAGER");
            
            // Initialize the UM log file depth. 
            String defaultVal = System.getProperty("LogFileDepth", DEFAULT_UM_CLIENTLOG_FILEDEPTH);
            String logDepth = System.getProperty(WATT_UM_CLIENTLOG_FILEDEPTH, defaultVal);
            System.setProperty("LogFileDepth", logDepth);
            System.setProperty(WATT_UM_CLIENTLOG_FILEDEPTH, logDepth);
    
            // SET RECONNECT PARAMS
            nConstants.setReconnectImmediately(true);
            nConstants.setReconnectInterval(2000);
    
            // The watt level, or one derived from LOGLEVEL, is translated to the client's numeric
            // scale. An unknown name ends up at level 4.
            String logLevel = System.getProperty(WATT_UM_CLIENTLOG_LEVEL, getDefaultLogLevelValue());
            nConstants.setClientLogLevel(getUMLogLevel(logLevel));
            System.setProperty(WATT_UM_CLIENTLOG_LEVEL, logLevel);
            
            // A log file is only redirected to umClient.log in the server log directory when no
            // LOGFILE property has been given.
            String logFileString = System.getProperty("LOGFILE");
            if ((logFileString == null) || (logFileString.length() < 1)) {
                File logDir = Server.getLogDir();
                logFileString = logDir.getAbsolutePath() + File.separator + "umClient.log";
                fLogger.setOut(logFileString);
            }
            
            // Initialize UM Trace Store Logging.  Need to initialize logging parameters after
            // SetClientLogLevel takes effect, since this call will start logging. 
            String stores = com.wm.util.Config.getProperty(WATT_UM_TRACELOG_STORES);
            StoreLogConfigLevel storeLogLevel = com.pcbsys.foundation.logger.storelogger.StoreLogConfigLevel.OFF;
            
            // If the level text is bad, the exception is ignored here and trace logging stays OFF.
            try {
                String storeLogLevelStr = Config.getProperty(DEFAULT_UM_TRACELOG_LEVEL, WATT_UM_TRACELOG_LEVEL);
                if (storeLogLevelStr != null && storeLogLevelStr.length() > 0) {
                  storeLogLevel = StoreLogConfigLevel.getLevel(storeLogLevelStr.toUpperCase());
                }
              } catch (Exception e) {
              }
            
            if (!(stores == null || stores.length() <= 0) && 
                !storeLogLevel.equals(com.pcbsys.foundation.logger.storelogger.StoreLogConfigLevel.OFF)) {
            	// sets the "log" size on the folder that contains the trace files
            	nConstants.setTraceFolderLogSize(Config.getIntProperty(DEFAULT_UM_TRACELOG_FOLDERSIZE, 
            								         WATT_UM_TRACELOG_FOLDERSIZE));
            	// sets the "log" size on the 'storeLogSize' individual trace files.
            	nConstants.setTraceStoreLogSize(Config.getIntProperty(DEFAULT_UM_TRACELOG_LOGSIZE, 
		                 							 WATT_UM_TRACELOG_LOGSIZE));
                nConstants.setTraceStoreLogLevel(storeLogLevel);
                nConstants.setTraceStores(stores);
                File traceLogDir = Server.getLogDir();
                String traceLogFileString = traceLogDir.getAbsolutePath() + File.separator + "umEventLifecycle";
                nConstants.setTraceLoggerPath(traceLogFileString);
            }

            _csqFactory = new ClientSideQueueFactory();
            _csqAdmin = new ClientSideQueueAdmin();
        } catch (Exception ex) {
            JournalLogger.logCritical(19, 134, ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Retrieve the current run time configuration
     * @return the runtime configuration, or null if it is not initialized
     */
    public static RuntimeConfiguration getRuntimeConfiguration() {
        try {
            return getRuntimeConfigurationIfNotNull();
        } catch (CommException e) {
            Server.logError(e);
        }
        return null;
    }
    
    /**
     * The strict version of getRuntimeConfiguration. It throws when init has not yet created the
     * configuration, instead of returning null.
     */
    public static RuntimeConfiguration getRuntimeConfigurationIfNotNull() throws CommException {
        if (_wmmRuntimeConfiguration == null){
            throw new CommException(MessagingBundle.SUBSYSTEM_NOT_INITIALIZED, "");
        }
        return _wmmRuntimeConfiguration;
    }

	/**
	 * Returns null until initUM has run, or if it failed.
	 */
	public static ClientSideQueueFactory getClientSideQueueFactory() {
        return _csqFactory;
    }
    
    public static ClientSideQueueAdmin getClientSideQueueAdmin() {
        return _csqAdmin;
    }
    
    /**
     * Set the log level for the client
     * @param level
     */
    public static void setClientLogLevel(int level) {
        nConstants.setClientLogLevel(level);
    }
    
    /**
     * Maps a level name to the client's numeric level, ignoring case and surrounding spaces. Null
     * or an unknown name gives 4, the same as "ERROR". getISLogLevel(int) must stay the exact
     * reverse of this table.
     */
    public static int getUMLogLevel(String level) {
        int result = 4;//when error
        if (level == null) return result;
        level = level.trim().toUpperCase();
        
        switch(level) {
        case "TRACE":
            result = 0; break;
        case "DEBUG":
            result = 1; break;
        case "INFO":
            result = 2; break;
        case "WARN":
            result = 3; break;
        case "ERROR":
            result = 4; break;
        case "FATAL":
            result = 5; break;
        case "ALL":
            result = 6; break;
        case "OFF":
            result = 7; break;
        default:
        	result = 4;//when error
        }
        return result;
    }
    
    /**
     * Text that is not an integer, such as "Debug", is not accepted here and gives "Error". Only
     * numeric text is translated.
     */
    public static String getISLogLevel(String level) {
        String result = "Error";//when error
        if (level == null) return result;
        level = level.trim();
        
        try {
            int intLevel = Integer.valueOf(level);
            result = getISLogLevel(intLevel);
        } catch (NumberFormatException e) {
            //when error with invalid integer level
        }
        return result;
    }
    
    /**
     * This maps the client level numbers back to names, the reverse of getUMLogLevel. Any number
     * outside 0 to 7 maps to "Error".
     */
    public static String getISLogLevel(int level) {
        String result = "Error";//when error
        
        switch(level) {
        case 0: result = "Trace"; break;
        case 1: result = "Debug"; break;
        case 2: result = "Info"; break;
        case 3: result = "Warn"; break;
        case 4: result = "Error"; break;
        case 5: result = "Fatal"; break;
        case 6: result = "All"; break;
        case 7: result = "Off"; break;
        default:
            result = "Error";
        }
        return result;
    } 
    
    /**
     * Any LOGLEVEL already set on the JVM decides the default IS-style level name. If it is unset
     * or not numeric, the default is "Error".
     */
    public static String getDefaultLogLevelValue() {
        String umDefaultVal = System.getProperty("LOGLEVEL");
        return getISLogLevel(umDefaultVal);
    }
    
    /**
     * Turns an existing LOGSIZE property, which is in bytes, into megabytes so it can be used as
     * the default for watt.um.clientLog.size. For example, "25000000" becomes "25", and "1500000"
     * becomes "1.5". If the value cannot be parsed, "10" is returned instead. If LOGSIZE is not
     * set, the result is null.
     */
    public static String getDefaultLogSizeValue()
    {
      String defaultVal = System.getProperty("LOGSIZE");
      if (defaultVal != null) {
        try {
          double tempnum = Double.valueOf(defaultVal);
          tempnum = tempnum / (double)LOGSIZE_CONVERSION_FACTOR;
          // Grouping is turned off so that large values come out as "1500", not "1,500". Text
          // containing a separator would not parse again as a number later on.
          NumberFormat nf = NumberFormat.getInstance();
          nf.setMinimumFractionDigits(0);
          nf.setGroupingUsed(false);
          defaultVal = nf.format(tempnum);
        } catch (Exception e) {
          defaultVal = DEFAULT_UM_CLIENTLOG_SIZE;
        }
      }
      return defaultVal;
    }
    
    /**
     * Converts a size in megabytes to bytes, using 1,000,000 bytes per megabyte. For example, "10"
     * becomes "10000000". Only whole numbers parse, so "2.5" or any other non-integer text falls
     * back to the 10 MB value, "10000000".
     */
    public static String convertMbStrToBytesStr(String mbString)
    {
      try {
        long value = Long.valueOf(mbString).longValue();
        return Long.toString(value * LOGSIZE_CONVERSION_FACTOR);
      } catch (NumberFormatException e) {
        return Long.toString(10 * LOGSIZE_CONVERSION_FACTOR);
      }
    }
}
