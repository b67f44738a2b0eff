/*
 * Holds the child nodes of a namespace folder in a Vector and keeps the namespace, the dependency
 * manager and the REST resource flag in step as children change. insertNode registers each child
 * with the current Namespace and updates the REST flag for REST and OData services. It also
 * records dependency links for OData services and REST resources. deleteNode drops the child and,
 * for REST or OData services, recomputes the flag. getInterfaceNode finds or creates a child
 * folder through insertNode, and getNodeList turns children that belong to a package into IData
 * rows for display.
 */
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSCommonMessagingTrigger;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSJMSTrigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.util.Name;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * An implementation of NSInterface.
 */
public class Interface extends NSInterface
{
    /**
     * Ctor
     */
    public Interface(NSName name)
    {
        // Both constructors bind the interface to the namespace current at construction time, the
        // same namespace insertNode later registers children with.
        super(Namespace.current(), name);
    }
    /**
     * Ctor
     */
    public Interface(NSName name, NSType type)
    {
        super(Namespace.current(), name, type);
    }

    /**
     * Child nodes in insertion order; a replaced child keeps its slot. Child folders are stored as
     * Interface instances, which gatherNodes and getInterfaceNode cast to.
     */
    Vector nodes = new Vector(1);

    /**
     * Depth-first walk: each child is tested with filter.include before its own children are
     * visited, so a folder lands in results ahead of its contents. filter.recurse can prune a
     * subtree even when the folder itself was included, and each nested interface's lock is taken
     * while this one is still held.
     */
    public synchronized void gatherNodes(InterfaceFilter filter, List<NSNode> results) {
        Iterator<?> it = nodes.iterator();
        while (it.hasNext()) {
            NSNode n = (NSNode)it.next();
            if (filter.include(n))
                results.add(n);
            if (n.getNodeTypeObj().equals(NSInterface.TYPE)) {
                Interface i = (Interface)n;
                if (filter.recurse(i))
                    i.gatherNodes(filter, results);
            }
        }
    }

   /**
     * Retrieves a list of all children nodes of
     * this interface.
     */
    @Override
    public synchronized NSNode[] getNodes()
    {
        // Copies into a new array, so callers can iterate the result without holding this
        // interface's lock.
        NSNode[] x = new NSNode[nodes.size()];
        nodes.copyInto(x);
        return x;
    }

    /**
     * Retrieves a list of children nodes of a given
     * type.
     */
    @Override
    public synchronized NSNode[] getNodesByType(NSType[] nodeType)
    {
        Vector newList = new Vector();
        for(int i = 0; i < nodes.size(); i++)
        {
            boolean include = false;
            
            // A null or empty type array means no filter; for example getNodesByType(new
            // NSType[0]) returns the same children as getNodes.
            if(nodeType == null || nodeType.length == 0) 
            {
                // include all by default
                include = true;
            }
            else
            {
                // check if node matches type(s) specified
                for(int j = 0; j < nodeType.length; j++)
                {
                    // A child matches if its type equals any one of the requested types; the break
                    // stops after the first hit, so a child is added at most once.
                    if(((NSNode)nodes.elementAt(i)).getNodeTypeObj().equals(nodeType[j]))
                    {
                        include = true;
                        break;
                    }
                }
            }
            
            if(include)
                newList.addElement(nodes.elementAt(i));
        }
        NSNode[] x = new NSNode[newList.size()];
        newList.copyInto(x);
        return x;
    }
    
    /**
     * Updates the REST resource flag depending on whether this interface
     * contains a REST service.
     */
    public void updateRESTResource()
    {
    	// Recomputes the flag from scratch: it is true only when at least one current child passes
    	// isRESTService. setRESTResource is called only when the value actually changes.
    	boolean foundRESTService = false;
    	if(nodes.size() > 0)
        {
    		for(int i = 0; i < nodes.size(); i++)
            {
    			NSNode node = (NSNode)nodes.elementAt(i);
    			if(isRESTService(node)) {
                	foundRESTService = true;
                	break;
                }
            }
        }
    	if(foundRESTService != isRESTResource)
    		setRESTResource(foundRESTService);
    }

    /**
     * Returns true if this interface has a oData service.
     */
    protected boolean hasODataServices() {
        // Stops at the first child that passes isODataService; with no children the result is
        // false.
        boolean foundODataService = false;
        if(nodes.size() > 0)
        {
            for(int i = 0; i < nodes.size(); i++)
            {
                NSNode node = (NSNode)nodes.elementAt(i);
                if(isODataService(node)) {
                    foundODataService = true;
                    break;
                }
            }
        }
        return foundODataService;
    }

    /**
     * Adds a child node to this interface.
     */
    public synchronized void insertNode(NSNode node)
    {
        NSName nm = node.getNSName();

        boolean replaced = false;
        for(int i = 0; i < nodes.size(); i++)
        {
            // Names are compared with ==, so a child is replaced only when its NSName is the same
            // object as the existing child's; otherwise the node is appended further down.
            if(((NSNode)nodes.elementAt(i)).getNSName() == nm)
            {
                // Replace
                nodes.setElementAt(node, i);
                // Register it
                Namespace.current().registerNode(node);
                // A REST service can only turn the flag on, so it is set directly, while an OData
                // service triggers a full recount through updateRESTResource.
                if(isRESTService(node)) {
                	setRESTResource(true);
                } else if(isODataService(node)) {
                    updateRESTResource();
                }
                replaced = true;
                break;
            }
        }
        if(!replaced) {
        nodes.addElement(node);
        // Register it
        Namespace.current().registerNode(node);
        if(isRESTService(node)) {
        	setRESTResource(true);
        } else if(isODataService(node)) {
            updateRESTResource();
        }
        }

        // special case: add dependencies between oData service and its exposing hosts.
        if (node.getNodeTypeObj().equals(NSType.create("odataService"))) {
            // Each dependency of the OData service names an exposing host. The host node is looked
            // up by full name and given a back reference to this service. This runs for both
            // inserted and replaced nodes.
            NSReference[] refs = node.getDependencies();
            for (NSReference ref:refs) {
                NSDependencyManager.current().appendReferences(Namespace.current().getNode(ref.getReference().getFullName()),
                    new NSReference[] {new NSReference(node.getNSName(), null)});
            }

        }
        //registering REST resource node to Dependency Manager
        if(node.getNodeTypeObj().equals(NSRESTResource.TYPE)){
            DependencyManager dMgr = NSDependencyManager.current();
            // unregister the node first so it is not registered more than once
            dMgr.unregister(node);
            dMgr.register(node);
        }
    }

    /**
     * Delete a child node from this interface.
     */
    public synchronized void deleteNode(NSNode node)
    {
        // Removal also matches by NSName identity and stops at the first match. This method does
        // not touch namespace or dependency registrations.
        if(nodes.size() > 0)
        {
            NSName nm = node.getNSName();

            for(int i = 0; i < nodes.size(); i++)
            {
                if(((NSNode)nodes.elementAt(i)).getNSName() == nm)
                {
                    // Remove it
                    nodes.removeElementAt(i);
                    // Removing a REST or OData service may leave no REST service behind, so the
                    // flag is recomputed from the remaining children.
                    if(isRESTService(node))
                        updateRESTResource();
                    else if(isODataService(node))
                        updateRESTResource();
                    return;
                }
            }
        }
    }

    /**
     * Looks for a interface with a given name. If not found
     * creates one.
     */
    public synchronized Interface getInterfaceNode(Name name)
    {
        // Only child folders are checked, and their node names are compared with == against name.
        Enumeration e = nodes.elements();

        while(e.hasMoreElements())
        {
            NSNode next = (NSNode)e.nextElement();
            if (next.getNodeTypeObj().equals(NSInterface.TYPE))
            {
                if(next.getNSName().getNodeName() == name) return (Interface)next;
            }
        }
        // insert a new one based on the current one
        NSNode next;
        {
            // The new folder's name is this interface's getInterfaceNSName joined to name with a
            // dot; with no name of its own, the folder is named just name.
            NSName nm = getNSName();
            if(nm != null)
                next = new Interface(NSName.create(nm.getInterfaceNSName() + "." + name));
            else
                next = new Interface(NSName.create(name.toString()));
        }
        // insertNode appends and registers the new folder, so later calls with the same Name
        // object find it in the loop above.
        insertNode(next);
        return (Interface)next;
    }

    /**
     * Builds a node list for display purposes.
     */
    public IData[] getNodeList(NSPackage pkg) {
        // Non-logical mode: child folders are listed only when the package store has a description
        // path for them.
        return getNodeList(pkg, false);
    }

    /**
     * Builds a node list for display purposes.
     */
    public IData[] getNodeList(NSPackage pkg, boolean isLogical) {

        // Anything other than a server Package leaves serverPackage null, and isPkgNode compares
        // that null against each node's package.
        com.wm.app.b2b.server.Package serverPackage = null;
        if(pkg instanceof com.wm.app.b2b.server.Package){
            serverPackage= (com.wm.app.b2b.server.Package)pkg;
        }

        Vector list = new Vector();
        for (Enumeration enumvar = nodes.elements(); enumvar.hasMoreElements();)
        {
            NSNode node = (NSNode)enumvar.nextElement();

            if (isPkgNode(node, serverPackage, isLogical))
            {
                //////////////////////////////////////////
                //
                // create a folder node
                //
                //////////////////////////////////////////
                IData item = IDataFactory.create();
                IDataCursor c = item.getCursor();

                c.insertAfter("node_nsName", node.getNSName().toString());
                if(node.getPackage()!=null) {
                	c.insertAfter("node_pkg", node.getPackage().getName());
                }
                
                c.insertAfter("node_type", node.getNodeTypeObj());
                
                if (!ValidationsUtil.isNullOREmpty(node.getLabel())) {
                    c.insertAfter("label", node.getLabel());
                }

                // set additional data if the node is a service
                if (node.getNodeTypeObj().equals(NSService.TYPE)) {
                    NSService svc = (NSService)node;
                    c.insertAfter("svc_type", svc.getServiceType().getType());
                    c.insertAfter("svc_subtype", svc.getServiceType().getSubtype());
                    // add parentWSD value if present
                    Values svcVals = node.getValues(); 
                    // parentWSD is added only when the service's values carry a parentWsd string.
                    if (svcVals.getString("parentWsd") != null) {
                        c.insertAfter("parentWSD", svcVals.getString("parentWsd"));
                    }
                }

                if (node.getNodeTypeObj().equals(NSRecord.TYPE)) {
                    NSRecord record = NSRecord.class.cast(node);
                    c.insertAfter("eventDescription", record.getEventDescription());
                    c.insertAfter("field_is_xml_content", record.isXml());
                    c.insertAfter("field_is_jsonSchema", record.isJson());
                    c.insertAfter("role", record.role()); 
                    IData hints = record.getHints();
                    // A record counts as a notification document when its hints hold any
                    // NotificationDocument string. Missing hints or a missing key give FALSE, but
                    // the key is written either way.
                    Boolean isNotificationRecord = Boolean.FALSE;
                    if (hints != null){
                       String hint = ValuesEmulator.getString(hints,"NotificationDocument");
                        if(hint != null){
                            isNotificationRecord = Boolean.TRUE;
                        }
                    }
                    c.insertAfter("NotificationDocument", isNotificationRecord); 
                    
                    // add parentWSD value if present
                    String epName = record.getParentWsd();
                    if (epName != null) {
                        c.insertAfter("parentWSD", epName);
                    }
                } 
                else if (node.getNodeTypeObj().equals(NSField.TYPE)) {
                    c.insertAfter("role", NSField.class.cast(node).role());
                }

                if (node.getNodeTypeObj().equals(NSTrigger.TYPE)) {
                    NSTrigger trigger = NSTrigger.class.cast(node);
                    c.insertAfter("trigger_type", trigger.getTriggerType().getType());
                    // Only one branch applies. JMS and common messaging triggers report "enabled",
                    // while broker local triggers report separate flags under "deliverEnabled" and
                    // "executeEnabled". Other trigger types get only trigger_type.
                    if (trigger.getTriggerType().isJMSTrigger())
                    {
                        boolean enabled = NSJMSTrigger.class.cast(trigger).isEnabled(); 
                        c.insertAfter("enabled", enabled);
                    }
                    else if ((Object) trigger instanceof NSCommonMessagingTrigger) {
                        // get the enabled flag for common messaging trigger
                        boolean enabled = (((NSCommonMessagingTrigger)(Object)trigger).isEnabled());
                        c.insertAfter("enabled", enabled);
                    } else if ((Object) trigger instanceof NSBrokerLocalTrigger) {
                        boolean deliveryEnabled =  ((NSBrokerLocalTrigger)(Object)trigger).getDeliveryEnabled();
                        c.insertAfter("deliverEnabled", deliveryEnabled);
                        boolean executeEnabled =  ((NSBrokerLocalTrigger)(Object)trigger).getExecuteEnabled();
                        c.insertAfter("executeEnabled", executeEnabled);
                    }
                }

                // The cursor is closed before the row is stored; item keeps the keys already
                // inserted.
                c.destroy();
                list.addElement(item);
            }
        }
        // An empty result yields null rather than an empty array, so callers must check for null.
        if (list.size() == 0)
            return null;

        IData[] nodeList = new IData[list.size()];

        list.copyInto(nodeList);
        return nodeList;
    }



    /**
     * Tests if the given node belongs to the given package.
     *
     * @param node The node to test.
     * @return True if the node belongs to the package.
     */
    private static boolean isPkgNode(NSNode node, com.wm.app.b2b.server.Package pkg, boolean isLogical)
    {
        // Null children are never listed.
        if (node==null) return false;
        if (node.getNodeTypeObj().equals(NSInterface.TYPE)) 
        { 
            // In logical mode a folder with no owning package is shown for any package, while a
            // folder owned by another package is hidden.
            if (isLogical) {
                return (node.getPackage()==null) ? true: (pkg==node.getPackage());
            }
            
            // Otherwise a folder is shown when pkg's store has a description path for its name,
            // which requires pkg to be non-null here.
            return pkg.getStore().descriptionPathExists(node.getNSName());
        }
        else return pkg==node.getPackage();
    }

    /**
     * Retrieves a list of children nodes of
     * a given type.
     */
    public NSNode[] getNodesByType(int nodeType)
    {
        // Wraps the single int type in a one-element array, so the result follows the same
        // matching rules and lock as the array overload.
        NSType[] nodeTypeObj = new NSType[1];
        nodeTypeObj[0] = NSNode.intToNSType(nodeType);
        return getNodesByType(nodeTypeObj);
    }
}
