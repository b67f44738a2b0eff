/*
 * Builds and keeps track of broker-backed transports described by a connection-properties IData,
 * and holds the broker settings those transports read back through the accessors. The constructor
 * takes the DEFAULT_ENDPOINT entry, parses its settings, and moves passwords to and from the
 * outbound password manager. Every createTransport overload ends in one private builder that picks
 * a transport class by type, registers it, and assigns it a role (admin, default, request-reply or
 * sync) from its id. That builder can also add extra publish and request-reply clients, which the
 * round-robin getters hand out. start resets sync state, starts the role clients in a fixed order
 * and then starts the sensor.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerAdminClient;

import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.Filter;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**All Broker Transport's creations and management operations
   are done within this container. 
 */
public class BrokerTransportFactory 
	extends TransportFactory {

	/* Transport types */
	public static final int TRANSPORT_BROKER_CLIENT = 0;
	/**
	 * No case in createTransport handles this value, so 1 reaches the default branch and builds a
	 * ControlledBrokerTransport carrying type 1.
	 */
	public static final int TRANSPORT_LOCAL = 1;
	/**
	 * For this type createTransport builds nothing, registers nothing and returns null, though the
	 * id-based role assignment still runs.
	 */
	public static final int TRANSPORT_NONE = 2;
	/**
	 * Builds a BrokerAdminTransport; an id containing "_AdminClient" also makes it the factory's
	 * admin transport.
	 */
	public static final int TRANSPORT_BROKER_ADMIN = 3;
	/**
	 * Builds a PriorityBrokerTransport, which is not registered with the factory strategy unless
	 * it is also a ControlledBrokerTransport.
	 */
	public static final int TRANSPORT_BROKER_CLIENT_PRIORITY_MESG = 4;

	
	public static final String DOCUMENT_ORDERING_KEY = "DOC_ORDER";
	
	public static final String FACTORY_TYPE = "BROKERTRANSPORTFACTORY";

	public static final int MIN_BROKER_VERSION = 6;

	
    /**
     * Computed once per instance; resolveTriggerName puts it in front of trigger names.
     */
    private String _clientPrefix = Configurator.getClientPrefix()+"_";
    
	/**
	 * Connection settings filled by parse from the DEFAULT_ENDPOINT entry; any key absent there
	 * leaves its field null.
	 */
	String brokerHost = null;
	String brokerName = null;
	String clientGroup = null;
	String appName = null;
	String lifecycle = null;
	String storage = null;
        
    String certfile = null;
    String certfileType = null;
    String truststore  = null;
    String truststoreType = null;
    String passwd = null;
    String dname = null;
       
	String clientAuth = null;
	String brokerUser = null;
	String brokerPassword = null;
	/**
	 * parse sets this to true only when the value, trimmed, is exactly "true" (case-sensitive).
	 */
	boolean isEncrypted = false;
	
	/**
	 * The DEFAULT_ENDPOINT entry; it stays null when props has no such key, and then parse never
	 * runs.
	 */
	IData _defaultProps;
	/**
	 * CANPUBSUB entry whose values are broker document names; used to widen the client group's
	 * lists and to reset sync state in start.
	 */
	IData _defaultCanPubSub;
	IData _endPoints;
	/**
	 * Role slots set by createTransport from substrings of the transport id, never from the
	 * transport type.
	 */
	BrokerTransport _admin;
    ControlledBrokerTransport _default;
	ControlledBrokerTransport _requestReply;
    ControlledBrokerTransport _syncClient;
	
	protected BrokerTransportFactoryStrategy _brokerTptFactoryStrategy;
	
	private BrokerSensor _brokerSensor;
    
    /**
     * Extra publish clients built alongside the default client; _default itself is not in this
     * array.
     */
    private ControlledBrokerTransport[] _multiPub = null;
    /**
     * Round-robin position shared by all calls to getNextDefaultTransport.
     */
    private int _nextClient = 0;
    
    /**
     * Request-reply pool whose slot 0 is _requestReply itself.
     */
    private ControlledBrokerTransport[] _multiReqRep = null;
    private int _nextReqRepClient = 0;
	
	/**
	 * Throws INVALID_CONNECTION_PROPERTIES for a null props before any field is set.
	 */
	public BrokerTransportFactory(IData props) throws TransportException{
		if (props == null)
            throw new TransportException(DispatchExceptionBundle.class,
                DispatchExceptionBundle.INVALID_CONNECTION_PROPERTIES,"", "BrokerTransportFactory"); 

		// Created here, but only started in start and stopped in shutdown.
		_brokerSensor = new BrokerSensor(ServerController.getInstance());
		_brokerTptFactoryStrategy = BrokerTransportFactoryStrategy.getInstance();
		_endPoints = props;
		boolean needToRefresh = false;
		if (props != null) {
			IDataCursor propsCr = props.getCursor();
			// Every key is scanned. If DEFAULT_ENDPOINT occurs more than once, each occurrence is
			// parsed and the last one is kept.
			while (propsCr.next()) {
				if ("DEFAULT_ENDPOINT".equals(propsCr.getKey())) {
					_defaultProps = (IData) propsCr.getValue();
					needToRefresh=parse(_defaultProps);
				}
			}
		}
		// if any password was saved, persist the updated broker settings
		if (needToRefresh) {
			   // Settings are written back only when parse received a password in clear form. An
			   // IOException is logged as a warning and construction still succeeds.
			   try {
				   Configurator.updateBrokerSettings(_defaultProps);
			   }catch (IOException ioe)
			   {
				   // not fatal here; log a warning and continue
				   JournalLogger.logWarning(14, 99);                     
			   }
		}
	}
	
	public BrokerSensor getBrokerSensor() {
		return _brokerSensor;
	}
	
    /**
     * Set in the static block below from the watt property, falling back to 5.
     */
    public static int CONNECTION_SHARE_LIMIT = 5;
   
    public static final String WATT_KEY_CONNECTION_SHARE_LIMIT = "watt.server.dispatcher.comms.connectionShareLimit";
	
    public static final int DEFAULT_CONNECTION_SHARE_LIMIT = 5;
    
    public static int _producerMultiClient = 1;
    public static final String WATT_KEY_DEFAULT_PRODUCER_MULTICLIENT = "watt.server.broker.producer.multiclient";
    public static final int DEFAULT_PRODUCER_MULTICLIENT =1;
    
    public static int _replyMultiClient = 1;
    public static final String WATT_KEY_DEFAULT_REPLYCONSUMER_MULTICLIENT = "watt.server.broker.replyConsumer.multiclient";
    public static final int DEFAULT_REPLYCONSUMER_MULTICLIENT =1;
    
	public static final int BROKER_VERSION_61 = 5;

	static {
		try {
			String limit = Config.getProperty(String.valueOf(DEFAULT_CONNECTION_SHARE_LIMIT), WATT_KEY_CONNECTION_SHARE_LIMIT);
			CONNECTION_SHARE_LIMIT = Integer.parseInt(limit);
		} catch (Throwable t) {
			CONNECTION_SHARE_LIMIT = DEFAULT_CONNECTION_SHARE_LIMIT;
		}
		try {
			String producerMC = Config.getProperty(String.valueOf(DEFAULT_PRODUCER_MULTICLIENT), WATT_KEY_DEFAULT_PRODUCER_MULTICLIENT);
			_producerMultiClient = Integer.parseInt(producerMC);
		} catch (Throwable t) {
			_producerMultiClient = DEFAULT_PRODUCER_MULTICLIENT;
		}
		try {
			String replyMC = Config.getProperty(String.valueOf(DEFAULT_REPLYCONSUMER_MULTICLIENT), WATT_KEY_DEFAULT_REPLYCONSUMER_MULTICLIENT);
			_replyMultiClient = Integer.parseInt(replyMC);
		} catch (Throwable t) {
			_replyMultiClient = DEFAULT_REPLYCONSUMER_MULTICLIENT;
		}
	}

    /**
     * With the default of 1 the factory uses a single request-reply client, and any value above 1
     * turns on the pool.
     */
    public boolean isReplyMultiTransport () {
        return (_replyMultiClient > 1);
    }
    public boolean isProducerMultiTransport () {
        return (_producerMultiClient > 1);
    }
    
    /**
     * Null until a request-reply client is created while _replyMultiClient > 1; the field's array
     * itself is returned.
     */
    public BrokerTransport[] getMultiReqRep () {
        return _multiReqRep;
    }
    
	/**
	 * Starts from an empty IData, so the private builder adds clientID = id.
	 */
	public BaseTransport createTransport(String id, int transportType) throws TransportException {
		
		IData props = IDataFactory.create();
	
		return createTransport(id, transportType, props);
					
	}
	
	/**
	 * The clientType value is an integer in text form; for example "4" selects
	 * TRANSPORT_BROKER_CLIENT_PRIORITY_MESG. With no clientType the type is
	 * TRANSPORT_BROKER_CLIENT, and non-numeric text throws UNKNOWN_TRANSPORT_TYPE.
	 */
	@Override
	public BaseTransport createTransport(String id, IData props) 
		throws TransportException {
		int type = TRANSPORT_BROKER_CLIENT;
		IDataCursor props_c = props.getCursor();
		if (props_c.first("clientType")) {
				try {
					String cType = (String) props_c.getValue();
					type = Integer.parseInt(cType);
				} catch (NumberFormatException nfe) {
					throw new TransportException(DispatchExceptionBundle.class,
						DispatchExceptionBundle.UNKNOWN_TRANSPORT_TYPE,"", "BrokerTransportFactory");
				} 
		} 
		
		props_c.destroy();		
		return createTransport(id, type, props);		
	}
	
	/**
	 * Public calls always enter the builder with recursed false, so pools are built only for the
	 * outermost default or request-reply client.
	 */
	public BaseTransport createTransport(
		String id,
		int transportType,
		IData props)
		throws TransportException {
			
	    return createTransport(id, transportType, props, false);   
	}
	
	/**
	 * A TransportException raised after the null-id check is logged and stored in lastError rather
	 * than thrown, and the method then returns whatever bt holds, possibly null. The recursed flag
	 * marks calls that build pool members.
	 */
	private BaseTransport createTransport(
	        String id,
	        int transportType,
	        IData props,
	        boolean recursed)
	        throws TransportException {
	        
	        //need to add the id field.
	        IDataCursor c = props.getCursor();
	        // This writes into the caller's props, and only when clientID is missing, so an
	        // explicit clientID can differ from the registry id.
	        if (!c.first("clientID")) {
	            IDataUtil.put(c, "clientID", id);
	        }
	        c.destroy();

	        BrokerTransport bt = null;
	        
	        // This check sits outside the try, so a null id propagates to the caller instead of
	        // being logged.
	        if (id == null) {
	            throw new TransportException(DispatchExceptionBundle.class,
	                DispatchExceptionBundle.INVALID_CONNECTION_PROPERTIES,"", "BrokerTransportFactory"); 
	        }
	
	        // by default, treat as normal broker client
	        try {
	            switch (transportType) {
	                case TRANSPORT_BROKER_CLIENT :
	                    {
	                        ControlledBrokerTransport cbt =
	                            new ControlledBrokerTransport(
	                                this,
	                                props,
	                                TRANSPORT_BROKER_CLIENT,
	                                id);
	                        bt = cbt;
	                        break;
	                    }
	
	                case TRANSPORT_NONE :
	                    {
	                        break;
	                    }
	
	                case TRANSPORT_BROKER_ADMIN :
	                    {
	                        bt = new BrokerAdminTransport(this, props, id);
	                        break;
	
	                    }
	                case TRANSPORT_BROKER_CLIENT_PRIORITY_MESG:
	                {
	                    bt = new PriorityBrokerTransport(this, props, id);  
	                    break;    
	                }
	                default :
	                    {
	                        ControlledBrokerTransport cbt =
	                            new ControlledBrokerTransport(this, props, transportType,id);
	                        bt = cbt;
	                        break;
	                    }
	            }
	            // If strategy registration fails, the wrapped exception is caught below, but the
	            // transport stays in the registry and is still returned.
	            if (bt != null) {
	                _transportRegistry.put(id, bt);
	                if (bt instanceof ControlledBrokerTransport) {
	                    ((ControlledBrokerTransport) bt).setIdentity(id);
	                    try {
	                        _brokerTptFactoryStrategy.register(
	                            ((ControlledBrokerTransport) bt));
	                    } catch (Exception e) {
	                        throw new TransportException(e);
	                    }
	                }
	            }
	            // Checks run in this order, so an id containing both "_AdminClient" and
	            // "_DefaultClient" only becomes the admin transport.
	            if (id.indexOf("_AdminClient") >= 0) {
	                _admin = bt;
	                // Runs on every admin creation, merging CANPUBSUB names into the client
	                // group's publish and subscribe lists.
	                addCanPubSubDocuments(_admin, _defaultCanPubSub);
	            } else if (id.indexOf("_DefaultClient") >= 0) {
                    // Pool members' ids also contain "_DefaultClient". Without this guard they
                    // would overwrite _default and build pools of their own.
                    if (!recursed) {
	                _default = (ControlledBrokerTransport) bt;
    
	                    // construct any multi-pub clients, if needed
                    if (_producerMultiClient > 1) {
	                	// The pool works on a copy of props, so changing clientID here does not
	                	// alter the default client's properties.
	                	IData multiprop = IDataFactory.create();
	                	IDataUtil.copy(props, multiprop);
	                	IDataCursor dc = multiprop.getCursor(); 	
	                	
	                	String id2 = id + "_MultiPub";
	                	BrokerTransport bt2;
                        _multiPub = new ControlledBrokerTransport[_producerMultiClient];
	                    for (int i = 0; i < _producerMultiClient; i++) {
	                    	// Every member shares one clientID but gets its own registry id. For
	                    	// example, with id "X_DefaultClient" and a count of 3, the clientID is
	                    	// "X_DefaultClient_MultiPub" and the ids are
	                    	// "X_DefaultClient_MultiPub0" to "X_DefaultClient_MultiPub2".
	                    	if (dc.first("clientID")) {
	                    		dc.setValue(id2);
	                    	} else {
	                    		dc.insertAfter("clientID", id2);
	                    	}
	                    	bt2 = (BrokerTransport) createTransport(id2 + i, transportType, multiprop, true);
	                    	_multiPub[i] = (ControlledBrokerTransport) bt2;
	                    }
	                	dc.destroy();
	                }
                }
	            } else if (id.indexOf("_RequestReplyClient") >= 0) {
                    // The guard stops pool members, whose ids still contain "_RequestReplyClient",
                    // from resetting _requestReply or recursing.
                    if (!recursed) {
	                _requestReply = (ControlledBrokerTransport) bt;
	                    if (_replyMultiClient > 1) {
	                        // Unlike the publish pool, this one edits the caller's props directly
	                        // and sets clientID back to id.
	                        IDataCursor dc = props.getCursor();
	                        BrokerTransport bt2;
	                        _multiReqRep = new ControlledBrokerTransport[_replyMultiClient];
                            // Slot 0 reuses the main client, so a count of 3 adds only two
                            // clients, with ids id+"1" and id+"2".
                            _multiReqRep[0] = (ControlledBrokerTransport) bt;
	                        for (int i = 1; i < _replyMultiClient; i++) {
	                            if (dc.first("clientID")) {
	                                dc.setValue(id);
	                            } else {
	                                dc.insertAfter("clientID", id);
	                            }
	                            bt2 = (BrokerTransport) createTransport(id + i, transportType, props, true);
	                            _multiReqRep[i] = (ControlledBrokerTransport) bt2;
	                        }
	                        dc.destroy();
	                    }
	                }
	            } else if (id.indexOf("_SyncClient") >= 0) {
	                // The sync client has no recursion guard and no pool; a later id containing
	                // "_SyncClient" replaces it.
	                _syncClient = (ControlledBrokerTransport) bt;
	            }
	            // A successful build clears the error left by any earlier failed build.
	            lastError = null;
	        } catch (TransportException te) {
	            		Object[] args = { id, te.toString()};
	            		JournalLogger.logError(3, 99, args);
	            		lastError = te.getLocalizedMessage();
	        }
	        return bt;
	    }
	
		/**
		 * Localized message of the latest failed build, or null after a successful one.
		 */
		private String lastError = null;
	
		public String getLastError() {
			return lastError;
		}
		
		@Override
		public void start() throws TransportException {

		   // Only entries that map to an NSName with a non-null SyncState are reset; null sync
		   // state means sync is disabled for that document.
		   if (_defaultCanPubSub != null) {
		      // make sure all sync state is cleared
		      SyncStateManager syncManager = SyncStateManager.current();
		      IDataCursor pubsubCr =_defaultCanPubSub.getCursor();
		      while (pubsubCr.next()) {
		        NSName nsName = BrokerEventCoder.getNameForBrokerEvent((String)pubsubCr.getValue());
		        if (nsName != null) {
		          SyncState syncState = syncManager.getSyncState(nsName);
		          if (syncState != null) { // null implies sync is disabled so do nothing
		             syncState.reset();
		          }
		        }
		      }
		   }

			// Each pool member's failure is swallowed on its own so the rest still start. A
			// failure from _default is dropped by the outer catch.
			try {
				if (isProducerMultiTransport() && _multiPub != null) {
					for (int i = 0; i < _multiPub.length; i++) {
		                if (_multiPub[i] != null) {
		            		try {
		            			_multiPub[i].changeState();
		            		} catch (TransportException e) {
		            			//ignore problems here
		            		};
		                }
					}
				}
		        if (_default != null) {
		            _default.changeState();
		        }
			} catch (TransportException e) {};
			
			// start the request/reply clients
			try {
		        // When the pool exists, slot 0 is _requestReply, so the main client starts inside
		        // the loop and not in the else branch. The loop bound equals the array length
		        // because both come from the same static value.
		        if (isReplyMultiTransport() && _multiReqRep != null) {
		            for (int i = 0; i < _replyMultiClient; i++) {
		                if (_multiReqRep[i] != null) {
		            		try {
		            			_multiReqRep[i].changeState();
		            		} catch (TransportException e) {
		            			//ignore problems here
		            		};
		                }
		            }
		        } else if (_requestReply != null) {
		        	_requestReply.changeState();
		        }
			} catch (TransportException e) {};
					        
			// startup connection to sync queue
			try {
		        if (_syncClient != null) {
		            _syncClient.changeState();
		        }
			} catch (TransportException e) {};
			
			// The sensor starts last and runs even if some clients failed to change state.
			_brokerSensor.start();
		}
		
		/**
		 * Throws NO_TRANSPORT_FOR_ID when no transport is registered under brokerClientId; docType
		 * must be text that NSName.create accepts.
		 */
		public void createSubscription(String brokerClientId, String docType, Filter filter) 
			throws TransportException, 
				InvalidDocumentException {
			BrokerBaseTransport transportImpl = null;

			transportImpl =
				(BrokerBaseTransport) getTransport(brokerClientId);
			if (transportImpl == null) {
				throw new TransportException(
					DispatchExceptionBundle.class,
					DispatchExceptionBundle.NO_TRANSPORT_FOR_ID,"",
					brokerClientId);
			}

			transportImpl.createSubscription(NSName.create(docType), filter);
		}
		
		/**
		 * Observers are passed on to the broker sensor; with no sensor the call does nothing.
		 */
		public void registerObserver(BrokerTransportObserver observer) {
			if (_brokerSensor != null) {
				_brokerSensor.registerObserver(observer);
			}	
		}
		
		public void unRegisterObserver(BrokerTransportObserver observer) {
			if (_brokerSensor != null) {
				_brokerSensor.unRegisterObserver(observer);
			}	
		}

		 /**
		  * Every colon is replaced, prefix included. For example, with client prefix P and trigger
		  * "a.b:t", the result is "P_a.b_t".
		  */
		 public String resolveTriggerName(NSName triggerName) {

		        // Create a unique trigger name based on the name of the trigger (Namespace ID)
		        String triggerID = (_clientPrefix + triggerName.getFullName()).replace(':', '_');
		        return triggerID;
		    }
		 
		 public IData getDefaultProperties() {
			 return _defaultProps;
		 }

		 
		 public BrokerTransport getAdminTransport() {
			 return _admin;
		 }
		 
		 public BrokerTransport getDefaultTransport() {
			 return _default;
		 }
		 
         public BrokerTransport getSyncTransport() {
             return _syncClient;
         }
         
         /**
          * The counter advances before the read, so for a pool of 3 the calls return members 1, 2,
          * 0, 1 and so on. With no pool it returns _default, which can be null.
          */
         public BrokerTransport getNextDefaultTransport() {
        	 BrokerTransport bt = _default;
        	 if (_multiPub != null) {
        		 _nextClient = (_nextClient + 1) % _multiPub.length;
        		 bt = _multiPub[_nextClient];
        	 }
        	 
             return bt;
         }         
		 
		 public BrokerTransport getRequestReplyTransport() {
			 return _requestReply;
		 }
         /**
          * Same rotation as the publish pool, but this pool includes _requestReply at slot 0; for
          * length 3 the sequence is 1, 2, 0.
          */
         public BrokerTransport getNextRequestReplyTransport() {
             BrokerTransport bt = _requestReply;
             if (_multiReqRep != null) {
                 _nextReqRepClient = (_nextReqRepClient + 1) % _multiReqRep.length;
                 bt = _multiReqRep[_nextReqRepClient];
             }
             
             return bt;
         }

		//return true if we stored a password - caller should then call updateBrokerSettings
		private boolean parse(IData props) 
	    {
			boolean returnBool = false;
			IDataCursor cr = props.getCursor();

			if (cr.first("brokerHost")) { 
				brokerHost = (String) cr.getValue();
			}
			
			if (cr.first("brokerName")) { 
				brokerName = (String) cr.getValue();
			}
			
			if (cr.first("clientGroupName")) { 
				clientGroup = (String) cr.getValue();
			}
			
			if (cr.first("clientGroupLifeCycle")) { 
				lifecycle = (String) cr.getValue();
			}

			if (cr.first("clientGroupStorage")) { 
				storage = (String) cr.getValue();
			} 
			
			if (cr.first("applicationName")) { 
				appName = (String) cr.getValue();
			} 
		
			if (cr.first("clientAuth")) { 
				clientAuth = (String) cr.getValue();
			} 
           
			if (cr.first("brokerUser")) { 
				brokerUser = (String) cr.getValue();
			} 

			if (cr.first("brokerPassword")) { 
				brokerPassword = (String) cr.getValue();
				savePassword(brokerPassword, "brokerPassword");
				returnBool = true;
			} else {
				brokerPassword = retrievePassword("brokerPassword");
			}
        
	        if (cr.first("certfile")) { 
				certfile = (String) cr.getValue();
			}
        
	        if (cr.first("certfileType")) { 
				certfileType = (String) cr.getValue();
	        }


	        if (cr.first("truststore")) { 
				truststore  = (String) cr.getValue();
			} 
        
	        if (cr.first("truststoreType")) { 
				truststoreType = (String) cr.getValue();
	        } 
        
	        if (cr.first("dname")) { 
				dname = (String) cr.getValue();
	        } 
        
	        if (cr.first("password")) { 
				passwd = (String) cr.getValue();
				savePassword(passwd, "password");
				returnBool = true;
	        } else {
	        	passwd = retrievePassword("password");
	        }
        
	        
	        if (cr.first("isEncrypted")) { 
	        	// Expects a String value; surrounding whitespace is ignored.
	        	isEncrypted = "true".equals(((String) cr.getValue()).trim());
	        } 
        
	        if (cr.first("CANPUBSUB")) { 
		        _defaultCanPubSub = (IData) cr.getValue();
		        
	        } 
		    cr.destroy();
		    return returnBool;
	    
	    }
	 
	 /**
	  * Looks the password up under a handle built from the password name. A missing entry is
	  * logged at debug level, any exception is logged as an error, and both cases return null.
	  */
	 private String retrievePassword(String whichPassword) {
       	String handle = Configurator.constructPasswordHandle(whichPassword);
    	String returnPass = null;
       	try {
        	WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);

        	if (secPw==null)
	      	{        
        		JournalLogger.logDebugPlus(1,11,99, handle);   
	      	}
        	else {
        		returnPass = secPw.toString();
        	}
        }catch(Exception e){
            Object[] args = {"BrokerTransportFactory", handle, e.getMessage()};
            JournalLogger.logError(12, 99, args);
        }   
    	return returnPass;
    }
	 
	 /**
	  * A null password is stored as an empty string. A failure is only logged, so parse still
	  * reports that a password was saved.
	  */
	 private void savePassword(String inPass, String whichPassword) {
         String handle = Configurator.constructPasswordHandle(whichPassword);
         try{
	    	 String pw = (inPass==null)?"":inPass;
	    	 WmSecureString secPw = new WmSecureString(pw);
	    	 OutboundPasswordManager.storePassword(handle, secPw);
         }catch (Exception e)
         {
             Object[] args = {"BrokerTransportFactory", handle, e.getMessage()};
             JournalLogger.logError(13, 99, args);         
         }    	 
	 }
    
    /**
     * A ControlledBrokerTransport is unregistered from the strategy first, ignoring
     * ControlException, and then the superclass removes it.
     */
    @Override
    public void removeTransport(String id) {
        BaseTransport tpt = getTransport(id);
        
        if ((tpt != null) && (tpt instanceof ControlledBrokerTransport)) {
            try {
                _brokerTptFactoryStrategy.unregister((ControlledBrokerTransport)tpt);
            } catch (ControlException ce) {
                ;
            }
        }
        
        super.removeTransport(id);
    }
    
    /**
     * Merges the CANPUBSUB values into the existing can-subscribe and then can-publish lists of
     * clientGroup through sets, so duplicates collapse and the array order follows the HashSet.
     * Any exception silently ends the merge, and if it comes between the two updates only the
     * subscribe list has changed.
     */
    private void addCanPubSubDocuments(BrokerTransport adminTransport, IData canPubSubList) {
        if (canPubSubList != null) {
            try {
                BrokerAdminClient admin = (BrokerAdminClient) adminTransport.getBrokerClient();
                IDataCursor pubsubCr =canPubSubList.getCursor();
                ArrayList list = new ArrayList();
                while (pubsubCr.next()) {
                    list.add(pubsubCr.getValue());
                }
                String [] subscribeEvents = admin.getClientGroupCanSubscribeList(clientGroup);
                HashSet subscribeSet = new HashSet();
                if (subscribeEvents != null) {
                    for (int i = 0 ; i< subscribeEvents.length; i++) {
                        subscribeSet.add(subscribeEvents[i]);
                    }
                }
                subscribeSet.addAll(list);
                String [] canSub = (String[])subscribeSet.toArray(new String[0]);
                admin.setClientGroupCanSubscribeList(
                      clientGroup, 
                      canSub);
                subscribeEvents = null;
                // The same variable now holds the group's current can-publish list.
                subscribeEvents = admin.getClientGroupCanPublishList(clientGroup);
                HashSet publishSet = new HashSet();
                if (subscribeEvents != null) {
                    for (int i = 0 ; i< subscribeEvents.length; i++) {
                      publishSet.add(subscribeEvents[i]);
                    }
                }
                publishSet.addAll(list);
                String [] canPub = (String[])publishSet.toArray(new String[0]);
                admin.setClientGroupCanPublishList(
                      clientGroup, 
                      canPub);
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * The superclass shuts down first; the sensor stops afterwards.
     */
    @Override
    public void shutdown() throws TransportException { 
    	super.shutdown();
    	_brokerSensor.stop();    	
    }
    
    /**
     * Reports only what the broker sensor currently sees.
     */
    public boolean isConnected() {
    	return _brokerSensor.isConnected();
    }

    // various accessors
    public String getClientGroup() {
    	return clientGroup;
    }
    
	public String getBrokerHost() {
		return brokerHost;
	}
	public String getBrokerName() {
		return brokerName;
	}
	public String getLifecycle() {
		return lifecycle;
	}
	public String getStorage() {
		return storage;
	}
	public String getAppName() {
		return appName;
	}
	/**
	 * True only when clientAuth is "true" ignoring case; null or any other text gives false.
	 */
	public boolean useSSL() {
		return Boolean.parseBoolean(getClientAuth());
	}
	public String getClientAuth() {
		return clientAuth;
	}
	public String getBrokerUser() {
		return brokerUser;
	}
	
	public String getBrokerPassword() {
		return getBrokerPassword(false);
	}
	/**
	 * With true the password is always re-read from the password manager and the cached field is
	 * left alone. With false the cache is used and refilled only when it is null.
	 */
	public String getBrokerPassword(boolean alwaysFromDisk) {
		if (alwaysFromDisk) {
			return retrievePassword("brokerPassword");
		}
		//if ever wiped out, get it
		if (brokerPassword == null) {
			brokerPassword = retrievePassword("brokerPassword");
		}
		return brokerPassword;
	}
	public String getCertfile() {
		return certfile;
	}
	public String getCertfileType() {
		return certfileType;
	}
	public String getTruststore() {
		return truststore;
	}
	public String getTruststoreType() {
		return truststoreType;
	}
	public String getDname() {
		return dname;
	}
	public String getPassword() {
		return getPassword(false);
	}
	/**
	 * Same caching rule as getBrokerPassword(boolean), applied to the "password" entry.
	 */
	public String getPassword(boolean alwaysFromDisk) {
		if (alwaysFromDisk) {
			return retrievePassword("password");
		}
		//if ever wiped out, get it
		if (passwd== null) {
			passwd = retrievePassword("password");
		}
		return passwd;
	}
	public boolean isEncrypted() {
		return isEncrypted;
	}

}
