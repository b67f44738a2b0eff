package com.wm.app.b2b.broker.sync;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerCallback;
import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerSubscription;

import com.wm.app.b2b.broker.TypeSynchronizer;
import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.b2b.server.dispatcher.comms.BrokerAdminTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportObserver;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;

import java.util.ResourceBundle;

/**
 * The <b>BrokerSynchronizer</b> is treated as a module-level singleton.
 * Its purpose is to handle type definition change events, i.e. to detect
 * out-of-band changes to types on the Broker, for example someone using a
 * Broker admin client to alter an event type.
 * <p>
 * The change notifications arrive through a {@link BrokerSubscription}
 * on the sync client.
 */
public class BrokerSynchronizer implements BrokerCallback, BrokerTransportObserver {
	// -  Static Constants Section  --------------------------------------------

	/**
	 * Globally control debug mode in this class.
	 */
	static final boolean debug = TypeSynchronizer.verbose();

	/**
	 * Used for object identity, it is the client id used for all type synchronization activity.
	 */
	public static final String TYPE_SYNC_CLIENT = "_SyncClient";

	/**
	 * Constant name of the properties file used for nls messages.
	 */
	private static final String BUNDLE_NAME = "com.wm.app.b2b.broker.sync.resources.SyncBundle";
	/**
	 * The bundle is loaded when the class loads; if it is missing, class initialization fails.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
	private static final String TYPE_CHANGE_EVENT_NAME = "Broker::Activity::EventTypeChange";
	// -  Static Members Section  ---------------------------------------------
	private static BrokerSynchronizer current = null;

	// -  Instance Members Section  -------------------------------------------
	private boolean initialized = false;

	// -  Constructors Section  ----------------------------------------------

	private BrokerSynchronizer(){ 
	}

	/**
	 * Makes this instance the current instance.
	 */
	 BrokerSynchronizer(BrokerAdminTransport bti, BrokerAdminClient admin){ 
		// The transport and admin arguments are unused. Creating an instance replaces the current
		// one without synchronization, unlike current().
		current = this;
	}
	
	// -  Public Static Methods Section  --------------------------------------
	/**
	 * Returns the current instance.
	 */
	public synchronized static BrokerSynchronizer current() {
		// A lazily created instance has no transport, so it only reflects connection state until
		// init succeeds.
		if (current == null)
			current = new BrokerSynchronizer();
		return current;
	}

	/**
	 * Returns the sync client, or null if it is not connected.
	 */
	public synchronized BrokerClient getSyncClient() {
		BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");  
		ControlledBrokerTransport syncClient = (ControlledBrokerTransport)btf.getSyncTransport();
		// State 0 is treated as unusable, and null is returned in that case.
		if (syncClient!=null  && syncClient.getState()!=0){
			return  syncClient.getBrokerClient();
		}
		else{
			return null;
		}
		
		
	}

	/**
	 * Returns the admin client, or null if it is not available.
	 */
	public synchronized BrokerAdminClient getAdminClient() {
		BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
		if (btf==null) {
			JournalLogger.logDebug(3,  97, bundle .getString("1"));        		
			return null;
		}
		//if valid, first register the synchronizer as an observer. 
		btf.registerObserver(this);        	
        BrokerAdminTransport bti = (BrokerAdminTransport) btf.getAdminTransport();  
		//get the admin
		BrokerAdminClient admin = null;
		if (bti!=null  && bti.getState()!=0){
			admin = (BrokerAdminClient) bti.getBrokerClient();
			if (admin==null){
				JournalLogger.logDebug(3,  97, bundle .getString("2"));
			}
			return admin;
		}
		else{
			JournalLogger.logDebug(3,  97, bundle .getString("1"));        
			return null;
		}
	}

	
	
	
	public boolean isConnect(){	
		BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
		if (btf==null) {
			return false;
		}
		else{
			return btf.isConnected();
		}
	}
	
	/**
	 * Initializes this synchronizer: allows and subscribes to event type
	 * change events on the sync client, registers this instance as the
	 * callback object on the sync and admin clients and starts delivery
	 * of threaded callbacks.
	 * 
	 * @throws SyncException
	 *                if the broker is not connected or a client is not available
	 * @throws IllegalStateException
	 *                if this instance is already initialized
	 */
	public synchronized void init() throws SyncException, IllegalStateException, BrokerException
	{
		if (debug)
			System.out.println("  BrokerSynchronizer.init running");
		
		// This also registers this instance as an observer, even if init fails afterwards.
		BrokerAdminClient admin = getAdminClient();
		
		BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
		// This assumes the factory exists; if it is absent, btf is null here and the call fails.
		if(btf.isConnected()==false){
			if (debug)
				System.out.println("  BrokerSynchronizer brokertransportfactory not connected");
			throw new SyncException("2", BUNDLE_NAME);
		}
		
		BrokerClient syncClient = getSyncClient();
		if (syncClient==null) {
			throw new SyncException("2", BUNDLE_NAME);
		}
		
		// -  Precondition Handling  ---------------------------------------------
		if (initialized) {
			throw new IllegalStateException(bundle .getString("0"));   
		}
		if (admin==null) {
			throw new SyncException("2", BUNDLE_NAME);   
		}

		// -  Execution section  -------------------------------------------------
		//allow the event to come through the subscription...
		if (!syncClient.canSubscribe(TYPE_CHANGE_EVENT_NAME)) {
			// Explicitly allow type change reporting
			String clientGroup = syncClient.getClientGroup();
			String[] subscribe_events = admin.getClientGroupCanSubscribeList(clientGroup);
			// The permission list is rebuilt with the change event appended, because the Broker
			// API replaces the whole list rather than adding to it.
			String[] new_subscribe_events = new String[subscribe_events.length + 1];
			for (int i = 0; i < subscribe_events.length; i++) {
				new_subscribe_events[i] = subscribe_events[i];
			}
			new_subscribe_events[new_subscribe_events.length-1] = TYPE_CHANGE_EVENT_NAME;
				admin.setClientGroupCanSubscribeList(clientGroup, new_subscribe_events);
		}
		
		//Set up the subscription to the type change events.
		BrokerSubscription[] subscriptions = syncClient.getSubscriptions();
		boolean subscribed = false;
		for (int i = 0; i < subscriptions.length; i++) {
			if (subscriptions[i].event_type_name.equals(TYPE_CHANGE_EVENT_NAME)) {
				subscribed = true;
				break;
			}
		}
		if (debug)
			System.out.println("  BrokerSynchronizer.init already subscribed: "+subscribed);
		// Subscribing only when no subscription is found avoids a duplicate subscription after a
		// reconnect.
		if (!subscribed)
			syncClient.newSubscription(new BrokerSubscription(TYPE_CHANGE_EVENT_NAME, null));
		//Register the synchronizer callback handler with the broker for this client.
		syncClient.registerCallback(this, null);
		admin.registerCallback(this, null);

		// This switches on threaded callback delivery for every client in the process, not just
		// these two.
		BrokerClient.threadedCallbacks(true);
		
		initialized = true;
		
		if (debug)
			System.out.println("  BrokerSynchronizer.init done. initialized: "+initialized);

		JournalLogger.logInfo(25, 25);
	}
	
	/**
	 * Shuts down this synchronizer by marking it as not initialized.
	 * 
	 * @throws IllegalStateException
	 * 		 if this instance is not initialized
	 * @throws SyncException
	 * 		 if the admin client is not available
	 */
	public synchronized void shutdown() throws SyncException, IllegalStateException, BrokerException {
		// -  Precondition Handling  ---------------------------------------------
		if (!initialized) {
			throw new IllegalStateException(bundle .getString("3"));       
		}

		// The admin client is fetched only to verify that it is available; the flag is not cleared
		// if it is missing.
		BrokerClient admin = getAdminClient();
		if (admin==null) {
			throw new SyncException("4", BUNDLE_NAME);
		}
		// -  Execution Section  -------------------------------------------------
		
		initialized = false;
	}
	
	/**
	 * Returns true if this instance has been initialized, false otherwise.
	 */
	public synchronized boolean isInitialized() {
		return initialized;
	}




	
	
	/**
	 * Handles BrokerTransport state changes (connect/disconnect events).
	 * On connect the synchronizer is initialized, on disconnect the
	 * callbacks are cancelled.
	 */
	public void update(boolean isConnected) {
		if (isConnected==true) {
			try {
				BrokerClient sync= getSyncClient();
				// The sequence-number call serves only as a probe of the sync client, and any
				// failure is ignored.
				sync.getLastPublishSequenceNumber();
			}
			catch (Exception e) {
				if (debug) {
					e.printStackTrace();
				}
			}
			try {
				// Errors from init are swallowed, so a failed connect leaves initialized false
				// until the next update.
				init();
			} catch (Exception e) {
				if (debug) {
					System.out.println("BrokerSynchronizer update---> exception " + e);
					e.printStackTrace();
				}
			} 
			
		}
		else {
			try {
				// Callbacks are stopped process-wide first, then cancelled on each client that is
				// still reachable.
				BrokerClient.threadedCallbacks(false);
		} catch (BrokerException e) {
			if (debug) {
				e.printStackTrace();
			}
		} 
			
			BrokerAdminClient admin = getAdminClient();
			if (admin != null) {
				try {
					admin.cancelCallbacks();
				} catch (BrokerException e1) {
					if (debug) {
						e1.printStackTrace();
					}			
				} 
			}
			
			BrokerClient sync = getSyncClient();
			if (sync != null) {
				try {
					sync.cancelCallbacks();
				} catch (BrokerException e2) {
					if (debug) {
						e2.printStackTrace();
					}			  
				} 
			}
			
			// Clearing the flag lets the next connect run init again without the
			// IllegalStateException.
			initialized = false;
		}
	}
	
	/**
	 * Handle all broker broker event callbacks as registered by this
	 * class. 
	 * 
	 * See the methods invoked by this call.
	 */
	public boolean handleBrokerEvent(BrokerClient client, BrokerEvent event, Object echo) {
		if (debug)
			System.out.println("got broker event, btn: "+event.getBaseTypeName());
		if (debug)
			System.out.println("got broker event, tn: "+event.getTypeName());
		
		if (event.getTypeName().equals(TYPE_CHANGE_EVENT_NAME)) {
			if (debug)
				System.out.println("processing broker event");
			return handleTypeDefChange(client, event, echo);
		}
		
		// Returning true for other event types tells the Broker client the event was handled.
		return true;
	}


	/**
	 * Marks the sync states of local records whose event types were
	 * changed or destroyed on the Broker. Events sent by this client
	 * are ignored; errors are logged.
	 */
	private boolean handleTypeDefChange(BrokerClient client, BrokerEvent event, Object echo) 
	{
		Namespace.current();

		try {
			BrokerClient admin = getAdminClient();
			// This call serves as a check that the admin client is usable; a null client throws
			// here and is logged below.
			admin.getBrokerName();

			// discard events caused by this client
			String replyTo = event.getStringField("_env.replyTo");
			String cid = admin.getClientId();
			if (debug)
				System.out.println("got broker type change event. replTo: "+replyTo+ " cid: "+cid);
			// A change made by this server carries its own client id in replyTo, so it is skipped
			// to avoid marking its own updates as out-of-band.
			if (replyTo!=null && replyTo.indexOf(cid)>-1) {
				return true;  // this broker event is from me
			}
			
			event.getDateField("changeTime");    
			// Arguments 0 and -1 request every element of the sequence. A null array or null
			// entries are skipped.
			String[] defChanged = event.getStringSeqField("defChanged",0,-1); 
			String[] infoChanged = event.getStringSeqField("infoChanged",0,-1); 
			String[] destroyed = event.getStringSeqField("destroyed",0,-1);
			
			if (defChanged!=null) {
				for(int i=0;i<defChanged.length;i++)
				{
					if (defChanged[i] != null)
					{
						Name defname = Name.create(defChanged[i]);
						if (debug)
							System.out.println("got defChanged for "+defname);
						// Names that are not registered locally resolve to null. A null sync state
						// is skipped, so only known types are marked.
						NSName nsname = EventTypeRegistry.current().resolve(defname);					
						SyncState syncState = SyncStateManager.current().getSyncState(nsname);
						if (null != syncState)
						{
							if (debug)
								System.out.println("  BrokerSynchronizer.handleTypeDefChange setUpatedOnBroker");
							// changed
							LocalizedMessage lm = new LocalizedMessage(SyncBundle.class, "7", null, defname.toString());
							Object lmo = lm.getLocalizedMessage(); //format the string before logging
							syncState.setUpdatedOnBroker();
							JournalLogger.log(3, 97, 7, new Object[]{lmo});
						}					
					}
				}
			}

			if (infoChanged!=null) {
				for(int i=0;i<infoChanged.length;i++)
				{
					if (infoChanged[i] != null)
					{
						Name defname = Name.create(infoChanged[i]);
						if (debug)
							System.out.println("got infoChanged for "+defname);
						NSName nsname = EventTypeRegistry.current().resolve(defname);					
						SyncState syncState = SyncStateManager.current().getSyncState(nsname);
						if (null != syncState)
						{
							if (debug)
								System.out.println("  BrokerSynchronizer.handleTypeDefChange setUpatedOnBroker");
							// changed
							LocalizedMessage lm = new LocalizedMessage(SyncBundle.class, "20", null, defname.toString());
							Object lmo = lm.getLocalizedMessage(); //format the string before logging
							syncState.setUpdatedOnBroker();
							JournalLogger.log(3, 97, 7, new Object[]{lmo});
						}					
					}
				}
			}

			if (destroyed!=null) {
				for(int i=0;i<destroyed.length;i++)
				{
					if (destroyed[i] != null)
					{
						Name defname = Name.create(destroyed[i]);
						if (debug)
							System.out.println("got destroyed for "+defname);
						NSName nsname = EventTypeRegistry.current().resolve(defname);					
						SyncState syncState = SyncStateManager.current().getSyncState(nsname);
						if (null != syncState)
						{
							if (debug)
								System.out.println("  BrokerSynchronizer.handleTypeDefChange setDeletedOnBroker");
							// destroyed
							LocalizedMessage lm = new LocalizedMessage(SyncBundle.class, "7", null, defname.toString());
							Object lmo = lm.getLocalizedMessage(); //format the string before logging
							// Destroyed types are marked as deleted, not updated, and are logged
							// with the same message key as definition changes.
							syncState.setDeletedOnBroker();
							JournalLogger.log(3, 97, 7, new Object[]{lmo});
						}					
					}
				}
			}
		}

		catch (Exception ex) {
			// Any failure stops processing of the rest of the event, but true is still returned so
			// the event is not delivered again.
			Object[] errors = new Object[] { ex.toString() };
			JournalLogger.logError(3, 97, bundle .getString("8"), errors);
		}	
		return true;
	}




}
