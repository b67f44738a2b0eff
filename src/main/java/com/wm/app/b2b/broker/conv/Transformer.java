/*
 * Converts a document type (an NSRecord) between a plain record and a publishable one that carries
 * an event description, in whichever direction its current state calls for. Aliases of messaging
 * type are handled here for UM and DES; every other case goes to TransformerBroker. Making a
 * record publishable builds an event type name, attaches the description and an optional envelope
 * field, may compile a protobuf schema, then creates the UM channel and submits to the digital
 * event services. Reverting does the reverse and deletes the channel. A runtime configuration is
 * cached in a shared static field on the first transform call, and the name-based path saves the
 * record to the namespace and the package store afterwards.
 */
package com.wm.app.b2b.broker.conv;

import com.wm.app.b2b.broker.UMUtil;
import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.digital.event.services.DESUtil;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.DESConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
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
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.ProtobufUtil;

import java.io.IOException;

public class Transformer {
    /**
     * Name of the envelope field appended as the record's last field; transformToRecord later
     * removes the last field on that assumption.
     */
    static final String ENV_FIELD_NAME = "_env";
    static final NSName ENV_NSNAME = NSName.create("pub.publish:envelope");
    static final String IS_SUCCESSFUL = "isSuccessful";
    /**
     * Cached runtime configuration; transform fills it on first use and then reuses it, and since
     * it is public and static, a value set elsewhere is used instead.
     */
    public static RuntimeConfiguration rt;
    /**
     * Prefix for event type names of connected aliases; names that already start with it or with
     * the offline prefix pass through genEventTypeName unchanged.
     */
    public static final String WEBM_EVENT_DSCP_prefix="wm::is::";
    public static final String OFFLINE_prefix="wm::offline::";

    /**
     * Transforms the specified <code>NSRecord</code> for the given
     * namespace to a message broker event type.
     * 
     * @param ns the namespace the document type belongs to
     * @param name the qualified name of the document to be transformed
     * @param timeToLive the amount of time the event can stay on the queue
     * @param storageType the storage type of the event
     * @param isCascaded whether this document type is referenced by a cascading
     *                   document type or not
     * @param aliasName name of the connection alias to be used for publishing
     *			        (null, for default)
     * @return status/acknowledgment for transformation
     * @throws Exception transformation or synchronization failure
     */
    public static IData transform(Namespace ns, String name, int timeToLive,
                                  int storageType, boolean isCascaded, String aliasName)
        throws Exception 
    {
    	// Defaults to protocol buffer encoding and client validation both turned on.
    	return transform(ns, name, timeToLive, storageType, isCascaded, aliasName, true, true);
    }
    
    
    public static IData transform(Namespace ns, String name, int timeToLive,
            int storageType, boolean isCascaded)
    throws Exception {
    	// A null alias name makes the full overload use the default connection alias.
    	return transform(ns, name, timeToLive, storageType, isCascaded, null);
    }

    public static IData transform(Namespace ns, String name, int timeToLive,
            					  int storageType, boolean isCascaded, String aliasName, 
            					  boolean useProtoBuf, boolean clientValidation)
    throws Exception {
        
    	// Fetches the runtime configuration only when nothing is cached yet.
    	rt = ((rt!=null)? rt: DispatchFacade.getRuntimeConfiguration());
        String s;
        // An empty alias name counts as absent and falls back to the default alias, but the raw
        // aliasName (null or empty) is still the one passed on as the alias name for the event
        // description.
        if (aliasName != null && aliasName.length() >= 1) {
            s = aliasName;
        } else {
            s = rt.getDefaultConnectionAliasName();
        }
        
        // Stays null when no alias name can be resolved, which sends the work to the
        // TransformerBroker path.
        ConnectionAlias alias = null;
        if (s != null) {
            alias = rt.getConnectionAlias(s);
        }
        
        IData result = transformTo(ns,
                                   name,
                                   timeToLive,
                                   storageType,
                                   isCascaded,
                                   alias,
                                   aliasName,
                                   useProtoBuf,
                                   clientValidation);
        
        return result;
    }


    private static IData transformTo(Namespace ns, String name, int timeToLive,
                                     int storageType, boolean isCascaded, ConnectionAlias alias, String pdtAliasName, 
                                     boolean useProtoBuf, boolean clientValidation) 
    throws TypeCoderException, SyncException 
    {

        NSRecord record;
        try {
            // Any failure here, including a node that is not a record and fails the cast, is
            // reported as CANNOT_GET_RECORD for the given name.
            record = (NSRecord)ns.getNode(NSName.create(name));
        } catch (Exception e) {
            throw new TypeCoderException(ConverterExceptionBundle.class, 
                                         ConverterExceptionBundle.CANNOT_GET_RECORD,
                                         null, name);
        }
        
        IData result = transformTo(ns,
                                   record,
                                   timeToLive,
                                   storageType,
                                   isCascaded,
                                   alias,
                                   pdtAliasName,
                                   useProtoBuf,
                                   clientValidation);

        // Save the transformed record state.
        putNode(ns, record);
        
        return result;
    }


    /**
     * The direction is picked from the record's state: a publishable record is reverted to a plain
     * record, and any other record is made publishable.
     */
    public static IData transformTo(Namespace ns, NSRecord record, int timeToLive,
                                     int storageType, boolean isCascaded, ConnectionAlias alias, String pdtAliasName, 
                                     boolean useProtoBuf, boolean clientValidation) 
    throws TypeCoderException, SyncException 
    {

        IData result;

        if (record.isPublishable()) {
            // need to delete the PDT
            EventDescription ed = record.getEventDescription();
            if(ed!=null)
            {
            	// When reverting, the alias named in the record's own event description takes
            	// precedence over the caller's alias, provided it resolves; otherwise the caller's
            	// alias is used.
            	ConnectionAlias oldAlias = DispatchFacade.getRuntimeConfiguration().getConnectionAliasOrNull(ed.getConnectionAliasName());
            	if(oldAlias != null){
            		alias = oldAlias;
            	}
            }
        	// Only messaging-type aliases are reverted here; a null alias or any other type goes
        	// to the broker transformer.
        	if (alias != null && alias.isMessagingType())
            	result = transformToRecord(record, alias);
            else
            	result = TransformerBroker.transformToRecord(record, isCascaded);
        } else {
            if (alias != null && alias.isMessagingType()) {
                result = transformToEventDescription(ns,
                                                     record,
                                                     record.getNSName().getFullName(),
                                                     timeToLive,
                                                     storageType,
                                                     alias,
                                                     pdtAliasName,
                                                     useProtoBuf, 
                                                     clientValidation);
            } else {
                result = TransformerBroker.transformToEventDescription(ns,
                                                                       record,
                                                                       record.getNSName().getFullName(),
                                                                       timeToLive,
                                                                       storageType,
                                                                       isCascaded, 
                                                                       pdtAliasName, 
                                                                       clientValidation);
            }
        }
        
        return result;
    }
    
    /**
     * Plain delegation to the broker transformer, whatever alias is used.
     */
    public static IData transformToEventDescription(Namespace ns, NSRecord record, String name,
            int timeToLive, int storageType, boolean isCascaded, String aliasName, boolean clientValidation)
    throws TypeCoderException, SyncException 
    {
    	return TransformerBroker.transformToEventDescription(ns, record, name, timeToLive, storageType, isCascaded, aliasName, clientValidation);
    }

    public static IData transformRecordToUM(Namespace ns, 
    										NSRecord record, 
    										String name,
                                            int timeToLive, 
                                            int storageType, 
                                            UMConnectionAlias alias,
                                            String pdtAliasName, 
                                            boolean useProtoBuf, 
                                            boolean clientValidation)
    	throws TypeCoderException 
    {
    	// Resolves to the private overload that takes a ConnectionAlias, so a UM alias produces a
    	// prefixed event type name and a channel.
    	return transformToEventDescription(ns,
        		record, 
        		name, 
        		timeToLive, 
        		storageType, 
        		alias,
        		pdtAliasName, 
        		useProtoBuf, 
        		clientValidation);
    }

    /**
     * Builds the event type name for a UM alias. Example: "a.b:c" with isConnected true has two
     * separators, so the result has 5 + 2 = 7 characters and reads "wm::is::a::b::c"; with
     * isConnected false the name starts with "wm::offline::" instead.
     */
    public static Name genEventTypeName(String name, boolean isCascaded, boolean isConnected) {

        // Names that already carry a prefix are used as they are; otherwise
        // every ':' and '.' becomes "::" and a prefix is added.
        String etName;
        if (name.startsWith(WEBM_EVENT_DSCP_prefix) || name.startsWith(OFFLINE_prefix))
            etName = name;
        else {
            char[] sArray = name.toCharArray();
            int count = 0;
            for (int i = 0; i < sArray.length; i++) {
                if (sArray[i] == ':' || sArray[i] == '.')
                    count++;
            }
    
            // Each separator takes two slots, so the array grows by one slot per separator counted
            // above.
            char[] dArray = new char[sArray.length + count];
            int index =0;
            // index counts the separators written so far and shifts every later character right by
            // that many slots; for "a.b" the 'b' at j=2 lands at slot 3, after "a::".
            for (int j = 0; j < sArray.length; j++) {
                if(sArray[j] != ':' && sArray[j] != '.') {
                    dArray[j+index] = sArray[j];
                }
                else {
                    dArray[j+index] = ':';
                    dArray[j+index+1] = ':';
                    index++;
                }
            }
            etName = new String(dArray);
    
            // the prefix depends on whether the alias is connected
            if(isConnected)
            	etName = Strings.cat(WEBM_EVENT_DSCP_prefix, etName);
            else
            	etName = Strings.cat(OFFLINE_prefix, etName);
        }
        return Name.create(etName);
    }
    
    /**
     * Reverts a publishable document type to a plain document type.<BR>
     * <P>The order of processing is as follows.
     * <OL>
     * <LI>Transform the document type back to a plain record.</LI>
     * <LI>Delete the channel on the UM provider, for UM aliases.</LI>
     * <LI>Synchronize the record with the digital event services.</LI>
     * </OL>
     */
    private static IData transformToRecord(NSRecord record, ConnectionAlias alias)
    	throws TypeCoderException
    {
        // The description is read before transformToRecord clears it, because syncToUM needs it to
        // delete the channel.
        EventDescription ed = record.getEventDescription();
        transformToRecord(record);
        
        // Only UM aliases have a channel to delete; other messaging types just resynchronize with
        // the digital event services.
        if(alias.getType().equals(ConnectionAlias.TYPE.UM)) {
        	syncToUM(record, (UMConnectionAlias)alias, ed);
        }
        
        return syncToDES(record);
    }
    
    
    /**
     * Removes the event description from a document type.<BR>
     * <P>The order of processing is as follows.
     * <OL>
     * <LI>Destroy the sync state of the document type.</LI>
     * <LI>Remove Document type from Event Type Registry.</LI>
     * <LI>Clear the Event description of Document type.</LI>
     * <LI>Delete the last ('_env') field of Document Type.</LI>
     * </OL>
     */
    private static void transformToRecord(NSRecord record)
    	throws TypeCoderException
    {
        SyncStateManager.current().getSyncState(record.getNSName()).destroy();
        EventTypeRegistry.current().unregister(record);
        NSRecordUtil.transform(record, null);

        // Relies on the envelope being the last field, since transformToEventDescription appends
        // it after the existing fields.
        int fieldCount = record.getFieldCount();

        record.removeField(fieldCount-1);
    }


    /** 
     * Makes a Document Type publishable on a messaging connection alias.<BR>
     * <P>The order of processing is as follows.
     * <OL>
     * <LI>Build the event type name for the alias type.</LI>
     * <LI>Convert Document Type to Event Description and add the '_env' field.</LI>
     * <LI>Create the channel for UM aliases and synchronize with the digital event services.</LI>
     * </OL>
     */
    private static IData transformToEventDescription(Namespace ns, NSRecord record,
            String name, int timeToLive, int storageType, ConnectionAlias alias, 
            String pdtAliasName, boolean useProtoBuf, boolean clientValidation)
    	throws TypeCoderException
    {
    	// A null name falls back to the record's full namespace name.
    	if(name == null){
    		name = record.getNSName().getFullName();
    	}
    	Name eventTypeName;
    	// Protocol buffer encoding survives only for UM: DES and every other alias type force it
    	// off. For UM, the generated name is validated before the record changes.
    	switch(alias.getType()){
    	case DES:
    		eventTypeName = Name.create(DESUtil.encodeEventName(name, false));
    		useProtoBuf = false;
    		break;
    	case UM:
    		eventTypeName = genEventTypeName(name,  true, alias.isConnected());
    		TransformerBroker.validateEventTypeName(eventTypeName);
    		break;
    	default:
    		eventTypeName =  Name.create(name);
    		useProtoBuf = false;
    		break;
    	}
        // Logging and channel creation happen only for UM aliases; every alias type then goes
        // through syncToDES.
        EventDescription ed = transformToEventDescription(ns, record, eventTypeName, timeToLive, storageType, pdtAliasName, useProtoBuf, clientValidation);
        if(alias.getType().equals(ConnectionAlias.TYPE.UM)) {
        	JournalLogger.logInfo(112, 153, new String[]{pdtAliasName, record.getNSName().getFullName(), eventTypeName.toString(), (useProtoBuf ? "Protocol Buffer" : "IData")});
        	syncToUM(record, (UMConnectionAlias)alias, ed, eventTypeName);
        }
        
        return syncToDES(record);
    }

    /**
     * Convert Document Type Event Description.<BR>
     * <P>The order of processing is as follows.
     * <OL>
     * <LI>Generate Event Description.</LI>
     * <LI>Transform the Document Type with the Event Description.</LI>
     * <LI>Add the envelope (pub.publish:envelope) as the optional '_env' field.</LI>
     * </OL>
     */
    private static EventDescription transformToEventDescription(Namespace ns, NSRecord record, Name eventTypeName,
    		int timeToLive, int storageType, String pdtAliasName, boolean useProtoBuf, boolean clientValidation)
    throws TypeCoderException
	{

	    // Rejects a record that already has an envelope field, before the record is changed in any
	    // way.
	    if (record.getFieldByName(ENV_FIELD_NAME) != null) {
	        throw new TypeCoderException(ConverterExceptionBundle.class, 
	                                     ConverterExceptionBundle.ENV_FIELD_ALREADY_EXISTS,
	                                     null, record.getNSName().toString());
	    }
	    
        EventDescription ed = EventDescription.create(
    		pdtAliasName, 
    		eventTypeName,
            timeToLive,
            storageType,
            clientValidation);
       
        // The flag is set before NSRecordUtil.transform, so record.isUseProtoBuf() below reflects
        // it.
        ed.setUseProtoBuf(useProtoBuf);
        NSRecordUtil.transform(record, ed);
        
        try {
            // The envelope definition comes from the namespace under pub.publish:envelope and is
            // added by reference as an optional field.
            NSRecord envelope = (NSRecord) ns.getNode(ENV_NSNAME);
            NSRecordRef envRef = new NSRecordRef(ns, ENV_FIELD_NAME, envelope, 0);
            envRef.setOptional(true);
            record.addField(envRef);
            // The schema text is generated after the envelope was added, so the envelope field
            // takes part in it; compilation is skipped when no text is produced.
            if(record.isUseProtoBuf()){
	            String protobufString = ProtobufUtil.doctypeToProtobuf(record);
	            if(protobufString != null){
	            	ProtobufUtil.compileProto(record, protobufString, Server.getHomeDir());
	            }
            }
	        return ed;
	    } catch (Exception nse) {
            // By this point the record already carries the new event description, so a failure
            // here leaves it transformed but without a complete envelope or schema.
            throw new TypeCoderException(nse);
	    }

	}

    
    /**
     * Skipped entirely inside a microservices container. A record flagged for sync is always
     * submitted; any other publishable record is submitted only when the IS_DES_CONNECTION alias
     * exists, is enabled and the manager is initialized, and any failure on that branch is
     * ignored. Only a SyncException from the first branch becomes a TypeCoderException.
     */
    private static IData syncToDES(NSRecord record)
    throws TypeCoderException {
    	IData result = null;
        if (!Server.isMicroservicesContainer()){
	        try
	        {
	    		if (record.isSyncToDES())
	    		{
	    			result = DigitalEventManager.instance().submit(record, false);
	    		} else if (record.isPublishable()) {
	    			try
	    			{
	    				ConnectionAlias alias = DispatchFacade.getRuntimeConfiguration().getConnectionAlias("IS_DES_CONNECTION");
	    				if (alias != null && alias.isEnabled())
	    				{
	    					DigitalEventManager dem = DigitalEventManager.instance();
	    					if(dem.isInitialized())
	    					{
	    						result = dem.submit(record, false);
	    					}
	    				}
	    			}
	    			catch (Exception exx) { }
	    	    } 
	        }
	        catch (SyncException se)
	        {
	            throw new TypeCoderException(se);
	        }
    	}

        // With no submission result, the caller receives isSuccessful set to "true".
        if(result == null){
        	result = IDataFactory.create();
        	IDataCursor idc = result.getCursor();
        	IDataUtil.put(idc, IS_SUCCESSFUL, "true");
        }
        return result;
    }

    private static void syncToUM(NSRecord record, UMConnectionAlias alias, EventDescription ed)
    {
        // Looks up the record's sync state by name and passes it, with the earlier description, to
        // the channel deletion.
        SyncState syncStatus = SyncStateManager.current().getSyncState(record.getNSName());
        UMUtil.deleteOnProvider(ed, syncStatus, alias);
    }
    
    /**
     * For a connected alias, both outcomes of createChannel reset the sync state and differ only
     * in the message logged; a messaging failure marks the state as created on IS. A disconnected
     * alias logs a warning and marks the state the same way.
     */
    private static void syncToUM(NSRecord record, UMConnectionAlias alias, EventDescription ed, Name eventTypeName)
    {
        if (alias.isConnected())
        {
            try
            {
                if (alias.createChannel(ed))
                {
                	JournalLogger.logInfo(96, 153, new String[]{alias.formatChannelName(eventTypeName.toString()), alias.getName()});
                }
                else
                {
           			JournalLogger.logInfo(97, 153,new String[]{alias.formatChannelName(eventTypeName.toString()), alias.getName()});
                }
                
                SyncStateManager.current().getSyncState(record.getNSName()).reset();
            }
            catch (MessagingSubsystemException mse)
            {
                Server.logError(mse);
                JournalLogger.logError(98, 153, new String[]{alias.formatChannelName(eventTypeName.toString()), alias.getName(), mse.toString()});
                SyncStateManager.current().getSyncState(record.getNSName()).setCreatedOnIS();
            }
        }
        else
        {
        	JournalLogger.logWarning(99, 153, new String[]{alias.formatChannelName(eventTypeName.toString()), alias.getName()});
            SyncStateManager.current().getSyncState(record.getNSName()).setCreatedOnIS();
        }
    }


    /**
     * Puts the record into the in-memory namespace first, then writes it into the package store
     * under the key "record"; if the write fails with an IOException the namespace already holds
     * the record.
     */
    private static void putNode(Namespace ns, NSRecord record)
        throws TypeCoderException
    {
        ns.putNode(record);

        // write the record into the package's node.ndf
        NSName nsName = record.getNSName();
        com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) record.getPackage();
        Values val  = new Values();
        val.put("record", record.getValues());
        try {
            pkg.getStore().addToNode(nsName, "node.ndf", val);
        }
        catch (IOException ie) {
            throw new TypeCoderException(ie);
        }
    }
    
    /**
     * Rebinds a record to a changed event description. For UM and DES aliases (found from the
     * description's alias name) it works on a clone, so the passed description is not modified,
     * then re-registers and saves the record. Every other alias, and an unresolved one, goes to
     * the broker transformer, and the empty result is returned.
     */
    public static IData transformEventDescription(NSRecord record, String name, EventDescription ed,
    												SyncState syncState) 
        throws ServiceException 
    {
    	IData result = IDataFactory.create();
    	ConnectionAlias alias = DispatchFacade.getRuntimeConfiguration().getConnectionAliasOrNull(ed.getConnectionAliasName());
    	if (alias != null && (alias instanceof UMConnectionAlias || alias instanceof DESConnectionAlias))
    	{

    	    if(alias instanceof UMConnectionAlias) {
    	    	UMConnectionAlias uma = (UMConnectionAlias)alias;
    	    	EventDescription newED = (EventDescription)ed.clone();
    	    	// isConnected is passed as true here, so the name always gets the connected prefix
    	    	// whatever the alias's real state.
    	    	Name eventTypeName = Transformer.genEventTypeName(name, true, true);
    	    	newED.setBrokerEventTypeName(eventTypeName);
    	    	NSRecordUtil.transform(record, newED);
    	    	record.register();
    	    	// The target state is fetched before the old state is destroyed.
    	    	SyncState targetState = SyncStateManager.current().getSyncState(record.getNSName());
		    	syncState.destroy();

		    	if (uma.isConnected())
		    	{
		    		try
		    		{
		    			// Both outcomes of createChannel reset the target state; only the log call
		    			// differs.
		    			if (uma.createChannel(newED))	
		    			{
		    				targetState.reset();
		    				JournalLogger.log(96, 153, new String[]{uma.formatChannelName(eventTypeName.toString()), uma.getName()});
		    			}
		    			else
		    			{
		    				targetState.reset();
		    				JournalLogger.logDebugPlus(2, 97, 153, new String[]{uma.formatChannelName(eventTypeName.toString()), uma.getName()});
		    			} 
		    		} catch (MessagingSubsystemException mse) {
						// Unlike syncToUM, a channel failure here marks the state as deleted on
						// the broker.
						targetState.setDeletedOnBroker();
						Server.logError(mse);
						JournalLogger.logError(98, 153, new String[]{uma.formatChannelName(eventTypeName.toString()), uma.getName(), mse.toString()});
		    		}
		    	} 
		    	else 
		    	{
					// A disconnected alias leaves the state marked as created on IS, to be
					// synchronized later.
					targetState.setCreatedOnIS();
					JournalLogger.logWarning(99, 153, new String[]{uma.formatChannelName(eventTypeName.toString()), uma.getName()});		    		
		    	}
    	    } else if (alias instanceof DESConnectionAlias) {
    	    	DESConnectionAlias desa = (DESConnectionAlias)alias;
    	    	EventDescription newED = (EventDescription)ed.clone();
    	    	// DES names are encoded the same way as in transformToEventDescription, without a
    	    	// prefix.
    	    	Name eventTypeName = Name.create(DESUtil.encodeEventName(name, false));
    	    	newED.setBrokerEventTypeName(eventTypeName);
    	    	NSRecordUtil.transform(record, newED);
    	    	record.register();
    	    	try {
    	    		// Only the DES path replaces the result; the UM path returns the empty IData
    	    		// created at the start.
    	    		result = DigitalEventManager.instance().submit(record, false);
    	    	} catch (SyncException ex) {
    	    		throw new ServiceException("error changing record with new event description: " + ex.toString());
    	    	}
    	    }

    	    try {
    	    	// Saves into the current server namespace, not a caller-supplied one.
    	    	putNode(com.wm.app.b2b.server.ns.Namespace.current(), record);
    	    } catch (TypeCoderException tce) {
    	    	throw new ServiceException("error changing record with new event description: " + tce.toString());
    	    }
    	}
    	else
    	{
    		TransformerBroker.transformEventDescription(record, ed, syncState);
    	}
    	return result;
    }
}
