/*
 * Builds a nested IData tree that describes messaging assets: channels, queues, durables, protobuf
 * descriptors and JNDI events. It derives them from publishable document types and their triggers,
 * and from JMS triggers and connection aliases. getUMDependencies and getJMSDependencies are the
 * entry points, and both call the private builders. buildQueueEntries and buildTopicEntries share
 * a jndiMap and add one JNDI event per destination to it, so buildJNDIEventSet must run after
 * both: it adds connection-factory events to the same map and wraps every event into one channel
 * entry. The converters at the end turn namespace names into channel, durable and protobuf names.
 */
package com.wm.app.b2b.server.um;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.util.JournalLogger;
import com.wm.util.Name;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stateless holder of static methods with no fields, so calls can run concurrently as far as this
 * class is concerned; each call builds a fresh result tree.
 */
public class UMDependencyBuilder {
    
    /**
     * Chooses which asset families getUMDependencies gathers. NATIVE and JMS each enable one
     * branch and ALL enables both. MQTT matches neither branch, so it yields an empty root IData.
     */
    public enum MessagingType {
        NATIVE ("Native UM"), JMS ("JMS UM"), MQTT ("MQTT UM"), ALL ("All");
        
        /**
         * Human-readable label returned by toString; it is not the constant name that valueOf
         * expects.
         */
        private final String display;
        
        MessagingType(String value) {
            this.display = value;
        }
        
        @Override
        public String toString() {
            return display;
        }
        
        /**
         * Lenient parse that never throws. Any input that is not exactly a constant name falls
         * back to ALL, including a display label such as "JMS UM", lowercase "jms" or null
         * (valueOf throws on null and the catch absorbs it).
         */
        public static MessagingType value(String toCheck) {
            try {
                return MessagingType.valueOf(toCheck);
            } catch (Exception e) {
                return ALL;
            }
        }
    }
    
    /**
     * Output format choices. Each constant carries a display label for toString, in the same
     * pattern as MessagingType.
     */
    public enum ExportFormat {
        IDATA ("UM IData"), XML ("UM XML");

        private final String display;

        ExportFormat(String value) {
            this.display = value;
        }

        @Override
        public String toString() {
            return display;
        }
        
        /**
         * Same lenient parse as MessagingType.value, but unmatched or null input falls back to
         * XML.
         */
        public static ExportFormat value(String toCheck) {
            try {
                return ExportFormat.valueOf(toCheck);
            } catch (Exception e) {
                return XML;
            }
        }
    }
    
    public static IData getUMDependencies(MessagingType type, String aliasName, boolean includeDefaults, boolean includeIS, boolean includeWM) {        
        IData[] queueEntry = null;
        IData[] channelEntry = null;
        IData jndiChannelEntry = null;
        IData[] umChannelEntry = null;
        
        if (type.equals(MessagingType.NATIVE) || type.equals(MessagingType.ALL)) {
            //
            // get WM Messaging configuration (for default connection alias)
            //
            String defaultConnectionAliasName = null;
            // If reading the runtime configuration throws CommException, the default alias name
            // stays null. In that case, under an alias filter, documents without an explicit alias
            // can never match, because aliasName.equals(null) is false.
            try {
                RuntimeConfiguration rt = DispatchFacade.getRuntimeConfigurationIfNotNull();
                defaultConnectionAliasName = rt.getDefaultConnectionAliasName();
            } catch (CommException e) {
                JournalLogger.log(998, 153, 
                        "Error building dependency list: Unable to add WM Messaging assets: " + e);            
            }
            
            // Walks every registered event type, resolves it to its namespace node and casts it to
            // NSRecord; filters then drop Wm packages (unless includeWM is set) and
            // non-publishable records.
            Enumeration<Name> e = EventTypeRegistry.current().getEventTypeNames();
            ArrayList<NSRecord> recordList = new ArrayList<NSRecord>();
            while (e.hasMoreElements()) {
                Name name = e.nextElement();
                NSName nsname = EventTypeRegistry.current().resolve(name);
                NSRecord node = (NSRecord)Namespace.current().getNode(nsname);
                String pkgName = node.getPackage().getName();
                // Case-sensitive prefix test on the package name, so a package named "wmX" is kept
                // while "WmX" is dropped.
                if (!includeWM && pkgName.startsWith("Wm"))
                    continue;

                if (!node.isPublishable())
                    continue;
                
                // check for matching alias name
                if (aliasName != null && aliasName.length() >= 1) {
                    EventDescription ed = node.getEventDescription();
                    if (ed != null) {
                        if (ed.getConnectionAliasName() != null && ed.getConnectionAliasName().length() >= 1) {
                            if (aliasName.equals(ed.getConnectionAliasName()))
                                recordList.add(node);                            
                        }
                        else {
                            if (aliasName.equals(defaultConnectionAliasName))
                                recordList.add(node);
                        }
                    }
                }
                else {
                    // no alias specified, add all
                    recordList.add(node);
                }
            }
            
            //
            // WM Messaging Assets Entries
            //
            umChannelEntry = buildChannelEntries(recordList, includeIS, includeDefaults);
        }
        
        // The JMS branch starts from trigger names sorted by JMSTriggerFacade, narrowed to one
        // alias when aliasName is non-empty.
        if (type.equals(MessagingType.JMS) || type.equals(MessagingType.ALL)) {
            String[] triggerNames;
            if (aliasName != null && aliasName.length() >= 1) {
                triggerNames = JMSTriggerFacade.getSortedJMSTriggerNamesForAlias(aliasName);
            }
            else {
                triggerNames = JMSTriggerFacade.getSortedJMSTriggerNames();
            }
            
            // Collects JNDI event entries keyed by destination name, and later by
            // connection-factory name. A new map per call keeps events from separate requests
            // apart.
            HashMap<String, IData> jndiMap = new HashMap<String, IData>();
            // Queue and topic builders run only when triggers exist, but buildJNDIEventSet below
            // runs regardless, so connection factories still appear when no trigger is found.
            if (triggerNames != null && triggerNames.length > 0) {
                //
                // Queue Entries - JMS Triggers
                //
                queueEntry = buildQueueEntries(triggerNames, includeIS, includeDefaults, includeWM, jndiMap);
                
                //
                // Channel Entries - JMS Triggers
                //
                channelEntry = buildTopicEntries(triggerNames, includeIS, includeDefaults, includeWM, jndiMap);
            }

            //
            // Channel Entries - JMS Event and Connectio Factories
            //
            jndiChannelEntry = buildJNDIEventSet(jndiMap, aliasName, includeDefaults);
        }
        
        // Channel entries are concatenated in a fixed order: JMS topic channels first, then the
        // single JNDI channel, then the document-type channels.
        IData[] resultEntry = null;
        ArrayList<IData> list = new ArrayList<IData>();
        if (channelEntry != null) {
            list.addAll(Arrays.asList(channelEntry));
        }
        if (jndiChannelEntry != null) {
            list.add(jndiChannelEntry);
        }
        if (umChannelEntry != null) {
            list.addAll(Arrays.asList(umChannelEntry));
        }
        if (list.size() > 0) {
            resultEntry = list.toArray(new IData[0]);
        }

        // Root container; the ChannelSet and QueueSet wrappers are attached only when they have
        // content, which differs from getJMSDependencies, which always adds both.
        IData nirvanaRealm = IDataFactory.create();
        if (resultEntry != null && resultEntry.length > 0) {
            IData channelSet = IDataFactory.create();
            IDataCursor ic = channelSet.getCursor();
            IDataUtil.put(ic, "ChannelEntry", resultEntry);
            ic = nirvanaRealm.getCursor();
            IDataUtil.put(ic, "ChannelSet", channelSet);
        }
        if (queueEntry != null && queueEntry.length > 0) {
            IData queueSet = IDataFactory.create();
            IDataCursor ic = queueSet.getCursor();
            IDataUtil.put(ic, "QueueEntry", queueEntry);
            ic = nirvanaRealm.getCursor();
            IDataUtil.put(ic, "QueueSet", queueSet);
        }
 
        return nirvanaRealm;
    }

    /**
     * Produces one channel entry per record, at the same index as in recordList. Each entry holds
     * a ChannelAttributesEntry, plus a DurableSet when the record has associated triggers and a
     * ProtobufDescriptorEntry when a descriptor exists.
     */
    private static IData[] buildChannelEntries(ArrayList<NSRecord> recordList, boolean includeIS, boolean includeDefaults) {
        IData[] channelEntry = new IData[recordList.size()];
        // Alias of the most recently processed trigger. It carries over from record to record and
        // stays null until some record has a trigger; only a non-null value lets the "@is-"
        // channel attributes be written.
        ConnectionAlias lastAlias = null;

        for (int recordIndex=0; recordIndex < recordList.size(); recordIndex++) {
            NSRecord node = recordList.get(recordIndex);
            String pdtName = node.getNSName().getFullName();
            EventDescription ed = node.getEventDescription();
                            
            String pbDescriptor = null;
            // The descriptor is taken only when the event description uses protobuf, and is
            // Base64-encoded so raw bytes can travel as the text body of the entry.
            if (ed != null && ed.isUseProtoBuf()) {
                byte[] b = ed.getProtoBufDescriptorBytes();
                if (b != null)
                    pbDescriptor = Base64.getEncoder().encodeToString(b);
            }
            
            ArrayList<Trigger> triggerList = new ArrayList<Trigger>();
            // Looks up triggers for this single record only, so each channel's durables come only
            // from triggers tied to that document type.
            Trigger[] triggers = TriggerManager.getDefault().findAssociatedTriggers(new NSRecord[] { node });
            if (triggers != null && triggers.length > 0)
                Collections.addAll(triggerList, triggers);
                                    
            IData[] durableEntry = new IData[triggerList.size()];
            IData durableSet = null;
            if (!triggerList.isEmpty()) {
                for (int triggerIndex=0; triggerIndex < triggerList.size(); triggerIndex++) {
                    Trigger trigger = triggerList.get(triggerIndex);
                    ConnectionAlias alias = trigger.getConnectionAlias();
                    lastAlias = alias;
                    
                    durableEntry[triggerIndex] = IDataFactory.create();
                    IDataCursor ic = durableEntry[triggerIndex].getCursor();
                    if (includeIS)
                        IDataUtil.put(ic, "@is-name", trigger.getName());
                    // Durable name from the trigger name and the alias prefix. Example: trigger
                    // "a.b:c" with prefix "P" gives "P##a__b__c".
                    IDataUtil.put(ic, "@name", convertToDurableName(trigger.getName(), alias.getPrefix()));
                    if (includeDefaults) {
                        IDataUtil.put(ic, "@EID", "-1");
                        IDataUtil.put(ic, "@persistent", "true");
                        IDataUtil.put(ic, "@priorityEnabled", "false");
                        IDataUtil.put(ic, "@queued", "false");
                    }                            
                    // "@shared" and "@serial" are always opposite strings: a concurrent trigger
                    // gets shared "true" and serial "false", a serial trigger the reverse.
                    IDataUtil.put(ic, "@shared", String.valueOf(trigger.allowsConcurrent()));
                    IDataUtil.put(ic, "@serial", String.valueOf(!trigger.allowsConcurrent()));           
                }

                durableSet = IDataFactory.create();
                IDataCursor ic = durableSet.getCursor();
                IDataUtil.put(ic, "durableEntry", durableEntry);
            }

            IData protobufDescriptorEntry = null;                                
            if (pbDescriptor != null) {
                protobufDescriptorEntry = IDataFactory.create();
                IDataCursor ic = protobufDescriptorEntry.getCursor();
                // Version is fixed at "1" here, so every descriptor name ends in "_1".
                IDataUtil.put(ic, "@name", convertToProtobufName(pdtName, "1"));
                IDataUtil.put(ic, "*body", pbDescriptor);
            }
                            
            IData channelAttributesEntry = IDataFactory.create();
            IDataCursor ic = channelAttributesEntry.getCursor();
            if (includeIS && lastAlias != null) {
                IDataUtil.put(ic, "@is-name", pdtName);
                IDataUtil.put(ic, "@is-connection", lastAlias.getName());
                IDataUtil.put(ic, "@is-id", lastAlias.getPrefix());
            }
            IDataUtil.put(ic, "@name", convertToChannelName(pdtName));
            if (includeDefaults) {
                IDataUtil.put(ic, "@TTL", "0");
                IDataUtil.put(ic, "@capacity", "0");
                IDataUtil.put(ic, "@EID", "0");
                IDataUtil.put(ic, "@jmsEngine", "true");
                IDataUtil.put(ic, "@mergeEngine", "false");
                IDataUtil.put(ic, "@type", "MIXED_TYPE");
            }
        
            channelEntry[recordIndex] = IDataFactory.create();
            ic = channelEntry[recordIndex].getCursor();
            IDataUtil.put(ic, "ChannelAttributesEntry", channelAttributesEntry);
            if (durableSet != null)
                IDataUtil.put(ic, "DurableSet", durableSet);
            if (protobufDescriptorEntry != null)
                IDataUtil.put(ic, "ProtobufDescriptorEntry", protobufDescriptorEntry);
        }
        return channelEntry;
    }

    /**
     * Unlike getUMDependencies, throws ServiceException when no JMS trigger is found, naming the
     * alias when one was given. The result always holds both ChannelSet and QueueSet, even when
     * their arrays are empty.
     */
    public static IData getJMSDependencies(String aliasName, boolean includeDefaults, boolean includeIS) throws ServiceException {
        String[] triggerNames;
        if (aliasName != null && aliasName.length() >= 1) {
            triggerNames = JMSTriggerFacade.getSortedJMSTriggerNamesForAlias(aliasName);
            if (triggerNames == null || triggerNames.length < 1)
                throw new ServiceException("No triggers found for connection alias " + aliasName);
        }
        else {
            triggerNames = JMSTriggerFacade.getSortedJMSTriggerNames();
            if (triggerNames == null || triggerNames.length < 1)
                throw new ServiceException("No triggers found");
        }
        
        HashMap<String, IData> jndiMap = new HashMap<String, IData>();
        // The includeWM flag is false, so both passes skip "wm" trigger names.
        IData[] queueEntry = buildQueueEntries(triggerNames, includeIS, includeDefaults, false, jndiMap);
        IData[] channelEntry = buildTopicEntries(triggerNames, includeIS, includeDefaults, false, jndiMap);
        // append the JNDI channel after the topic channels
        channelEntry = Arrays.copyOf(channelEntry, channelEntry.length + 1);
        channelEntry[channelEntry.length -1] = buildJNDIEventSet(jndiMap, aliasName, includeDefaults);

        //
        // Create the document structure
        //
        IData channelSet = IDataFactory.create();
        IDataCursor ic = channelSet.getCursor();
        IDataUtil.put(ic, "ChannelEntry", channelEntry);

        IData queueSet = IDataFactory.create();
        ic = queueSet.getCursor();
        IDataUtil.put(ic, "QueueEntry", queueEntry);

        IData nirvanaRealm = IDataFactory.create();
        ic = nirvanaRealm.getCursor();
        IDataUtil.put(ic, "ChannelSet", channelSet);
        IDataUtil.put(ic, "QueueSet", queueSet);

        return nirvanaRealm;
    }

    /**
     * Groups queue destinations across all triggers. qMap maps a destination name to a map of
     * trigger name to client entry, so a trigger that names the same queue twice appears once, and
     * its later pair replaces the earlier. It then emits one queue entry per destination and, as a
     * side effect, puts a JNDI event for each queue into jndiMap. Output order follows HashMap
     * iteration and is not sorted.
     */
    private static IData[] buildQueueEntries(String[] triggerNames, boolean includeIS, boolean includeDefaults, boolean includeWM, HashMap<String, IData> jndiMap) {
        //
        // Create HashMap of Queues from the JMS Triggers
        //
        HashMap<String, HashMap<String, IData>> qMap = new HashMap<String, HashMap<String, IData>>();
        for (String triggerName : triggerNames) {
            // This test is on lowercase "wm" and on trigger names, unlike the "Wm" package test in
            // getUMDependencies.
            if (!includeWM) {
                // excluding wm triggers: skip wm-prefixed names
                if (triggerName.startsWith("wm"))
                    continue;
            }			

            JMSTriggerFacade fac;
            // A trigger whose facade cannot be built is logged and skipped; the remaining triggers
            // still contribute.
            try {
                fac = new JMSTriggerFacade(triggerName);
            } catch (JMSSubsystemException e) {
                JournalLogger.log(998, 153, 
                                  "Error building dependency list: Unable to add trigger " + triggerName + ": " + e);
                continue;
            }

            fac.getJmsTriggerType();
            ArrayList<JMSDestinationFilterPair> dests = fac.getDestinationFilterPairs();
            for (JMSDestinationFilterPair pair : dests) {
                // Only pairs with destination type 0 become queue entries; buildTopicEntries takes
                // type 1, so each pair lands in at most one of the two builders.
                if (pair.getDestinationType() == 0) {
                    IData entry = IDataFactory.create();
                    IDataCursor ic = entry.getCursor();
                    IDataUtil.put(ic, "@name", triggerName);
                    IDataUtil.put(ic, "@type", "is-trigger");
                    // The message selector is recorded only when non-empty, so a client entry
                    // without a filter carries just "@name" and "@type".
                    String filter = pair.getMesageSelector();
                    if (filter != null && filter.length() > 0)
                        IDataUtil.put(ic, "@messageSelector", filter);
                
                    if (qMap.containsKey(pair.getDestinationName())) {
                        HashMap<String, IData> trigData = qMap.get(pair.getDestinationName());
                        trigData.put(triggerName, entry);
                    }
                    else {
                        HashMap<String, IData> trigData = new HashMap<String, IData>();
                        trigData.put(triggerName, entry);                    
                        qMap.put(pair.getDestinationName(), trigData);
                    }
                }
            }
        }

        //
        // Queue Entries
        //
        IData[] queueEntry = new IData[qMap.size()];
        int queueEntryIndex = 0;
        for (Map.Entry<String, HashMap<String, IData>> pair : qMap.entrySet()) {        
            // The queue name is used both as the JNDI alias key and as the reference address, with
            // queue class and factory names.
            IData eventData = addJNDIEventData(pair.getKey(), "javax.jms.Queue", "com.pcbsys.nirvana.nJMS.QueueFactory", "Queue", pair.getKey());
            jndiMap.put(pair.getKey(), eventData);

            IData channelAttributesEntry = IDataFactory.create();
            IDataCursor ic = channelAttributesEntry.getCursor();
            IDataUtil.put(ic, "@name", pair.getKey());
            if (includeDefaults) {            
                IDataUtil.put(ic, "@TTL", "0");
                IDataUtil.put(ic, "@capacity", "0");
                IDataUtil.put(ic, "@EID", "0");
                // Queues set "@jmsEngine" to "false", whereas topic and document channels set it
                // to "true".
                IDataUtil.put(ic, "@jmsEngine", "false");
                IDataUtil.put(ic, "@mergeEngine", "false");
                IDataUtil.put(ic, "@type", "MIXED_TYPE");
            }
            
            IData[] localAssetEntry;
            IData localAssetSet = null;
            // Only with includeIS does a queue list its triggers as a ClientSet; otherwise the
            // queue entry holds just its attributes.
            if (includeIS) {
                HashMap<String, IData> triggerList = pair.getValue();
                localAssetEntry = triggerList.values().toArray(new IData[0]);
                
                localAssetSet = IDataFactory.create();
                ic = localAssetSet.getCursor();
                IDataUtil.put(ic, "ClientEntry", localAssetEntry);
            }
        
            queueEntry[queueEntryIndex] = IDataFactory.create();
            ic = queueEntry[queueEntryIndex].getCursor();
            IDataUtil.put(ic, "ChannelAttributesEntry", channelAttributesEntry);
            if (localAssetSet != null)
                IDataUtil.put(ic, "ClientSet", localAssetSet);
            queueEntryIndex++;
        }
        return queueEntry;
    }
    
    /**
     * Groups topic destinations (type 1). tMap maps a topic name to a map of durable subscriber
     * name to durable entry. When a second trigger uses the same topic and durable name, only its
     * client entry is appended to the existing ClientSet and its own durable attributes are not
     * kept. It then emits one channel entry per topic and puts a JNDI event per topic into
     * jndiMap.
     */
    private static IData[] buildTopicEntries(String[] triggerNames, boolean includeIS, boolean includeDefaults, boolean includeWM, HashMap<String, IData> jndiMap) {
        //
        // Create HashMap of Durables from the JMS Triggers
        //
        HashMap<String, HashMap<String, IData>> tMap = new HashMap<String, HashMap<String, IData>>();
        for (String triggerName : triggerNames) {
            if (!includeWM) {
                // excluding wm triggers: skip wm-prefixed names
                if (triggerName.startsWith("wm"))
                    continue;
            }

            JMSTriggerFacade fac;
            com.wm.app.b2b.server.jms.ConnectionAlias alias;
            try {
                fac = new JMSTriggerFacade(triggerName);
                // The alias lookup shares the try with facade creation, so a failing alias lookup
                // also skips the whole trigger.
                alias = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(fac.getAliasName());                
            } catch (JMSSubsystemException e) {
                JournalLogger.log(998, 153, 
                                  "Error building dependency list: Unable to add trigger " + triggerName + ": " + e);
                continue;
            }

            ArrayList<JMSDestinationFilterPair> dests = fac.getDestinationFilterPairs();
            for (JMSDestinationFilterPair pair : dests) {
                if (pair.getDestinationType() == 1) {
                    IData[] localAsset = null;
                    IData clientSet = null;
                    if (includeIS) {
                        localAsset = new IData[1];
                        localAsset[0] = IDataFactory.create();
                        IDataCursor ic = localAsset[0].getCursor();
                        IDataUtil.put(ic, "@name", triggerName);
                        IDataUtil.put(ic, "@type", "is-trigger");
                        // "@noLocal" is stored as the value the pair returns, without the string
                        // conversion used in buildChannelEntries.
                        IDataUtil.put(ic, "@noLocal", pair.getDurableSubscriberNoLocal());

                        clientSet = IDataFactory.create();
                        ic = clientSet.getCursor();
                        IDataUtil.put(ic, "ClientEntry", localAsset);
                    }
                    
                    IData entry = IDataFactory.create();
                    IDataCursor ic = entry.getCursor();
                    String durableName = pair.getDurableSubscriberName();
                    // Without a durable subscriber name, the entry gets no name or durable
                    // attributes and holds at most the ClientSet.
                    if (durableName != null && durableName.length() > 0) {
                        // The alias client ID serves as the prefix. Example: durable "d.x" with
                        // client ID "C" gives "C##d__x".
                        IDataUtil.put(ic, "@name", convertToDurableName(durableName, alias.getClientID()));
                        String filter = pair.getMesageSelector();
                        if (filter != null && filter.length() > 0)
                            IDataUtil.put(ic, "@messageSelector", filter);
                        if (includeDefaults) {
                            IDataUtil.put(ic, "@EID", "-1");
                            IDataUtil.put(ic, "@persistent", "true");
                        }
                        // Here "@shared" and "@serial" are stored as boolean values rather than
                        // the strings written in buildChannelEntries.
                        IDataUtil.put(ic, "@shared", fac.isConcurrent());
                        IDataUtil.put(ic, "@serial", !fac.isConcurrent());
                    }
                    
                    if (clientSet != null)
                        IDataUtil.put(ic, "ClientSet", clientSet);
                    
                    if (tMap.containsKey(pair.getDestinationName())) {
                        HashMap<String, IData> durableData = tMap.get(pair.getDestinationName());
                        // Merging happens only when includeIS produced a client entry and the
                        // stored durable already has a non-empty ClientEntry array; otherwise the
                        // duplicate durable adds nothing.
                        if (durableData.containsKey(durableName)) {
                            // durable (trigger) found
                            // getting IData
                            if (localAsset != null && localAsset.length > 0) {
                                IData d = durableData.get(durableName);
                                ic = d.getCursor();
                                IData existingClientSet = IDataUtil.getIData(ic, "ClientSet");
                                if (existingClientSet != null) {
                                    ic = existingClientSet.getCursor();
                                    IData[] existingArray = IDataUtil.getIDataArray(ic, "ClientEntry");
                                    if (existingArray != null && existingArray.length > 0) {
                                        // adding triggers
                                        existingArray = Arrays.copyOf(existingArray, existingArray.length + 1);
                                        existingArray[existingArray.length - 1] = localAsset[0];

                                        // replacing existing triggers
                                        IDataUtil.remove(ic, "ClientEntry");
                                        IDataUtil.put(ic, "ClientEntry", existingArray);
                                    }
                                }
                            }
                        }
                        else {
                            // new durable, update topic with new entry
                            durableData.put(durableName, entry);
                        }
                    }
                    else {
                        // new topic w/ new entry
                        HashMap<String, IData> durableData = new HashMap<String, IData>();
                        durableData.put(durableName, entry);
                        tMap.put(pair.getDestinationName(), durableData);
                    }
                }
            }
        }

        //
        // Channel Entries
        //
        IData[] channelEntry = new IData[tMap.size()];
        int channelEntryIndex = 0;
        for (Map.Entry<String, HashMap<String, IData>> pair : tMap.entrySet()) {  
            // JNDI event for the topic, with the topic name used as both alias and address,
            // mirroring the queue case.
            IData eventData = addJNDIEventData(pair.getKey(), "javax.jms.Topic", "com.pcbsys.nirvana.nJMS.TopicFactory", "Topic", pair.getKey());
            jndiMap.put(pair.getKey(), eventData);

            HashMap<String, IData> durableList = pair.getValue();
            IData[] durableEntry = durableList.values().toArray(new IData[0]);

            IData channelAttributesEntry = IDataFactory.create();
            IDataCursor ic = channelAttributesEntry.getCursor();
            IDataUtil.put(ic, "@name", pair.getKey());        
            if (includeDefaults) {
                IDataUtil.put(ic, "@TTL", "0");
                IDataUtil.put(ic, "@capacity", "0");
                IDataUtil.put(ic, "@EID", "0");
                IDataUtil.put(ic, "@jmsEngine", "true");
                IDataUtil.put(ic, "@mergeEngine", "false");
                IDataUtil.put(ic, "@type", "MIXED_TYPE");
            }

            IData durableSet = IDataFactory.create();
            ic = durableSet.getCursor();
            IDataUtil.put(ic, "durableEntry", durableEntry);

            channelEntry[channelEntryIndex] = IDataFactory.create();
            ic = channelEntry[channelEntryIndex].getCursor();
            IDataUtil.put(ic, "ChannelAttributesEntry", channelAttributesEntry);
            IDataUtil.put(ic, "DurableSet", durableSet);
            channelEntryIndex++;
        }
        return channelEntry;
    }

    /**
     * Builds one JNDI event: an empty EventAttribSet plus an EventPropSet of seven properties
     * appended in fixed order. The key becomes the "alias" value and addr the reference address;
     * the reference url is always an empty string.
     */
    private static IData addJNDIEventData(String key, String classname, String factoryclass, String aliastype, String addr) {
        IData eventPropSet = IDataFactory.create();

        IData eventProp = addEventProp("alias.type", "Integer", "1");
        IDataUtil.append(eventProp, eventPropSet);
        eventProp = addEventProp("alias", "String", key);
        IDataUtil.append(eventProp, eventPropSet);
        eventProp = addEventProp("alias.reference.classname", "String", classname);
        IDataUtil.append(eventProp, eventPropSet);
        eventProp = addEventProp("alias.reference.factoryclass", "String", factoryclass);
        IDataUtil.append(eventProp, eventPropSet);
        eventProp = addEventProp("alias.reference.url", "String", "");
        IDataUtil.append(eventProp, eventPropSet);
        eventProp = addEventProp("alias.stringRefAddr.type", "String", aliastype);
        IDataUtil.append(eventProp, eventPropSet);
        eventProp = addEventProp("alias.stringRefAddr.addr", "String", addr);
        IDataUtil.append(eventProp, eventPropSet);

        IData eventAttribSet = IDataFactory.create();
        IData eventData = IDataFactory.create();
        IDataCursor ic = eventData.getCursor();
        IDataUtil.put(ic, "EventAttribSet", eventAttribSet);
        IDataUtil.put(ic, "EventPropSet", eventPropSet);
        return eventData;
    }

    /**
     * Adds connection-factory events into the caller's jndiMap, so the map changes as a side
     * effect. It then wraps every event in the map into a single channel named
     * "/naming/defaultContext". Returns null when the map ends empty.
     */
    private static IData buildJNDIEventSet(HashMap<String, IData> jndiMap, String aliasName, boolean includeDefaults) {
        //
        // Build JNDI Channel (Connection Factories)
        //
        if (aliasName != null && aliasName.length() >= 1) {
            try {
                // Only aliases of JNDI type contribute a connection factory; other alias kinds are
                // passed over silently.
                com.wm.app.b2b.server.jms.ConnectionAlias alias = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(aliasName);
                if (alias instanceof JNDIConnectionAlias) {
                    // A fixed default provider URL is used unless the alias's JNDI properties give
                    // a non-empty "java.naming.provider.url".
                    String url = "nsp://localhost:9000";
                    Properties jndiProps = ((JNDIConnectionAlias)alias).getJNDIProperties();
                    String rname = jndiProps.getProperty("java.naming.provider.url");
                    if (rname != null && rname.length() > 0)
                        url = rname;
                    IData cfEventPropSet = addJNDIEventData(((JNDIConnectionAlias)alias).getConnectionFactoryName(), "javax.jms.ConnectionFactory", "com.pcbsys.nirvana.nJMS.ConnectionFactoryFactory", "ConnectionFactory", url);
                    // Keyed by connection-factory name in the same map as destinations, so a
                    // factory named like a destination replaces that destination's event.
                    jndiMap.put(((JNDIConnectionAlias)alias).getConnectionFactoryName(), cfEventPropSet);
                }
            } catch (JMSSubsystemException e) {
                JournalLogger.log(998, 153, 
                        "Error building dependency list: Unable to add connection factory for alias " + aliasName + ": " + e);            
            }
        }
        else {
            // get all connection factories
            String[] aliasNames = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAliasList();
            if (aliasNames != null && aliasNames.length > 0) {
                for (String nextAliasName : aliasNames) {
                    try {
                        com.wm.app.b2b.server.jms.ConnectionAlias alias = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(nextAliasName);
                        if (alias instanceof JNDIConnectionAlias) {
                            String url = "nsp://localhost:9000";
                            Properties jndiProps = ((JNDIConnectionAlias)alias).getJNDIProperties();
                            String rname = jndiProps.getProperty("java.naming.provider.url");
                            if (rname != null && rname.length() > 0)
                                url = rname;
                            IData cfEventPropSet = addJNDIEventData(((JNDIConnectionAlias)alias).getConnectionFactoryName(), "javax.jms.ConnectionFactory", "com.pcbsys.nirvana.nJMS.ConnectionFactoryFactory", "ConnectionFactory", url);
                            jndiMap.put(((JNDIConnectionAlias)alias).getConnectionFactoryName(), cfEventPropSet);
                        }
                    } catch (JMSSubsystemException e) {
                        JournalLogger.log(998, 153, 
                                "Error building dependency list: Unable to add connection factory for alias " + nextAliasName + ": " + e);            
                    }
                }
            }
        }

        IData jndiChannelEntry = null;
        // Event order follows HashMap iteration, so it is not tied to trigger or alias order.
        if (jndiMap != null && jndiMap.size() > 0) {
            // building the JNDI Channel (Event List) for all entries within the jndiMap
            IData[] event = jndiMap.values().toArray(new IData[0]);
            IData eventsSet = IDataFactory.create();
            IDataCursor ic = eventsSet.getCursor();
            IDataUtil.put(ic, "Event", event);

            IData jndiChannelAttributesEntry = IDataFactory.create();
            ic = jndiChannelAttributesEntry.getCursor();
            IDataUtil.put(ic, "@name", "/naming/defaultContext");        
            if (includeDefaults) {
                IDataUtil.put(ic, "@TTL", "0");
                IDataUtil.put(ic, "@capacity", "0");
                IDataUtil.put(ic, "@EID", "0");
                IDataUtil.put(ic, "@jmsEngine", "false");
                IDataUtil.put(ic, "@mergeEngine", "false");
                IDataUtil.put(ic, "@type", "MIXED_TYPE");
            }

            IData jndiChannelKeyEntry = IDataFactory.create();
            ic = jndiChannelKeyEntry.getCursor();
            // The key name is the same "alias" property that addJNDIEventData writes into each
            // event, at depth 1.
            IDataUtil.put(ic, "@keyName", "alias");        
            IDataUtil.put(ic, "@keyDepth", "1");

            IData jndiChannelKeySet = IDataFactory.create();
            ic = jndiChannelKeySet.getCursor();
            IDataUtil.put(ic, "ChannelKeyEntry", jndiChannelKeyEntry);
            
            jndiChannelEntry = IDataFactory.create();
            ic = jndiChannelEntry.getCursor();
            IDataUtil.put(ic, "ChannelAttributesEntry", jndiChannelAttributesEntry);
            IDataUtil.put(ic, "ChannelKeySet", jndiChannelKeySet);
            IDataUtil.put(ic, "EventsSet", eventsSet);    
        }
        return jndiChannelEntry;
    }

    /**
     * Wraps the three attributes name, type and value in an inner IData and nests it under
     * "EventProp"; addJNDIEventData appends each result into its EventPropSet.
     */
    private static IData addEventProp(String name, String type, String value) {
        IData attributes = IDataFactory.create();
        IDataCursor ic2 = attributes.getCursor();
        IDataUtil.put(ic2, "@name", name);
        IDataUtil.put(ic2, "@type", type);
        IDataUtil.put(ic2, "@value", value);
        IData eventProp = IDataFactory.create();
        ic2 = eventProp.getCursor();
        IDataUtil.put(ic2, "EventProp", attributes);
        return eventProp;
    }

    // convert document to Channel name format
    // example: Wm.public.triggers:m1  ->  wm/is/Wm/public/triggers/m1
    private static String convertToChannelName(String docName) {
        // Null or empty input gives an empty string. Both "." and ":" become "/", so "a.b" and
        // "a:b" yield the same channel name.
        if (docName == null || docName.length() < 1)
            return "";
        docName = docName.replace(".", "/");
        docName = docName.replace(":", "/");
        docName = "wm/is/" + docName;
        return docName;
    }
    
    // convert trigger to Durable name format
    // example: Wm.public.triggers:m1  ->  Wm__public__triggers__m1 (prefixed with "prefix##" if a prefix is given)
    private static String convertToDurableName(String triggerName, String prefix) {
        // Null or empty input gives an empty string regardless of prefix. The prefix is added only
        // when non-empty, and since both separators become "__", "a.b" and "a:b" give the same
        // durable name.
        if (triggerName == null || triggerName.length() < 1)
            return "";

        triggerName = triggerName.replace(".", "__");
        triggerName = triggerName.replace(":", "__");
        if (prefix != null && prefix.length() >= 1)
            triggerName = prefix + "##" + triggerName;
        
        return triggerName;
    }

    // convert document to proto type name format
    // example: Wm.public.triggers:m1  ->  wm/is/Wm_public_triggers_m1_1
    private static String convertToProtobufName(String docName, String version) {
        // Null or empty input gives an empty string. A null or empty version falls back to "1".
        // Example: "x.y:z" with version "2" gives "wm/is/x_y_z_2".
        if (docName == null || docName.length() < 1)
            return "";
        docName = docName.replace(".", "_");
        docName = docName.replace(":", "_");
        if (version == null || version.length() < 1)
            version = "1";
        docName = "wm/is/" + docName + "_" + version;
        return docName;
    }
}
