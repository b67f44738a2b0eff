/*
 * Keeps one shared manager that tracks three OSGi services (type factory, type repositories and
 * event routing) and hands type creation, storage, encoding and decoding of namespace document
 * records to a DESUtil helper built from two of those trackers. submit and pushEventType turn a
 * record into event types and store them, and submit also aligns the provider name, resets sync
 * state and re-registers triggers for publishable records bound to the DES alias. emitEvent
 * encodes IData into an Event, adds its type to the producer observer's interest list, then routes
 * it. instance() must run init before the delegating methods work, and close clears the singleton
 * so the next instance() call builds a new one.
 */
package com.wm.app.b2b.server.digital.event.services;

import com.zallador.events.Event;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.InterestList;
import com.zallador.events.type.EventType;
import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.is.osgi.OSGiServiceHelper;
import com.wm.app.b2b.broker.conv.RecordContext;
import com.wm.app.b2b.broker.conv.TypeCoderException;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.digital.event.services.resources.DigitalEventMessageBundle;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.des.EventObserver;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class DigitalEventManager {
	/**
	 * Shared manager; close sets it back to null, so the next instance() call creates and
	 * initializes a fresh one.
	 */
	private static DigitalEventManager instance;
	/**
	 * Static and set only when init gets as far as building DESUtil; submit and isInitialized test
	 * this field, and close leaves it set.
	 */
	private static DESUtil utilInstance;
	/**
	 * Debug check for journal facility 159, re-read on each putType, encode and decode call.
	 */
	static boolean debug = JournalLogger.isLogEnabledDebug(1, 159);

	public static final String WARNING = "warnings";
	public static final String WARNING_MSG = "warningMessage";
	public static final String WARNING_CODE = "warningCode";	
	public static final String DES_ALIAS_NAME = "IS_DES_CONNECTION";

	//From OSGI	
	private ServiceTracker typeFactoryTracker;
	private ServiceTracker repositoriesTracker;
	private ServiceTracker routingTracker;
	private ServiceReference eventRoutingServiceReference;
	private EventRouting eventRouting;
	/**
	 * Becomes true only after all three trackers are open, routing is fetched and DESUtil exists;
	 * createType, putType, encode and both decode methods refuse to work while it is false.
	 */
	private boolean initialized = false;
	private AnnotationTypeRepository annotationRepo;
	private TypeRepository typeRepo;
	
	//names of the event types already added to the producer observer's interest list
	private Set<String> producerStatusObserverSet = new HashSet<String>();
	EventObserver producerEventObserver = null;
	/**
	 * Returned by registering the observer with an empty type array, so it starts empty and only
	 * grows as events are emitted.
	 */
	InterestList interestList = null;

	/**
	 * Any failure in init is logged rather than thrown, so the returned manager can still be
	 * uninitialized.
	 */
	public static DigitalEventManager instance(){
		if (instance == null) {
			instance = new DigitalEventManager();
			instance.init();
		}
		return instance;
	}
	
	/**
	 * Trackers are opened before getService is called, since a tracker that is not open reports no
	 * service.
	 */
	private void init() {		
		try {
			typeFactoryTracker = new ServiceTracker(OSGiServiceHelper.getBundleContext(), "com.zallador.events.type.TypeFactory", null);
			typeFactoryTracker.open();
			repositoriesTracker = new ServiceTracker(OSGiServiceHelper.getBundleContext(), "com.zallador.events.type.repository.Repositories", null);
			repositoriesTracker.open();
			routingTracker = new ServiceTracker(OSGiServiceHelper.getBundleContext(), "com.zallador.events.routing.EventRouting", null);
			routingTracker.open();
			// ServiceTracker.getService returns null when no matching service is tracked at this
			// moment.
			eventRouting = (EventRouting)routingTracker.getService();
			utilInstance = new DESUtil(typeFactoryTracker, repositoriesTracker);
			initialized = true;
			JournalLogger.logInfo(1, 159);

			//register an observer for sent events; event types are added as they are emitted
			producerEventObserver = new EventObserver();
			// Runs after initialized is already true, so a failure here is logged while the type
			// and encoding methods stay usable.
			interestList = eventRouting.registerSendingObserver(producerEventObserver, new EventType[0]);
		}
		catch(Throwable t) {
			Server.logError(t);
			JournalLogger.logError(2, 159);
		}
	}
	
	/**
	 * Returns an empty IData for records that are neither publishable nor synced to DES; any
	 * failure, including the 9005 error when DESUtil is missing, reaches the caller as a
	 * SyncException.
	 */
	public IData submit(NSRecord nsrec, boolean debugFlag) throws SyncException {
		if(debugFlag)
			System.out.println("*** DESUtil.submit " + ( nsrec!=null ? nsrec.getNSName().getFullName() : "null") );
		IData data = IDataFactory.create();
		IDataCursor idc = data.getCursor();
		ArrayList<IData> warnings=new ArrayList<IData>();
		try{
			if( nsrec.isPublishable() || nsrec.isSyncToDES()) {
				if(utilInstance == null)				
					throw new ServerException(DigitalEventMessageBundle.class,"9005", "", nsrec.getNSName().getFullName());
				String nsName = nsrec.getNSName().getFullName();
				EventType[] events=utilInstance.createType(nsName, nsrec, false, warnings);
				utilInstance.putType(events);
				if ( nsrec.isPublishable() ) {
					EventDescription ed=nsrec.getEventDescription();
					if ( ed != null ) {
						String aliasName = ed.getConnectionAliasName();
						// The provider-name and trigger work happens only when the record's
						// connection alias is exactly IS_DES_CONNECTION; other aliases just get
						// their types stored.
						if ( aliasName != null && aliasName.equals(DES_ALIAS_NAME) ) {
							ConnectionAlias alias = DispatchFacade.getRuntimeConfiguration().getConnectionAlias(DES_ALIAS_NAME);
							// A null alias falls through to the success branch; only an alias that
							// exists and is disabled produces the not-connected result, which
							// replaces the result built so far.
							if ( alias != null && !alias.isEnabled() ) {
								data = reportNotConnect( nsName );
								idc = data.getCursor();
							}
							else {
								// Called for its renaming side effect; the returned IData is not
								// used.
								setTypeDef(nsrec);
								//clear existing pending status
								SyncStateManager.current().getSyncState(nsrec.getNSName()).reset();	
								IDataUtil.put(idc, "successfulPDTs", new String[]{nsName});
								TriggerManager.getDefault().reregisterAssociatedTriggers(nsrec.getNSName().getFullName());			
							}
						}
					}
				}
				if (warnings.size() > 0){
					// Moves the cursor to the end so the warnings key is added after the keys
					// already present.
					idc.last();
					IDataUtil.put(idc, WARNING, warnings.toArray(new IData[warnings.size()]));	
				}
				// Keeps a "false" already put by reportNotConnect; for example a disabled alias
				// yields isSuccessful "false" plus any warnings, while the connected path gets
				// "true".
				if ( !idc.first("isSuccessful") ) {
					IDataUtil.put(idc, "isSuccessful", "true");					
				}
			}
		} catch(Exception ex){
			throw new SyncException(ex);
		}
		return data;
	}

	/**
	 * Returns null when type creation produced no warnings, otherwise the warning list; a missing
	 * or non-record node fails with error 9004.
	 */
	public static ArrayList<IData> pushEventType(String nsName) throws ServerException {		
		DigitalEventManager deMgr = DigitalEventManager.instance();			
		Namespace ns = Namespace.current();
		ArrayList<IData> warnings=new ArrayList<IData>();
		NSName nsn=NSName.create(nsName);	
		NSNode node=ns.getNode(nsn);		
		if(node == null || !(node instanceof NSRecord))			
			throw new ServerException(DigitalEventMessageBundle.class,"9004", "", nsName);			
		NSRecord nsr=(NSRecord)node;
		// createType throws 9005 if the manager is uninitialized; putType errors, including
		// Errors, are wrapped in ServerException.
		EventType[] types = deMgr.createType (nsName, nsr, false, warnings);
		try {
			deMgr.putType(types);
		} catch (Throwable ex) {
			throw new ServerException(ex);
		}
		if(warnings.isEmpty())
			return null;
		else
			return warnings;
	}
	
	/**
	 * The named node is cast to NSRecord, so a node of another kind fails and is wrapped like any
	 * other exception.
	 */
	public static void emitEvent(String documentTypeName, IData data, boolean blocking) throws ServerException {
		Event event 	= null;
		NSNode nsr		= null;
		EventRouting eventRouting = null;
		try {									
			DigitalEventManager dem = DigitalEventManager.instance();
			eventRouting = dem.getEventRoutingInstance();				
			nsr	= Namespace.current().getNode(NSName.create(documentTypeName));					
			event  = dem.encode ( (NSRecord) nsr, data );
			//register before emitting so the status is reported even if emit throws
			dem.registerProducerStatusObserver(event);

			// blocking chooses EventRouting.emit, otherwise tryEmit.
			if (blocking)			
				eventRouting.emit(event);
			else
				eventRouting.tryEmit(event);
		} catch (EventRoutingException ex) {
			throw new ServerException( ex);
		}catch(Exception ex){
			throw new ServerException(ex);
		}			
	}

	public EventType[] createType(String nsName, NSRecord nsr, boolean inLine, ArrayList<IData> warnings) throws ServerException {
		if(!initialized)
			throw new ServerException(DigitalEventMessageBundle.class,"9005", "", nsName);			
		return  utilInstance.createType (nsName, nsr, inLine, warnings);
	}
	
	public void putType( EventType[] eventTypes ) throws Exception {		
    	// Refreshes the debug flag so logging changes take effect without a restart.
    	debug = JournalLogger.isLogEnabledDebug(1, 159);
		if(!initialized)
			throw new ServerException(DigitalEventMessageBundle.class,"159.2", "");
		utilInstance.putType(eventTypes);
	}	    
   
	public Event encode(NSRecord nsr, IData data) throws Exception {
    	debug = JournalLogger.isLogEnabledDebug(1, 159);
		if(!initialized)
		    throw new ServerException(DigitalEventMessageBundle.class,"159.2", "");
		return utilInstance.encode(nsr, data);
	}	

	/**
	 * The unsynchronized contains check skips the lock once a type is known; inside the lock, add
	 * returns false if another thread added the name first, so each type name reaches the interest
	 * list once.
	 */
	public void registerProducerStatusObserver(Event event) throws EventRoutingException{
		String name = event.getTypeDefinition().getFullyQualifiedName();
		if(!producerStatusObserverSet.contains(name)){
			synchronized(producerStatusObserverSet) {
				if(producerStatusObserverSet.add(name)){
					interestList.addEventTypes(new EventType[]{event.getTypeDefinition()});
				}
			}
		}
	}

	//decodes the event while ignoring the IS-specific data
	public IData decodeIgnoreISData(Event event, NSRecord nsr) throws Exception {
    	// Passes true as the third argument to DESUtil.decode; the plain decode below uses the
    	// two-argument form.
    	debug = JournalLogger.isLogEnabledDebug(1, 159);
		if(!initialized)
			throw new ServerException(DigitalEventMessageBundle.class,"159.2","");
		return utilInstance.decode(event, nsr, true);
	}

	public IData decode(Event event, NSRecord nsr) throws Exception {
    	debug = JournalLogger.isLogEnabledDebug(1, 159);
		if(!initialized)
			throw new ServerException(DigitalEventMessageBundle.class,"159.2","");
		return utilInstance.decode(event, nsr);
	}
	
	/**
	 * Each tracker is closed only if init created it.
	 */
	public void close(){
		if(typeFactoryTracker != null)
			typeFactoryTracker.close();			
		if(repositoriesTracker != null)
			repositoriesTracker.close();
		if(routingTracker != null)
			routingTracker.close();
		eventRouting = null;
		instance = null;
		initialized = false;
	}
	
	public EventRouting getEventRoutingInstance(){
		return eventRouting;
	}

	/**
	 * Returns null when no Repositories service is tracked; the repository found is also kept in
	 * typeRepo.
	 */
	public EventType getUniqueEventType(String typeName) throws RepositoryException{
		EventType type = null;
		Repositories repositories = (Repositories)repositoriesTracker.getService();
			if(repositories != null){
				typeRepo = repositories.getTypeRepository();
				type = typeRepo.getUniqueEventType(typeName);
		}
		return type;
	}	
	
	/**
	 * Compares the record's broker event type name with DESUtil.encodeEventName of the record
	 * name; when they already match nothing changes, otherwise the record is renamed and saved.
	 * The result is the packaged output of a new RecordContext.
	 */
	private static IData setTypeDef( NSRecord nsrec) throws SyncException
	{
		Namespace ns = Namespace.current();
	   	boolean nameChanged = false;
		String name_string;
		String recName;
		String formattedRecName;
			       			
		try {
			EventDescription ed = nsrec.getEventDescription();
			Name name = ed.getBrokerEventTypeName();			
			name_string = name.toString(); 
			recName = nsrec.getNSName().getFullName();
			formattedRecName = DESUtil.encodeEventName(recName, false);
			if (!name_string.equals(formattedRecName)) {
				name_string = formattedRecName;
				nameChanged = true;
				JournalLogger.logInfo(998, 153, "Renaming provider definition for document type " + recName + ". Note: the document type name and its provider definition must match when connecting to DES.");
			}
			if ( nameChanged ) {
 				// Unregistering happens while the event description still carries the old name,
 				// before the new one is set.
 				EventTypeRegistry.current().unregister(nsrec);
				name = Name.create(name_string);
				ed.setBrokerEventTypeName(name);
				putNode( ns, nsrec);
			}
			RecordContext context = new RecordContext();
			IData data = context.packageResult();
			return data;
		} catch(Exception ex){
			throw new SyncException(ex);
		}
	}

	/**
	 * Updates the namespace in memory first, then writes the record's values under the key
	 * "record" into node.ndf in the package store; an IOException becomes a TypeCoderException
	 * after the namespace is already updated.
	 */
	public static void putNode( Namespace ns, NSRecord record ) throws TypeCoderException
	{
    	ns.putNode( record );
		NSName nsName = record.getNSName();
		com.wm.app.b2b.server.Package pkg =
			 (com.wm.app.b2b.server.Package) record.getPackage();
		Values val = new Values();
                    val.put( "record", record.getValues() );
		try {
		    pkg.getStore().addToNode( nsName, "node.ndf", val );
		} catch( IOException e ) {
		    throw new TypeCoderException( e );
		}
	}

	/**
	 * Builds the failure result: the record name under unsuccessfulPDTs, one errors entry holding
	 * SyncBundle message 16 in the caller's locale, and isSuccessful "false".
	 */
	private static IData reportNotConnect( String nsName ) {
		IData badResult = IDataFactory.create();
		String[]badNode = new String[1];
		badNode[0]=nsName;
		IDataCursor bdc = badResult.getCursor();
		IDataUtil.put(bdc, "unsuccessfulPDTs", badNode);
		LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, "16", null);		
		IData errorMsg = IDataFactory.create();
		IDataCursor idc = errorMsg.getCursor();
		IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));
		IData[] ierrors = new IData[1];
		ierrors[0]=errorMsg;
		IDataUtil.put(bdc, "errors", ierrors); 	
		IDataUtil.put(bdc, "isSuccessful", "false");		
		return badResult;
	}

	/**
	 * Tests utilInstance rather than the initialized flag.
	 */
	public boolean isInitialized() {
		return utilInstance != null;
	}	
}
