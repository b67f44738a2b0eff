package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerPacked;

import com.wm.app.b2b.broker.BrokerUtil;
import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.Namespace;
import com.wm.util.Name;
import com.wm.util.Strings;

/**
 * Helps convert data back and forth between
 * webMethods Broker and IS data structures.
 */

final class TransformerBroker {
	
    /**
     * Static helpers only; no instances are created.
     */
    private TransformerBroker() {} 

    /**
     * Transforms a webMethods Broker event type back to an IS document type.
     */
    static IData transformToRecord(NSRecord record, boolean isCascaded)
            throws TypeCoderException, SyncException {
        // Resolving the client can throw SyncException before any record is touched, so a failure
        // here leaves the record unchanged.
        BrokerAdminClient client = getClient();
        return transformToRecord(client, record, isCascaded);
    }
    
    /**
     * Transforms an IS document type to a webMethods Broker event type
     * and registers it with the specified name and attributes using the event administration
     * client. If storageType is not equal to PERSISTENT, persistence override
     * is set for the event type being transformed.
     */
    static IData transformToEventDescription(Namespace ns, NSRecord record, String name,
                    int timeToLive, int storageType, boolean isCascaded, String pdtAliasName, boolean clientValidation)
                throws TypeCoderException, SyncException {
        BrokerAdminClient client = getClient();
        // The clientValidation argument is passed on to the broker type definition.
        return transformToEventDescription(client, ns, record, name, timeToLive, storageType, isCascaded, pdtAliasName, clientValidation);
    }
    
     /**
      *	This method is called when a type has been successfully converted to a webMethods
      *	Broker event type def. It adds the event description to the record
      *	and updates the EventTypeRegistry.
      */
    static void transformEventDescription(NSRecord record, EventDescription ed, SyncState syncState){
        // A clone is stored so later changes to ed by the caller do not alter the description held
        // by the record.
        NSRecordUtil.transform(record, (EventDescription) ed.clone());
        
        // register
        record.register();  
	
		// move sync states
		SyncState targetState = SyncStateManager.current().getSyncState(record.getNSName());
		// Sync state is keyed by the record's NSName, so the state gathered under syncState is
		// copied to that key before the source is destroyed; destroying first would lose it.
		SyncStateManager.copy(syncState, targetState);
		syncState.destroy();
        
        //adds new event type name to local subscribe and publish list
        BrokerUtil.addToCanPublishList(ed.getBrokerEventTypeName().toString());
        // The event type becomes both publishable and subscribable locally as soon as it is
        // registered.
        BrokerUtil.addToCanSubscribeList(ed.getBrokerEventTypeName().toString());
    }
    
    /**
     * Validates the event type name.
     * Throws TypeCoderException if event type name is invalid.
     */
    static void validateEventTypeName(Name eventTypeName) throws TypeCoderException {
        try {
        	 // Broker naming rules are checked locally, with no call to the Broker, so this works
        	 // while offline.
        	 BrokerPacked.validateEventTypeName(eventTypeName.toString());
        }
        catch (BrokerException e){
			throw new TypeCoderException(ConverterExceptionBundle.class, 
			        ConverterExceptionBundle.INVALID_EVENTTYPE_NAME, "", eventTypeName.toString());
        }
    }


    /**
     * Transforms a webMethods Broker type to an IS document type.
     */
    private static IData transformToRecord(BrokerAdminClient client, NSRecord record, boolean isCascaded)
            throws TypeCoderException {

        // preconditions
        EventDescription ed = record.getEventDescription();
        // The name is read before the description is removed by the transform below, because
        // afterwards it can no longer be read from the record.
        Name eventTypeName = ed.getBrokerEventTypeName();  	
		SyncState syncStatus = SyncStateManager.current().getSyncState(record.getNSName());
		// The status is captured now because the state is reset and destroyed a few lines later;
		// the delete decision further down depends on this value.
		int status = syncStatus.getStatus();      
		
		// a type in state 5 is reset first when connected, so the update can go ahead
		if (status == 5 && isCascaded && isConnect()){
			// The status captured above is kept, so the later check on 5 still sees the state
			// before the reset.
			syncStatus.reset();  
		}

		// The sync state is dropped before unregistering, so the type no longer carries a Broker
		// sync status.
		SyncStateManager.current().getSyncState(record.getNSName()).destroy();
        // pre process for event type
        EventTypeRegistry.current().unregister(record);
 
        // transform event description to document type
        NSRecordUtil.transform(record, null);
        
        // post process remove _env 
        int fieldCount = record.getFieldCount();
        // This assumes _env is the last field, which holds when the envelope was added last by
        // transformToEventDescription. An empty record would give index -1 here.
        record.removeField(fieldCount-1);
           
        // the Broker event type is only deleted if the type was not in state 5
		if (status != 5 && isCascaded && isConnect()) {
	        // The Broker type is deleted only when connected and cascading; offline conversions
	        // leave the remote type in place.
	        deleteEventTypeDef(client, eventTypeName);
		}
			
		IData result = null;
			
		//submits the node to DES for synchronization if changes require a sync
		if (record.isSyncToDES()) {
			try {
				// The DES result, if any, becomes the return value instead of the plain success
				// marker.
				result = DigitalEventManager.instance().submit(record, false);
			} catch (SyncException ex2) {
				throw new TypeCoderException(ex2);
			}
		}
			
		//if the event was not submitted or synchronized, simply return a message indicating success
		if (result == null) {
			// When nothing is returned from DES, callers still get a non-null IData with
			// isSuccessful set to "true".
			result = IDataFactory.create();
			IDataCursor idc = result.getCursor();
			IDataUtil.put(idc,"isSuccessful", "true");
		}

        return result;
    }


    /**
     * Transforms an IS document type to a webMethods Broker event type
     * and registers it with the specified name and attributes using the event administration
     * client. If storageType is not equal to PERSISTENT, persistence override
     * is set for the event type being transformed. 
     */
    private static IData transformToEventDescription(Namespace ns, NSRecord record, String name,
            int timeToLive, int storageType, boolean isCascaded) throws TypeCoderException,SyncException {
            	// Passing null for pdtAliasName means no alias is set.
            	return transformToEventDescription(ns,  record,  name, 
            		 timeToLive,  storageType,  isCascaded,  null);
            }

    /**
	 * Transforms an IS document type to a webMethods Broker event type and
	 * registers it with the specified name and attributes using the event
	 * administration client. If storageType is not equal to PERSISTENT,
	 * persistence override is set for the event type being transformed.
	 */
	private static IData transformToEventDescription(Namespace ns,
			NSRecord record, String name, int timeToLive, int storageType,
			boolean isCascaded, String pdtAliasName)
			throws TypeCoderException, SyncException {
		// The overloads that take no client all default clientValidation to true.
		return transformToEventDescription(ns, record, name, 
	       		 timeToLive,  storageType,  isCascaded,  pdtAliasName, true); 
	      }
    
	private static IData transformToEventDescription(BrokerAdminClient client,
			Namespace ns, NSRecord record, String name, int timeToLive,
			int storageType, boolean isCascaded) 
			throws TypeCoderException {
		// The overloads that take a client also fill in null for the alias and true for
		// clientValidation.
		return transformToEventDescription(client, ns, record, name, timeToLive,
				storageType, isCascaded, null, true);
	}
    
    private static IData transformToEventDescription(BrokerAdminClient client, Namespace ns, NSRecord record, String name,
            int timeToLive, int storageType, boolean isCascaded, String pdtAliasName) 
            throws TypeCoderException {
    	return transformToEventDescription( client,  ns,  record,  name,
    			 timeToLive,  storageType,  isCascaded,  pdtAliasName, true);
    }

	private static IData transformToEventDescription(BrokerAdminClient client,
			Namespace ns, NSRecord record, String name, int timeToLive,
			int storageType, boolean isCascaded, String pdtAliasName, boolean clientValidation)
			throws TypeCoderException {

		IData result = null;

		// The generated name depends on whether the call is cascaded and connected, so the same
		// document name can map to different event type names online and offline.
		Name eventTypeName = Transformer.genEventTypeName(name, isCascaded,
				isConnect());

		// check if eventTypeName is valid
		try {
			// The name is checked before anything else so an invalid name fails before any Broker
			// or registry change is made.
			BrokerPacked.validateEventTypeName(eventTypeName.toString());
		} catch (BrokerException e) {
			throw new TypeCoderException(ConverterExceptionBundle.class,
					ConverterExceptionBundle.INVALID_EVENTTYPE_NAME, "",
					eventTypeName.toString());
		}

		// An existing _env field is rejected because one is appended below, and the reverse
		// transform removes only the last field.
		if (null != record.getFieldByName("_env")) {
			throw new TypeCoderException(ConverterExceptionBundle.class,
					ConverterExceptionBundle.ENV_FIELD_ALREADY_EXISTS, null,
					record.getNSName().toString());
		}

		// register event type
		if (isCascaded && isConnect()) {
			// While online, the Broker creates the type and the result returned here is passed
			// back to the caller. The sync state is then reset to reflect the Broker copy.
			result = BrokerUtil.creatEventTypeDef(ns, client, eventTypeName,
					record, timeToLive, storageType, pdtAliasName, clientValidation);
   			SyncStateManager.current().getSyncState(record.getNSName()).reset();
		} else {
			// if the generated event type already exits, add a _number 
			// at the end of the default name so it will not conflict
			eventTypeName = getOfflineETName(eventTypeName);
			EventDescription ed = EventDescription.create(pdtAliasName, eventTypeName, timeToLive,
					storageType, clientValidation);

			// add event type description to node
			NSRecordUtil.transform(record, ed);

			// register new broker event type
			record.register();
		}

		// ...add _env
		try {
			// The envelope node is looked up by Transformer.ENV_NSNAME. A missing or wrongly typed
			// node surfaces as a RuntimeException and is wrapped below.
			NSRecord envelope = (NSRecord) ns.getNode(Transformer.ENV_NSNAME);
			NSRecordRef envRef = new NSRecordRef(ns, "_env", envelope, 0);
			// The envelope is optional so documents without _env still validate.
			envRef.setOptional(true);
			// It is appended as the last field, which is the position the reverse transform
			// removes.
			record.addField(envRef);
		} catch (RuntimeException nse) {
			throw new TypeCoderException(nse);
		}

		// submits the node to DES for synchronization if changes require a sync
		if (record.isSyncToDES()) {
			try {
				// The DES result is discarded here, unlike in transformToRecord; only the Broker
				// creation result or the success marker is returned.
				DigitalEventManager.instance().submit(record, false);
			} catch (SyncException ex2) {
				throw new TypeCoderException(ex2);
			}
		}

		// if the event was not submitted or synchronized, simply return a
		// message indicating success
		if (result == null) {
			result = IDataFactory.create();
			IDataCursor idc = result.getCursor();
			IDataUtil.put(idc, "isSuccessful", "true");
		}

		return result;
	}
        
    
    /**
     * Delete a webMethods Broker event type based on the given client and event type name.
     * Adds the event type name to local subscribe and publish list and throws TypeCoderException
     * if client can not delete the event type.
     */
    private static void deleteEventTypeDef(BrokerAdminClient client, Name eventTypeName) 
            throws TypeCoderException {
        // The flag is true unless the lookup below throws, so any BrokerException from the lookup
        // counts as "not found" and is skipped silently.
        boolean foundEDT = true;
        String nameString = eventTypeName.toString();
        
        // Types not found for this client are skipped without reporting an error.

        try {
        	client.getEventAdminTypeDef(nameString);
        } catch (BrokerException ex) { // remote type not found
            foundEDT = false;
        }

        if (foundEDT) {
            try {
                String[] subscribedClientIds = client.getClientIdsWhichAreSubscribed(nameString);
                // The type is removed from the local lists only when no client subscribes to it;
                // the destroy call is made either way.
                if (subscribedClientIds==null || subscribedClientIds.length==0) {
                	//delete the event type name from local subscribe list and local publish list
                	BrokerUtil.deleteFromCanSubscribeList(nameString);
					BrokerUtil.deleteFromCanPublishList(nameString);                
                }
                // Passing false as the second argument asks the Broker not to force the destroy.
                client.destroyEventType(nameString, false);
            } catch (BrokerException e) {
            	// On failure the name is put back in both local lists, undoing the removal above
            	// so the local lists stay consistent with a type that still exists.
            	BrokerUtil.addToCanSubscribeList(nameString);
				BrokerUtil.addToCanPublishList(nameString);
            	throw new TypeCoderException(e);
            }
        }   
    }	
    
    /**
     * If offline mode, add a _number at the end of the generated event type 
     * name if the event type already exits so it will not conflict with other 
     * local event type or remote ones that will come later.
     */
    private static Name getOfflineETName(Name eventTypeName){
        EventTypeRegistry registry = EventTypeRegistry.current();
        Name tempName = eventTypeName;
        String typeNameString = eventTypeName.toString();
        NSName temp;
        // The counter starts at 1, so the first alternative is name_1. It always appends to the
        // base name rather than to the previous candidate, giving name_2 and not name_1_2.
        int surfix = 1;
        
        do {
            // The loop ends at the first name the registry cannot resolve; the base name itself is
            // returned if it is free.
            temp = registry.resolve(tempName);
            if (null != temp) {
                String tempNameString = Strings.cat(typeNameString, "_", String.valueOf(surfix));
                tempName = Name.create(tempNameString);
                surfix++;
            }
        } while (temp != null);
        
        return tempName;
    }
           
    
    /**
     * Returns the broker administration client main instance.
     */
    private static BrokerAdminClient getClient() throws SyncException {
        // Any SyncException from Converter propagates to the public entry points.
        return Converter.getClient();
    }


    /**
     * Helper to check if the broker server is connected.
     */
    private static boolean isConnect() {
        // A missing transport factory counts as disconnected.
        return BrokerSynchronizer.current().isConnect();
    }
}
