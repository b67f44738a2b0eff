package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.event.Event;
import com.wm.util.event.EventQueue;
import com.wm.util.event.EventSubscriber;
import com.wm.util.pool.ThreadPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class EventManager
{

	// Default Minimum threads 
	public static final int MIN_THREADS_DEF = 2;
	// Default Maximum threads 
	public static final int MAX_THREADS_DEF = 5;
	// property for minimum threads 
	static final String MIN_THREADS_PROP = "watt.server.eventMgr.minThreads";
	// property for maximum threads 
	static final String MAX_THREADS_PROP = "watt.server.eventMgr.maxThreads";
	// property for asynchronous audit logging 
	static final String AUDIT_ASYNC_PROP = "watt.server.event.audit.async";
	//  property for asynchronous exception logging 
	static final String EXCEPTION_ASYNC_PROP = "watt.server.event.exception.async";
	//  property for asynchronous tx log 
	static final String TX_ASYNC_PROP = "watt.server.event.tx.async";
	// property for global data log 
	static final String GD_ASYNC_PROP = "watt.server.event.gd.async";
	// property for statistics log
	static final String STAT_ASYNC_PROP = "watt.server.event.stat.async";
	// property for SessionStart,SessionEnd,SessionExpire event mgmt.
	static final String SESSION_ASYNC_PROP = "watt.server.event.session.async";
	// property for Replication Events
	static final String REPLICATION_ASYNC_PROP = "watt.server.event.replication.async";
	// property forListener Events
	static final String LISTENER_ASYNC_PROP = "watt.server.event.replication.async";
	// Alarm Event
	static final String ALARM_ASYNC_PROP = "watt.server.event.replication.async";
	// property for JMSDeliveryFailureEvent logging 
	static final String JMS_CSQ_ERROR_ASYNC_PROP = "watt.server.event.jmsDeliveryError.async";
	// property for JMSRetireveFailureEvent logging
	static final String JMS_RETRIEVAL_ERROR_ASYNC_PROP = "watt.server.event.jmsRetrievalError.async";
	// property for SecurityEvent logging. 
	static final String SECURITY_ASYNC_PROP = "watt.server.event.security.async";
	
	// Event Manager Thread Pool
	static EMThreadPool threadPool;
	// queue hashtable, String = event type name, event queue = queue associated with that event type
	private static Hashtable queues = new Hashtable();
	// queue hashtable, String = event class, event queue = queue associated with that event class
	private static Hashtable queuesbyclass = new Hashtable();
	// alias hashtable, String = alias name, String = event type name (NOT an alias!)
	private static Hashtable aliases = new Hashtable();
	// next ID assignment
	private static int count = 0;
	// private lock object on ID
	private static Object countlock = new Object();
	// EventManager has been prepared
	private static boolean initialized = false;
	
	// Event Manager Configuration File
	private static final String EVENTCONFIG_FILE = "eventcfg.bin";
	
	/**
	 * A missing file leaves the current tables untouched; any load failure is logged and otherwise
	 * ignored.
	 */
	public static void loadCfg(){
		IData config;
		
		try{ 
			File f = new File( Server.getConfDir(), EVENTCONFIG_FILE);
			if ( f.exists() )
			{
				IDataBinCoder coder = new IDataBinCoder();
				FileInputStream fis = new FileInputStream(f);
				config = coder.decode(new BufferedInputStream(fis));
				fis.close();
				// Replaces the aliases and queues tables, so this must run before init registers
				// queues, or those registrations would be overwritten.
				setConfiguration(config);
				initialized = true;
			}
		}
		catch(Exception e){
			Server.logError(e);
		}
	}
	/*
	 * 
	 * Initialize the event manager subscribers. This method is called during server startup.
	 * 
	 */
	public static void init()
	{		
		//load the eventcfg before add
		loadCfg();
		
		// Each event group reads its own async property, defaulting to true when unset.
		boolean useAsync = true;
		// audit events
		useAsync = Boolean.valueOf(Config.getProperty("true", AUDIT_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync, new AuditEvent(), "Audit Event", null);
		updateQueue(useAsync, new AuditErrorEvent(), "Audit Error Event",  null);

		// exception events
		useAsync = Boolean.valueOf(Config.getProperty("true", EXCEPTION_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync, new ExceptionEvent(), "Exception Event", null);
		updateQueue(useAsync, new ErrorEvent(), "Error Event", null);
		updateQueue(useAsync, new JournalEvent(), "Journal Event", null);

		// replication events
		useAsync = Boolean.valueOf(Config.getProperty("true", REPLICATION_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync, new ReplicationEvent(), "Replication Event", null);

		// stat events
		useAsync = Boolean.valueOf(Config.getProperty("true", STAT_ASYNC_PROP)).booleanValue();
		// Only stat events get a default subscriber, and only when no queue for them was loaded
		// from the configuration file.
		updateQueue(useAsync, new StatEvent(), "Stat Event", new BaseSubscriber("*", "pub.event.stats:logToFile", "Default Stat Event Handler", true));

		// service response events
		updateQueue(true, new ServiceDispatchEvent(), "Service Dispatch Event", null);
		// Runs after the Service Dispatch queue exists, so the statistics subscription has a queue
		// to join.
		Statistics.serviceSubscription();

		// server shutdown event always asynchronous
		updateQueue(true, new ShutDownEvent(0));

		// session events
		useAsync = Boolean.valueOf(Config.getProperty("true", SESSION_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync, new SessionStartEvent(), "Session Start Event", null);

		useAsync = Boolean.valueOf(Config.getProperty("true", SESSION_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync, new SessionEndEvent(), "Session End Event", null);

		useAsync = Boolean.valueOf(Config.getProperty("true", SESSION_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync, new SessionExpireEvent(), "Session Expire Event", null);

		// Alarm Event
		useAsync = Boolean.valueOf(Config.getProperty("true", ALARM_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync, new AlarmEvent(), "Alarm Event", null);
		
		// TX Log events
		useAsync = Boolean.valueOf(Config.getProperty("true", TX_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync, new TxStartEvent(),"Tx Start Event", null);
		
		useAsync = Boolean.valueOf(Config.getProperty("true", TX_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync, new TxEndEvent(),"Tx End Event", null);
		
		// GD events
		useAsync = Boolean.valueOf(Config.getProperty("true", GD_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync, new GDStartEvent(), "GD Start Event", null);
		
		useAsync = Boolean.valueOf(Config.getProperty("true", GD_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync, new GDEndEvent(),"GD End Event", null);
		
		useAsync = Boolean.valueOf(Config.getProperty("true", REPLICATION_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync,new  PortStatusEvent(), "Port Status Event", null);
		
		// JMSDeliveryFailureEvent 
		useAsync = Boolean.valueOf(Config.getProperty("true", JMS_CSQ_ERROR_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync,new  JMSDeliveryFailureEvent(), "JMS Delivery Failure Event", null);
		
		// JMSRetrieveFailureEvent 
		useAsync = Boolean.valueOf(Config.getProperty("true", JMS_RETRIEVAL_ERROR_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync,new  JMSRetrievalFailureEvent(), "JMS Retrieval Failure Event", null);

		// SecurityEvent 
		useAsync = Boolean.valueOf(Config.getProperty("true", SECURITY_ASYNC_PROP)).booleanValue();
		updateQueue(useAsync,new  SecurityEvent(), "Security Event", null);
		
		// Boolean to hold status of the event manager, done with updates.
		initialized = true;	
		
		// Saves the rebuilt configuration and releases any previous thread pool before a new one
		// is created.
		shutdown();
		// Next setup the thread pool.
		setupThreadPool();
		
	}
	
	/**
	 * updateQueue
	 *
	 * Create a new BaseEVentQueue or AsyncEventQueue with the passed in sample event as the event type managed by the queue.
	 * If an existing queue exists, copy the subscribers from that queue to the new queue. If no exisiting queue exists add
	 * the passed in default subscriber to the queue if it is not a NULL value.
	 *
	 */
	static void updateQueue(boolean processAsync, Event sample, String aliasName, EventSubscriber defaultSub)
	{
		if (sample == null) 
			return;	
		// An existing queue, possibly loaded from the configuration file, supplies the subscribers
		// to carry over.
		EventQueue orig = getEventQueue(sample.getClassName());
		EventQueue newQueue = null;
		if (processAsync == true)
			newQueue = new AsyncEventQueue();
		else
			newQueue = new BaseEventQueue();
		
		// Retrieve alias name for queue.
		if (aliasName != null) addEventTypeAlias(aliasName, sample);
		
		if (orig != null)
		{
			Enumeration e = orig.getSubscribers();
			while(e.hasMoreElements())
			{
				Object temp = e.nextElement();
				// Non-subscriber elements are skipped here, unlike the lightweight overload which
				// casts every element.
				if (temp instanceof EventSubscriber)
				{
					EventSubscriber es = (EventSubscriber) temp;
					newQueue.subscribe(es);
				}
			}
		}
		else if (defaultSub != null) newQueue.subscribe(defaultSub);
		
		// remove orignal entry (if there was one...)
		if (queues.containsKey(sample.getClassName())) queues.remove(sample.getClassName());
		
		addQueue(newQueue, sample);
	}
	
	// lightweight version of updateQueue, without alias or default subscriber
	static void updateQueue(boolean processAsync, Event event)
	{
		if (event == null) 
			return;	
		EventQueue orig = getEventQueue(event.getClassName());
		EventQueue newQueue = null;
		if (processAsync == true)
			newQueue = new AsyncEventQueue();
		else
			newQueue = new BaseEventQueue();

		if (orig != null)
		{
			Enumeration e = orig.getSubscribers();
			
			while(e.hasMoreElements())
			{
				EventSubscriber es = (EventSubscriber) e.nextElement();
				newQueue.subscribe(es);
			}
		}
		
		if (queues.containsKey(event.getClassName())) queues.remove(event.getClassName());
		addQueue(newQueue, event);
	}
	
	/**
	 * setupThreadPool
	 * 
	 * Determines minimium/maximum number of threads to setup
	 * and then creates the EventManager thread pool
	 * 
	 * @return none
	 */
	
	static void setupThreadPool()
	{
		/**
		 * get and preprocess props
		 */
		String s = Config.getProperty(MIN_THREADS_PROP);
		// A missing value becomes an empty string so parseInt fails and the default applies.
		s = (s == null) ? "" : s.trim();

		int min;

		try
		{
			min = Integer.parseInt(s);
		}
		catch(Exception e)
		{
			min = MIN_THREADS_DEF;
		}


		s = Config.getProperty(MAX_THREADS_PROP);
		s = (s == null) ? "" : s.trim();

		int max;

		try
		{
			max = Integer.parseInt(s);
		}
		catch(Exception e)
		{
			max = MAX_THREADS_DEF;
		}

		// correct fundamental mistakes
		if (min < 1)
		{
			min = 1;
		}

		// Example: min 8 and max 5 gives max 9, so max always exceeds min after correction.
		if (min > max)
		{
			max = min+1;
		}
		threadPool = new EMThreadPool(min, max);
	}

	/**
	 * 
	 * Renumber the subscribers, save the event configuration and release the thread pool
	 * 
	 */
	public static void shutdown()
	{
		// Renumbering first keeps the saved count equal to the number of subscribers, so IDs
		// assigned after restart do not collide.
		renumberSubscribers();
		try
		{
			File f = new File(Server.getConfDir(), EVENTCONFIG_FILE);
			IDataBinCoder coder = new IDataBinCoder();
			FileOutputStream fos = new FileOutputStream(f);
			coder.encode(new BufferedOutputStream(fos), getConfiguration());
			fos.close();
		}
		catch(Exception ex)
		{
		}	
		if ( threadPool != null ) threadPool.releaseAll();
	}
	
	/**
	 * getEventThreadPool
	 * 
	 * get the EventManager ThreadPool
	 * 
	 * @return EMThreadPool - the EventManager's thread pool
	 */
	
	public static ThreadPool getEventThreadPool()
	{
		return threadPool;
	}
	
	/*
	 * 
	 * Renumber each subscriber stored in the event manager eg. since some subscribers
	 * have been unsubscribed the subscribers must be renumbered.
	 * 
	 */
	private static void renumberSubscribers()
	{
		// IDs run from 0 across all queues in table order; with three subscribers the count ends
		// at 3.
		synchronized (countlock)
		{
			count = 0;
			Enumeration e = queues.elements();
			while (e.hasMoreElements())
			{
				EventQueue eq = (EventQueue) e.nextElement();
				Enumeration f = eq.getSubscribers();
				while (f.hasMoreElements())
				{
					EventSubscriber es = (EventSubscriber) f.nextElement(); 
					es.setID(count);
					count++;
				}
			}
		}
	}
		
	private static IData getConfiguration()
	{
		IData idata = IDataFactory.create();
		IDataCursor idc = idata.getCursor();
		idc.last();
		// The live tables are stored, not copies; subscribers must be encodable by IDataBinCoder
		// for the save to succeed.
		idc.insertAfter("aliases", aliases);
		idc.insertAfter("queues", queues);
		idc.insertAfter("count", new Integer(count));
		idc.destroy();
		
		return idata;
	}
	
	private static void setConfiguration(IData idata)
	{
		IDataCursor idhc = idata.getCursor();
		// A missing key leaves aliases or queues null, and later lookups on them will throw.
		if (idhc.first("aliases"))
			aliases = (Hashtable) idhc.getValue();
		else
			aliases = null;
		if (idhc.first("queues"))
			queues = (Hashtable) idhc.getValue();
		else
			queues = null;
			
		synchronized (countlock)
		{
			if (idhc.first("count"))
				count = ((Integer) idhc.getValue()).intValue();
			else
				count = 0;
		}
		
		// Rebuilds the class index from the saved class names; queuesbyclass is only added to
		// here, never cleared.
		Enumeration e = queues.keys();
		while (e.hasMoreElements())
		{
			try
			{
				String eventtype = (String) e.nextElement();
				Class eventclass = Class.forName(eventtype);
				queuesbyclass.put(eventclass, (EventQueue) queues.get(eventtype));
			}
			catch (Exception e1) {/* skip entries whose class can't be loaded */ }
		
		}
	}

	/*
	 * get an event queue associated with the event type
	 */
	private static EventQueue getEventQueue(String eventtype)
	{
		// Resolves an alias to its class name only when the name is not already a class name key;
		// one level only, because alias values are never aliases.
		if (!queues.containsKey(eventtype) && (aliases.containsKey(eventtype))) 
			eventtype = (String) aliases.get(eventtype);
		return (EventQueue) queues.get(eventtype); 
	}
	
	/**
	 *  Return true if the event type has at least 1 subscriber. Return false 
	 *  if the event type is not supported or doesn't have any subscribers. 
	 */
	public static boolean hasSubscribers(String eventtype)
	{
		boolean hasSubs = false;
		EventQueue eq = getEventQueue(eventtype);
		if (eq != null)	hasSubs = (eq.getSubscriberCount() > 0);
		return hasSubs;
	}
	
	/**
	 * IDs come from the shared counter so they are unique across every queue until the next
	 * renumbering.
	 */
	public static boolean subscribe(String eventtype, EventSubscriber eventsub)
	{
		EventQueue eq = getEventQueue(eventtype);
		if (eq != null)
		{
			synchronized (countlock)
			{
				eventsub.setID(count);
				count++;
			}
			eq.subscribe(eventsub);
			return true;
		}
		// Returns false for unknown event types without consuming an ID.
		return false;
	}
	
	public static boolean unsubscribe (String eventtype, int subID)
	{
		EventQueue eq = getEventQueue(eventtype);
		if (eq != null) 
		{
			eq.unsubscribe(subID);
			return true;
		}
		return false;
	}
	
	public static void enableSubscriber(String eventtype, int subID, boolean enable)
	{
		EventQueue eq = getEventQueue(eventtype);
		if (eq != null) eq.enableSubscriber(subID, enable); 
	}
	public static void addEventTypeAlias(String eventalias, Event sample)
	{
		aliases.put(eventalias, sample.getClassName());
	}
	
	public static Enumeration getEventTypes()
	{
		return aliases.keys();
	}
	
	/**
	 * Delivers to every queue whose registered class is the event's class or a supertype of it, so
	 * one event can reach several queues.
	 */
	public static void sendEvent(Event event)
	{
		Class thisclass = event.getClass();
		Enumeration e = queuesbyclass.keys();
		while (e.hasMoreElements())
		{
			Class eventclass = (Class) e.nextElement();
			if (eventclass.isAssignableFrom(thisclass)) 
			{
				EventQueue eq = (EventQueue) queuesbyclass.get(eventclass);
				if (eq != null) eq.sendEvent(event);
			}
		}
	}
		
	/**
	 * The first queue registered for a class name wins; later calls are ignored unless the entry
	 * was removed first.
	 */
	public static void addQueue(EventQueue eq, Event sample)
	{
		if (!queues.containsKey(sample.getClassName()))
		{
			queues.put(sample.getClassName(), eq);
			// queuesbyclass is keyed by Class, not name, which is what sendEvent matches against.
			queuesbyclass.put(sample.getClass(), eq);
		}
	}
	
	public static Enumeration getSubscribers(String eventtype)
	{
		EventQueue eq = getEventQueue(eventtype);
		if (eq != null) return eq.getSubscribers();
		// Null, not an empty enumeration, for unknown types.
		return null;
	}
	
	/**
	 * stepUp - Create additional threads in the EventManager ThreadPool
	 * 
	 * @exception ControlException
	 * @return	none
	 * @parameter int units - number of threads to add to the ThreadPool
	 */
	
	public static void stepUp(int units) throws ControlException
	{
		// This and the other pool controls require setupThreadPool to have run, or threadPool is
		// null.
		threadPool.stepUp(units);
	}
	/**
	 * stepDown - Remove threads from the EventManager ThreadPool
	 * 
	 * @exception ControlException
	 * @return	none
	 * @parameter int units - number of units to remove from the ThreadPool
	 */
	
	public static void stepDown(int units) throws ControlException
	{
		threadPool.stepDown(units);
	}
	/**
	 * stepUp - Create 1 additional thread in the EventManager ThreadPool
	 * 
	 * @exception ControlException
	 * @return	none
	 * @parameter none
	 */
	
	public static void stepUp() throws ControlException
	{
		threadPool.stepUp();
	}
	/**
	 * stepDown - Remove 1 thread from the EventManager ThreadPool
	 * 
	 * @exception ControlException
	 * @return	none
	 * @parameter none
	 */
	
	public static void stepDown() throws ControlException
	{
		threadPool.stepDown();
	}
	
	/**
	 * suspend - pause threads in the EventManager ThreadPool
	 * 
	 * @exception ControlException
	 * @return	none
	 * @parameter none
	 */
	
	public static void suspend() throws ControlException
	{
		threadPool.suspend();
	}
	/**
	 * Resume - restart the threads in the EventManager ThreadPool
	 * 
	 * @exception ControlException
	 * @return	none
	 * @parameter none
	 */
	
	public static void resume() throws ControlException
	{
		threadPool.resume();
	}
	/**
	 * getPriority - retrieves the current thread priority setting for the EventManager ThreadPool
	 * 
	 * @exception ControlException
	 * @return	int - value of thread priority
	 * @parameter none
	 */
	
	public static int getPriority() throws ControlException
	{
		return threadPool.getPriority();
	}
	
	/**
	 * getIdentity - get Identity of the EventManager ThreadPool
	 * 
	 * @exception ControlException
	 * @return	String - identity of the thread pool
	 * @parameter none
	 */
	
	public static String getIdentity() throws ControlException
	{
		return threadPool.getIdentity();
	}

	/**
	 * Reset - set all threads in the EventManager ThreadPool to default states.
	 * 
	 * @exception ControlException
	 * @return	none
	 * @parameter none
	 */
	
	public static void reset() throws ControlException
	{
		threadPool.reset();
	}
	
	
}
