package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.SpecService;
import com.wm.app.b2b.server.auth.OauthScope;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.consumer.Trigger;
import com.wm.app.b2b.server.cm.consumer.TriggerConfiguration;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMChannelFilterPair;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerConfiguration;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.NSWebSocketEndpoint;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An implementation of the server namespace.
 * 
 */
public class Namespace extends com.wm.lang.ns.Namespace {

    /**
     * Reference to singleton instance of namespace
     */
    static final Namespace        ns    = new Namespace();

	private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";

 	private static final String secEventType = "PACKAGES";

	
    /**
     * Returns the namespace implementation
     */
    public static Namespace current() {
        return ns;
    }

    /**
     * The root node in the nodes hierarchy
     */
    Interface                     root  = new Interface(null);

    /**
     * ConcurrentHashMap of all registered nodes, keyed by name
     */
    ConcurrentHashMap<NSName, NSNode>         nodes = new ConcurrentHashMap<NSName, NSNode>(11);

    ConcurrentHashMap<String, NSPackage>        packages = new ConcurrentHashMap<String, NSPackage>(11);

    public static final String NODE_NAME = "nsname";
    public static final String NODE_PACKAGE = "package";
    public static final String NODE_TYPE = "nodeType";
    public static final String NODE_SVC_TYPE = "svcType";
    public static final String NODE_SVC_SUBTYPE = "svcSubType";

    /**
     * Returns the root of the nodes hierarchy
     */
    public NSInterface getRootNode() {
        return (NSInterface) root;
    }

    /**
     * Gets a node from the Namespace.
     */
    public NSNode getNode(NSName node) {
        if (node == null) {
            return root;
        }

        HotDeploymentManager hdm = HotDeploymentManager.getInstance();
		if (hdm.isEnableHotDeployment() && hdm.isHotDeploymentInProgress())
			hdm.blockIfHotDeploy(node.toString());

        return nodes.get(node);
    }

    /**
     * Get a node from a string.
     * 
     * @param nodeName
     */
    public NSNode getNode(String nodeName) {
        if (nodeName == null || (nodeName.length() == 0)) {
            return null;
        }
        NSName nsn = NSName.create(nodeName);
        if (nsn == null) {
            return null;
        }
        return getNode(nsn);
    }

    /**
     * Get the parent of a node.
     * 
     * @param node
     *            the child.
     */
    public NSNode getParentNode(NSNode node) {
        if (node == null) {
            return null;
        }

        NSName nsn = node.getNSName();
        if (nsn == null) {
            return null;
        }

        NSName psn = null;

        if (node.getNodeTypeObj().equals(NSService.TYPE) || NSWSDescriptor.TYPE.equals(node.getNodeTypeObj())
                || (NSWebSocketEndpoint.TYPE.equals(node.getNodeTypeObj())))
            psn = nsn.getInterfaceNSName();

        else if (node.getNodeTypeObj().equals(NSInterface.TYPE))
            psn = nsn.getParent();

        if (psn == null) {
            return null;
        }
        return getNode(psn);
    }

    public NSNode getParentForAnyNode(NSNode node) {
        if (node == null) {
            return null;
        }

        NSName nsn = node.getNSName();
        if (nsn == null) {
            return null;
        }

        NSName psn = null;

        if (node.getNodeTypeObj().equals(NSInterface.TYPE)) {
            psn = nsn.getParent();
        } else {
            psn = nsn.getInterfaceNSName();
        }

        if (psn == null) {
            return null;
        }
        return getNode(psn);
    }

    /**
     * Puts a node into the Namespace.
     * 
     * @param node
     *            the node.
     */
    public void putNode(NSNode node) {
        putNode(node, true, null);
    }

    /**
     * Puts a node into the Namespace; the unlock flag is ignored.
     */
    public void putNode(NSNode node, boolean unlock) {
        putNode(node);
    }

    /**
     * Puts a node into the Namespace.
     * 
     * @param node
     *            the node.
     * @param pkg
     *            the package the node is in.
     */
    public void putNode(NSNode node, Package pkg) {
        putNode(node, true, pkg);
    }

    /**
     * Puts the specified node into the Namespace. This implementation insists
     * that the name of the new node does not already exist. If it does, a
     * NODE_EXISTS NSException is thrown.
     */
    public IData makeNode(NSNode node) throws NSException {
        if (nodeExists(node.getNSName())) {
            throw new NSException(NSExceptionBundle.class,
                    NSExceptionBundle.NODE_EXISTS, "");
        }
        putNode(node, true, null);
        return null;
    }

    /**
     * Does a node with the given name exist?
     */
    public boolean nodeExists(NSName name) {
        if (null != name) {
			HotDeploymentManager.getInstance().blockIfHotDeploy(
					name.toString());
            if (nodes.containsKey(name))
                    return true;
        }
        return false;
    }

    /**
     * Delete the specified node permanently.
     * 
     * @param name
     *            the FQN.
     */
    public void deleteNode(NSName name) throws NSException {
        deleteNode(name, true, null);
    }

    /**
     * Delete the specified node permanently.
     * 
     * @param node
     *            the node.
     */
    public void deleteNode(NSNode node) throws NSException {
        deleteNode(node.getNSName(), true, (Package)node.getPackage());
    }

    /**
     * Delete the specified node.
     * 
     * @param name
     *            the FQN.
     * @param permanent
     *            make the deletion permanent (leave no trace of the node).
     */
    public void deleteNode(NSName name, boolean permanent) throws NSException {
        deleteNode(name, permanent, null);
    }

    /**
     * Delete the specified node.
     * 
     * @param name
     *            the FQN.
     * @param permanent
     *            make the deletion permanent (leave no trace of the node).
     * @param pkg
     *            unregister the node from this package, if the node is an
     *            interface. Otherwise fetch the package.
     */
    public void deleteNode(NSName name, boolean permanent, Package pkg)
            throws NSException {
        deleteNode(name, permanent, pkg, true);
    }

    /**
     * Delete the specified node.
     * 
     * @param name
     *            the FQN.
     * @param permanent
     *            make the deletion permanent (leave no trace of the node).
     * @param pkg
     *            unregister the node from this package, if the node is an
     *            interface. Otherwise fetch the package.
     * @param physical
     *            remove the definition from the filesystem.
     */
    public void deleteNode(NSName name, boolean permanent, Package pkg,
            boolean physical) throws NSException {
        NSNode node = getNode(name);
        if (node == null) {
            throw new NSException(NSExceptionBundle.class,
                    NSExceptionBundle.NODE_DOES_NOT_EXIST, "", name.toString());
        }
        NSType nodeType = node.getNodeTypeObj();
        boolean removeNode = true;
        /*
         * Triggers are handled below according to their kind.
         */
        if (!nodeType.equals(NSTrigger.TYPE)) {
            // Triggers skip this early unregister: in the trigger branch a non-permanent delete
            // unregisters the node, while a permanent one hands it to its messaging subsystem and
            // package instead.
            node.unregister();
        }
        if (nodeType.equals(NSInterface.TYPE)) {
            if (pkg == null) {
                throw new NSException(NSExceptionBundle.class,
                        NSExceptionBundle.NO_PCKG_SPECIFIED, "");
            }

            if (!permanent) {
                throw new NSException(NSExceptionBundle.class,
                        NSExceptionBundle.NOT_PERM_NODE, "");
            }

            // An interface may be deleted only when no node below it, at any depth, still belongs
            // to this package; nodes owned by other packages do not block the delete.
            if (nodesInPkg((Interface) node, pkg)) {
                throw new NSException(NSExceptionBundle.class,
                        NSExceptionBundle.INT_NOT_EMPTY, "");
            }

            if (physical) {
                pkg.getStore().deleteDescription(name);
            }

            // The interface stays in the namespace while it still has children, or while any
            // package still holds a description for it, because interface folders can be shared
            // across packages. Only its description in this package is removed.
            NSNode[] kids = ((Interface) node).getNodes();
            if (kids != null && kids.length > 0) {
                removeNode = false;
            } else {
                NSPackage[] pkgs = getAllPackages();
                int pkgCnt = pkgs.length;
                for (int i = 0; i < pkgCnt; i++) {
                    Package p = (Package) pkgs[i];
                    if (p.getStore().descriptionExists(name)) {
                        removeNode = false;
                        break;
                    }
                }
            }
			if (AuditLogManager.isSecurityLogEnabled())  {
				AuditLogManager.securityLog(secEventType, "199", SUCCESS, new Object[] {name.getFullName(), pkg.getName()});
			}
        } else if (nodeType.equals(NSService.TYPE)) {
            if (permanent) {
                // For services the package always comes from the node itself, so any package
                // passed in by the caller is ignored here.
                pkg = (Package) node.getPackage();
                pkg.getState().removeLoaded(name);
                pkg.getState().removeNotLoaded(name);
                if (physical) {
                    pkg.setServiceInfo(name, null);
                }
                JournalLogger.logInfo(54, 28, name);
                
                if (AuditLogManager.isSecurityLogEnabled()) {
                	NSService svc = (NSService) node;
                	if ( svc.getServiceType().isFlowService() ) {
                		AuditLogManager.securityLog(secEventType, "285", SUCCESS, new Object[] {name.getFullName(), pkg.getName()});
                	} else if ( svc.getServiceType().isJavaService() ) {
                		AuditLogManager.securityLog(secEventType, "286", SUCCESS, new Object[] {name.getFullName(), pkg.getName()});
                	} else if ( svc.getServiceType().isSpecService() ){
                		AuditLogManager.securityLog(secEventType, "287", SUCCESS, new Object[] {name.getFullName(), pkg.getName()});
                	} else {
                		// Service types other than flow, Java and spec all share one audit event.
                		AuditLogManager.securityLog("PACKAGES", "44", SUCCESS, new Object[] {name.getFullName(), pkg.getName()});
                	}
                }
            }
        } else if (nodeType.equals(NSRecord.TYPE)
                || nodeType.equals(NSSchema.TYPE)) {
            if (pkg == null) {
                pkg = (Package) node.getPackage();
            }

            if (permanent) {
                removeFromPackage(node, name, physical);
            }

            if (nodeType.equals(NSRecord.TYPE)) {
                if (AuditLogManager.isSecurityLogEnabled()) {
                    AuditLogManager.securityLog(secEventType, "200", SUCCESS, new Object[] { name.getFullName(), pkg.getName()});
                }
            }

            if (nodeType.equals(NSSchema.TYPE)) {
                if (AuditLogManager.isSecurityLogEnabled()) {
                    AuditLogManager.securityLog(secEventType, "201", SUCCESS, new Object[] { name.getFullName(), pkg.getName()});
                }
            }
        } else if (nodeType.equals(NSTrigger.TYPE)) {
            if (pkg == null) {
                pkg = (Package) node.getPackage();
            }

            // The trigger checks run from the most specific kind (JMS, then common messaging, then
            // streaming) to the generic dispatcher trigger, which catches every other trigger.
            if (node instanceof JMSTrigger) {
                JMSTriggerConfiguration jmsTriggerConfig = JMSSubsystem
                        .getInstance().getJMSTriggerConfiguration();
                if (permanent) {
                    if (jmsTriggerConfig != null) {
                        jmsTriggerConfig.deleteTrigger((JMSTrigger) node);
                    }
                    removeFromPackage(node, name, physical);
                } else {
                    node.unregister();
                }
            } else if (node instanceof Trigger) {
                TriggerConfiguration cmTriggerConfig = CommonMessagingSubsystem
                        .getInstance().getTriggerConfiguration();
                if (permanent) {
                    if (cmTriggerConfig != null) {
                        cmTriggerConfig.deleteTrigger((Trigger) node);
                    }
                    removeFromPackage(node, name, physical);
                } else {
                    node.unregister();
                }
            } else if (node instanceof com.wm.app.b2b.server.streaming.consumer.Trigger) {
                com.wm.app.b2b.server.streaming.consumer.TriggerConfiguration triggerConfig = StreamingSubsystem
                        .getInstance().getTriggerConfiguration();
                if (permanent) {
                    if (triggerConfig != null) {
                        triggerConfig
                                .deleteTrigger((com.wm.app.b2b.server.streaming.consumer.Trigger) node);
                    }
                    removeFromPackage(node, name, physical);
                } else {
                    node.unregister();
                }
            } else {
                /*
                 * Must unregister node from TriggerManager before removing the
                 * service.
                 */
                TriggerManager tMgr = TriggerManager.getDefault();
                if (permanent) {
                    if (tMgr != null) {
                        // The double cast through Object is needed because NSNode and the
                        // dispatcher Trigger type are unrelated at compile time; the check only
                        // happens at run time.
                        tMgr.deleteTrigger((com.wm.app.b2b.server.dispatcher.trigger.Trigger) (Object) node);
                    }
                    removeFromPackage(node, name, physical);
                } else {
                    node.unregister();
                }
            }
			if (AuditLogManager.isSecurityLogEnabled())  {
				AuditLogManager.securityLog(secEventType, "43", SUCCESS, new Object[] { name.getFullName(), pkg.getName()});
		    }
        } else if (node.getNodeTypeObj().equals(NSRESTV2Descriptor.TYPE) && node instanceof NSRESTV2Descriptor) {
			NSRESTV2Descriptor rad = (NSRESTV2Descriptor) node;
			try {
				OauthScope.clearOrUpdatetheOldScope(rad);
			} catch (ServiceException e) {
				// A failure to clear the OAuth scope is only printed, so the descriptor is still
				// removed from its package.
				e.printStackTrace();
			}
			if (permanent)
				removeFromPackage(node, name, physical);
		} else if(node instanceof NSProviderDescriptor) {
			NSProviderDescriptor rad = (NSProviderDescriptor) node;
			try {
				OauthScope.clearOrUpdatetheOldScope(rad);
			} catch (ServiceException e) {
				e.printStackTrace();
			}
			if(permanent)
			removeFromPackage(node, name, physical);
		} else {
			if (pkg == null) {
				pkg = (Package) node.getPackage();
			}
			if (permanent)
				removeFromPackage(node, name, physical);
			if (AuditLogManager.isSecurityLogEnabled())  		
			{
				if ( node instanceof NSWSDescriptor ) {
					AuditLogManager.securityLog(secEventType, "284", SUCCESS, new Object[] { name.getFullName(),
							pkg.getName() });					
				} else {
					AuditLogManager.securityLog(secEventType, "283", SUCCESS, new Object[] { name.getFullName(),
							pkg.getName() });
				}
			}
		}

        /*
         * removeNode will be set to false when deleting an Interface that
         * has other nodes nested below it. In these cases, we can only
         * meaningfully remove the loaded/not loaded entries.
         */
        if (removeNode) {
			/*
			 * Unregister from dependency manager and then remove from namespace nodes
			 * collection.
			 */
			NSDependencyManager.current().unregister(nodes.get(name));
            nodes.remove(name);

            NSName parentIfcName;
            // An interface hangs under its parent interface, while any other node hangs under the
            // interface that holds it, so the parent lookup depends on the kind of name.
            parentIfcName = name.isInterface() ? name.getParent() : name
                    .getInterfaceNSName();
            Interface ifc = (Interface) getNode(parentIfcName);
            if (ifc != null) {
                ifc.deleteNode(node);
                // Once the last Java service of this package is gone from the interface, its
                // package description is reset to empty values and its files are cleaned up. Flow
                // and other services do not count toward this check.
                if (permanent && nodeType.equals(NSService.TYPE)
                        && noSvcsInIfc(ifc, pkg)) {
                    // pkg is always set on the service path, since the service branch above
                    // assigns it from the node when permanent is true.
                    if (pkg.getStore().descriptionExists(parentIfcName)) {
                        try {
                            pkg.getStore().updateDescription(parentIfcName,
                                    new Values());
                        } catch (IOException ioe) {
                        }
                    }
                    pkg.getStore().cleanupFiles(parentIfcName);
                }
            }

            // gRPC internal nodes...
            if (nodeType.equals(NSGRPCDescriptor.TYPE)) {
                pkg.getStore().cleanupFiles((NSGRPCDescriptor) node);
            }
        }
    }

    private void removeFromPackage(NSNode node, NSName name, boolean physical) {
        // The package is always taken from the node, so this removes the entry from the node's own
        // package even when the caller passed a different one.
        Package pkg = (Package) node.getPackage();
        if (physical) {
            pkg.getStore().deleteDescription(name);
        }
        pkg.getState().removeLoaded(name);
        pkg.getState().removeNotLoaded(name);
    }

    /**
     * Returns true when no Java service in the interface belongs to pkg. Services from other
     * packages, and non-Java services, are ignored.
     */
    private boolean noSvcsInIfc(Interface ifNode, Package pkg) {
        boolean res = true;
        NSNode[] kids = ifNode.getNodes();
        int kidCnt = (kids != null ? kids.length : 0);
        for (int i = 0; i < kidCnt; i++) {
            if (kids[i].getNodeTypeObj().equals(NSService.TYPE)) {
                NSService svc = (NSService) kids[i];
                if (svc.getServiceType().isJavaService()) {
                    if (pkg.getName().equals(
                            ((Package) svc.getPackage()).getName())) {
                        res = false;
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Depth-first search that stops at the first match. A sub-interface counts as in the package
     * if its own description is stored there; otherwise its children are searched.
     */
    private boolean nodesInPkg(Interface ifNode, Package pkg) {
        boolean res = false;
        NSNode[] kids = ifNode.getNodes();
        int kidCnt = (kids != null ? kids.length : 0);
        for (int i = 0; i < kidCnt; i++) {
            NSNode node = kids[i];
            NSType nodeType = node.getNodeTypeObj();
            if (nodeType.equals(NSInterface.TYPE)) {
                if (pkg.getStore().descriptionExists(node.getNSName())) {
                    res = true;
                } else {
                    res = nodesInPkg((Interface) node, pkg);
                }
            } else {
                if (pkg.getName().equals(
                        ((Package) node.getPackage()).getName())) {
                    res = true;
                }
            }
            if (res) {
                break;
            }
        }
        return res;
    }

    /**
     * Creates a NSService of the specified type and places it in the provided
     * package.
     * 
     * @param pkg
     *            the package.
     * @param name
     *            the FQN.
     * @param stype
     *            the service type.
     */
    public NSService createService(NSPackage pkg, NSName name, NSServiceType stype) {
        NSService svc = null;
        if (stype.isFlowService()) {
            // Only flow and Java types produce a service; any other type returns null with nothing
            // logged.
            svc = new FlowSvcImpl((Package) pkg, name, null);
        	JournalLogger.logInfo(53, 28, name);
            
            if (AuditLogManager.isSecurityLogEnabled())
            {
            	AuditLogManager.securityLog(secEventType, "40", SUCCESS, new Object[] {name.getFullName(), pkg.getName()});
            }
        } else if (stype.isJavaService()) {
            svc = JavaService.create((Package) pkg, name, null);
        	JournalLogger.logInfo(53, 28, name);
        	
        	if (AuditLogManager.isSecurityLogEnabled())
            {
            	AuditLogManager.securityLog(secEventType, "41", SUCCESS, new Object[] {name.getFullName(), pkg.getName()});
            }
        }
        return svc;
    }

    /**
     * Creates a NSService of the specified type and places it in the provided
     * package.
     * 
     * @param pkg
     *            the package.
     * @param name
     *            the FQN.
     * @param stype
     *            the service type (1 for Java, 2 for flow).
     */
    public NSService createService(NSPackage pkg, NSName name, int stype) {
        NSService svc = null;
        // Any value other than 1 or 2 returns null. Unlike the typed overload, this one writes no
        // journal or audit entry.
        switch (stype) {
        case 1:
            svc = JavaService.create((Package) pkg, name, null);
            break;

        case 2:
            svc = new FlowSvcImpl((Package) pkg, name, null);
            break;
        }
        return svc;
    }

    /**
     * Create a package.
     */
    public NSPackage createPackage(String name) {
    	Package pkg = new Package(name);
        // A package created with a name already in the map replaces the old one, and no audit
        // entry is written, unlike addPackage.
        packages.put(name, pkg);
        return pkg;
    }

    /**
     * Delete the specified package.
     * 
     * @param pkg
     *            the package.
     */
    public void deletePackage(NSPackage pkg) {
        packages.remove(pkg.getName());
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "124", SUCCESS, new Object[] {pkg.getName()});
        }
    }

    /**
     * Get the package with the given name.
     * 
     * @param name
     *            the package name.
     */
    public NSPackage getPackage(String name) {
        if (name == null)
            return null;
        return packages.get(name);
    }

    /**
     * Get an array of all installed packages.
     */
    public NSPackage[] getAllPackages() {
        ArrayList<NSPackage> pkgs = new ArrayList<>();
        Enumeration<NSPackage> e = packages.elements();
        while (e.hasMoreElements()) {
            pkgs.add((Package) e.nextElement());
        }
        Package[] pkg = new Package[pkgs.size()];
        pkgs.toArray(pkg);
        return pkg;
    }

    /**
     * Finds and returns the named internal Interface.
     * 
     * @param node
     *            the node ID of the internal Interface.
     */
    public static Interface getInterface(NSName node) {
        NSNode get = ns.getNode(node);
        if (get != null && get.getNodeTypeObj().equals(NSInterface.TYPE)) {
            return (Interface) get; // yep; return it as an Interface
        }
        return null;
    }

    /**
     * Finds and returns the named Service.
     * 
     * @param node
     *            the node ID of the Service.
     */
    public static BaseService getService(NSName node) {
        return getService(node, false);
    }

    public static BaseService getService(NSName node, boolean isBeingCopied) {
        NSNode get = ns.getNode(node);
        if (get != null && get.getNodeTypeObj().equals(NSService.TYPE)) {
            BaseService bs = (BaseService) get; // yep; return it as a
            // BaseService.
            
            if (bs instanceof JavaService && isBeingCopied) {
            	((JavaService)bs).setSkipValidationDuringInit(true);
            }
            
            /*
             * With lazy evaluation, a service not yet initialized is
             * initialized on lookup.
             */
            if (Server.isLazyEval() && !bs.isInitialized()) {
                bs.initializeService();
            }
            
            if (bs instanceof JavaService && isBeingCopied) {
            	((JavaService)bs).setSkipValidationDuringInit(false);
            }
            return bs;
        }
        return null;
    }
    
    /**
     * Unlike getService, this returns the node without triggering lazy initialization.
     */
    public static BaseService getBaseService(NSName node) {
        NSNode get = ns.getNode(node);
        if (get != null && get.getNodeTypeObj().equals(NSService.TYPE)) {
            BaseService bs = (BaseService) get; // yep; return it as a
            // BaseService.
            return bs;
        }
        return null;
    }

    /**
     * Finds and returns the named WebServiceDescriptor.
     * 
     * @param node
     *            the node ID of the WebServiceDescriptor.
     */
    public static NSWSDescriptor getWebServiceDescriptor(NSName node) {
        NSNode get = ns.getNode(node);
        if (get != null && get.getNodeTypeObj().equals(NSWSDescriptor.TYPE)) {
            return (NSWSDescriptor) get; // yep; return it as an
            // NSWSDescriptor
        }
        return null;
    }

    /**
     * Returns a List of all the web service descriptors in the namespace.
     * 
     * @return a List of zero or more NSWSDescriptors; never returns null;
     */
    public static List<NSWSDescriptor> getAllWebServiceDescriptors() {
        List<NSWSDescriptor> wsds = new LinkedList<>();
        for (NSNode oneNode : ns.nodes.values()) {
            if (oneNode.getNodeTypeObj().equals(NSWSDescriptor.TYPE)) {
                wsds.add((NSWSDescriptor) oneNode);
            }
        }
        return wsds;
    }

    /**
     * Creates the specified NSInterface and all required parent NSInterfaces.
     * 
     * @param name
     *            the name of the node.
     * @param pkg
     *            place the node in this package, if it does not already exist.
     * @param createPath
     *            write the descriptions of missing interfaces to the package.
     */
    Interface createPathToNode(NSName name, Package pkg, boolean createPath) {
        // The path is walked from the root. getInterfaceNode is used to step to each level, and
        // the interface that directly holds the name is returned.
        Name[] nsPath = name.getInterfacePath();
        Interface next = root;
        for (int i = 0; i < nsPath.length; i++) {
            next = next.getInterfaceNode(nsPath[i]);
            NSName nextName = next.getNSName();
            // Descriptions are written only for interfaces this package does not store yet, so
            // existing node.idf files are never overwritten.
            if (createPath && pkg != null
                    && !pkg.getStore().descriptionExists(nextName)) {
                try {
                    pkg.getStore().addToNode(nextName, "node.idf",
                            next.getValues());
                } catch (IOException ioe) {
                }
            }
        }
        return next;
    }

    /**
     * Adds NSPackage to the list of all packages.
     * 
     * @param pkg
     *            the package.
     */
    public void addPackage(NSPackage pkg) {
        packages.put(pkg.getName(), pkg);
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "123", SUCCESS, new Object[] {pkg.getName()});
        }
    }

    /**
     * Puts a node into the Namespace.
     * 
     * @param node
     *            the node.
     * @param createPath
     *            create the tree path of the interfaces to this node.
     * @param pkg
     *            the package the node is in.
     */
    public void putNode(NSNode node, boolean createPath, Package pkg) {
        // dbg is assigned but never read.
        boolean dbg = false;
        if (pkg == null) {
            pkg = (Package) node.getPackage();
        }
        Interface ifc = createPathToNode(node.getNSName(), pkg, createPath);
        // putNode only links the node into its parent interface; the name-keyed map is filled by
        // registerNode.
        if (!node.getNodeTypeObj().equals(NSInterface.TYPE)) {
            ifc.insertNode(node);
        }
    }

    /**
     * Registers the specified node with the server and activates it. This
     * method is the same as calling node.register().
     */
    protected void registerNode(NSNode node) {
        	/*
        	 * Re-register case should update the old node in IS dependency manager.
        	 */
        	NSDependencyManager.current().unregister(nodes.get((node.getNSName())));
        	
            // The map entry is replaced before the node is registered with the dependency manager
            // and activated, so lookups see the new node from this point on.
            nodes.put((node.getNSName()), node);
            
            NSDependencyManager.current().register(node);
            node.register();
    }

    /**
     * Executes the specified Service with specified inputs. A BaseService is
     * run through the ServiceManager; any other service is invoked directly.
     * 
     * @exception Exception
     *                general exception
     * @see BaseService
     */
    public Values invoke(NSService svc, Values input) throws Exception {
        if (svc instanceof BaseService) {
            return ServiceManager.invoke((BaseService) svc, input, false);
        } else {
            return svc.invoke(input);
        }
    }

    /**
     * Inserts the specified NSRecord under its parent Package, creates a
     * definition entry, and updates the in-memory nodes.
     * <p>
     * If security logging is enabled, also audit logs these changes
     * 
     * @see NSRecord
     * @see com.wm.lang.ns.Namespace#registerRecord(NSRecord)
     * @exception NSException
     *                general namespace exception
     */
    public boolean registerRecord(NSRecord record) throws NSException {
        NSName nsName = record.getNSName();
        // This returns false instead of throwing, so a name that already exists leaves both the
        // store and the namespace untouched.
        if (nodeExists(nsName)) {
            return false;
        }
        Package pkg = (Package) record.getPackage();
        Values val = new Values();
        val.put("record", record.getValues());
        try {
            // The definition is written to the store before the node goes into the namespace, so
            // an IOException leaves the namespace unchanged.
            pkg.getStore().addToNode(nsName, "node.ndf", val);
        } catch (IOException ioe) {
            throw new NSException(ioe);
        }

        makeNode(record);
        
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "217", SUCCESS, new Object[] { nsName.getFullName(), pkg.getName()});
        }

        return true;
    }

    /**
     * Inserts the specified NSSchema under its parent Package, creates a
     * definition entry, and update the in-memory nodes.
     * <p>
     * If security logging is enabled, also audit logs these changes
     * 
     * @see NSSchema
     * @exception NSException
     *                general namespace exception
     */
    public boolean registerSchema(NSSchema schema) throws NSException {
        NSName nsName = schema.getNSName();
        if (nodeExists(nsName)) {
            return false;
        }
        Package pkg = (Package) schema.getPackage();
        Values val = new Values();
        val.put("schema", schema.getValues());
        try {
            pkg.getStore().addToNode(nsName, "node.ndf", val);
        } catch (IOException ioe) {
            throw new NSException(ioe);
        }

        makeNode(schema);

        // Only schemas are marked as loaded in the package state here; records and fields are not.
        pkg.getState().setRecordSchemaLoaded(nsName);
        
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "216", SUCCESS, new Object[] { nsName.getFullName(), pkg.getName()});
        }

        return true;
    }

    public IData[] getNodeList() {
        return getNodeList(null);
    }

    public IData[] getNodeList(NSType filter) {
        Vector<IData> list = new Vector<IData>();

        Enumeration<NSNode> enumvar = nodes.elements();
        while (enumvar.hasMoreElements()) {
            NSNode node = (NSNode) enumvar.nextElement();
            if (filter != null) {
                NSType type = node.getNodeTypeObj();
                if (!filter.equals(type)) {
                    continue;
                }
            }
            // Nodes with no package, and nodes in WmRoot, are left out of the list.
            if (node.getPackage() == null
                    || "WmRoot".equals(node.getPackage().getName())) {
                continue;
            }
            IData item = IDataFactory.create();
            IDataCursor c = item.getCursor();
            c.insertAfter(NODE_NAME, node.getNSName().toString());
            c.insertAfter(NODE_PACKAGE, node.getPackage().getName());
            c.insertAfter(NODE_TYPE, node.getNodeTypeObj().getValue());

            if (node.getNodeTypeObj().equals(NSService.TYPE)) {
                NSService svc = (NSService) node;
                c.insertAfter(NODE_SVC_TYPE, svc.getServiceType().getType());
                c.insertAfter(NODE_SVC_SUBTYPE, svc.getServiceType()
                        .getSubtype());
            }

            if (node.getNodeTypeObj().equals(NSTrigger.TYPE)) {
                NSTrigger trigger = (NSTrigger) node;
                c.insertAfter("trigger_type", trigger.getTriggerType()
                        .getType());
            }
            c.destroy();

            list.addElement(item);
        }
        // An empty result comes back as null, not as an empty array.
        if (list.size() == 0) {
            return null;
        } else {
            IData[] nodeList = new IData[list.size()];
            list.copyInto(nodeList);
            return nodeList;
        }
    }

    public Vector getNodes(Package pkg) {
        if (pkg == null)
            return null;

        Vector list = new Vector(1000);
        Enumeration e = nodes.elements();
        NSNode node;
        while (e.hasMoreElements()) {
            node = (NSNode) e.nextElement();
            if (node.getPackage() != null
                    && node.getPackage().getName().equals(pkg.getName())) {
                list.add(node);
            }
        }
        return list;
    }

    public Vector<NSService> getServiceNodes(Package pkg) {
        if (pkg == null)
            return null;

        Vector<NSService> list = new Vector<>(1000);
        Enumeration<NSNode> e = nodes.elements();
        NSNode node;
        while (e.hasMoreElements()) {
            node = e.nextElement();
            if (node.getPackage() != null
                    && node.getPackage().getName().equals(pkg.getName())) {
                BaseService baseService = getBaseService(node.getNSName());
                if (baseService != null
                        && !(baseService instanceof SpecService)) {
                    list.add(baseService);
                }
            }
        }
        return list;
    }

    /**
     * Inserts the specified NSRecord under its parent Package, creates a
     * definition entry, and updates the in-memory nodes.
     * 
     * @see NSRecord
     * @see com.wm.lang.ns.Namespace#registerRecord(NSRecord)
     * @exception NSException
     *                general namespace exception
     */
    public boolean registerRecord(NSRecord record, boolean override) 
    		throws NSException {
        NSName nsName = record.getNSName();
        // With override set, an existing node is replaced. putNode is used here, so no NODE_EXISTS
        // check runs and no audit entry is written.
        if (!override && nodeExists(nsName)) {
            return false;
        }
        Package pkg = (Package) record.getPackage();
        Values val = new Values();
        val.put("record", record.getValues());
        try {
            pkg.getStore().addToNode(nsName, "node.ndf", val);
        } catch (IOException ioe) {
            throw new NSException(ioe);
        }

        putNode(record);
        return true;
    }
    
    public boolean registerField(NSField field) throws NSException {
        NSName nsName = field.getNSName();
        if (nodeExists(nsName)) {
            return false;
        }
        Package pkg = (Package) field.getPackage();
        Values val = new Values();
        val.put("field", field.getValues());
        try {
            pkg.getStore().addToNode(nsName, "node.ndf", val);
        } catch (IOException ioe) {
            throw new NSException(ioe);
        }
        
        makeNode(field);
        
        if (AuditLogManager.isSecurityLogEnabled()) {
            // Fields log under the same audit event as records.
            AuditLogManager.securityLog(secEventType, "217", SUCCESS, new Object[] { nsName.getFullName(), pkg.getName()});
        }

        return true;
    }
    
    
    /**
	 * 
	 * Gets the UM triggers under a package
	 * 
	 * @param pkg
	 *            the package.
	 * @return the UM triggers.
	 */
	public static Map<com.wm.app.b2b.server.dispatcher.trigger.Trigger, List<UMChannelFilterPair>> getUMTriggers(Package pkg) throws CommException{
		Map<com.wm.app.b2b.server.dispatcher.trigger.Trigger, List<UMChannelFilterPair>> triggers = new HashMap<>();

		for (NSNode oneNode : ns.nodes.values()) {
			// Nodes are matched to packages by name, not by identity. putIfAbsent keeps the first
			// channel/filter lookup for each trigger.
			if(oneNode.getPackage() != null && oneNode.getPackage().getName().equals(pkg.getName()) 
                    && (Object) oneNode instanceof com.wm.app.b2b.server.dispatcher.trigger.Trigger
                    && ((com.wm.app.b2b.server.dispatcher.trigger.Trigger) (Object) oneNode).isUMTrigger())
                 triggers.putIfAbsent((com.wm.app.b2b.server.dispatcher.trigger.Trigger) (Object) oneNode,((com.wm.app.b2b.server.dispatcher.trigger.Trigger) (Object) oneNode).findUMChannelFilterPairs());
        }
		return triggers;
	}
}
