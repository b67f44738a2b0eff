/*
 * Validates the field names of publishable document types against protobuf naming rules, and
 * creates, updates or deletes their Universal Messaging channels. Results go back as IData
 * pipelines with keys such as successfulPDTs, unsuccessfulPDTs, errors, warnings and
 * additionalErrors. submit walks the record tree through validateInternal, then calls setTypeDef,
 * which may rename the provider definition and persist it through putNode before creating the
 * channel. checkAndSyncInternalDocs resolves names to records and passes them to syncPRTDocs.
 * syncPRTDocs updates the protobuf descriptors of existing channels and sends records whose
 * channel is missing to BrokerUtil.submitMany. deleteOnProvider destroys the record's sync state
 * and then removes its channel.
 */
package com.wm.app.b2b.broker;

import com.pcbsys.nirvana.client.ProtobufDescriptor;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.wm.app.b2b.broker.conv.EventTypeDefContext;
import com.wm.app.b2b.broker.conv.RecordContext;
import com.wm.app.b2b.broker.conv.Transformer;
import com.wm.app.b2b.broker.conv.TypeCoderException;
import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.ProtobufUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Utility to support UM admin functions
 *
 */
public class UMUtil {

    /**
     * Validates the document type's field names and creates its channel on UM.
     *
     * @param nsrec the publishable document type
     * @param debugFlag print a trace line when true
     * @param alias the UM connection alias
     * @return the result pipeline, or null if the document type is not publishable
     */
    public static IData submit(NSRecord nsrec, boolean debugFlag, UMConnectionAlias alias) throws SyncException,TypeCoderException {
        // The trace line goes to standard output rather than the journal log.
        if(debugFlag){
        System.out.println("*** UMUtil.submit "+(nsrec != null ? nsrec.getNSName().getFullName() : "null"));
        }
        EventTypeDefContext context = new EventTypeDefContext();
        ArrayList<NSRecord> visited = new ArrayList<NSRecord>();
        IData data=null;
        // A document type that is not publishable skips every step, and the method returns null.
        if (nsrec.isPublishable()) {
            String nsName = nsrec.getNSName().getFullName();
            // Field-name validation happens only when protobuf encoding is enabled for the record.
            // The channel is still created either way.
            if (!nsrec.isDisableProtoBuf()) {
                NSField[] fields = nsrec.getFields();
                for (NSField field : fields) {
                    // A field gets at most one warning: an invalid protobuf name takes precedence
                    // over the duplicate check.
                    if (!ProtobufUtil.isValidPbName(field.getName())) {
                        // Write warning
                        String names[] = { field.getName(), nsName };
                        context.addWarning("typeCoder002", new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.INVALID_FIELD_NAME_UM, null, names));
                    } else if (ProtobufUtil.isDuplicateField(nsrec,field.getName())) {
                        // Write warning
                        String names[] = { field.getName(), nsName };
                        context.addWarning("typeCoder001", new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.FOUND_DUP_RECORD_NAME_UM, null, names));
                    }
                    // Process if record type, we then need to get the deeper hierarchy and test
                    if (field instanceof NSRecord) {
                        // Nested records are checked recursively, with a colon-joined path such as
                        // "a:Doc:child" that identifies the field in warnings. The shared visited
                        // list keeps each record from being walked twice.
                        validateInternal(context, nsName + ":" + field.getName(), (NSRecord) field, visited);
                        visited.add(nsrec); // We have visited the reachable hierarchy
                    }
                }
            }
            // Allows for no connection...
            if (!alias.isConnected()) {
                // Allows for not connected case...
               data = reportNotConnect(nsName);
            }else {
                data = setTypeDef(nsrec, alias);
                // The sync state is reset only after the channel is created successfully. If
                // setTypeDef throws a SyncException, the state is left as it was.
                SyncStateManager.current().getSyncState(nsrec.getNSName()).reset();
                // Record the successful document type in the result
                IDataCursor idc = data.getCursor();
                IDataUtil.put(idc, "successfulPDTs", new String[] { nsName });
                // Triggers tied to this document type are reregistered so that they pick up the
                // newly created channel.
                TriggerManager.getDefault().reregisterAssociatedTriggers(nsrec.getNSName().getFullName());
            }
            IDataCursor idc = data.getCursor();
            // Warnings are added after the existing entries in both the connected and the
            // not-connected result.
            idc.last();
            IDataUtil.put(idc, "warnings", context.getWarnings());
        }
        return data;
    }

    /**
     * Recursive check of a nested record's fields. It adds the same warnings as submit and relies
     * on the visited list to stop on cycles and on records shared by several fields.
     */
    private static void validateInternal(EventTypeDefContext context, String nsname, NSRecord nsr, ArrayList<NSRecord> visited) {
        if (visited.contains(nsr)) {
            return;
        }
        visited.add(nsr);
        // Need to get actual record
        if (nsr instanceof NSRecordRef) {
            NSRecord nsrRef = ((NSRecordRef) nsr).getNSRecord();
            if (visited.contains(nsrRef)) {
                return;
            }
            visited.add(nsr);
        }

        NSField[] fields = nsr.getFields();
        for (NSField field : fields) {
            if (!ProtobufUtil.isValidPbName(field.getName())) {
                // Write warning
                String names[] = { field.getName(), nsname };
                context.addWarning("typeCoder002", new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.INVALID_FIELD_NAME_UM, null, names));
            } else if (ProtobufUtil.isDuplicateField(nsr,field.getName())) {
                // Write warning
                String names[] = { field.getName(), nsname };
                context.addWarning("typeCoder001", new LocalizedMessage(ConverterExceptionBundle.class, ConverterExceptionBundle.FOUND_DUP_RECORD_NAME_UM, null, names));
            }
            if (field instanceof NSRecord) {
                validateInternal(context, nsname + ":" + field.getName(), (NSRecord) field, visited);
            }
        }
    }

    /**
     * Any failure here is wrapped in a SyncException, so submit sees one exception type for
     * naming, persistence and channel creation.
     */
    private static IData setTypeDef(NSRecord nsrec, UMConnectionAlias alias) throws SyncException {
        Namespace ns = Namespace.current();
        boolean nameChanged = false;
        try {
            EventDescription ed = nsrec.getEventDescription();
            Name name = ed.getBrokerEventTypeName();
            String name_string = name.toString();
            // The prefix "wm::offline::" is 13 characters long, so "wm::offline::a::Doc" becomes
            // "wm::is::a::Doc".
            if (name_string.startsWith("wm::offline::")) {
                // Change it back to a non-offline name
                name_string = Strings.cat("wm::is::", name_string.substring(13));
                nameChanged = true;
            }
            String recName = nsrec.getNSName().getFullName();
            String formattedRecName = Transformer.genEventTypeName(recName, true, true).toString();
            // The provider definition name must match the transformed document type name
            if (!name_string.equals(formattedRecName)) {
                name_string = formattedRecName;
                nameChanged = true;
                JournalLogger.logInfo(998, 153, "Renaming provider definition for document type " + recName + ". Note: the document type name and its provider definition must match when connecting to UM.");
            }
            // The record is taken out of the event type registry before its name changes. The
            // renamed definition is then saved to the namespace and the package store, so the new
            // name outlives a restart.
            if (nameChanged) {
                EventTypeRegistry.current().unregister(nsrec);
                name = Name.create(name_string);
                ed.setBrokerEventTypeName(name);
                putNode(ns, nsrec);
            }
            // The channel is created from the possibly renamed event description, so its name
            // follows the corrected provider definition.
            alias.createChannel(ed);
           
            reregisterTriggers(nsrec);
            // Setup context
            RecordContext context = new RecordContext();            
            // The result is a freshly packaged pipeline, and submit adds the success and warning
            // entries to it.
            IData data = context.packageResult();
            return data;
        } catch (Exception ex) {
            throw new SyncException(ex);
        }
    }

    /**
     * Puts the record into the in-memory namespace, then writes its values under the key "record"
     * into the package's node.ndf file. A write failure becomes a TypeCoderException after the
     * namespace has already been updated.
     */
    public static void putNode(Namespace ns, NSRecord record) throws TypeCoderException {
        // Update
        ns.putNode(record);

        NSName nsName = record.getNSName();
        com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) record.getPackage();
        Values val = new Values();
        val.put("record", record.getValues());
        try {
            pkg.getStore().addToNode(nsName, "node.ndf", val);
        } catch (IOException ex) {
            throw new TypeCoderException(ex);
        }
    }

    private static void reregisterTriggers(NSRecord record) {

    }

    /**
     * Builds a result that lists the given name under unsuccessfulPDTs, with a single errors entry
     * that holds SyncBundle message "16" in the caller's locale.
     */
    private static IData reportNotConnect(String nsName) {
        IData badResult = IDataFactory.create();
        // Since error and spec differ here we do the feedback directly
        String[] badNode = { nsName };
        IDataCursor bdc = badResult.getCursor();
        IDataUtil.put(bdc, "unsuccessfulPDTs", badNode);
        LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, "16", null);
        IData errorMsg = IDataFactory.create();
        IDataCursor idc = errorMsg.getCursor();
        IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));
        IData[] ierrors = { errorMsg };
        IDataUtil.put(bdc, "errors", ierrors);
        // Generally, if we had success and failure, failure takes precedent.
        IDataUtil.put(idc, "isSuccessful", "false");
        return badResult;
    }

    public static void deleteOnProvider(NSRecord record, UMConnectionAlias alias) {
        EventDescription ed = record.getEventDescription();
        // Looks up the record's sync state by namespace name and hands it to the overload, which
        // may receive null if none exists.
        SyncState syncStatus = SyncStateManager.current().getSyncState(record.getNSName());
        deleteOnProvider(ed, syncStatus, alias);
    }

    /**
     * The sync state is destroyed before any channel work, so it is gone whether the deletion
     * succeeds, fails or is skipped.
     */
    public static void deleteOnProvider(EventDescription ed, SyncState syncStatus, UMConnectionAlias alias) {
        // Destroy sync status
        int status = -1;
        if (syncStatus != null) {
            status = syncStatus.getStatus();
            syncStatus.destroy();
        }
        // A missing sync state leaves status at -1, so deletion goes ahead. A state whose status
        // is 5 skips all channel work and logging.
        if (status != 5) {
            // When the client prefix is shared, the channel is left in place and only an
            // informational entry is logged.
            if (alias.isClientPrefixShared()) {
                // Should be inert here...
                JournalLogger.logInfo(107, 153);
            } else if (alias.isConnected()) {
                try {
                    // A false return means the channel was not deleted and is logged as a warning.
                    // Exceptions are logged and not rethrown, so callers never see a failure from
                    // this method.
                    if (alias.deleteChannel(ed)) {
                        JournalLogger.logInfo(100, 153, new String[] { alias.formatChannelName(ed.getBrokerEventTypeName().toString()), alias.getName() });
                    } else {
                        JournalLogger.logWarning(103, 153, new String[] { alias.formatChannelName(ed.getBrokerEventTypeName().toString()), alias.getName() });
                    }
                } catch (MessagingSubsystemException e) {
                    // Strange, but need to record it for perspective
                    Server.logError(e);
                    JournalLogger.logWarning(101, 153, new String[] { alias.formatChannelName(ed.getBrokerEventTypeName().toString()), alias.getName(), e.toString() });
                }
            } else {
                JournalLogger.logInfo(102, 153, new String[] { alias.formatChannelName(ed.getBrokerEventTypeName().toString()), alias.getName() });
            }
        }
    }

    /**
     * For Provider Runtime Tab, this syncs only the updated node(s) attempting to avoid destroy and recreate
     * of channel on Universal Messaging
     *
     * @param nsRecs
     * @return
     * @throws MessagingSubsystemException
     */
    public static IData syncPRTDocs(NSRecord[] nsRecs) throws MessagingSubsystemException {
        RuntimeConfiguration rtc = null;
        try {
            // With no runtime configuration, the method returns an empty result without an
            // additionalErrors key.
            rtc = DispatchFacade.getRuntimeConfigurationIfNotNull();
        } catch (CommException e) {
            throw new MessagingSubsystemException(e);
        }
        IData results = IDataFactory.create();
        if (rtc != null) {
            ConnectionAlias alias = rtc.getDefaultConnectionAlias();
            if (alias != null) {
                // Only a connected UM alias goes on. Other alias types, or no alias at all, return
                // the empty result. A disconnected UM alias returns the not-connected report, with
                // an empty name in unsuccessfulPDTs.
                if (alias.getType().equals(ConnectionAlias.TYPE.UM)) {
                    // Now if not connected report not connected
                    if (!alias.isConnected()) {
                        return reportNotConnect("");
                    }
                } else {
                    // Not UM type alias, then we cannot handle
                    return results;
                }
            } else {
                // No connection alias, so we cannot handle
                return results;
            }
            // Now we have a UM connection alias
            List<String> docsTobeSynced = new ArrayList<String>();
            List<Exception> errors = new ArrayList<Exception>();

            for (NSRecord nsRecord : nsRecs) {
                if (nsRecord.isPublishable()) {
                    try {
                        // Get the channel (the entry point to channel)
                        String formattedChannelName = formatChannelString(nsRecord);
                        // The lookup throws a MessagingSubsystemException when the channel is
                        // missing. The catch below treats a cause of nChannelNotFoundException as
                        // "needs a full sync".
                        nChannel channel = ((UMConnectionAlias) alias).lookupChannel(formattedChannelName);
                        if (nsRecord.isProtobuf()) {
                            byte[] bytes = nsRecord.getProtoBufDescriptorBytes();
                            if (bytes != null) {
                                byte[][] recordProtobufDesc = new byte[1][bytes.length];

                                recordProtobufDesc[0] = bytes;

                                byte[][] protobufDesc = channel.getChannelAttributes().getProtobufDescriptorSets();
                                // Only update the channel when an installed definition differs in content
                                if (protobufDesc != null && !Arrays.equals(protobufDesc[0], recordProtobufDesc[0])) {
                                    debug("Updating Protobuf Definition for channel: " + formattedChannelName);

                                    ProtobufDescriptor descriptor = new ProtobufDescriptor(formattedChannelName, bytes);
                                    channel.updateProtobufDefinitions(Arrays.asList(descriptor));
                                }
                            }
                        }
                    } catch (MessagingSubsystemException ex) {
                        // Missing channels are collected and created together later. Any other
                        // failure is kept as an error, and the loop moves on to the remaining
                        // records.
                        if (ex.getCause() instanceof nChannelNotFoundException) {
                            // channel does no exist
                            docsTobeSynced.add(nsRecord.getNSName().getFullName());
                        } else {
                            errors.add(new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, new String[] { "error whie syncing document: " + nsRecord.getNSName().getFullName(), ex.toString() }));
                        }
                    } catch (Exception ex) {
                        errors.add(new MessagingSubsystemException(MessagingBundle.UM_ADMIN_OP_FAILED, new String[] { "error whie syncing document: " + nsRecord.getNSName().getFullName(), ex.toString() }));
                    }
                }
            }
            List<String> additionalErrors = new ArrayList<String>();
            if (!docsTobeSynced.isEmpty()) {
                debug("Syncing documents: " + docsTobeSynced);
                // When any channel was missing, the result from submitMany replaces the empty
                // result, so its successfulPDTs and errors are what the caller sees.
                results = BrokerUtil.submitMany(docsTobeSynced.toArray(new String[0]), TypeSynchronizer.verbose());
            }
            // Collected errors are reported only as message strings under additionalErrors, and
            // each is also written to the error log.
            for (Exception ex : errors) {
                additionalErrors.add(ex.getMessage());
                JournalLogger.logError(999, 153, "UMUtil#syncPRTDocs: " + ex);
            }
            IDataUtil.put(results.getCursor(), "additionalErrors", additionalErrors.toArray(new String[0]));
        }
        return results;
    }

    /**
     * A convenient method for UI
     *
     * @param recordNSNames
     * @return
     * @throws MessagingSubsystemException
     */
    public static IData checkAndSyncInternalDocs(String[] recordNSNames) throws MessagingSubsystemException {
        Namespace ns = Namespace.current();
        List<NSRecord> docsToBeSynced = new ArrayList<NSRecord>();
        List<IData> errorMessages = new ArrayList<IData>();
        List<String> unSuccessNodes = new ArrayList<String>();

        // Each name ends up either in the list to sync or with a SyncBundle error: "21" when no
        // node exists, "22" when the node is not a record, and "23" when the record is not
        // publishable.
        for (String nsName : recordNSNames) {
            LocalizedMessage errMsg = null;
            NSNode node = ns.getNode(NSName.create(nsName));
            String syncBundle = "com.wm.app.b2b.broker.sync.resources.SyncBundle";
            if (node == null) {
                errMsg = new LocalizedMessage(syncBundle, "21", nsName, null);
            } else if (!node.getNodeTypeObj().equals(NSRecord.TYPE)) {
                errMsg = new LocalizedMessage(syncBundle, "22", nsName, null);
            } else if (!((NSRecord) node).isPublishable()) {
                errMsg = new LocalizedMessage(syncBundle, "23", nsName, null);
            } else {
                docsToBeSynced.add((NSRecord) node);
            }
            if (errMsg != null) {
                addError(errorMessages, errMsg);
                unSuccessNodes.add(nsName);
            }
        }
        // syncPRTDocs is called even when every name failed the checks. An empty array still
        // yields the connection checks and an empty additionalErrors list.
        IData result = syncPRTDocs(docsToBeSynced.toArray(new NSRecord[0]));
        if (result == null) {
            result = IDataFactory.create();
        }
        IDataCursor idc = result.getCursor();
        if (!errorMessages.isEmpty()) {
            // Errors found locally come first, followed by any errors the sync returned. A missing
            // errors key counts as an empty array.
            errorMessages.addAll(Arrays.asList((IData[]) ArrayUtils.nullToEmpty(IDataUtil.getIDataArray(idc, "errors"), IData[].class)));
            IDataUtil.put(idc, "errors", errorMessages.toArray(new IData[0]));
        }
        if (!unSuccessNodes.isEmpty()) {
            // Names that failed locally are merged ahead of the sync's own unsuccessfulPDTs in the
            // same way.
            unSuccessNodes.addAll(Arrays.asList(org.apache.commons.lang.ArrayUtils.nullToEmpty(IDataUtil.getStringArray(idc, "unsuccessfulPDTs"))));
            IDataUtil.put(idc, "unsuccessfulPDTs", unSuccessNodes.toArray(new String[0]));
        }
        return result;
    }

    /**
     * Wraps a localized message into an entry with a single errorMessage key, using the invoking
     * user's locale, and releases the cursor afterwards.
     */
    private static void addError(List<IData> errors, LocalizedMessage msg) {
        // Now add
        IData error = IDataFactory.create();
        IDataCursor idc = error.getCursor();
        IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));
        errors.add(error);
        idc.destroy();
    }

    private static String formatChannelString(NSRecord nsRecord) {
        EventDescription ed = nsRecord.getEventDescription();
        Name name = ed.getBrokerEventTypeName();
        String nameString = name.toString();
        // Adds the "wm::is::" prefix only when it is missing, so "a::Doc" becomes "wm::is::a::Doc"
        // while an already-prefixed name passes through unchanged.
        if(!nameString.startsWith("wm::is::")) {
            return Strings.cat("wm::is::", nameString);
        }
        return nameString;
    }
    /**
     * Log a debug message when UM debug logging is enabled.
     */
    private static void debug(String msg) {        
        // The enabled check comes first, so the message is built and logged only when debug-plus
        // logging is on at this level.
        boolean debug = JournalLogger.isLogEnabledDebugPlus(2, 1, 154);
        if (debug) {
            JournalLogger.logDebugPlus(2, 1, 154, "UMConnectionAlias - " + msg);
        }
    }
}
