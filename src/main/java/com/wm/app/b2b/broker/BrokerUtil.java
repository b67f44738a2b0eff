package com.wm.app.b2b.broker;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.broker.conv.ETDToRecordConverter;
import com.wm.app.b2b.broker.conv.RecordContext;
import com.wm.app.b2b.broker.conv.RecordToETDConverter;
import com.wm.app.b2b.broker.conv.TypeCoderException;
import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.Namespace;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedIOException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the helper class which provides useful methods that
 * are very frequently used.
 */
@SuppressWarnings("unchecked")
public class BrokerUtil {
    //--------------------------------------------------------------
    //             infoset const
    //--------------------------------------------------------------
    public static final String INFOSET_NAME = "is";
    /** struct ifc:NodeDef[] */
    public static final String IS_BIN = "is_bin";
    /** the cname of the document NodeDef structure. eg. WmPublic:base64 */
    public static final String IS_BIN_NAME = "isBinName";
    /** the node.ndf of the document NodeDef structure. */
    public static final String IS_BIN_NODE_DEF = "binNodeDef";
    public static final String PARAM_REFERENCED = "referenced";
    public static final String REF_NAME = "name";
    public static final String REF_REFERENCE = "reference";
    public static final String NDF_FILE = "node.ndf";
    
    public static final String WMPUBLIC = "WmPublic";
    public static final String WMROOT = "WmRoot";
    private static final String COLON = ":";
    /**
     * Create an EventTypeDef on Broker according to the given a Name and a record.
     * <p/>
     * If an event type with the given name already exists, a numbered suffix
     * is appended to the name until it is unique.
     * <p>
     * @param ns  the namespace.
     * @param brokerAdminClient - The BrokerAdminClient connected to a Broker.
     * @param brokerETDName - The name of the BrokerEventTypeDef
     * @param nsRec - The instance of NSRecord corresponding to the EventTypeDef
     *                      to be created.
     * @param ttl Time To Live of the EventTypeDef
     * @param storageType of EventTypeDef, client buffer or persistent.
     *           EventDescription.TRANSIENT,
     *           EventDescription.PERSISTENT,
     * @return the conversion result; isSuccessful tells whether the
     *          EventTypeDef was created.
     * @see COM.activesw.api.client.BrokerAdminClient#getEventAdminTypeDef
     * @throws TypeCoderException
     */
    public static IData creatEventTypeDef(Namespace ns, 
          BrokerAdminClient brokerAdminClient, 
          Name brokerETDName, 
          NSRecord nsRec, 
          int ttl,
          int storageType,
          String pdtAliasName,
          boolean clientValidation) throws TypeCoderException {
              
        try {
            String etdName = brokerETDName.toString();
            String tempName= etdName;
            BrokerAdminTypeDef temp = null;
            int surfix = 1;
            // Storage type 0 maps to the provider's value 1 and any other value maps to 3. The
            // EventDescription below keeps the caller's original storageType, not this mapped
            // value.
            int brokerStorageType = storageType == 0 ? 1 : 3;
            
            // This probes the provider until a name is free. If "a::b" exists, it tries "a::b_1",
            // then "a::b_2", and so on. A BrokerException from the lookup is treated as "not
            // found". Any other failure that keeps returning a definition makes the loop run
            // forever.
            do {
                try {
                    temp = null;
                    temp = brokerAdminClient.getEventAdminTypeDef(tempName);                    
                } catch (BrokerException bex) { }
                if (temp != null) {
                    tempName = Strings.cat(etdName, "_", 
                        String.valueOf(surfix));
                    ++surfix;
                }
            } while (temp != null);
            
            // The definition and the converter on the next lines get the free name. The
            // EventDescription and infoset are built with tempName as well.
            BrokerAdminTypeDef eve = new BrokerAdminTypeDef(tempName, 
                (short)0x7FFF);
            eve.setStorageType(brokerStorageType);
            eve.setTimeToLive(ttl);
            eve.setValidationType(3);
            IData result = RecordToETDConverter.convert(eve, tempName, nsRec);
            IDataCursor cursor =result.getCursor();
            boolean success = IDataUtil.getBoolean(cursor, 
                "isSuccessful");
            // Nothing is written to the provider or the namespace unless the conversion succeeded.
            // A failed conversion only returns the result.
            if (success) {
                brokerAdminClient.setEventAdminTypeDef(eve);
                // set EventDescription
                EventDescription desc = EventDescription.create(
                    pdtAliasName,
                    Name.create(tempName), 
                    ttl,
                    storageType,
                    clientValidation);
                // This binds the record to its new event description before it is stored. The
                // catch block below passes null to the same call to undo this when any later step
                // throws.
                NSRecordUtil.transform(nsRec, desc);
                
                // saves the nodes to file system.
                ns.putNode(nsRec);
                NSName nsName = nsRec.getNSName();
                // Get namespace store and save the NSNode values.
                com.wm.app.b2b.server.Package pkg = 
                    (com.wm.app.b2b.server.Package) nsRec.getPackage();
                Values val = new Values();
                val.put("record", nsRec.getValues());
                try {
                    // This writes node.ndf into the package store so the change lasts beyond the
                    // in-memory namespace. An IOException here also undoes the record's event
                    // description through the outer catch.
                    pkg.getStore().addToNode(nsName, NDF_FILE, val);
                } catch (IOException ioe) {
                    throw new TypeCoderException (ioe);
                }
                
                try {
                    // The infoset is written only after the type definition exists on the
                    // provider, because it is attached to the type by name.
                    createInfoSet(brokerAdminClient, tempName, nsRec);
                } catch (LocalizedIOException lioe) {
                    throw new TypeCoderException (lioe);
                }
                // Add to CanPublishList and CanSubscribeList
                addToCanPublishList(tempName);
                // Permissions and trigger re-registration come last. Failures inside these helpers
                // are logged rather than thrown, so they do not roll back the creation.
                addToCanSubscribeList(tempName);

                // reregister trigger
                reregisterTriggers(nsRec);
            }
            return result;
        } catch (Exception ex) {
            // This undoes the transform above. It also runs when the failure happened before the
            // transform, for example in the name probe.
            NSRecordUtil.transform(nsRec, null);
            throw new TypeCoderException (ex);
        }        
    }
  
    /**
     * Store the node definitions of nsRec and of the documents it references
     * as the infoset of the eventTypeDef on the provider.
     * 
     * @param brokerAdminClient
     * @param etdName
     * @param nsRec
     * @throws BrokerException
     * @throws LocalizedIOException
     */
    public static void createInfoSet(BrokerAdminClient brokerAdminClient, 
            String etdName, NSRecord nsRec)
            throws BrokerException, LocalizedIOException {
        
        // The infoset event is named INFOSET_NAME, and the same name is used as the infoset key
        // when it is stored on the type.
        BrokerEvent infoSet =new BrokerEvent(null, INFOSET_NAME);
        
        // Add the node definitions of the record and of each node it
        // references to the infoset.
        getNodeDefs(nsRec, infoSet, brokerAdminClient);    
        brokerAdminClient.setEventTypeInfoset(
            etdName, INFOSET_NAME, infoSet);
    }
    
    /**
     * Create the namespace nodes from the node definitions stored in the infoset.
     * 
     * @param ns
     * @param infoSet
     * @return the created nodes
     * @throws TypeCoderException
     */
    public static NSNode[] creatNodeFromDef(Namespace ns, BrokerEvent infoSet,
            String pkgName, String ifcName, String recordName) throws TypeCoderException {
        NSNode[] records = null;
        // Package where this node should go
        com.wm.app.b2b.server.Package pkg = 
            com.wm.app.b2b.server.PackageManager.getPackage(pkgName);
            
        com.wm.app.b2b.server.Package owpkg = null;
        XMLCoder coder = new XMLCoder();
        try {
            // Element 0 is expected to hold the record itself and the rest its referenced
            // documents. This is the order getNodeDefs writes them in, with the record's own name
            // added to the set first.
            BrokerEvent[] structs = infoSet.getStructSeqFieldAsEvents(
                IS_BIN, 0, -1);
            records = new NSNode[structs.length];
            for (int i = 0; i < structs.length; i++) {
                BrokerEvent struct = structs[i];
                String name;
                // The first node is renamed to the caller's interface and record name. The stored
                // name is used only for the referenced nodes.
                if (i == 0) {
                    name = Strings.cat(ifcName, COLON, recordName);
                } else {
                    name = struct.getUCStringField(IS_BIN_NAME);
                }    
                String nodeDefString = struct.getUCStringField(IS_BIN_NODE_DEF);
                
                // Node definitions are stored as UTF-8 XMLCoder text. This must match the encoding
                // used when getNodeDefString reads node.ndf.
                byte[] ba = nodeDefString.getBytes("UTF8");
                Values nodeDefValue = coder.decodeFromBytes(ba);
                nodeDefValue.toString();
    
                for (Enumeration e = nodeDefValue.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
    System.out.println(" key -->" + key);
                }            
                
                NSName nsName = NSName.create(name);
                
                //get the current NSNode with the same name.
                NSNode currentNode = ns.getNode(nsName);
                //set the package where this currentNode should go.
                owpkg = null;
                if(currentNode != null && i >0){
                    String owPkgName = currentNode.getPackage().getName();
                    owpkg = PackageManager.getPackage(owPkgName);
                }
                                
                NSNode nsnode = PackageManager.createNode(
                    owpkg != null ? owpkg : pkg, nsName, nodeDefValue);
                if (nsnode instanceof NSRecord) {
                    NSRecord record = (NSRecord)nsnode;
                    // remove the notification document.
                    IData hints = record.getHints();
                    if (hints != null) {
                        IDataUtil.remove(hints.getCursor(), "NotificationDocument");
                    }
                }
                records[i] = nsnode;
            }
        } catch (Exception ex) {
            // Any failure stops the loop and discards the nodes created so far from the returned
            // array. Nodes already created in packages are not removed.
            throw new TypeCoderException (ex);
        }
        return records;
    }

    /**
     * Creating the document definition augment for the eventTypeDef.
     * 
     * Recursively add the dtd's to the infoset
     * 
     * @param nsRec
     * @param infoSet
     * @throws BrokerException
     * @throws LocalizedIOException
     */
    private static void getNodeDefs(NSRecord nsRec, BrokerEvent infoSet, 
            BrokerAdminClient brokerAdminClient)
                throws BrokerException, LocalizedIOException {
        // Record name set for dedups.
        DependencyManager dmgr = NSDependencyManager.current();
        // The referenced tree nests under "reference" keys. Each entry carries a "name" and,
        // optionally, its own "reference" array.
        IData refs = dmgr.getReferenced(nsRec, null);
        Vector set = new Vector(10);
        IData[] refData = null;
        Vector holder = new Vector(5);
        com.wm.app.b2b.server.ns.Namespace ns = 
            com.wm.app.b2b.server.ns.Namespace.current();
        
        //add the current event type def
        set.add(nsRec.getNSName().toString());
        if (refs != null) {
            IDataCursor idc = refs.getCursor();
            if (idc.first(REF_REFERENCE)) {
                refData = (IData[]) idc.getValue();
            }
            idc.destroy();
        }
        
        if (refData != null) {
            recursiveGetNames(refData, set);
        }

        int index = 0;
        //remove the "WmPublic:, WmRoot" and pkg string to get the record and fill into IS
        //Exclude the wmpublic::document or wmroot::document
        for (int i = 0; i < set.size(); i++) {
            String p = null;
            String name = (String) set.get(i);
            // Documents in the WmPublic and WmRoot packages are skipped. Only a prefix check is
            // made, so any name starting with those strings is also skipped.
            if (name.startsWith(WMPUBLIC) || name.startsWith(WMROOT)) {
                continue;
            }
            // A name of the form "pkg/iface:doc" already carries its package. A bare name is
            // looked up in the namespace, and it is skipped if no node exists for it.
            int charIndex = name.indexOf('/');
            if (charIndex != -1) {
                p = name.substring(0, charIndex);//package
                name = name.substring(charIndex + 1);//FQN
            } else {
                NSName nsName = NSName.create(name);
                NSNode node = ns.getNode(nsName);
                if(node == null){
                    continue;
                }else{
                    p = node.getPackage().getName();
                }
            }
            String nodef = getNodeDefString(name, p);
            // Struct names are numbered only over the entries kept, so skipped names leave no
            // gaps. The sequence runs is_0, is_1, and so on.
            String eventName = Strings.cat("is_",
                String.valueOf(index));
            BrokerEvent temp = new BrokerEvent(null, eventName);
            temp.setUCStringField(IS_BIN_NAME, name);
            temp.setUCStringField(IS_BIN_NODE_DEF, nodef);
            holder.add(temp);
            ++index;
        }
        
        BrokerEvent[] structs = new BrokerEvent[holder.size()];
        holder.copyInto(structs);
        // This replaces the whole IS_BIN sequence (0, -1) with the collected structs. An empty
        // list writes an empty sequence.
        infoSet.setStructSeqFieldFromEvents(IS_BIN, 0, -1, -1, structs);
    }
    
    /**
     * This walks depth-first and appends names not yet in the set. Duplicates keep their first
     * position. Descent into a node's references happens even when its name was already present.
     */
    private static void recursiveGetNames(IData[] refData, Vector set) {       
        // for now just get the names of the referenced objects
        
        for (int i = 0; i < refData.length; i++) {
            // recursively add the reference if available
            IDataCursor idc = refData[i].getCursor();
            if (idc.first(REF_NAME)) {
                String name = (String)idc.getValue();
                if (!set.contains(name)) {
                    set.add(name);
                }
            }
            if(idc.first(REF_REFERENCE) ) {
                recursiveGetNames((IData []) idc.getValue(), set);
            }
        }
    }       
    
    // Reads the node.ndf of the given record from the namespace
    // directory of the given package.
    private static String getNodeDefString(String recordName, 
            String pkgName)
            throws LocalizedIOException {
        String s = null;
        StringBuffer buffer = new StringBuffer(200);
        NSName nsName = NSName.create(recordName);
        
        // A missing directory or a missing node.ndf yields an empty string rather than an error.
        File f = PackageManager.getNSPath(getNSDir(pkgName), nsName);

        File subdir = null;             
        if (f != null) {
            Name node = nsName.getNodeName();
            subdir = new File(f, node.toString());
        }

        if (subdir != null) {
            Name node = nsName.getNodeName();
            File df = new File(subdir, NDF_FILE);
            if (df.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(df);
                    int n;
                    // available() is used as the chunk size. Each chunk is decoded on its own, so
                    // a multi-byte UTF-8 character split across two reads would decode wrongly.
                    while ((n = fis.available()) > 0) {
                        byte[] b = new byte[n];
                        int result = fis.read(b);
                        if (result == -1) {
                            break;
                        }
                        s = new String(b, "UTF8");
                        buffer.append(s);
                    }
                    fis.close();
    
                } catch (IOException e) {
                    throw new LocalizedIOException(e.getMessage());
                }
            }
        }
        return buffer.toString();
    }
    
    private static File getNSDir(String pkgName) {
        // The server home defaults to the working directory when watt.server.homeDir is not set.
        Resources res = new Resources(System.getProperty("watt.server.homeDir", "."), true);
        File f = res.getPackageNSDir(pkgName);
        return f;
    }
    
    /**
     * This method just gets the definition of the event type from the record and
     * saves it to the broker, doesn't publish the document to the broker.
     */
    public static IData setTypeDef(NSRecord nsrec) throws SyncException {
        BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
        com.wm.app.b2b.server.ns.Namespace ns = 
            com.wm.app.b2b.server.ns.Namespace.current();
        
        boolean nameChanged = false;
        try {
            EventDescription ed = nsrec.getEventDescription();
            Name name = ed.getBrokerEventTypeName();
            String name_string = name.toString();

            // "wm::offline::" is 13 characters, so the substring keeps the rest. For example,
            // "wm::offline::a::B" becomes "wm::is::a::B". A numbered suffix is then added if that
            // name is already on the provider.
            if (name_string.startsWith("wm::offline::")) {
                name_string = Strings.cat("wm::is::", name_string.substring(13));
                name_string = getNonConflictName(admin, name_string);
                name = Name.create(name_string);
                nameChanged = true;
                // We must unregister record here because we will change name in 
                // EventDescription
                EventTypeRegistry.current().unregister(nsrec);
            } else if (!name_string.startsWith("wm::is::")) {
                //
                // make the broker event type def name valid
                //
                name_string = Strings.cat("wm::is::", name_string.replace(".", "::"));
                name = Name.create(name_string);
                nameChanged = true;
                EventTypeRegistry.current().unregister(nsrec);
            }            
            
            
            int brokerStorageType = ed.getStorageType() == 0 ? 1 : 3;
            int timeToLive = ed.getTimeToLive();
            
            // set EventTypeDef on broker
            BrokerAdminTypeDef def = new BrokerAdminTypeDef(name_string, (short)0x7FFF);
            def.setStorageType(brokerStorageType);
            def.setTimeToLive(timeToLive);
            def.setValidationType(3);
            
            //
            // transform the record to etd def
            //
            IData data = RecordToETDConverter.convert(def, name_string, nsrec);
            // The definition is stored whatever the converter's isSuccessful says.
            admin.setEventAdminTypeDef(def);
            
            // The new name is saved on the record and persisted only after the provider accepted
            // the definition.
            if (nameChanged) {
                ed.setBrokerEventTypeName(name);
                putNode(ns, nsrec);
            }
            
            
            
            // Step 2 - set infoset
            createInfoSet(admin, name_string, nsrec);
            
            // IS pub/sub permissions
            addToCanPublishList(name_string);
            addToCanSubscribeList(name_string);

            // enable trigger after synchronization
            reregisterTriggers(nsrec);
            
            return data;
        } catch (Exception ex) {
            throw new SyncException(ex);
        }
    }
       
    /**
     * Removes the event type from the client group's publish and subscribe
     * lists and deletes the node from the namespace.
     */
    public static void delTypeDef(NSRecord nsrec, 
                                  com.wm.app.b2b.server.ns.Namespace ns, 
                                  Name edname,
                                  boolean force) throws SyncException{
        BrokerAdminClient brokerAdminClient =  
            BrokerSynchronizer.current().getAdminClient();
        
        try {
            // IS pub/sub permissions
            deleteFromCanSubscribeList(edname.toString());
            deleteFromCanPublishList(edname.toString());

            // On any failure the permissions are added back before rethrowing. The delete helpers
            // log their own errors and do not throw, so in practice only deleteNode can reach this
            // catch. The force flag and the admin client are not used here.
            ns.deleteNode(nsrec); 
            
        } catch (Exception ex) {
            // restore the permissions.
            addToCanPublishList(edname.toString());
            addToCanSubscribeList(edname.toString());
            throw new SyncException(ex);
        }        
    }
    
    /**
     * We add the etdName on to can subscribe list
     * @param etdName
     */
    public static void addToCanSubscribeList(String etdName) {
        if (etdName == null || etdName.equals("")) return;

        String clientGroupName = null;
        try {
            BrokerAdminClient admin = 
                BrokerSynchronizer.current().getAdminClient();
            BrokerTransportFactory btf = 
                (BrokerTransportFactory) 
                    CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
            clientGroupName = btf.getClientGroup();
            String[] list = admin.getClientGroupCanSubscribeList(
                clientGroupName);
            // The add is idempotent: an existing entry leaves the provider list untouched.
            for (int i = 0; i < list.length; i++) {
                if (etdName.equals(list[i])) {
                    return;
                }
            }
            // A null list becomes empty, and null or empty entries are dropped before the name is
            // appended.
            list = fixList(list);
            String[] newlist = new String[list.length+1];
            System.arraycopy(list, 0, newlist, 0, list.length);
            newlist[newlist.length - 1] = etdName;
            admin.setClientGroupCanSubscribeList(clientGroupName, newlist);
        } catch (Exception ex) {
            Object[] parms = new Object[2];
            parms[0] = etdName;
            parms[1] = clientGroupName;
            LocalizedMessage msg = new LocalizedMessage(
                SyncBundle.class.getName(),
                "18",
                parms,
                SyncBundle.class.getClassLoader());
            JournalLogger.logCritical(
                2, 97, 
                msg.getLocalizedMessage());
        }        
    }
    
    /**
     * We add the etdName on to can publish list
     * @param etdName
     */
    public static void addToCanPublishList(String etdName) {
        if (etdName == null || etdName.equals("")) return;

        String clientGroupName = null;
        try {
            BrokerAdminClient admin = 
                BrokerSynchronizer.current().getAdminClient();
            BrokerTransportFactory btf = 
                (BrokerTransportFactory) CommsFactory.
                    getFactory("BROKERTRANSPORTFACTORY");
            clientGroupName = btf.getClientGroup();
            String[] list = admin.getClientGroupCanPublishList(
                clientGroupName);
            for (int i = 0; i < list.length; i++) {
                if (etdName.equals(list[i])) {
                    return;
                }
            }
            list = fixList(list);
            String[] newlist = new String[list.length+1];
            System.arraycopy(list, 0, newlist, 0, list.length);
            newlist[newlist.length - 1] = etdName;
            admin.setClientGroupCanPublishList(clientGroupName, newlist);
        } catch (Exception ex) {
            Object[] parms = new Object[2];
            parms[0] = etdName;
            parms[1] = clientGroupName;
            LocalizedMessage msg = new LocalizedMessage(
                SyncBundle.class.getName(),
                "17",
                parms,
                SyncBundle.class.getClassLoader());
            JournalLogger.logCritical(
                2, 97, 
                msg.getLocalizedMessage());
        }        
    }
    
    /**
     * Null input returns an empty array, and null or "" entries are removed while order is kept.
     */
    private static String[] fixList(String[] list) {
        if (list == null) {
            return new String[0];
        }
        Vector v = new Vector();
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && !list[i].equals("")) {
                v.add(list[i]);
            }
        }
        String[] newlist = new String[v.size()];
        v.copyInto(newlist);
        return newlist;
    }
    
    /**
     * We delete the etdName on to can subscribe list
     * @param etdName
     */
    public static void deleteFromCanSubscribeList(String etdName) {

        if (etdName == null || etdName.equals("")) return;

        try {
            BrokerAdminClient admin = 
                BrokerSynchronizer.current().getAdminClient();
            BrokerTransportFactory btf = 
                (BrokerTransportFactory) CommsFactory.
                    getFactory("BROKERTRANSPORTFACTORY");
            String clientGroupName = btf.getClientGroup();
            String[] list = admin.getClientGroupCanSubscribeList(
                clientGroupName);
            String[] newlist = delFromList(list, etdName);
            admin.setClientGroupCanSubscribeList(clientGroupName, newlist);
        } catch (Exception ex) {
            JournalLogger.logCritical(
                2, 97, 
                ex.toString());
        }        
    }
    
    /**
     * We delete the etdName on to can publish list
     * @param etdName
     */
    public static void deleteFromCanPublishList(String etdName) {
        if (etdName == null || etdName.equals("")) return;

        try {
            BrokerAdminClient admin = 
                BrokerSynchronizer.current().getAdminClient();
            BrokerTransportFactory btf = 
                (BrokerTransportFactory) CommsFactory.
                    getFactory("BROKERTRANSPORTFACTORY");
            String clientGroupName = btf.getClientGroup();
            String[] list = admin.getClientGroupCanPublishList(
                clientGroupName);
            String[] newlist = delFromList(list, etdName);
            admin.setClientGroupCanPublishList(clientGroupName, newlist);
        } catch (Exception ex) {
            JournalLogger.logCritical(
                2, 97, 
                ex.toString());
        }        
    }
    
    /**
     * get the names of the Triggers which depend on this node
     * @param node
     */
    public static String[] getTriggerDependencies(NSNode node) {
        
        // Both filters keep only nodes whose exact class is Trigger; subclasses are excluded.
        DependencyManager.Filter filter = new DependencyManager.Filter() {
            public Object filter(Object nsnode) {
                if (nsnode != null && nsnode.getClass() == Trigger.class) {
                    return nsnode;
                } else {
                    return null;
                }
            }
            public Object securityFilter(Object nsnode) {
                if (nsnode != null && nsnode.getClass() == Trigger.class) {
                    return nsnode;
                } else {
                    return null;
                }
            }
        };  

        DependencyManager dmgr = NSDependencyManager.current();
        IData deps = dmgr.getDependent(node, filter);
        if (deps == null) return new String[0];
        IDataCursor ic = deps.getCursor();
        IData[] refbys = (IData[])IDataUtil.get(ic, "referencedBy");
        if (refbys == null) return new String[0];
        Vector dv = new Vector();
        for (int i = 0; i < refbys.length; i++) {
            IDataCursor ric = refbys[i].getCursor();
            // Returned names may carry a "pkg/" prefix. Callers strip everything up to the first
            // "/".
            String trigName = IDataUtil.getString(ric, "name");
            dv.add(trigName);
        }

        String[] depStrings = new String[dv.size()];
        dv.copyInto(depStrings);
        return depStrings;
    }
    
    private static String[] delFromList(String[] list, String etdName) {
        // When the cleaned list is empty, the original list is returned unchanged, which may be
        // null. When the name is not found, the original uncleaned list is returned.
        String[] newlist = list;
        list = fixList(list);
        if (list == null || list.length <= 0) return newlist;
        int pos = -1;
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(etdName)) {
                pos = i;
                break;
            }
        }
        if (pos > -1) {
            // Only the first match is removed. For example, with [a,b,c] and pos 1, the result is
            // [a] followed by [c].
            newlist = new String[list.length - 1];
            System.arraycopy(list, 0, newlist, 0, pos);
            if (pos < list.length) {
                System.arraycopy(list, pos + 1, newlist, pos, newlist.length - pos);            
            }
        }
        return newlist;
    }
    
    /**
     * Submits the node with the given name.
     * @param nsName The nsName 
     * @param debugFlag The debugging flag.
     */    
    public static IData submit(String nsName, boolean debugFlag) throws SyncException,TypeCoderException {
        com.wm.app.b2b.server.ns.Namespace ns = 
            com.wm.app.b2b.server.ns.Namespace.current();
        NSNode node = ns.getNode(NSName.create(nsName));
        return submit(node, debugFlag);
    }     
     
    /**
     * This method is used to submit a single PDT.
     * 
     * <p>This method will get the ConnectionAlias by:
     * <ul> 
     * <li> the ConnectionAlias name which is defined in the PDT's Descriptor.
     * <li> the default connection alias.
     * </ul>
     * 
     * <p>Then this method will submit the PDT to the Provider according to
     * the type of connection alias; for a local alias, or if no alias is found,
     * the PDT is only reported as successful.
     * 
     * @param node
     * @throws SyncException
     * @throws TypeCoderException
     */
     public static IData submit(NSNode node, boolean debugFlag ) throws
                     SyncException,TypeCoderException {

         if (debugFlag) {
             System.out.println("*** submit 1 " + (node != null ?
                       node.getNodeTypeObj() : null));
         }
         IData data = null;
         RuntimeConfiguration runtimeConfiguration = null;
         try {
             runtimeConfiguration = DispatchFacade.getRuntimeConfigurationIfNotNull();
         } catch (Exception ex) {
             // the runtime configuration may not be available
             Server.logError(ex);
         }
         
         // Null or non-record nodes and unpublishable records return null. submitMany reports a
         // null result as an error.
         if (node != null && node.getNodeTypeObj().equals(NSRecord.TYPE)) {
             NSRecord nsrec = (NSRecord)node;
             if (!nsrec.isPublishable()) return data;
             String nsName = node.getNSName().toString();
             ConnectionAlias alias = null;
             EventDescription ed = nsrec.getEventDescription();
             if (ed != null && runtimeConfiguration != null) {
                 String aliasName = ed.getConnectionAliasName();
                 if (aliasName == null || aliasName.length() < 1) {
                     try {
                         alias = runtimeConfiguration.getDefaultConnectionAlias();
                     } catch (MessagingSubsystemException e) {
                         Server.logError(e);
                     }
                 } else {
                     try {
                         alias = runtimeConfiguration.getConnectionAlias(aliasName);
                     } catch (MessagingSubsystemException e) {
                         Server.logError(e);
                     }
                 }
             }
             
             // With no alias, a local alias, or a DAPP alias, nothing is sent and the node is
             // reported as successful. An alias lookup that failed and was only logged also ends
             // up on this path.
             if (alias == null || alias.getType().equals(ConnectionAlias.TYPE.LOCAL) || alias.getType().equals(ConnectionAlias.TYPE.DAPP)) {
                 data = IDataFactory.create();
                 RecordContext context = new RecordContext();
                 data = context.packageResult();
                 IDataUtil.put(data.getCursor(), "successfulPDTs", new String[] { nsName });
             } else if (alias.getType().equals(ConnectionAlias.TYPE.UM)) {
                 data = UMUtil.submit(nsrec, debugFlag, (UMConnectionAlias) alias);
             } else if (alias.getType().equals(ConnectionAlias.TYPE.DES)) {
                 data = DigitalEventManager.instance().submit(nsrec, debugFlag);
                 //Reset sync state, it must be a successful submission.
                 SyncStateManager.current().getSyncState(nsrec.getNSName()).reset();
                 IDataCursor idc = data.getCursor();
                 IDataUtil.put(idc, "successfulPDTs", 
                     new String[] { nsName });
             } else {
                 if (!BrokerSynchronizer.current().isConnect()) {
                     return reportNotConnect(nsName);
                 }
                 data = setTypeDef(nsrec);
                 //Reset sync state, it must be a successful submission.
                 SyncStateManager.current().getSyncState(nsrec.getNSName()).reset();
                 IDataCursor idc = data.getCursor();
                 IDataUtil.put(idc, "successfulPDTs", 
                     new String[] { nsName });
             }
         }
         return data;
     }
    
     
     /**
      * This method is used to publish multiple nodes. 
      * @param nsNames
      * @param debugFlag
      * @return the errors, warnings and the successful and unsuccessful PDTs
      */
     public static IData submitMany(String[] nsNames, boolean debugFlag){
         IData totalresult = IDataFactory.create();
         Vector errors = new Vector();
         Vector warnings = new Vector();
         Vector succeedNodes = new Vector(4);
         Vector unsucceedNodes = new Vector(4);
         com.wm.app.b2b.server.ns.Namespace ns = 
             com.wm.app.b2b.server.ns.Namespace.current();
         
         // Each name is handled on its own. An error for one name is recorded, and the loop moves
         // on.
         for (String nsName: nsNames ) {
             LocalizedMessage errMsg = null;
             try {
                 NSNode node = ns.getNode(NSName.create(nsName));
                 if(node==null){
                     errMsg = new LocalizedMessage(
                                     SyncBundle.class,
                                     "21",
                                     null,
                                     nsName);
                 }else if(!node.getNodeTypeObj().equals(NSRecord.TYPE)){
                     errMsg = new LocalizedMessage(
                                     SyncBundle.class,
                                     "22",
                                     null,
                                     nsName);
                 }else if(!((NSRecord) node).isPublishable()){
                     errMsg = new LocalizedMessage(
                                     SyncBundle.class,
                                     "23",
                                     null,
                                     nsName);
                 }else{                   
                     IData result = null;
                     result = submit(node, debugFlag);
                     if(result == null){
                         errMsg = new LocalizedMessage(
                                            SyncBundle.class,
                                            "9", 
                                            null, 
                                            nsName);
                     }else{
                             copyErrorWarning(errors, warnings, result);
                             IDataCursor dc =result.getCursor();
                             // A missing isSuccessful counts as unsuccessful.
                             if(IDataUtil.getBoolean(dc,"isSuccessful")){
                                 succeedNodes.add(nsName);
                             }else{
                                 unsucceedNodes.add(nsName);
                             }
                             dc.destroy();                       
                           }
                 }
             } catch (Exception ex) {
                 errMsg =  new LocalizedMessage(SyncBundle.class, 
                     "9", null, new String[]{nsName, ex.toString()});
             } 
             
             if (errMsg != null) {
                addError(errors, errMsg);
                unsucceedNodes.add(nsName);
             }            
         }
         
         IDataCursor idc = totalresult.getCursor();
         if (!errors.isEmpty()) {
             // "errors" is present only when there are errors; "warnings" and both PDT lists are
             // always present, even when empty.
             IDataUtil.put(idc, "errors", (IData[])errors.toArray(new IData[0]));
         }
         IDataUtil.put(idc, "warnings", (IData[])warnings.toArray(new IData[0]));
         IDataUtil.put(idc, "successfulPDTs", (String[])succeedNodes.toArray(new String[0]));
         IDataUtil.put(idc, "unsuccessfulPDTs", (String[])unsucceedNodes.toArray(new String[0]));
         idc.destroy();
         return totalresult;
     }
    
     /**
      * This method is the method to synchronize a PDT to Broker.
      * 
      * <p>If there exist an etd(with the same name) on the broker, the definition
      * of etd will  be override with the definiton from broker.
      * 
      * @param nsName The nsNames which need to be synchronized.
      * @param admin The <code> BrokerAdminClient </code> connectted to Broker
      * @param ns The <code> Namespace </code> where <code> BrokerEventTypeDef </code> 
      *           will be store.
      * @param succeedNodes The succeedNodes which have been synchronized successfully.
      * @param unsucceedNodes The unsucceedNodes which has been synchronized unsuccessfully.
      * @param newrefNodes The newly referrenced nodes collected by pathname of node from the 
      *                    incoming etd.
      * @param warnings The warnings when doing synchronization
      * @param errors The errors when doing synchronization.
      * @param debugFlag
      * @param overwrite Whether to overwrite the dependencies when doing synchronization.
      */     
     public static void syncToBroker(String nsName, 
                                 BrokerAdminClient admin, 
                                 com.wm.app.b2b.server.ns.Namespace ns,
                                 Vector succeedNodes,
                                 Vector unsucceedNodes,
                                 Vector newrefNodes,
                                 Vector warnings, 
                                 Vector errors,
                                 Vector deletedNodes, 
                                 Vector overwriteNodes,
                                 boolean debugFlag,
                                 boolean overwrite) {
         
         boolean lockedNode = false;
         NSName nsname = NSName.create(nsName);
         NSNode node = ns.getNode(nsname);
         // A name with no node leaves pkg null; the failure is then reported inside the try.
         NSPackage pkg = node != null ? node.getPackage() : null;
         
         try {
             // return if not connected.
             if(!BrokerSynchronizer.current().isConnect()){
                 LocalizedMessage msg =   new LocalizedMessage(
                                          SyncBundle.class,
                                          "16",null); 
                 addError(errors, msg);
                 unsucceedNodes.add(nsName);
                 return;
             }
                

             // The lock status is read before the modifiability check, but it is used only
             // afterwards.
             IData lockInfo = NSLockManager.getLockDetails(nsName);
             int lockStatus = NSLockManager.getLockStatus(lockInfo);
             
             // 
             // If this is a record and server-driven types are being used
             // then only synchronize when isModifiable tells us to
             //
             if (node instanceof NSRecord && !((NSRecord)node).isModifiable()) {
                 LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, 
                     "24", null, nsName);
                 addError(errors, msg);
                 if(unsucceedNodes!=null)
                     unsucceedNodes.add(nsName);
                 return;  
             }

             // 
             // LockStatus =3 means current node has been locked by others.
             //
             if(lockStatus!=3){
                 if (!NSLockManager.lockNode(nsName)) {
                     LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, 
                         "11", null, nsName);
                     // This cast assumes the node is a record. For a non-record it throws a
                     // ClassCastException, which the outer catch reports as error 11.
                     if (((NSRecord)node).isPublishable()) {
                         addError(errors, msg);
                         if(unsucceedNodes!=null)
                             unsucceedNodes.add(nsName);
                         return;
                     }
                     // An unpublishable node that could not be locked is skipped silently, with no
                     // error.
                     return;
                 }           
                 lockedNode = true;
             }
             
             try {             
                 //ETD is doc.
                 if (node.getNodeTypeObj().equals(NSRecord.TYPE) && 
                     ((NSRecord)node).isPublishable()) {
                     NSRecord nsrec = (NSRecord)node;
        
                     Name betn = nsrec.getEventDescription().getBrokerEventTypeName();
                     SyncState syncStatus = SyncStateManager.current().getSyncState(nsname);
                     int status= syncStatus.getStatus();
                     // Status 4 leads to deletion of the local type, and the node then appears
                     // only in deletedNodes, not in the succeeded list.
                     if(status==4){
                         delTypeDef(nsrec, ns,betn, true);
                         if (deletedNodes != null) deletedNodes.add(nsName);
                     }else{
                         //
                         // Creat new record and dependents according to ETD.
                         //
                         IData result = ETDToRecordConverter.convert(
                             admin, 
                             betn.toString(), 
                             ns,
                             pkg.getName(),
                             nsname.getInterfaceName().toString(), 
                             nsname.getNodeName().toString(), 
                             overwrite, //overwrite
                             "broker://" + betn.toString());
                         
                         copyErrorWarning(errors, warnings, result);
                         IDataCursor rdc =result.getCursor();
                         if(IDataUtil.getBoolean(rdc,"isSuccessful")){
                             succeedNodes.add(nsName);
                             // if we have changed the definition, then we need to
                             // tell the trigger service it can now use it
                             reregisterTriggers((NSRecord)ns.getNode(nsname));
                         } else {
                             unsucceedNodes.add(nsName);
                         }
                         String[] newRefs = (String[])IDataUtil.get(
                             rdc,
                             "newRefNodes");
                         
                         if (newRefs != null && newrefNodes != null) {
                             for (int j =0; j < newRefs.length; j++) {
                                 newrefNodes.add(newRefs[j]);
                             }
                         }
                         
                         String[] owNodes = (String[])IDataUtil.get(rdc,
                             "overwriteNodes");
                         if(owNodes != null && overwriteNodes != null){
                             for (int j =0; j < owNodes.length; j++) {
                                 // overwriteNodes collects names without duplicates across all
                                 // nodes of a batch; newrefNodes may contain duplicates.
                                 if(!overwriteNodes.contains(owNodes[j])){
                                     overwriteNodes.add(owNodes[j]);
                                 }
                             }
                         }
                        
                         rdc.destroy();
                     }
                 }
             } catch (Exception ex) {
                 String[] earray = new String[2];
                 earray[0] = nsName;
                 earray[1] = ex.toString();
                 LocalizedMessage msg = new LocalizedMessage(
                                         SyncBundle.class,
                                         "10",null,earray);
                 addError(errors, msg);
                 if(unsucceedNodes!=null)
                     unsucceedNodes.add(nsName);
             } finally {
                 // unlock the node if we locked it.
                 if (lockedNode && NSLockManager.isLocked(nsName)) {
                     NSLockManager.unLock(nsName);
                 }
             }
         } catch (Exception e) {
             LocalizedMessage msg = new LocalizedMessage(
                 SyncBundle.class,
                 "11", null, nsName);
             addError(errors, msg);
             if(unsucceedNodes!=null)
                 unsucceedNodes.add(nsName);
         }
     }
     
     
     /**
      * This method can <li>sync many ETD's to Record and there dependent
      *     records</li>
      * <li>delete the ETD of <code>NSRecord</code>'s deleted on Broker side</li>
      * <p/>
      * 
      * @param nsNames The nsNames
      * @param admin The <code> BrokerAdminClient </code> connectted to Broker
      * @param ns The <code> Namespace </code> where <code> BrokerEventTypeDef </code> 
      *           will be store
      * @param debugFlag The debugging flag.
      * @param overwrite Whether to overwrite the dependencies when doing synchronization.
      * @return The <code> annotated ResultType Document </code> returns the 
      *         synchronization result.
      */
     public static IData syncManyToBroker(String[] nsNames, 
                                      BrokerAdminClient admin, 
                                      com.wm.app.b2b.server.ns.Namespace ns, 
                                      boolean debugFlag,
                                      boolean overwrite) {
         IData totalresult = IDataFactory.create();
         Vector errors = new Vector();
         Vector warnings = new Vector();
         Vector deletedNodes = new Vector(4);
         Vector succeedNodes = new Vector(4);
         Vector unsucceedNodes = new Vector(4);
         Vector newrefNodes = new Vector(4);
         Vector overwriteNodes = new Vector(4);
         
         for (int i = 0; i < nsNames.length; i++) {
             syncToBroker(nsNames[i], admin, ns, succeedNodes, unsucceedNodes, 
                 newrefNodes, warnings, errors, deletedNodes, overwriteNodes, debugFlag, overwrite);
         }            
         
         IDataCursor idc = totalresult.getCursor();
         if (!errors.isEmpty()) {
             IData[] ierrors = new IData[errors.size()];
             errors.copyInto(ierrors);
             IDataUtil.put(idc, "errors", ierrors);
         }
         
         IData[] iwarnings = new IData[warnings.size()];
         warnings.copyInto(iwarnings);
         IDataUtil.put(idc, "warnings", iwarnings);
         
         String[] sn = new String[succeedNodes.size()];
         succeedNodes.copyInto(sn);
         IDataUtil.put(idc, "successfulPDTs", sn);

         String[] usn = new String[unsucceedNodes.size()];
         unsucceedNodes.copyInto(usn);
         IDataUtil.put(idc, "unsuccessfulPDTs", usn);
         
         String[] dn = new String[deletedNodes.size()];
         deletedNodes.copyInto(dn);
         IDataUtil.put(idc, "deletedNodes", dn);
         
         String[] nrn = new String[newrefNodes.size()];
         newrefNodes.copyInto(nrn);
         IDataUtil.put(idc, "newRefNodes", nrn);
         
         String[] own = new String[overwriteNodes.size()];
         overwriteNodes.copyInto(own);
         IDataUtil.put(idc, "overwriteNodes", own);
         
         idc.destroy();
         
         return totalresult;
     }
     
     /**
      * Add the <code>NSRecord</code> to <code> Namespace </code> and save
      * its node.ndf to the package store.
      * @param ns  The instance of <code> Namespace </code>
      * @param nsRec The NSRecord which need to be added.
      * @throws TypeCoderException
      */
    public static void putNode(com.wm.app.b2b.server.ns.Namespace ns, NSRecord nsRec) throws TypeCoderException {
        // This is the same in-memory put plus node.ndf write that creatEventTypeDef does inline.
        ns.putNode(nsRec);
        NSName nsName = nsRec.getNSName();
        com.wm.app.b2b.server.Package pkg = 
            (com.wm.app.b2b.server.Package) nsRec.getPackage();
        Values val = new Values();
        val.put("record", nsRec.getValues());
        try {
            pkg.getStore().addToNode(nsName, NDF_FILE, val);
        } catch (IOException ioe) {
            throw new TypeCoderException (ioe);
        }
        
    }

    
    //Helpers methods
    private static void addError(Vector errors, LocalizedMessage msg){
        IData error = IDataFactory.create();
        IDataCursor idc = error.getCursor();
        IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));
        errors.add(error);
        idc.destroy();         
    }
     
    private static void copyErrorWarning(Vector errors,  Vector warnings, IData result){
        IDataCursor idc = result.getCursor();
        IData[] iErrors = (IData[])IDataUtil.get(idc, "errors");
        IData[] iWarnings = (IData[])IDataUtil.get(idc, "warnings");          
        if (iErrors != null) {
            for (int i =0; i < iErrors.length; i++) {
                errors.add(iErrors[i]);
            }
        }
        if(iWarnings != null){
            for(int j=0; j < iWarnings.length; j++){
                warnings.add(iWarnings[j]);
            }
        }
        idc.destroy();
    }
     
    private static IData reportNotConnect(String nsName) {
        IData badResult = IDataFactory.create();
        String[] badNode = {nsName};
        IDataCursor bdc = badResult.getCursor();
        IDataUtil.put(bdc, "unsuccessfulPDTs", badNode);
        LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, "16", null);
        IData errorMsg = IDataFactory.create();
        IDataCursor idc = errorMsg.getCursor();
        IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));
        IData[] ierrors = new IData[]{errorMsg};
        IDataUtil.put(bdc, "errors", ierrors);            
        // isSuccessful is placed on the error entry, not on the top-level result, so callers
        // reading result.isSuccessful get false by absence.
        IDataUtil.put(idc, "isSuccessful", 
            "false");
        return badResult;
    }

    public static void clearSyncState(NSNode node) {
        if (node instanceof NSRecord && ((NSRecord)node).isPublishable() ) {
            SyncState state = SyncStateManager.current().getSyncState(node.getNSName());
            if (state != null) state.destroy();
        }
    }
    
    /**
     * check the existence of the etd on broker.
     * @throws NullPointerException if the paramter is null
     */
    public static boolean existsOnBroker(Name etdName){
        if (etdName == null) {
            throw new NullPointerException();
        }
        if (!BrokerSynchronizer.current().isConnect()) {
            return false;
        }
        BrokerAdminClient admin = 
            BrokerSynchronizer.current().getAdminClient();
        if (admin == null) {
            return false;
        }
        Object e = null;
        try {
            // A BrokerException from the lookup is read as "does not exist".
            e = (Object)admin.getEventTypeDef(etdName.toString());            
            return  e != null;
        } catch (BrokerException bex) { }
        return false;
    }
    
    /**
     * Cancel all subscriptions created by triggers which subscribe
     * on <code>node</code>
     * 
     * Each trigger has its own broker transport, so each trigger
     * is handled independently.
     * 
     * @param node
     * @throws SyncException
     */
    public static void cancelTriggerSubscriptions(NSNode node) 
    throws SyncException {
    
        String[] deps = getTriggerDependencies(node);
         try {
             // Triggers whose transport is not registered are skipped. A CommException stops the
             // loop, so later triggers keep their subscriptions.
             if (deps != null && deps.length > 0) {
                for (int i = 0; i < deps.length; i++) {
                    BrokerTransportFactory btf = 
                    (BrokerTransportFactory)CommsFactory.getFactory(
                             "BROKERTRANSPORTFACTORY");
                    int pos = deps[i].indexOf("/");
                    String tname = deps[i].substring(pos + 1);
                    NSName triggerNSName = NSName.create(tname);
                    String brokerClientId = btf.resolveTriggerName(triggerNSName);
                    BrokerBaseTransport brokerTransport =
                        (BrokerBaseTransport)btf.getTransport(brokerClientId);
                    // If the trigger has not been registered then the
                    // transport will not exist and we skip this trigger.
                    if (brokerTransport != null) {
                        brokerTransport.cancelSubscription(node.getNSName(),
                            null);
                    }
                }
            }
        } catch (CommException ce) {
            throw new SyncException(ce);
        } 
    }

    /**
     * This uses the same suffix probe as creatEventTypeDef: name, then name_1, name_2, and so on,
     * until the lookup returns null or throws.
     */
    static String getNonConflictName(BrokerAdminClient client, String name)
    {
        BrokerAdminTypeDef temp = null;
        int surfix = 1;
        String tempName= name;
        do {
            try {
                temp = null;
                temp = client.getEventAdminTypeDef(tempName);                    
            } catch (BrokerException bex) { }
            if (temp != null) {
                tempName = Strings.cat(name, "_", 
                    String.valueOf(surfix));
                ++surfix;
            }
        } while (temp != null);
        return tempName;
    }
    // IS pub/sub permissions
    public static void reregisterTriggers(NSRecord record)
    {
        try{
            // if not publishable then return
            if ( !record.isPublishable() ) {
                return;
            }
            String brokerEveTypeName = BrokerEventCoder.getEventDescription(
                record.getNSName()).getBrokerEventTypeName().toString();
            BrokerTransportFactory btf = 
                (BrokerTransportFactory)CommsFactory.getFactory(
                    "BROKERTRANSPORTFACTORY");
            String[] triggerNames = BrokerUtil.getTriggerDependencies(record);
            for(int i=0; i< triggerNames.length; i++){
                if (triggerNames[i] == null) {
                    continue;
                }
                int pos = triggerNames[i].indexOf("/");
                // Dependency names without a "/" are ignored here, unlike in
                // cancelTriggerSubscriptions.
                if (pos >=0) {
                    NSName nsname = NSName.create(triggerNames[i].substring(pos+1));
                    NSNode node = com.wm.app.b2b.server.ns.Namespace.current().getNode(nsname);
                    if((Object) node instanceof Trigger){ 
                       // if record is not in etd's subscription list then
                       // unregister/register trigger
                       String brokerClientId = btf.resolveTriggerName(nsname);
                       BrokerBaseTransport brokerTransport = 
                           (BrokerBaseTransport)btf.getTransport(brokerClientId);
                       String[] realSubs = 
                           brokerTransport.getSubscriptionsEventType();
                       // A trigger is re-registered only when its transport does not already
                       // subscribe to the type. A null transport throws here, and the catch logs
                       // it and stops processing of the remaining triggers.
                       if(!containsEventTypeDef(brokerEveTypeName, realSubs)) {
                          // re-register with the new eventTypeDef
                          Trigger trigger = (Trigger) (Object) node;
                          trigger.unregister();
                          // The current enable flags are set back after unregister, so that
                          // register restores the same execute and delivery state.
                          trigger.setExecuteEnabled(trigger.getExecuteEnabled());
                          trigger.setDeliveryEnabled(trigger.getDeliveryEnabled());
                          trigger.register();
                       }
                    }
                 }
            }
        }catch(Exception ex){
            JournalLogger.logCritical(
                   2, 97, ex.getLocalizedMessage());
        }
    }
        
    private static boolean containsEventTypeDef(String brokerEveTypeName, String[] realSubs) {
        // Unknown data counts as contained, which keeps triggers from being re-registered.
        if(brokerEveTypeName == null || realSubs == null){
            return true;
        }
        for(int i=0; i<realSubs.length; i++){
            if(brokerEveTypeName.equals(realSubs[i])){
                return true;
            }
        }
        return false;
    }
    
    /**
    * Delete current record from Broker.
    * 
    * @param record the node which need delete from broker
    * @param in the input parameters of deleteOnProvider serivce
    * @throws SyncException
    * @throws BrokerException
    */
    public static void deleteOnProvider(NSRecord record, Values in) throws SyncException, BrokerException{
        boolean isCascaded = in.getBoolean("isCascaded");        
        EventDescription ed = record.getEventDescription();
        Name defname = ed.getBrokerEventTypeName();
        String str_defName = defname.toString();
        BrokerAdminClient ac = BrokerSynchronizer.current().getAdminClient();
        // Nothing happens when there is no admin client, no connection, or no such type on the
        // provider.
        if(ac != null && BrokerSynchronizer.current().isConnect()){
            boolean foundEDT = true;
            try{
                ac.getEventAdminTypeDef(str_defName);
            }catch(BrokerException ex){
                foundEDT = false;
            }
            if(foundEDT){
                try{
                    BrokerUtil.deleteFromCanSubscribeList(str_defName);
                    BrokerUtil.deleteFromCanPublishList(str_defName);
                    BrokerUtil.cancelTriggerSubscriptions(record);
                    if(isCascaded){
                        // The type itself is destroyed only for a cascaded delete. Otherwise only
                        // permissions, subscriptions and the local registration are removed.
                        ac.destroyEventType(str_defName, true);
                    }
                    EventTypeRegistry.current().unregister(record);
                }catch(BrokerException ex){
                    // Permissions and triggers are restored before the original exception is
                    // rethrown. The type is not recreated if destroyEventType already succeeded.
                    BrokerUtil.addToCanSubscribeList(str_defName);
                    BrokerUtil.addToCanPublishList(str_defName);
                    BrokerUtil.reregisterTriggers(record);
                    throw ex;
                }catch(SyncException e){
                    BrokerUtil.addToCanSubscribeList(str_defName);
                    BrokerUtil.addToCanPublishList(str_defName);
                    BrokerUtil.reregisterTriggers(record);
                    throw e;
                }
            }
        }
    }
}
