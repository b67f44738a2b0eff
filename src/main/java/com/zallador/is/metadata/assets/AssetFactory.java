/*
 * Turns a namespace node and its package into the matching Asset subtype, without keeping any
 * state between calls. The entry point is create: it asks canCreateAsset first, then treats a null
 * node as a package or the server. Otherwise it picks a subtype by the node's Java class and then
 * by its type string. Services pass down to createServiceAsset, which hands Java and flow services
 * to helpers that split them again by subtype. Some service kinds get no asset, so callers of
 * create must handle a null result.
 */
package com.zallador.is.metadata.assets;

import com.zallador.is.graphql.NSGraphQLDescriptor;
import com.zallador.is.log.Log;
import com.zallador.is.metadata.assets.ns.AdapterConnectionAsset;
import com.zallador.is.metadata.assets.ns.AdapterListenerAsset;
import com.zallador.is.metadata.assets.ns.AdapterNotificationAsset;
import com.zallador.is.metadata.assets.ns.AdapterServiceAsset;
import com.zallador.is.metadata.assets.ns.BaseServiceAsset;
import com.zallador.is.metadata.assets.ns.BlazeRuleServiceAsset;
import com.zallador.is.metadata.assets.ns.CServiceAsset;
import com.zallador.is.metadata.assets.ns.DotNetServiceAsset;
import com.zallador.is.metadata.assets.ns.FlatFileDictionaryAsset;
import com.zallador.is.metadata.assets.ns.FlatFileSchemaAsset;
import com.zallador.is.metadata.assets.ns.FlowServiceAsset;
import com.zallador.is.metadata.assets.ns.InterfaceAsset;
import com.zallador.is.metadata.assets.ns.JMSTriggerAsset;
import com.zallador.is.metadata.assets.ns.JavaServiceAsset;
import com.zallador.is.metadata.assets.ns.NSGraphQLDescriptorAsset;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;
import com.zallador.is.metadata.assets.ns.NSRESTResourceAsset;
import com.zallador.is.metadata.assets.ns.NSRecordAsset;
import com.zallador.is.metadata.assets.ns.NSSchemaAsset;
import com.zallador.is.metadata.assets.ns.NSServiceAsset;
import com.zallador.is.metadata.assets.ns.NSTriggerAsset;
import com.zallador.is.metadata.assets.ns.NSWebSocketEndpointAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.assets.ns.RESTResourceAsset;
import com.zallador.is.metadata.assets.ns.SpecServiceAsset;
import com.zallador.is.metadata.assets.ns.TriggerAsset;
import com.zallador.is.metadata.assets.ns.WSConnectorServiceAsset;
import com.zallador.is.metadata.assets.ns.WSDConsumerAsset;
import com.zallador.is.metadata.assets.ns.WSDProviderAsset;
import com.zallador.is.metadata.assets.ns.XSLTServiceAsset;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.is.metadata.util.APLog;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.SpecService;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.NSWebSocketEndpoint;

/*
 * Asset Factory:
 * -------------
 * 
 * Creates an asset given a node
 *
 */
public class AssetFactory {
    /**
     * Creates a flow service asset
     */
    public Asset createFlowServiceAsset(FlowSvcImpl svc, com.wm.app.b2b.server.Package pkg) throws APException {
        // The subtype string, not the Java class, decides which flow-based asset is built.
        NSServiceType svcType = svc.getServiceType();
        String svcSubType = svcType.getSubtype();
        
        // "webservice" gives a web service connector asset, "webtap" returns null so no asset
        // exists for it, and every other subtype becomes a plain FlowServiceAsset.
        if (svcSubType.equals("webservice")) {
            return new WSConnectorServiceAsset(svc, pkg);
        }
        else if (svcSubType.equals("webtap")) {
            APLog.debug("webtap is not yet handled");
            return null;
        } else {
            return new FlowServiceAsset(svc, pkg);
        }
    }

    /**
     * Creates a Java or a C service, given a java service
     */
    public Asset createJavaServiceAsset(JavaService svc, com.wm.app.b2b.server.Package pkg) throws APException {
        NSServiceType svcType = svc.getServiceType();
        String svcSubType = svcType.getSubtype();
        // A Java service with no subtype falls through to a JavaServiceAsset instead of being
        // compared against "c".
        if (svcSubType != null) {
            if (svcSubType.equals("c")) {
                return new CServiceAsset(svc, pkg);
            }
        }
        // Any subtype other than "c" also lands here.
        return new JavaServiceAsset(svc, pkg);
    }

    /**
     * Create a service asset
     *
     * @return The current asset
     * @throws APException
     */
    public Asset createServiceAsset(NSService svc, com.wm.app.b2b.server.Package pkg) throws APException {
        // Stays null for the mainframe branches, which is how createServiceAsset reports that no
        // asset is made for those services.
        Asset serviceAsset = null;

        NSServiceType svcType = svc.getServiceType();
        // The raw type value is compared against literals for kinds that NSServiceType has no
        // predicate method for.
        String svcTypeStr = svcType.getValue();

        // The order matters: predicate checks come first, then string literals, then the
        // BaseService fallback. For example, a BaseService whose type value is
        // "xsltservice/unknown" becomes an XSLTServiceAsset because that literal check runs before
        // the instanceof BaseService test.
        if (svcType.isJavaService()) {
            // The cast relies on a Java-typed service being a JavaService instance; if it is not,
            // the cast throws ClassCastException.
            serviceAsset = createJavaServiceAsset((JavaService) svc, pkg);
        } else if (svcType.isFlowService()) {
            serviceAsset = createFlowServiceAsset((FlowSvcImpl) svc, pkg);
        } else if (svcType.isSpecService()) {
            serviceAsset = new SpecServiceAsset((SpecService) svc, pkg);
        } else if ("dotnet/unknown".equals(svcTypeStr)) {
            // ".NET" services are recognised only by the exact value "dotnet/unknown".
            serviceAsset = new DotNetServiceAsset((BaseService) svc, pkg);

        } else if ("AdapterService/unknown".equals(svcTypeStr) || "AdapterService".equals(svcTypeStr)) {
            // Adapter services match with or without the "/unknown" suffix.
            serviceAsset = new AdapterServiceAsset((BaseService) svc, pkg);
        } else if ("xsltservice".equals(svcTypeStr) || "xsltservice/unknown".equals(svcTypeStr)) {
            serviceAsset = new XSLTServiceAsset((BaseService) svc, pkg);
        } else if ("rule/blaze".equals(svcTypeStr)) {
            // A Blaze rule service is treated as a flow implementation, so the cast expects a
            // FlowSvcImpl.
            serviceAsset = new BlazeRuleServiceAsset((FlowSvcImpl) svc, pkg);
        } else if ("mainframetran".equals(svcTypeStr) || "mainframetran/unknown".equals(svcTypeStr)) {
            // we don't handle these
            APLog.trace("mainframe trans is not yet handled");
        } else if ("mainframegroup/unknown".equals(svcTypeStr)) {
            // Like the mainframe transaction branch, this only logs and leaves serviceAsset null.
            APLog.trace("mainframe group is not yet handled");
        } else if (svc instanceof BaseService) {
            // we create a base service
            Log.info(APMessageBundle.DEFAULTING_TO_BASE_SERVICE);
            // This catches any BaseService whose type matched none of the checks above.
            serviceAsset = new BaseServiceAsset((BaseService) svc, pkg);
        } else {
            Log.info(APMessageBundle.DEFAULTING_TO_NS_SERVICE);
            // This is the last resort for services that are not BaseService instances, so this
            // chain yields null only for the mainframe types.
            serviceAsset = new NSServiceAsset(svc, pkg);
        }
        return serviceAsset;
    }

    /**
     * Create a Trigger Asset
     *
     * @return the Trigger asset
     * @throws APException
     */
    public Asset createTriggerAsset(NSTrigger trigger, com.wm.app.b2b.server.Package pkg) throws APException {
        // JMS triggers are checked first. The (Object) cast lets the instanceof Trigger test
        // compile even though the compiler treats NSTrigger and Trigger as unrelated types.
        if (trigger instanceof JMSTrigger)
            return new JMSTriggerAsset((JMSTrigger) trigger, pkg);
        else if ((Object) trigger instanceof Trigger)
            return new TriggerAsset((Trigger) (Object) trigger, pkg);
        else
            // default to a trigger asset
            return new NSTriggerAsset(trigger, pkg);
    }

    /**
     * Checks if asset can be created
     *
     * @return true interface assets can always be created
     */
    public boolean canCreateAsset(NSNode n, com.wm.app.b2b.server.Package pkg) {
        // Always true here, so create's early null return never fires unless a subclass overrides
        // this to filter nodes.
        return true;
    }

    /**
     * Create an Asset from an NSWSDescriptor
     *
     * @param wsd
     * @return
     */
    private Asset createWSDAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package pkg) {
        // An inbound descriptor counts as a provider; any other descriptor counts as a consumer.
        boolean isProvider = wsd.isInbound();
        return isProvider ? new WSDProviderAsset(wsd, pkg) : new WSDConsumerAsset(wsd, pkg);
    }

    /**
     * Create an InterfaceAsset or a RESTResourceAsset depending on the configuration and if the interface has
     * a REST resource.
     *
     * @param iface
     * @return the appropriate asset
     */
    private Asset createInterfaceAsset(Interface iface, com.wm.app.b2b.server.Package pkg) {
        // With CSAF disabled the result is always an InterfaceAsset. With it enabled,
        // hasRESTMethod decides between a REST resource and a plain interface.
        if (APConfiguration.isCSAFEnabled()) {
            boolean isRest = RESTResourceAsset.hasRESTMethod(iface, pkg);
            return isRest ? new RESTResourceAsset(iface, pkg) : new InterfaceAsset(iface, pkg);
        }
        return new InterfaceAsset(iface, pkg);
    }

    /**
     * Create an REST Asset from an NSRestResource
     * 
     * @param NSRestResource rest resource
     * @return NSRestResourceAsset
     * @see NSRestResourceAsset
     */
    public Asset createRESTResourceAsset(NSRESTResource restResource, com.wm.app.b2b.server.Package pkg) throws APException {
    	// This direct constructor wrapper builds the same asset type that create builds for the
    	// "restResource" type string.
    	return new NSRESTResourceAsset(restResource,pkg); 
    }

    /**
     * Create an WebSocket Asset 
     * 
     * @param WebSocketEndpoint ,WebSocketAPI 
     * @return WebSocketEndpointAsset
     * @see WebSocketEndpointAsset
     */
    public Asset createNSWebSocketEndpointAsset(NSWebSocketEndpoint webSocketEndpoint, com.wm.app.b2b.server.Package pkg)
            throws APException {
        // This builds the same asset that create makes for the "webMethods/WebSocket" type string.
        return new NSWebSocketEndpointAsset(webSocketEndpoint, pkg);
    }

    /**
     * Create an GraphQL Asset from an NSGraphQLDescriptor
     * 
     * @param graphQLDescriptor: GraphQL descriptor
     * @return NSGraphQLDescriptorAsset
     * @see NSGraphQLDescriptorAsset
     */
    public Asset createNSGraphQLEndpointAsset(NSGraphQLDescriptor graphQLDescriptor, com.wm.app.b2b.server.Package pkg)
            throws APException {
        // This takes a typed GraphQL descriptor, while create's "graphqldescriptor" branch passes
        // the untyped node.
        return new NSGraphQLDescriptorAsset(graphQLDescriptor, pkg);
    }


    /**
     * Main generic asset creation method
     *
     * @param node
     * @return the available asset
     * @throws APException
     */
    public Asset create(NSNode node, com.wm.app.b2b.server.Package pkg) throws APException {
        // do we need to fit this node into an asset?
        if (!canCreateAsset(node, pkg))
            return null; // nope
        // The null check runs after canCreateAsset, so that method also receives null nodes. With
        // no node, a null pkg gives a ServerAsset and a non-null pkg gives a PackageAsset.
        if (node == null) { // node is a package or a sever
            return pkg == null ? new ServerAsset() : new PackageAsset(pkg);
        }
        // what type of node are we looking at?
        NSType type = node.getNodeTypeObj();
        // The type string steers every node that neither instanceof check below catches.
        String typeStr = type.getValue();

        // what asset should we make for this node?
        Asset asset;
        // Class checks come before type-string checks, so services and web service descriptors are
        // classified by their class whatever their type string says.
        if (node instanceof NSService) {
            asset = createServiceAsset((NSService) node, pkg);
        } else if (node instanceof NSWSDescriptor) {
            // make a wsd asset
            asset = createWSDAsset((NSWSDescriptor) node, pkg);
        } else if ("schema".equals(typeStr)) {
            // Nodes with the "schema" type string are cast to NSSchema.
            asset = new NSSchemaAsset((NSSchema) node, pkg);
        } else if ("interface".equals(typeStr)) {
            // Interfaces go through createInterfaceAsset so the CSAF setting can turn them into
            // REST resource assets.
            asset = createInterfaceAsset((Interface) node, pkg);
        } else if ("record".equals(typeStr)) {
            // Records go through the static NSRecordAsset.create factory rather than a
            // constructor, so the concrete record asset is chosen there.
            asset = NSRecordAsset.create((NSRecord) node, pkg);
        } else if ("webMethods/trigger".equals(typeStr)) {
            // A trigger type string is then split by Java class in createTriggerAsset.
            asset = createTriggerAsset((NSTrigger) node, pkg);
        } else if ("AdapterRuntimeNotification".equals(typeStr)) {
            // NOTIFICATION TEMPLATE
            asset = new AdapterNotificationAsset(node, pkg);
        } else if ("AdapterRuntimeListener".equals(typeStr)) {
            // LISTENER TEMPLATE 
            asset = new AdapterListenerAsset(node, pkg);
        } else if ("ConnectionData".equals(typeStr)) {
            // ACCESSMODE TEMPLATE
            asset = new AdapterConnectionAsset(node, pkg);
        } else if ("Flat File Schema".equals(typeStr)) {
            // A flat file schema and a flat file dictionary ("Document Part Holder") get separate
            // asset types, and both are built from the untyped node.
            asset = new FlatFileSchemaAsset(node, pkg);
        } else if("Document Part Holder".equals(typeStr) ) {
        	asset = new FlatFileDictionaryAsset(node,pkg);
    	} else if ("restResource".equals(typeStr)) {
        	// This branch matches createRESTResourceAsset and relies on the node being an
        	// NSRESTResource.
        	asset = new NSRESTResourceAsset((NSRESTResource)node,pkg);
        } else if ("webMethods/WebSocket".equals(typeStr)) {
        	// The cast expects any node with this type string to be an NSWebSocketEndpoint.
        	asset = new NSWebSocketEndpointAsset((NSWebSocketEndpoint)node,pkg);
        } else if ("graphqldescriptor".equals(typeStr)) {
        	// GraphQL Endpoint Asset
        	asset = new NSGraphQLDescriptorAsset(node,pkg);
        } else {
            // An unrecognised type string falls back to a generic NSNodeAsset, so this branch
            // never leaves asset null.
            asset = new NSNodeAsset(node, pkg);
        }
        // Null comes back here when createServiceAsset declines a service, for example a webtap
        // flow service or a mainframe type.
        return asset;
    }

}
