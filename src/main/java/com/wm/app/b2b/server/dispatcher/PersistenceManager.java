/*
 * Builds and holds, in static fields, the transient-store factories, endpoints, producers,
 * consumers and simple queues that the dispatcher writes messages to. Setup methods each take a
 * store record, make a factory from its PERSISTENCEMODE and PROPERTIES, then read its ENDPOINT
 * record and the PRODUCER and CONSUMER children under it. Each named object is reused if it
 * already exists and created if not. init, setTriggerStore and setResubmitStore must all run
 * before startAll, which uses their factories without null checks. Persist methods then send
 * messages to the matching producer or consumer and turn store errors into PersistenceException or
 * DupeMsgException. Other methods manage per-trigger stores, purge leftover messages, report
 * settings and rejected messages, write audit entries and shut the stores down.
 */
package com.wm.app.b2b.server.dispatcher;

import com.talrero.lwq.ext.FifoQueue;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.DupeMsgException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.resubmit.ResubmitDataListener;
import com.wm.app.store.IConsumer;
import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageQueueFactory;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.IProducer;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSDupeMsgException;
import com.wm.app.store.TSException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.app.store.impl.LWQSimpleQueueFactory;
import com.wm.app.store.impl.TSCommon;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.msg.Header;
import com.wm.msg.IMessage;
import com.wm.util.JournalLogger;

import java.util.Hashtable;
import java.util.Properties;

/** 
 * Main class to coordinate the operation of each of the three message
 * queues used by the server.
 * 
 * defaultStore - Used for outbound messages from the server.
 * triggerStore - Used to fan out inbound messages to each trigger (if exactly once not on)
 * resubmitStore - Used for resubmitting data outside of a trigger context.
 * 
 * For inbound message exactly once processing a special intermediate queue is used.
 * 
 * Each of these queues optionally uses the TSFactory to get a useable IEndPoint.
 *    
 */
public class PersistenceManager
{
    /**
     * Queue factory looked up under "BROKER_CSQ" at the start of init; initOutboundQueues builds
     * all three outbound FIFO queues from it, so it must be set before that call.
     */
    private static IMessageQueueFactory _defaultMessageFactory = null;
    
    /**
     * Built by createFactory from the default store record; it is null when that record has
     * persistent mode without PROPERTIES, or a mode that is neither "persistent" nor "volatile",
     * which is why startAll and shutDown check it for null.
     */
    private static ITSFactory _defaultTsFactory = null;
    
    /**
     * Built from empty Properties with the same mode value 2 that createFactory uses for
     * "volatile", whatever the configured mode is; it holds the volatile default endpoint and the
     * default inbound SimpleQueue.
     */
    private static ITSFactory _defaultVolatileTsFactory = null;

    //end point used for the outbound (default queue)
    private static IEndPoint _defaultEndpoint = null;
    
    /**
     * Created from the same endpoint record, and so the same NAME, as _defaultEndpoint, but on the
     * volatile factory; the name lookup in createEndPoint is done separately in each factory.
     */
    private static IEndPoint _defaultVolatileEndpoint = null;

    /**
     * Outbound producer on the persistent default endpoint; persistOutboundMessage locks on this
     * object, and registerOutboundListener attaches the outbound listener to it.
     */
    private static IProducer _defaultOutboundProducer = null;
    
    /**
     * Built from the PUBONSUCCESSPRODUCER child of the default endpoint record, and stays null
     * when that child is absent.
     */
    private static IProducer _publishOnSuccessProducer = null;
    
    /**
     * Built from the CONSUMER record on the persistent default endpoint; the inbound persist and
     * listener methods in this class use the volatile consumer below instead.
     */
    private static IConsumer _defaultInboundConsumer = null;
    
	/**
	 * Built from the same CONSUMER record on the volatile endpoint; persistInboundMessage writes
	 * here and registerInboundListener attaches here.
	 */
	private static IConsumer _defaultVolatileInboundConsumer = null;
	
	/**
	 * Built by setTriggerStore; startAll starts it without a null check, so setTriggerStore must
	 * have run first.
	 */
	private static ITSFactory _triggerTsFactory = null;

	/**
	 * Created only when inbound queuing is off; startAll uses the same test and shutDown checks it
	 * for null. createSimpleTriggerQueue also builds per-trigger SimpleQueues on it.
	 */
	private static ITSFactory _volatileTriggerTsFactory = null;
	
	private static IEndPoint _triggerEndpoint = null;
	
	/**
	 * Exists only when inbound queuing is off and exactly-once is not supported; its name is the
	 * configured endpoint NAME with a "Volatile_" prefix.
	 */
	private static IEndPoint _volatileTriggerEndpoint = null;

    //Inbound message store consumer.
	private static IConsumer _triggerConsumer = null;
	
	/**
	 * Same creation test and "Volatile_" name prefix as the volatile trigger endpoint;
	 * createTriggerMsgStore uses it for volatile stores when exactly-once is off.
	 */
	private static IConsumer _volatileTriggerConsumer = null;
	
	/**
	 * The resubmit factory, endpoint and producer are set only by setResubmitStore.
	 */
	private static ITSFactory _resubmitTsFactory = null;
	
	private static IEndPoint _resubmitEndPoint = null;
	
	//Producer for resubmitted data
	private static IProducer _resubmitProducer;
	
	/**
	 * Volatile queue named DEFAULTINBOUNDSIMPLEQUEUE, created in init after the endpoint scan.
	 */
	private static SimpleQueue _defaultInboundSimpleQueue;
	
	//Storing all the simple queue's initialized so far
	private static Hashtable _registry = new Hashtable(17);
	
	private final static boolean _debug = false;
	
	//portions of the transient Store parsed at startup
	private static IData _defaultStore = IDataFactory.create();
	/**
	 * These records start empty so that getTriggerStore and the resubmit record hold an IData even
	 * before setTriggerStore or setResubmitStore replace them.
	 */
	private static IData _triggerStore = IDataFactory.create();
	private static IData _resubmitStore = IDataFactory.create();
	
	/*
	 * Message Store size passed to the FifoQueue factory
	 */
	private static long _defaultMessageStoreSize=-1;
	
	/**
	 *  Valid NodeNames for the Data documents
	 */
	static final String KEY_PROPERTIES      = "PROPERTIES";
	static final String KEY_ENDPOINT        = "ENDPOINT";
	static final String KEY_MSGHISTORYTIME  = "MSGHISTORYTIME"; 
	static final String KEY_FSDATA_DBSIZE   = "fsdata.dbSize";
	static final String KEY_FSDATA_LOGSIZE  = "fsdata.logSize";
	/**
	 * createFactory reads this same dbGroup key as a literal when it resolves a relative store
	 * folder.
	 */
	static final String KEY_FSDATA_DBGROUP  = "fsdata.dbGroup";
	static final String KEY_FSDATA_LOGGROUP = "fsdata.logGroup";
	static final String KEY_PRODUCER        = "PRODUCER";
	/**
	 * The local producer and local consumer keys are read only by parseDefaultTransientStore for
	 * reporting; the setup loops do not use them.
	 */
	static final String KEY_LOCALPRODUCER   = "LOCALPRODUCER";
	static final String KEY_CONSUMER        = "CONSUMER";
	static final String KEY_LOCALCONSUMER   = "LOCALCONSUMER";
	
	/**
	 * Filled by the two parse methods; each keeps "" until the matching node is found.
	 */
	private static String _defaultStoreDBGroup               = "";
	private static String _defaultStoreLogGroup              = "";
	private static String _defaultStoreDBSize                = "";
	private static String _defaultStoreLogSize               = "";
    private static String _defaultStoreProdMsgHistoryTime    = ""; 
    private static String _defaultStoreLProdMsgHistoryTime   = ""; 
	private static String _defaultStoreConsMsgHistoryTime    = ""; 
	private static String _defaultStoreLConsMsgHistoryTime   = ""; 
	private static String _triggerStoreDBGroup               = "";
	private static String _triggerStoreLogGroup              = "";
	private static String _triggerStoreDBSize                = "";
	private static String _triggerStoreLogSize               = "";
	private static String _triggerStoreConsMsgHistoryTime    = ""; 
	
	/**
	 * Names of the three FIFO queues created by initOutboundQueues and returned by
	 * getDefaultSimpleQueue, getDefaultRetrySimpleQueue and getPosSimpleQueue.
	 */
	private final static String DEFAULT_OUTBOUND_SIMPLE_QUEUE = "DEFAULT_OUTBOUND_SIMPLE_QUEUE";
	private final static String DEFAULT_OUTBOUND_RETRY_SIMPLE_QUEUE = "DEFAULT_OUTBOUND_RETRY_SIMPLE_QUEUE";
	private final static String POS_OUTBOUND_SIMPLE_QUEUE = "POS_OUTBOUND_SIMPLE_QUEUE";
	
	private static ISimpleQueue _defaultSimpleQueue;
	private static ISimpleQueue _defaultRetrySimpleQueue;
	private static ISimpleQueue _posSimpleQueue;
	
	/**
	 * Called to initialize the transient (default) store.
	 * 
	 * @param defaultStore
	 * @throws PersistenceException
	 */
    public static void init(IData defaultStore) throws PersistenceException
    {
		// Stored before any setup step, so getDefaultStore returns this record even if the rest of
		// init then fails.
		_defaultStore = defaultStore;
        try 
        {
            _defaultMessageFactory = LWQSimpleQueueFactory.getInstance("BROKER_CSQ");
            // The store mode and folders come from this record's PERSISTENCEMODE and PROPERTIES
            // nodes, as read by createFactory.
            _defaultTsFactory = createFactory(defaultStore);
            
            Properties props = new Properties();
            _defaultVolatileTsFactory = TransientStoreFactory.create(props, 2);
        	IData currentEp = null;
            IData producerData = null;
            IData consumerData = null;
            // Only top-level ENDPOINT entries are used; if there are several, each one replaces
            // the endpoint, producer and consumer fields set by the one before.
            IDataCursor currentTSCr = defaultStore.getCursor();
            while (currentTSCr.next())
            {
                if (KEY_ENDPOINT.equals(currentTSCr.getKey()))
                {
                    currentEp = (IData) currentTSCr.getValue();
                    IDataCursor currentEpCr = currentEp.getCursor();
                    
                    // Both endpoints are made from the record before its children are scanned,
                    // because the producers and consumers below attach to them.
                    _defaultEndpoint = createEndPoint(currentEp, _defaultTsFactory);
                    _defaultVolatileEndpoint = createEndPoint(currentEp, _defaultVolatileTsFactory);
                    
                    while (currentEpCr.next())
                    {
                        if (KEY_PRODUCER.equals(currentEpCr.getKey()))
                        {
                        	producerData = (IData) currentEpCr.getValue();
                            // The outbound producer is created only on the persistent endpoint,
                            // not on the volatile one.
                            _defaultOutboundProducer = _createProducer(producerData, _defaultEndpoint);
                        }
                        else if ("PUBONSUCCESSPRODUCER".equals(currentEpCr.getKey()))
                        {
                            IData pubonsuccessproducerData = (IData) currentEpCr.getValue();
                            _publishOnSuccessProducer = _createProducer(pubonsuccessproducerData, _defaultEndpoint);
                        }
                        else if (KEY_CONSUMER.equals(currentEpCr.getKey()))
                        {
                        	consumerData = (IData) currentEpCr.getValue();
                            _defaultInboundConsumer = createConsumer(consumerData, _defaultEndpoint);
							// One CONSUMER record gives two consumers with the same name, one on
							// each endpoint.
							_defaultVolatileInboundConsumer = createConsumer(consumerData, _defaultVolatileEndpoint);
                        }
                    }
                }
            }
			_defaultInboundSimpleQueue = new SimpleQueue(_defaultVolatileTsFactory, "DEFAULTINBOUNDSIMPLEQUEUE", 1);
			if (defaultStore != null)
			{
				// Fills the reporting fields that the getDefaultStore getters return.
				parseDefaultTransientStore(defaultStore);
			}
			JournalLogger.logDebug(26, 98, "DefaultStore");
		} 
		catch (TSException tse) 
		{
            JournalLogger.logDebug(13, 98, tse);
			// After this exception the purge and outbound queue steps below are skipped.
			throw new PersistenceException(tse);
		}
		
		//get rid of old volatile messages from ungraceful shutdown.
		deleteVolatileMessages(_defaultEndpoint);
		
		// The outbound queues are created last, after the purge; a TSException there is logged and
		// then rethrown as PersistenceException.
		initOutboundQueues();
    }

	public static void shutDown() throws PersistenceException
	{
		try 
		{
			// Endpoints are quiesced and closed before their factories. A TSException at any step
			// skips every later step, and it is only logged, not rethrown.
			_triggerEndpoint.quiesce();
			_triggerEndpoint.close();
			_defaultEndpoint.quiesce();
			_defaultEndpoint.close();
			_defaultVolatileEndpoint.quiesce();
			_defaultVolatileEndpoint.close();
			// The volatile trigger endpoint exists only under the setTriggerStore conditions, so
			// it is checked for null here.
			if (_volatileTriggerEndpoint != null)
			{
				_volatileTriggerEndpoint.quiesce();
				_volatileTriggerEndpoint.close();
			}
				
			if (_resubmitTsFactory != null)
			{
				_resubmitTsFactory.quiesce();
				_resubmitTsFactory.close();
			}
			if (_defaultTsFactory != null)
			{
				_defaultTsFactory.quiesce();
				_defaultTsFactory.close();
			}
			if (_defaultVolatileTsFactory != null)
			{
				_defaultVolatileTsFactory.quiesce();
				_defaultVolatileTsFactory.close();
			}
			if (_triggerTsFactory != null)
			{
				_triggerTsFactory.quiesce();
				_triggerTsFactory.close();
			}
			if (_volatileTriggerTsFactory != null)
			{
				_volatileTriggerTsFactory.quiesce();
				_volatileTriggerTsFactory.close();
			}
		} 
		catch (TSException tse) 
		{
			JournalLogger.logCritical(59, 98, tse);
		}
	}
	
	public static void shutDownTriggerStores() throws PersistenceException
	{
		try 
		{
			// Consumers are only quiesced here, not closed; a consumer that already reports
			// stopped is left alone.
			if(!_triggerConsumer.isStopped())
			{
				_triggerConsumer.quiesce();
			}
			
			if(_volatileTriggerConsumer != null && !_volatileTriggerConsumer.isStopped())
			{
				_volatileTriggerConsumer.quiesce();
			}
		} 
		catch (TSException tse) 
		{
			JournalLogger.logCritical(59, 98, tse);
		}
	}
     
    /**
     * Set up the conduit for sending messages to the triggers, as a message queue.
     * 
     * @param triggerStore IData with at least one end point.
     * @throws PersistenceException
     */
    public static void setTriggerStore(IData triggerStore) throws PersistenceException
    {
		// The two mode flags are read once and decide which volatile trigger objects this call
		// creates.
		_triggerStore = triggerStore;
		boolean isInboundQueuing = Configurator.isInboundQueuingOn();
		boolean exactlyOnceSupported = Configurator.isExactlyOnceSupported();
		try
		{
			_triggerTsFactory = createFactory(triggerStore);
            IData currentEp = null;
			IData consumerData = null;
            IDataCursor currentTSCr = triggerStore.getCursor();
			// The volatile trigger factory is made whenever inbound queuing is off, even when
			// exactly-once is supported; that case needs it for createSimpleTriggerQueue.
			if(!isInboundQueuing)
			{
				Properties props = new Properties();
				_volatileTriggerTsFactory = TransientStoreFactory.create(props, 2);
			}
			while (currentTSCr.next())
			{
				if (KEY_ENDPOINT.equals(currentTSCr.getKey()))
				{
					currentEp = (IData) currentTSCr.getValue();
					IDataCursor currentEpCr = currentEp.getCursor();
					_triggerEndpoint = createEndPoint(currentEp, _triggerTsFactory);
					// NAME is changed to "Volatile_" plus the name while the volatile endpoint is
					// made, then put back. A record with NAME "TrigEP" gives a volatile endpoint
					// "Volatile_TrigEP", and the caller's IData still reads "TrigEP".
					if(!isInboundQueuing && !exactlyOnceSupported)
					{
						String name = IDataUtil.getString(currentEpCr,"NAME");
						IDataUtil.put(currentEpCr,"NAME","Volatile_"+name);
						_volatileTriggerEndpoint = createEndPoint(currentEp, _volatileTriggerTsFactory);
						IDataUtil.put(currentEpCr,"NAME",name);
					}
					// The cursor is moved back before the CONSUMER scan, because the NAME lookups
					// and puts above move it.
					currentEpCr.first();
					while (currentEpCr.next())
					{
						if (KEY_CONSUMER.equals(currentEpCr.getKey()))
						{
							consumerData = (IData) currentEpCr.getValue();
							_triggerConsumer = createConsumer(consumerData, _triggerEndpoint);
							// Same temporary rename for the consumer record, so the volatile
							// consumer is named "Volatile_" plus the configured name while the
							// shared record keeps its original NAME.
							if(!isInboundQueuing && !exactlyOnceSupported)
							{
								IDataCursor consumerDataCr = consumerData.getCursor();
								String name = IDataUtil.getString(consumerDataCr,"NAME");
								IDataUtil.put(consumerDataCr,"NAME","Volatile_"+name);
								_volatileTriggerConsumer = createConsumer(consumerData, _volatileTriggerEndpoint);
								IDataUtil.put(consumerDataCr,"NAME",name);
								consumerDataCr.destroy();
							}
						}
					}
					currentEpCr.destroy();
				}
			}
			if(!isInboundQueuing)
			{
				if(!exactlyOnceSupported)
				{
					JournalLogger.logDebug(26, 98, "VolatileTriggerStore");
				}
				else
				{
					JournalLogger.logDebug(26, 98, "VolatileTriggerStore");
				}
			}
			JournalLogger.logDebug(26, 98, "TriggerStore");
			//get rid of old volatile messages from ungraceful shutdown.
			deleteVolatileMessages(_triggerEndpoint);
			currentTSCr.destroy();
		} 
		catch (TSException tse)
		{
        	// On failure parseTriggerStore does not run, so the trigger store getters keep their
        	// earlier values.
        	throw new PersistenceException(tse);  
		}
		if(triggerStore != null)
		{
			parseTriggerStore(triggerStore);
		}
		
    }
    
    public static void startAll() throws PersistenceException
    {
        try 
        {
        	// Only the default factory is checked for null; the volatile, trigger and resubmit
        	// factories are used directly, so init, setTriggerStore and setResubmitStore must all
        	// have run.
        	if(_defaultTsFactory != null)
        	{
        		_defaultTsFactory.startAll();
        	}
        	_defaultVolatileTsFactory.startAll();
			_triggerTsFactory.startAll();
			// Matches the test in setTriggerStore: the volatile trigger factory exists only when
			// inbound queuing is off.
			if(!Configurator.isInboundQueuingOn())
			{
				_volatileTriggerTsFactory.startAll();
			}
			_resubmitTsFactory.startAll();
			JournalLogger.logDebug(27, 98);
		} 
		catch (TSException tse) 
		{
            throw new PersistenceException(tse);  
		}
    }
    
    public static void persistOutboundMessage(String msgid, long seqno, Object msg) throws PersistenceException
    {
        try 
        {
        	// Locking on the producer makes outbound writes from concurrent threads go through one
        	// at a time.
        	synchronized (_defaultOutboundProducer)
			{
        		_defaultOutboundProducer.persist(msgid, seqno, msg);
			}
        } 
        catch (TSException tse) 
        {
            // A duplicate message id becomes DupeMsgException; any other store error becomes
            // PersistenceException.
            if (tse instanceof TSDupeMsgException)
            {
            	throw new DupeMsgException(tse);
            }
            else throw new PersistenceException(tse);
        }
    }
    
    public static boolean persistInboundMessage(String[] msgid, long[] seqno, Object[] msg) throws PersistenceException, DupeMsgException
    {
        try 
        {
			// The three arrays are taken as parallel arrays, so element i of each describes one
			// message; the batch goes to the volatile inbound consumer without a lock in this
			// class.
			_defaultVolatileInboundConsumer.persist(msgid, seqno, msg);
        } 
        catch (TSException tse) 
        {
        	if (tse instanceof TSDupeMsgException)
            {
            	throw new DupeMsgException(tse);
            }
            throw new PersistenceException(tse);  
        }
        // Returns true whenever the write succeeds; failures show up only as exceptions.
        return true;
    }
    
    public static boolean persistInboundMessage(String msgId, long seqno, Object msg) throws DupeMsgException, PersistenceException
    {
        // Wraps the single message into one-element arrays so it takes the batch path.
        return persistInboundMessage(new String[] { msgId }, new long[] { seqno }, new Object[] { msg });
    }
    
    public static void persistToTriggerStores(String msgId, long seqno, Object msg, Object[] deliverTo) throws PersistenceException
    {
        // Defaults to the non-volatile write.
        persistToTriggerStores(msgId, seqno, msg, deliverTo, false);
    }

    /**
     * Persist a message to the specified deliverTo locations.
     * 
     * @param msgId String
     * @param seqno long
     * @param msg Object
     * @param deliverTo Object[]
     * @param isVolatile boolean
     * @throws PersistenceException
     */
    public static void persistToTriggerStores(String msgId, long seqno, Object msg, Object[] deliverTo, boolean isVolatile) throws PersistenceException
    {   
        // A null target list writes nothing and raises no error; an empty array is still passed to
        // the consumer.
        if(deliverTo == null)
        {
            return;
        }
        
        try 
        {
            // Trigger writes take the trigger consumer's lock. deliverTo must be an
            // IMessageStore[] at runtime, not just an Object[] that holds stores, or the cast
            // throws ClassCastException.
            synchronized(_triggerConsumer)
            {
                if(isVolatile)
                {
                    _triggerConsumer.persistVolatile(msgId, seqno, msg, (IMessageStore[])deliverTo);
                }
                else
                {
                    _triggerConsumer.persist(msgId, seqno, msg, (IMessageStore[])deliverTo);
                }
                
            }
        } 
        catch (TSException tse) 
        {
            if (tse instanceof TSDupeMsgException)
            {
            	throw new DupeMsgException(tse);
            }
            throw new PersistenceException(tse);  
        }        
    }

    /*
     * cleans up any old volatile messages from ungraceful shutdowns.
     */
    public static void deleteVolatileMessages(IEndPoint endpoint) 
    {
    	// A null endpoint is skipped; init passes _defaultEndpoint, which stays null when the
    	// default record has no ENDPOINT.
    	if(endpoint == null)
    	{
    		return;
    	}
    	try
    	{
    		// Producers are treated as message stores here, since each is passed to the
    		// IMessageStore overload. A failure is dropped, and because the consumer scan has its
    		// own try block, it still runs.
    		IProducer[] producerList = endpoint.getProducers();
    		if(producerList != null && producerList.length > 0)
    		{
    			for(int i = 0; i < producerList.length; i++)
    			{
    				String[] msgs = producerList[i].getMsgIds();
    				deleteVolatileMessages(msgs,producerList[i]);
    			}
    		}
    	}
    	catch (TSException tse)
    	{
    		
    	}
    	
    	try
    	{
    		// For consumers the message ids come from each of their message stores, not from the
    		// consumer itself.
    		IConsumer[] consumerList = endpoint.getConsumers();
    		if(consumerList != null && consumerList.length > 0)
    		{
    			for(int i = 0; i < consumerList.length; i++)
    			{
    				IMessageStore[] msgStores = consumerList[i].getMessageStores();
    				if(msgStores != null && msgStores.length > 0)
    				{
    					for(int j = 0; j < msgStores.length; j++)
    					{
    						String[] msgs = msgStores[j].getMsgIds();
    						deleteVolatileMessages(msgs,msgStores[j]);
    					}
    				}
    			}
    		}
    	}
    	catch (TSException tse)
    	{
    		
    	}
    }
    
    protected static void deleteVolatileMessages(String[] msgIds, IMessageStore msgStore)
    {
    	// A null or empty id list returns at once.
    	if(msgIds == null || msgIds.length <= 0)
		{
			return;
		}
    	try
    	{
    		// Each message is peeked, not removed, and only those whose PTYPE header equals "0"
    		// are purged; a message without that header is kept. The first TSException ends the
    		// loop, so later ids in the list are not checked.
    		for(int i = 0; i < msgIds.length;i++)
    		{
    			com.wm.app.b2b.server.dispatcher.DispatcherMessage dm = (com.wm.app.b2b.server.dispatcher.DispatcherMessage)msgStore.peekMessage(msgIds[i]);
    			Header hdr = dm.getHeader("PTYPE");
    			if(hdr != null && "0".equals(hdr.getValue()))
	    		{
	    			msgStore.purgeMessage(msgIds[i]);
	    		}
    		}	
    	}
    	catch (TSException tse)
    	{
    		
    	}
	}
    
    public static IProducer getDefaultOutboundProducer()
    {
        return _defaultOutboundProducer;
    }

    /**
     * @return IProducer
     */
    public static IProducer getPublishOnSuccessProducer() {
        return _publishOnSuccessProducer;
    }

    protected static IConsumer getDefaultInboundConsumer()
    {
        return _defaultInboundConsumer;
    }

	protected static IConsumer getDefaultVolatileInboundConsumer()
	{
		return _defaultVolatileInboundConsumer;
	}

	protected static SimpleQueue getDefaultInboundSimpleQueue()
	{
		return _defaultInboundSimpleQueue;
	}
	
	protected static IConsumer getTriggerConsumer()
	{
		return _triggerConsumer;
	}

    /**
     * Store errors while setting the listener are rethrown as CommException.
     */
    public static void registerOutboundListener(IMessageListener ml) throws CommException
    {
        try {
            _defaultOutboundProducer.setListener(ml);  
        } catch (TSException tse) {
            throw new CommException(tse);
        }
        
    }
    
    protected static void registerInboundListener(IMessageListener ml) throws CommException
    {
        try {
            // The listener goes on the volatile inbound consumer, the same one
            // persistInboundMessage writes to.
            _defaultVolatileInboundConsumer.setListener(ml);
        } catch (TSException tse) {
            throw new CommException(tse);
        }
        
    }
    
    protected static void registerListener(String id, IMessageListener ml) 
    {
    }
    
    static Object createSimpleTriggerQueue(String name) throws PersistenceException
    {
    	// Returns the queue already registered under this name if there is one. Otherwise it
    	// creates one on the volatile trigger factory and registers it, so repeated calls with one
    	// name return the same instance.
    	SimpleQueue sq = (SimpleQueue)_registry.get(name);
    	
    	if (sq == null)
    	{
    		sq = new SimpleQueue(_volatileTriggerTsFactory, name, 1);
    		_registry.put(name, sq);
    		return sq;
    	}
    	else
    	{
    		return sq;
    	}
    }
    
    static void deleteSimpleTriggerQueue(String name) throws PersistenceException
    {
    	// The queue is destroyed before it leaves the registry; a name with no queue is simply
    	// removed, with no error.
    	SimpleQueue sq = (SimpleQueue)_registry.get(name);
    	if (sq != null)
    	{
    		sq.destroy();
    	}
    	_registry.remove(name);
    }

    public static Object createTriggerMsgStore(String name , boolean isVolatile) throws PersistenceException
    {
		IMessageStore triggerStore = null;
		// Volatile stores under exactly-once support are SimpleQueues from the registry rather
		// than IMessageStores, which is why this method returns Object.
		if(isVolatile && Configurator.isExactlyOnceSupported())
		{
			return createSimpleTriggerQueue(name);
		}
    	IConsumer tConsumer = null;
    	// Non-volatile stores go on the trigger consumer; volatile ones go on the volatile trigger
    	// consumer.
    	if(!isVolatile)
    	{
    		tConsumer = _triggerConsumer;
    	}
    	else
    	{
    		tConsumer = _volatileTriggerConsumer;
    	}
		try
		{
			// A store that already exists under this name is reused, so calling again with the
			// same name gives the existing store.
			if(tConsumer.messageStoreExists(name))
			{
				triggerStore = tConsumer.getMessageStore(name);
			}
			else
			{
				triggerStore = tConsumer.createMessageStore(name, (byte) 2);
			}
			// The history lifetime is reset to the consumer's default on every call, even for
			// reused stores; this needs the consumer to be a TSCommon, or the cast throws
			// ClassCastException.
			triggerStore.setMsgHistLifetime(((TSCommon)tConsumer).getDefaultMsgHistLifetime());	
		}
		catch(TSException tse)
		{
			throw new PersistenceException(tse);
		}
		return triggerStore;
    }
    
    public static void deleteTriggerMsgStore(String name, boolean isVolatile) throws PersistenceException
    {
		// Uses the same routing as createTriggerMsgStore, so a name is deleted from the same place
		// it was created.
		if(isVolatile && Configurator.isExactlyOnceSupported())
		{
			deleteSimpleTriggerQueue(name);
			return;
		}
    	IConsumer tConsumer = null;
    	if(!isVolatile)
    	{
    		tConsumer = _triggerConsumer;
    	}
    	else
    	{
    		tConsumer = _volatileTriggerConsumer;
    	}
		try
		{
			// Deleting a name that has no store does nothing.
			if(tConsumer.messageStoreExists(name))
			{
				tConsumer.deleteMessageStore(name);
			}
		}
		catch(TSException tse)
		{
			throw new PersistenceException(tse);
		}
	}
	
	//Reads MSGHISTORYTIME from the cursor and multiplies it by 60.
    private static long _parseMsgHistTime(IDataCursor cr)
    {
    	// A value of "5" gives 300. A missing or non-numeric value makes Long.parseLong throw
    	// NumberFormatException, which is unchecked and so passes through the TSException handlers
    	// of the callers.
    	String hist = IDataUtil.getString(cr,KEY_MSGHISTORYTIME);
    	long histLong = Long.parseLong(hist);
		return histLong*60;
    }

    public static IConsumer createConsumer(IData consumerData, IEndPoint endPoint) throws TSException
    {
		JournalLogger.logDebugPlus(6, 14, 98, consumerData);

		IConsumer consumer = null;
		IDataCursor consumerCr = consumerData.getCursor();
		// NAME and ACKMODE are read from the consumer record, and the history time is read from
		// the same record further down.
		consumerCr.first("NAME");
		String consumerName = (String) consumerCr.getValue();
		consumerCr.first("ACKMODE");
		String ackMode = (String) consumerCr.getValue();
		// A consumer that already has this name is reused and its ack mode is left as it is.
		// Otherwise "transacted" picks the boolean overload, and any other ACKMODE, including a
		// missing one, picks byte mode 2.
		if (endPoint.consumerExists(consumerName))
		{
			consumer = endPoint.getConsumer(consumerName);
		}
		else
		{
			if ("transacted".equals(ackMode))
			{
				consumer = endPoint.createConsumer(consumerName, true);
			}
			else
			{
				consumer = endPoint.createConsumer(consumerName, (byte) 2);
			}
		}
        // The history lifetime is applied to reused and newly created consumers alike.
        consumer.setMsgHistLifetime(_parseMsgHistTime(consumerCr));
		return consumer;
    }
    
	private static IProducer _createProducer(IData producerData, IEndPoint endPoint) throws TSException
	{
        JournalLogger.logDebugPlus(6, 15, 98, producerData);

		IProducer producer = null;
		IDataCursor producerCr = producerData.getCursor();
		producerCr.first("NAME");
		String producerName = (String) producerCr.getValue();
		producerCr.first("ACKMODE");
		String ackMode = (String) producerCr.getValue();

		// Same reuse-or-create rule as createConsumer: an existing producer keeps its ack mode,
		// and "transacted" picks the boolean overload only for a new one.
		if (endPoint.producerExists(producerName))
		{
			producer = endPoint.getProducer(producerName);
		}
		else
		{
			if ("transacted".equals(ackMode))
			{
				producer = endPoint.createProducer(producerName, true);
			}
			else
			{
				producer = endPoint.createProducer(producerName, (byte) 2);
			}
		}
        // As with consumers, the lifetime from this record is set on both reused and new
        // producers.
        producer.setMsgHistLifetime(_parseMsgHistTime(producerCr));
		return producer;
	}

	public static IEndPoint createEndPoint(IData endpointData, ITSFactory factory) throws TSException
	{
		IEndPoint endpoint = null;
		JournalLogger.logDebugPlus(6, 16, 98, endpointData);
		IDataCursor currentEpCr = endpointData.getCursor();
		currentEpCr.first("NAME");
		String epName = (String) currentEpCr.getValue();
		// Endpoint names are looked up only within the given factory.
		if (factory.endpointExists(epName))
		{
			endpoint = factory.getEndpoint(epName);
		}
		else
		{
			endpoint = factory.createEndpoint(epName);
		}
		// If parsing the configured value then throws, the endpoint keeps this value of 30 and the
		// exception propagates to the caller.
		endpoint.setDefaultMsgHistLifetime(30);	//default value.
		//Overwritten by the configured value below.
        endpoint.setDefaultMsgHistLifetime(_parseMsgHistTime(currentEpCr));
		return endpoint;
	}

	/**
	 * Creates a transient store factory from the top level of a store definition.
	 * 
	 * @param factoryData A single level of an IData, containing a PROPERTIES IData
	 * @return Factory based on PERSISTENCEMODE and PROPERTIES
	 * @throws TSException
	 */
	public static ITSFactory createFactory(IData factoryData)throws TSException
	{
		ITSFactory factory = null;
        Properties props = new Properties();
		IData properties = null;
        IDataCursor currentTSCr = factoryData.getCursor();
        // A record without PERSISTENCEMODE is treated as persistent.
        String ptype = "persistent";
        if(currentTSCr.first("PERSISTENCEMODE"))
        {
        	ptype = (String)currentTSCr.getValue();
        }
        if("persistent".equals(ptype))
        {
			// Persistent mode without a PROPERTIES node leaves factory null, and so does any mode
			// other than "persistent" or "volatile"; callers get null, not an exception.
			if(currentTSCr.first(KEY_PROPERTIES))
			{
				properties = (IData)currentTSCr.getValue();
				IDataCursor propCr = properties.getCursor();
				// Every PROPERTIES entry is copied as it is into the Properties passed to the
				// store factory.
				while(propCr.next())
				{
                    props.put(propCr.getKey(), propCr.getValue());
				}
                // a relative store folder lies in the server's home
                String group = props.getProperty("fsdata.dbGroup");
                // With server home H, a dbGroup of "store" becomes H/store; an absolute folder is
                // left unchanged.
                if (group != null && !new java.io.File(group).isAbsolute())
                {
                    props.setProperty("fsdata.dbGroup", new java.io.File(Server.getHomeDir(), group).getPath());
                }
                try
                {
                    // If creation fails, the resolved folder is logged as critical and the server
                    // is aborted, and the exception is still rethrown to the caller.
                    factory = TransientStoreFactory.create(props, 1);
                }
                catch(TSException tse)
                {
                	 JournalLogger.logCritical(103, 98, props.getProperty("fsdata.dbGroup"));
                	 Server.abort();
                	 throw tse;
                }
			}
        }
        else if("volatile".equals(ptype))
        {
            // Volatile mode ignores PROPERTIES and builds the factory from empty Properties.
            factory = TransientStoreFactory.create(props, 2);
        }
		return factory;
	}

	public static void printTriggerQueues()
	{
		printMessageStore(_triggerConsumer,_triggerEndpoint);
	}     
    
	public static void printMessageStore(IMessageStore store,IEndPoint endpoint)
	{
		try
		{
			// For a consumer, each of its message stores is printed first by recursion, and then
			// the consumer's own history.
			if(store instanceof IConsumer)
			{
				IMessageStore[] msgStoreList = ((IConsumer)store).getMessageStores();
				if(msgStoreList != null && msgStoreList.length > 0)
				{
					for(int i = 0; i < msgStoreList.length;i++)
					{
						printMessageStore(msgStoreList[i],endpoint);
					}
				}
			}
	 		// A store with no message state ids prints nothing, not even its heading.
	 		String[] msgStateIds = store.getMsgStateIds();
			if(msgStateIds ==  null|| msgStateIds.length <= 0)
			{
				return;
			}
			System.out.println("Message History for store="+store.getId());
			IMessageState[] msgState = store.peekMsgState(msgStateIds);
			for(int i = 0; i < msgState.length;i++)
			{
				// Status values 1 to 4 are printed under the labels below; any other status prints
				// nothing. For the rejected status the body is read from the endpoint's reject
				// store, not from this store.
				if(msgState[i].getStatus() == 1)
				{
					System.out.println("Active Message: MsgId="+msgState[i].getMsgId()+" \n Message="+store.peekMessage(msgState[i].getMsgId())+"\n Delivery count="+msgState[i].getDeliveryCount());
				}
				if(msgState[i].getStatus() == 2)
				{
					System.out.println("Pending ACK Message: MsgId="+msgState[i].getMsgId()+" \n Message="+store.peekMessage(msgState[i].getMsgId())+"\n Delivery count="+msgState[i].getDeliveryCount());
				}
				if(msgState[i].getStatus() == 3)
				{
					IMessageStore rjMsgStore = endpoint.getRejectMsgStore();
					System.out.println("Rejected Message: MsgId="+msgState[i].getMsgId()+" \n Message="+rjMsgStore.peekMessage(msgState[i].getMsgId())+"\n Delivery count="+msgState[i].getDeliveryCount());
				}
				if(msgState[i].getStatus() == 4)
				{
					System.out.println("Acknowledged Message: MsgId="+msgState[i].getMsgId()+" Delivery count="+msgState[i].getDeliveryCount());
				}
			}
			
		}
		catch(Exception e)
		{
			// Any exception ends the printing and is sent to the server error log.
			Server.logError(e);
		}
	}
	
	/**
	 * Returns the default store IData structure, that was parsed at startup time
	 * @return  default store IData structure
	 */
	public static IData getDefaultStore()
	{
		return _defaultStore;
	}
	
	/**
	 * Returns the trigger store IData structure, that was parsed at startup time
	 * @return trigger store IData structure
	 */
	public static IData getTriggerStore()
	{
		return _triggerStore;
	}
	
	
	/**
	 * Parses the default store IData to retrieve relevant information. If information is not available then these
	 * functions return ""
	 * @param store
	 */
	private static void parseDefaultTransientStore(IData store) 
	{
		IDataCursor idc = store.getCursor();
		// Empty placeholder records let cursors be made safely when a node is absent from the
		// store record.
		IData tsPropData = IDataFactory.create();
		IData epData = IDataFactory.create();
		IData prodData = IDataFactory.create();
		IData lprodData = IDataFactory.create();
		IData consData = IDataFactory.create();
		IData lconsData = IDataFactory.create();
		
		if(idc.first(KEY_PROPERTIES))
		{
			tsPropData = (IData)idc.getValue();
		}
		if(tsPropData != null)
		{
			IDataCursor icp = tsPropData.getCursor();
			// Each fsdata field changes only when its key is present, so otherwise it keeps its
			// earlier value, "" at first.
			if(icp.first(KEY_FSDATA_DBGROUP)) _defaultStoreDBGroup = (String) icp.getValue();
			if(icp.first(KEY_FSDATA_LOGGROUP)) _defaultStoreLogGroup = (String) icp.getValue();
			if(icp.first(KEY_FSDATA_DBSIZE)) _defaultStoreDBSize = (String) icp.getValue();
			if(icp.first(KEY_FSDATA_LOGSIZE)) _defaultStoreLogSize = (String) icp.getValue();
			icp.destroy();
		}
		if(idc.first(KEY_ENDPOINT))
		{
			epData = (IData)idc.getValue();
		}
		
		if(epData != null)
		{
			IDataCursor icep = epData.getCursor();
			if(icep.first(KEY_PRODUCER))
			{
				prodData = (IData)icep.getValue();
			}
			// Each of the four history times is read from its own child record; when a child is
			// absent, the lookup runs on the empty placeholder instead.
			IDataCursor pc = prodData.getCursor();
			_defaultStoreProdMsgHistoryTime = IDataUtil.getString(pc,KEY_MSGHISTORYTIME);
			pc.destroy();
			if(icep.first(KEY_LOCALPRODUCER))
			{
				lprodData = (IData)icep.getValue();
			}
			IDataCursor lpc = lprodData.getCursor();
			_defaultStoreLProdMsgHistoryTime = IDataUtil.getString(lpc,KEY_MSGHISTORYTIME);
			lpc.destroy();
			if(icep.first(KEY_CONSUMER))
			{
				consData = (IData)icep.getValue();
			}
			IDataCursor cc = consData.getCursor();
			_defaultStoreConsMsgHistoryTime = IDataUtil.getString(cc,KEY_MSGHISTORYTIME);
			cc.destroy();
			if(icep.first(KEY_LOCALCONSUMER))
			{
				lconsData = (IData)icep.getValue();
			}
			IDataCursor lcc = lconsData.getCursor();
			_defaultStoreLConsMsgHistoryTime = IDataUtil.getString(lcc,KEY_MSGHISTORYTIME);
			lcc.destroy();
			icep.destroy();
		}
		
		idc.destroy();
	}
	
	
	/**
	 * Parses the trigger store IData to retrieve relevant information. If information is not available then these
	 * functions return ""
	 * @param store
	 */
	private static void parseTriggerStore(IData store)
	{
		IDataCursor idc = store.getCursor();
		IData tsPropData = IDataFactory.create();
		IData epData = IDataFactory.create();
		IData consData = IDataFactory.create();
	
		if(idc.first(KEY_PROPERTIES))
		{
			tsPropData = (IData)idc.getValue();
		}
		if(tsPropData != null)
		{
			IDataCursor icp = tsPropData.getCursor();
			if(icp.first(KEY_FSDATA_DBGROUP)) _triggerStoreDBGroup = (String) icp.getValue();
			if(icp.first(KEY_FSDATA_LOGGROUP)) _triggerStoreLogGroup = (String) icp.getValue();
			if(icp.first(KEY_FSDATA_DBSIZE)) _triggerStoreDBSize = (String) icp.getValue();
			if(icp.first(KEY_FSDATA_LOGSIZE)) _triggerStoreLogSize = (String) icp.getValue();
			icp.destroy();
		}
		if(idc.first(KEY_ENDPOINT))
		{
			epData = (IData)idc.getValue();
		}
			
		if(epData != null)
		{
			IDataCursor icep = epData.getCursor();
			if(icep.first(KEY_CONSUMER))
			{
				consData = (IData)icep.getValue();
			}
			// Only the consumer history time is read for the trigger store; it has no producer
			// entries to report.
			IDataCursor cc = consData.getCursor();
			_triggerStoreConsMsgHistoryTime = IDataUtil.getString(cc,KEY_MSGHISTORYTIME);
		}

		idc.destroy();
	}
	
	
	/**
	 * Returns the DBGroup for the default store (if available)
	 * @return DBGroup name
	 */
	public static String getDefaultStoreDBGroup()
	{
		return _defaultStoreDBGroup;
	}
	
	/**
	 * Returns the LogGroup for the default store (if available)
	 * @return LogGroup name
	 */
	public static String getDefaultStoreLogGroup()
	{
		return _defaultStoreLogGroup;
	}
	
	/**
	 * Returns the DBSize for the default store (if available)
	 * @return DBSize
	 */
	public static String getDefaultStoreDBSize()
	{
		return _defaultStoreDBSize;
	}
	
	/**
	 * Returns the LogSize for the default store (if available)
	 * @return LogSize
	 */
	public static String getDefaultStoreLogSize()
	{
		return _defaultStoreLogSize;
	}
	
	/**
	 * Returns the outbound producer's MessageHistoryTime 
	 * @return producer's message history time
	 */
	public static String getDefaultStoreProdMsgHistoryTime()
	{
		return _defaultStoreProdMsgHistoryTime;
	}

	/**
	 * Returns the outbound local producer's MessageHistoryTime
	 * @return local producer's Message History Time
	 */	
	public static String getDefaultStoreLocalProdMsgHistoryTime()
	{
		return _defaultStoreLProdMsgHistoryTime;
	}
	
	/**
	 * Returns the inbound consumer's MessageHistoryTime
	 * @return Consumer's message history time
	 */
	public static String getDefaultStoreConsMsgHistoryTime()
	{
		return _defaultStoreConsMsgHistoryTime;
	}
	
	/**
	 * Returns the inbound local consumer's MessageHistoryTime
	 * @return local consumers's message history time
	 */	
	public static String getDefaultStoreLocalConsMsgHistoryTime()
	{
		return _defaultStoreLConsMsgHistoryTime;
	}
	
	/**
	 * Returns the DBGroup for the trigger store (if available)
	 * @return DBGroup name
	 */
	public static String getTriggerStoreDBGroup()
	{
		return _triggerStoreDBGroup;
	}
	
	/**
	 * Returns the LogGroup for the trigger store (if available)
	 * @return LogGroup name
	 */
	public static String getTriggerStoreLogGroup()
	{
		return _triggerStoreLogGroup;
	}
	
	/**
	 * Returns the DBSize for the trigger store (if available)
	 * @return DBSize
	 */
	public static String getTriggerStoreDBSize()
	{
		return _triggerStoreDBSize;
	}
	
	/**
	 * Returns the LogSize for the trigger store (if available)
	 * @return LogSize
	 */
	public static String getTriggerStoreLogSize()
	{
		return _triggerStoreLogSize;
	}
	
	
	/**
	 * Returns the consumer's MessageHistoryTime in the trigger store (if available)
	 * @return Consumer's message history time in the trigger store
	 */
	public static String getTriggerStoreConsMsgHistoryTime()
	{
		return _triggerStoreConsMsgHistoryTime;
	}
	
	
	/**
	 * Returns the rejected messages in the default store as an array of IData objects
	 * @return Array of rejected messages in the default store
	 * @throws Exception
	 */
	public static IData[] getDefaultStoreRejectedMsgs() throws Exception
	{
		IMessageStore rejectMsgStore = _defaultEndpoint.getRejectMsgStore();
		String[] msgIds = rejectMsgStore.getMsgIds();
		// Both arrays have length 0 when there are no ids, so callers get an empty array, never
		// null. Each peeked message must be an IData or the cast throws.
		Object[] objs = new Object[msgIds == null ? 0 : msgIds.length];
		IData[] msgInfo = new IData[msgIds == null ? 0 : msgIds.length];
		if(msgIds !=  null && msgIds.length > 0)
		{
			objs = rejectMsgStore.peekMessage(msgIds);
			for(int i=0;i<objs.length;i++)
			{
				msgInfo[i] = (IData)objs[i];
			}
		}
		
		return msgInfo;
	}
	
	/**
	 * Returns the rejected messages in the trigger store as an array of IData objects
	 * @return Array of rejected messages in the trigger store
	 * @throws Exception
	 */
	public static IData[] getTriggerStoreRejectedMsgs() throws Exception
	{
		IMessageStore rejectMsgStore = _triggerEndpoint.getRejectMsgStore();
		String[] msgIds = rejectMsgStore.getMsgIds();
		// Same sizing as the default store version: no ids gives an empty array.
		Object[] objs = new Object[msgIds == null ? 0 : msgIds.length];
		IData[] msgInfo = new IData[msgIds == null ? 0 : msgIds.length];
		if(msgIds !=  null && msgIds.length > 0)
		{
			objs = rejectMsgStore.peekMessage(msgIds);
			for(int i=0;i<objs.length;i++)
			{
				msgInfo[i] = (IData)objs[i];
			}
		}
		return msgInfo;
	}
	
	/**
	 * Delete the messages based on message ids, in the store given as input
	 * @param storeName
	 * @param msgID
	 * @throws Exception
	 */
	public static void deleteRejectedMsgs(String storeName, String[] msgID) throws Exception
	{
		// "DefStore" and "TriggerStore" are the only names handled; any other name does nothing,
		// and a null name throws NullPointerException. All the given ids are purged in one batch
		// call.
		if(storeName.equals("DefStore"))
		{
			IMessageStore rejectMsgStore = _defaultEndpoint.getRejectMsgStore();			
			rejectMsgStore.purgeMessage(msgID);
		}
		else if(storeName.equals("TriggerStore"))
		{
			IMessageStore rejectMsgStore = _triggerEndpoint.getRejectMsgStore();			
			rejectMsgStore.purgeMessage(msgID);
		}
	}
	
	public static void setResubmitStore(IData resubmitStore) throws PersistenceException
    {
		_resubmitStore = resubmitStore;
		try
		{
			// Same record layout as the other stores: PERSISTENCEMODE and PROPERTIES give the
			// factory, and ENDPOINT with a PRODUCER child gives the producer.
			_resubmitTsFactory = createFactory(resubmitStore);
    		IData resubmitEp = null;
            IDataCursor resubmitCr = resubmitStore.getCursor();
            while (resubmitCr.next())
			{
				if (KEY_ENDPOINT.equals(resubmitCr.getKey()))
				{
					resubmitEp = (IData) resubmitCr.getValue();
					IDataCursor resubmitEpCr = resubmitEp.getCursor();
					_resubmitEndPoint = createEndPoint(resubmitEp, _resubmitTsFactory);
					resubmitEpCr.first();
					while (resubmitEpCr.next())
					{
						if (KEY_PRODUCER.equals(resubmitEpCr.getKey()))
						{
							IData resubmitProducerData = (IData) resubmitEpCr.getValue();
							// If there are several PRODUCER or ENDPOINT entries, the last one read
							// becomes the resubmit producer.
							_resubmitProducer = _createProducer(resubmitProducerData, _resubmitEndPoint);
						}
					}
				}
			}
            // A new ResubmitDataListener is attached only after the scan, once the producer
            // exists.
            ResubmitDataListener resubmitListener = new ResubmitDataListener();
            _resubmitProducer.setListener(resubmitListener);
			JournalLogger.logDebug(26, 98, "ResubmitStore");
		}
		catch(TSException tse)
		{
			throw new PersistenceException(tse);
		}
    }

    /**
     * Persists data to be resubmitted.
     * @param msgid String
     * @param seq long
     * @param msg Object
     * @throws PersistenceException
     */
    public static void persistResubmitData(String[] msgid, long[] seq, Object[] msg) throws PersistenceException
    {
    	// The producer is null when setResubmitStore never ran or failed before creating it; the
    	// error is logged and a PersistenceException with this licensing message is thrown.
    	if(_resubmitProducer == null)
    	{
    		JournalLogger.logError(127, 98);
    		throw new PersistenceException("Resubmit data persistence is unavailable. Publish / Subscribe not licensed.");
    	}
    	try
    	{
			// Locking on the producer makes resubmit writes from concurrent threads go through one
			// at a time.
			synchronized (_resubmitProducer)
			{	
				_resubmitProducer.persist(msgid, seq, msg);
			}
		}
    	catch(TSException tse)
    	{
    		throw new PersistenceException(tse);
    	}
    }
    
    
    /**
     * Log information to the audit log subsystem.
     * 
     * @param msg
     */
    public static void auditLogDocument(DispatcherMessage msg, String serverId, int status) {
    	// A null message is ignored.
    	if(msg == null){
			return;
		}
    	String coderId = msg.getCoderId();
		// Logging needs a coder id, a dispatcher manager and a coder; if any is missing, nothing
		// is logged and no error is raised. decodeToIData runs before getAsData so that the
		// message's data is filled before it is read.
		if(coderId != null){
			try {
				IDispatcherManager dMgr = DispatcherManager.getDispatcherManager(coderId);
				if(dMgr != null){
					IDispatcherMessageCoder coder = dMgr.getDispatcherMessageCoder();
					if(coder != null){
						coder.decodeToIData(msg, true);
						AuditLogManager.auditLogDocument(msg.getAsData(), serverId, status);
					}
				}
				} catch (Exception e) {
				// A failure while decoding or logging is written to the journal with the message
				// type, id and error text, and is not rethrown.
				Object[] args = new Object[] {msg.getType(),msg.getMsgID(), e.getMessage()};
				JournalLogger.logError(8, 128, args);
			}	
		}
    }
    
    
    /**
     * Log information to the audit log subsystem.
     * 
     * @param msg
     */
    public static void auditLogDocumentIndoubtResolver(IMessage msg, String serverId, int status) {
    	if(msg == null){
			return;
		}
		// DispatcherMessage takes the same decode-then-log path as auditLogDocument, while
		// UMMessage is logged straight from getAsData with no decoding. Any other type throws
		// UnsupportedOperationException, which this method does not catch.
		if(msg instanceof DispatcherMessage){
			DispatcherMessage dMsg = (DispatcherMessage)msg;
			String coderId = dMsg.getCoderId();
			if(coderId != null){
				try {
					IDispatcherManager dMgr = DispatcherManager.getDispatcherManager(coderId);
					if(dMgr != null){
						IDispatcherMessageCoder coder = dMgr.getDispatcherMessageCoder();
						if(coder != null){
							coder.decodeToIData(dMsg, true);
							AuditLogManager.auditLogDocument(dMsg.getAsData(), serverId, status);
						}
					}
				} catch (Exception e) {
					Object[] args = new Object[] {msg.getType(),msg.getMsgID(), e.getMessage()};
					JournalLogger.logError(8, 128, args);
				}	
			}
		} else if(msg instanceof UMMessage){
			UMMessage uMsg = (UMMessage)msg;
			try {
				AuditLogManager.auditLogDocument(uMsg.getAsData(), serverId, status);
			} catch (Exception e) {
				Object[] args = new Object[] {msg.getType(),msg.getMsgID(), e.getMessage()};
				JournalLogger.logError(8, 128, args);
			}
		} else {
			throw  new UnsupportedOperationException("Unsupported message type " + msg);
		}
		
		
		
    }

	/**
	 * @return the posSimpleQueue
	 */
	public static ISimpleQueue getPosSimpleQueue() {
		return _posSimpleQueue;
	}

	/**
	 * @return the defaultSimpleQueue
	 */
	public static ISimpleQueue getDefaultSimpleQueue() {
		return _defaultSimpleQueue;
	}
	
	/**
	 * @return the defaultRetrySimpleQueue
	 */
	public static ISimpleQueue getDefaultRetrySimpleQueue() {
		return _defaultRetrySimpleQueue;
	}
	
	private static void initOutboundQueues() throws PersistenceException {
		
		try {
			// All three queues use the same size, _defaultMessageStoreSize, which nothing in this
			// class changes from -1; a failure on any of them is logged and rethrown, and queues
			// created before it stay set.
			_defaultSimpleQueue = _defaultMessageFactory.create(DEFAULT_OUTBOUND_SIMPLE_QUEUE, _defaultMessageStoreSize, FifoQueue.class);
			_defaultRetrySimpleQueue = _defaultMessageFactory.create(DEFAULT_OUTBOUND_RETRY_SIMPLE_QUEUE, _defaultMessageStoreSize, FifoQueue.class);
			_posSimpleQueue = _defaultMessageFactory.create(POS_OUTBOUND_SIMPLE_QUEUE, _defaultMessageStoreSize, FifoQueue.class);
		} catch (TSException tse) {
			Server.logError(tse);
			throw new PersistenceException(tse);
		}
		
	}
}
