package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.ErrorEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.ExceptionEvent;
import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.event.ShutDownEvent;
import com.wm.app.b2b.server.mon.ISMException;
import com.wm.app.b2b.server.mon.ISMInvParamException;
import com.wm.app.b2b.server.mon.filter.ServiceExceptionFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * NAME
 *   ISMonEvtMgr
 *
 * DESCRIPTION
 * The http://<HOST>:<SCREEN-PORT>/ism/ code interacts with this file to
 * enable interested users/of plugins to register callbacks for various 
 * event types at the funciton level.
 *
 * The basic types of events are:
 * Server Shutdown, Service Exception, Service Error, Alarm activation,
 * Access Denied events, WSDL plugin(s), Port plugin(s), Package plugin(s),
 * Server plugin(s), and Cluster plugin(s)
 * <p>
 */

public class ISMonEvtMgr {

  /** 
   * When true, this turns on debug for this section of the code
   */
  static boolean _dbg = false; // when true, this is shows some helpful debug info
  
	/**
   * Associated strings for each of the different event types 
   */
  
  final static String AlarmEventType = new AlarmEvent().getClassName();
  /**
   * ShutDownEvent needs a constructor argument only to obtain its class name; the argument value
   * has no bearing on the key used with EventManager.
   */
  final static String ShutdownEventType = new ShutDownEvent(1).getClassName();
  final static String SvcExcEventType = new ExceptionEvent().getClassName();
  final static String SvcErrorEventType = new ErrorEvent().getClassName();
  final static String JournalEventType = new JournalEvent().getClassName();

  /**
   * Event type codes accepted by subscribe and unsubscribe
   */
  public static final int IS_SHUTDOWN_EVENT = 0;
  /**
   * Access denied and alarm subscriptions both map to the alarm event class, so the server-side
   * listener is shared between them.
   */
  public static final int IS_ACCESS_DENIED_EVENT = 1;
  public static final int IS_SERVICE_EXCEPTION_EVENT = 2;
  public static final int IS_ALARM_EVENT = 3;
  public static final int IS_SERVICE_ERROR_EVENT = 4;
  public static final int IS_SERVER_ERROR_EVENT = 5;
  public static final int IS_WSDL_EVENT = 6;
  public static final int IS_PORT_EVENT = 7;
  public static final int IS_PACKAGE_EVENT = 8;
  public static final int IS_SERVER_EVENT = 9;
  public static final int IS_CLUSTER_EVENT = 10;

  /**
   * Range of valid event type codes
   */
  static final int IS_EVENT_LOWER_BOUND = 0;
  /**
   * subscribe and unsubscribe check against IS_SHUTDOWN_EVENT and IS_CLUSTER_EVENT directly, so
   * these bounds must move together with those constants.
   */
  static final int IS_EVENT_UPPER_BOUND = 10;

  /**
   * Provides a map to register the various events. le. Shutdown, and 
   * alarms and stuff like that
   */
 
  HashMap gMap = new HashMap();

  /**
   * Added to enable server log event handling. Maps ISM errors to Server
   * errors in the log.
   */
  ServerErrorLogHandler _selh;
  
  // Build and start the service exception specific filter.
  ServiceExceptionFilter gSEF = ServiceExceptionFilter.create();

  /**
   * Reference to a class that implements the IServInit interface. This
   * reference is only set if a callback has been registered
   */
  IServInit gServInitCallback;
  
  static ISMonEvtMgr gInstance = null;
  
  /**
   * Standard singleton methods
   * @return the single ISMonEvtMgr instance
   */
  public static synchronized ISMonEvtMgr create() {
    // Only create builds the instance; getInstance returns null until create has run once.
    if (gInstance == null) {
      gInstance = new ISMonEvtMgr();
    } 
    return gInstance;     
  }
  
  public static ISMonEvtMgr getInstance() {
    return gInstance;
  }

  /**
   * Constructing the manager starts the log handler thread, so a second instance would mean a
   * second consumer and thread.
   */
  ISMonEvtMgr() {
    // data initilization for events handled
    _selh = new ServerErrorLogHandler(JournalLog.getManager());
  }
  
  /**
   * General shutdown of the intrenal data for this manager
   *
   */
  public void shutdown(){
    _selh.destroy();
    // its log thread has ended: a later start of the server in this JVM creates a new manager
    synchronized (ISMonEvtMgr.class) {
      if (gInstance == this) {
        gInstance = null;
      }
    }
  }

  /**
   * Routine called when this object is finalized
   * @see java.lang.Object#finalize()
   */
  protected void finalize(){
    _selh.destroy();
  }
  
  /**
   * Modify the events that are being filtered for the ISMonEvtMgr Server event subscriber
   * - Executes the setFilterLevel method
   * @param level - value is less than 10 (as per ServerErrorLogHandler)
   * @throws ISMException
   */
  public void setJournalLogFilterLevel(int level) throws ISMException {
  	// Levels of 10 or more are ignored silently, with no exception and no change.
  	if(level < 10) {
      int previousLevel = _selh.getFilterLevel();
      _selh.setFilterLevel(level);
      try{ 
      	// If saving fails, the in-memory level is restored so memory and the saved filter do not
      	// disagree, and the cause is rethrown as ISMException.
      	_selh.saveFilterLevel();      
      }catch(Exception e){
        _selh.setFilterLevel(previousLevel);
        throw new ISMException(e.getMessage());
      }
    }
  }
  
  ////////////////////////////////////////////////////////////////////
  //
  // Routines related to the servicing of ISM event processing
  //
  ///////////////////////////////////////////////////////////////////
  
  /**
  * Store the subscriber for the specified event
  * @param evtType Integer representing the event type
  * @param ies Reference to a IMatchEventSubscriber instance
  * @return boolean true if the subscriber may be stored
  */
  synchronized boolean storeSubscription(int evtType, IMatchEventSubscriber ies) {
    // Map keys are the decimal text of the event code, for example "5" for IS_SERVER_ERROR_EVENT;
    // getEventsSubscribed returns these strings.
    String key = Integer.toString(evtType);
    Set subscribers = (Set)gMap.get(key);
    if (subscribers == null) {
      // A TreeSet orders subscribers, so each subscriber must be Comparable; a subscriber that is
      // not would fail on add.
      subscribers = new TreeSet();
      gMap.put(key, subscribers);
    }
    // Returns false for a duplicate, leaving the set unchanged.
    if (subscribers.contains(ies))
      return false;
    subscribers.add(ies);
    return true;
  }

  /**
   * Previously registered event
   * @param evtType
   * @return boolean represents status of the operation
   */
  synchronized boolean removeSubscription(int evtType) {
    String key = Integer.toString(evtType);
    Set subscribers = (Set)gMap.get(key);
    if (subscribers == null)
      return false;
    // Drops every subscriber for the event type at once; false means nothing was registered.
    gMap.remove(key);
    return true;
  }
  
  /**
   * Remove the specified subscriber, or if there are no remaining subscribers
   * remove the key.
   * @param evtType
   * @param ies
   * @return boolean represents status of the operation
   */
  synchronized boolean removeSubscription(int evtType, IMatchEventSubscriber ies) {
    String key = Integer.toString(evtType);
    Set subscribers = (Set)gMap.get(key);
    if (subscribers == null)
      return false;
    boolean status = subscribers.remove(ies);
    // An emptied set is removed, so hasSubscribers(int) can rely on key presence alone.
    if (subscribers.size() == 0)
      gMap.remove(key);
    return status;
  }

  /**
   * Determines if any event handlers ar registered for the specified event
   * @param evtType
   * @return boolean given an event type which represents whether or not
   *         the event handler is defined
   */
  synchronized boolean hasSubscribers(int evtType) {
    String key = Integer.toString(evtType);
    return gMap.containsKey(key);
  }

  /**
   * Determines if any event handlers are registered that match the supplied event.
   *
   * @param evtType
   * @param evt
   * @return boolean represenets whether or not the event matches
   */
  synchronized boolean hasSubscribers(int evtType, ISEvent evt) {
    String key = Integer.toString(evtType);
    Set s = (Set)gMap.get(key);
    if (s == null)
      return false;

    Iterator it = s.iterator();
    while (it.hasNext()) {
      IMatchEventSubscriber ies = (IMatchEventSubscriber)it.next();
      // Null entries are skipped rather than failing the scan.
      if (ies != null && ies.match(evt))
        return true;
    }
    return false;
  }

  /**
   * Dispatch of the event
   * @param evtType
   * @param evt com.wm.app.b2b.server.mon.event.ISEvent
   */
  void dispatch(int evtType, ISEvent evt) {
    // Copies the subscriber set under the same lock as store and remove, then iterates the copy.
    String key = Integer.toString(evtType);
    Set subscribers;
    synchronized (this) {
      Set current = (Set)gMap.get(key);
      if (current == null)
        return;
      subscribers = new TreeSet(current);
    }

    Iterator it = subscribers.iterator();
    while (it.hasNext()) {
      IMatchEventSubscriber ies = (IMatchEventSubscriber)it.next();
      // if false, continue else we already processed this event handler
      if (ies != null && ies.match(evt)) {
        ies.processEvent(evt);
        break;
      } 
    }
  }
  
  // ********************************************************************************************
  // subscribe and unsbusribe methods define the various events that are
  // supported by the ISM.
  // ********************************************************************************************
  
  /**
   * The subscribe function defines the various events that can be monitored by ISM.
   * 
   * @param eventType -- IS_SHUTDOWN_EVENT, IS_ACCESS_DENIED_EVENT, IS_SERVICE_EXCPTION_EVENT,
   *                     and IS_ALARM_EVENT 
   *                     
   *                     In  addition to these 4 original events you can also now process
   *                     the following events:
   *                     
   *                       IS_SERVER_ERROR_EVENT
   *                        Indicates when a notable Server event occurs.
   *                     
   *                       IS_WSDL_EVENT
   *                        Indicates when a WSDL is created
   *                        
   *                       IS_PORT_EVENT
   *                        Indicates when a Port is created or modified
   *                       
   *                       IS_PACKAGE_EVENT
   *                        Indicates when a Package is loaded or unloaded
   *                       
   *                       IS_SERVER_EVENT
   *                        Indicates when a Server is started or stopped
   *                        
   *                       IS_CLUSTER_EVENT
   *                        Indicates when a Cluster is created/joined/left/or fails
   *                            
   * @param ise -- registered IMatchEventSubscriber
   * @throws ISMInvParamException -- thrown to indicate the value for the event type was invalid
   */
  public void subscribe(int eventType, IMatchEventSubscriber ise)
                        throws ISMInvParamException {
    String serverEvent = null;
    if (eventType < IS_SHUTDOWN_EVENT || eventType > IS_CLUSTER_EVENT) {
      // Codes outside 0..10 are rejected before anything is stored.
      throw new ISMInvParamException(new Integer(eventType));
    }
    switch(eventType) {		
      case IS_SHUTDOWN_EVENT:
        serverEvent = ShutdownEventType;
        break;
  	  case IS_ACCESS_DENIED_EVENT:
  	    serverEvent = AlarmEventType;
  	    break;
      case IS_SERVICE_EXCEPTION_EVENT:
        serverEvent = SvcExcEventType;
        break;
  	  case IS_ALARM_EVENT:
  	    serverEvent = AlarmEventType;
  	    break;
      case IS_SERVICE_ERROR_EVENT:
        serverEvent = SvcErrorEventType;
        break;
      case IS_SERVER_ERROR_EVENT:
      case IS_PORT_EVENT:
      case IS_PACKAGE_EVENT:
      case IS_CLUSTER_EVENT:        
        serverEvent = JournalEventType;
        break;
      case IS_WSDL_EVENT:
      case IS_SERVER_EVENT:
        // WSDL and server events are stored but never subscribed with EventManager, so no server
        // event arrives for them through this path.
        serverEvent = null; // not supported at this time
        break;
      default:
        break;
    }
        
    // store the subscriber ([event : IMatchEventSubscriber] tuple)
    storeSubscription(eventType, ise);
    
    // subscribe with the server event handler via a singleton
    if (serverEvent != null) {
      ServerEventSubscriber ses = ServerEventSubscriber.getInstance();
      // One shared ServerEventSubscriber serves every type; setRegisteredEvent overwrites the type
      // set by the previous subscribe call.
      ses.enable(true);	// Prior to subscribing make sure the subscriber is enabled
      ses.setPersist(false); // Can't set persistence since we are not persisting
      ses.setRegisteredEvent(eventType);
      // Start listening for server events
      EventManager.subscribe(serverEvent, ses);
    }
  }

  /**
   * More complex, un-subscription that handles multiple
   * instances of registration for the event. This case 
   * is handled by the unregistration of event...
   * It does the following for a match on the event type
   *
   * 1. If a single un-subscribe is serviced decrement
   *    the handler out of the set.
   *
   * 2. If there is only one handler and it is unsubscribed,
   *    remove the holder from the map
   *
   * 3. If no more handlers are registered, unregister for 
   *    the server events.
   *
   * @param eventType
   * @param ise
   * @throws ISMInvParamException
   */
  public void unsubscribe(int eventType, IMatchEventSubscriber ise)
  			throws ISMInvParamException {
    String serverEvent = null;
	if (eventType < IS_SHUTDOWN_EVENT || eventType > IS_CLUSTER_EVENT) {
	  throw new ISMInvParamException(new Integer(eventType));
	}
			
	switch(eventType) {
	  case IS_SHUTDOWN_EVENT:
	    serverEvent = ShutdownEventType;
	    break;
	  case IS_ACCESS_DENIED_EVENT:
	    serverEvent = AlarmEventType;
	    break;
	  case IS_SERVICE_EXCEPTION_EVENT:
	    serverEvent = SvcExcEventType;
	    break;
	  case IS_ALARM_EVENT:
	    serverEvent = AlarmEventType;
	    break;
      case IS_SERVICE_ERROR_EVENT:
      case IS_SERVER_ERROR_EVENT:
      case IS_WSDL_EVENT:
      case IS_PORT_EVENT:
      case IS_PACKAGE_EVENT:
      case IS_SERVER_EVENT:
      case IS_CLUSTER_EVENT:
        // Unlike subscribe, service error, port, package and cluster types are never unsubscribed
        // from EventManager here.
        serverEvent = null; // not supported at this time
        break; 
	  default:
        break;
	}
    boolean removed = false;
    // A null subscriber clears every subscriber for this type.
    if (ise == null) {
      removed = removeSubscription(eventType);
    } else {
      removed = removeSubscription(eventType, ise);
    }
      
    // if the removal operation was previously successful ...
    if (serverEvent != null && removed == true) {
      // The server listener is dropped only once no local subscriber is left for any type sharing it.
      if (!hasSubscribers(eventType) && (serverEvent != AlarmEventType
          || (!hasSubscribers(IS_ALARM_EVENT) && !hasSubscribers(IS_ACCESS_DENIED_EVENT)))) {
        EventManager.unsubscribe(serverEvent, 0);
      }
    }
  }

  /**
   * This method will provide an int representation of the number of subscribers
   * registered for EVENT.
   *
   * @param eventType
   * @return int
   */
  public int getNumSubscribers(int eventType) {
    String key = Integer.toString(eventType);
    Set subscribers = (Set)gMap.get(key);
    if (subscribers == null)
      return 0;
    return subscribers.size();
  }
  
  /**
   * Returns a string array representing all of the events that have subscribers
   * 
   * @return String[]
   */
  public String[] getEventsSubscribed(){
  	  Set keys = gMap.keySet();
  	  // Keys are event codes as strings, for example "0" and "9".
  	  return (String[])keys.toArray(new String[0]);
  }
  
  /**
   * This method is used by the Server subscriber if Server Initialization callback
   * has been registered.
   * @param callback
   */
  public synchronized void setServInitCallback(IServInit callback){
    gServInitCallback = callback;
  }

  /**
   * This method is used by the Server subscriber if Server Initialization callback
   * has been registered.
   *
   */
  public synchronized void callServInitCallback(){
    if(gServInitCallback != null){
      // The callback runs once; clearing it afterward prevents a second call.
      gServInitCallback.ISisInitialized();
      gServInitCallback = null;
    }
  }
}
