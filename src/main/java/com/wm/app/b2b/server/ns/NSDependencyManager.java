/*
 * Tracks which name-service nodes each node refers to, rewrites those references when a referenced
 * node is renamed, and removes REST descriptor references when nodes are deleted. A lazily created
 * singleton reads each node kind's outgoing references, then lets a registered resolver adjust
 * them by type and subtype. A rename collects the referring paths, changes the node's signature,
 * body or descriptor, writes the node's values to its package store under node.ndf and registers
 * it again. Deletion walks dependents through services and records to reach REST resources. The
 * two static sets are shared by every caller of the one-argument resource walk. NSFilter narrows
 * dependency queries by name patterns and node type.
 */
package com.wm.app.b2b.server.ns;

import com.zallador.is.graphql.NSGraphQLDescriptor;
import com.zallador.is.graphql.NSGraphQLRef;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.DependencyResolverMaster;
import com.wm.app.b2b.server.FlowManager;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.NSWebSocketEndpoint;
import com.wm.lang.ns.RESTDescriptor;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.search.Item;
import com.wm.util.Config;
import com.wm.util.List;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Dependency manager for the server namespace; most lookups return null or do nothing while the
 * inherited enabled flag is off.
 */
public class NSDependencyManager extends DependencyManager {

	/**
	 * Key for the nested arrays of dependents read from IData in deleteReference and the IData
	 * resource walk; each entry carries a "name" and may hold its own "referencedBy" array.
	 */
	public static final String REFERENCED_BY = "referencedBy";

	/**
	 * Construct a NSDependencyManager instance.
	 */
	protected NSDependencyManager() {
		// determine if manager is enabled
		Boolean enabled = new Boolean(Config.getProperty("true", "watt.server.ns.dependencyManager"));
		// The property text becomes a Boolean that is true only for "true", ignoring case.
		// getNode, getReference, getType, register(File), getReferenceInfo and changeReference all
		// check this flag before doing any work.
		setEnabled(enabled);
	}

	/**
	 * Return the name service dependency manager.
	 * @return DependencyManager
	 */
	public static DependencyManager current() {
		// Created on the first call and kept in _instance; every later call returns that same
		// object, so other code in this class reaches shared state through current().
		if (_instance == null) {
			_instance = new NSDependencyManager();
		}
		return _instance;
	}

	/**
	 * Return the node associated with the given node reference.
	 */
	protected Object getNode(Object reference) {		
		// While disabled, no reference resolves to a node.
		if (!isEnabled()) return null;
		
		// An NSName is looked up in the current namespace and may yield null if no node has that
		// name; any other reference, such as a DSP file path string, already stands for its own
		// node.
		if (reference instanceof NSName) {
			return Namespace.current().getNode((NSName)reference);
		} else {
			return reference;
		}
	}
	
	/**
	 * Return the node reference associated with the given node.
	 */
	protected Object getReference(Object node) {
		if (!isEnabled()) return null;
		
		// Inverse of getNode: a namespace node is identified by its NSName, and any other object
		// is its own reference.
		if (node instanceof NSNode) {
			return ((NSNode)node).getNSName();
		} else {
			return node;
		}
	}

	/**
	 * Return the name of the node associated with the reference.
	 */
	protected String getName( Object reference ) {
		// A null reference yields an empty name rather than an exception.
		if( reference == null ) return "";
		// A resolved node in a package is named "package/nsname", so "PkgA" and "a.b:svc" give
		// "PkgA/a.b:svc". Unresolved names and non-NSName references fall back to plain toString.
		if( reference instanceof NSName ) {
			NSNode node = Namespace.current().getNode((NSName)reference);
			if( node != null && node.getPackage() != null ){
				return node.getPackage().getName() + "/" + reference.toString();
			}
			else return reference.toString();
		}
		return reference.toString();
	}

	/**
	 * Returns the node type object associated with the reference
	 */
	protected NSType getType( Object reference ) {
		// Returns null while disabled; otherwise a null reference gives a type created from an
		// empty string.
		if (!isEnabled()) return null;

		if( reference == null ) {
			return NSType.create("");
		}
		
		// Services and triggers return their own service or trigger type object, which carries the
		// subtype that the resolvers use; other nodes return their node type. An unresolved name
		// is turned into a type built from the name text itself.
		if( reference instanceof NSName ) {
			NSNode node = Namespace.current().getNode((NSName)reference);
			if( node != null ){
				if( node instanceof NSService )
					return ((NSService)node).getServiceType();
				if( node instanceof NSTrigger )
					return ((NSTrigger)node).getTriggerType();
				return node.getNodeTypeObj();
			}
			else return NSType.create(reference.toString());
		}
		
		// plugin's dsp prefix
		return NSType.create("DSP");
	}
	
	/**
	 * Takes a package-qualified name as built by getName. Text up to the first '/' is stripped, so
	 * "PkgA/a.b:rec" is looked up as "a.b:rec"; a name with no '/' gives indexOf -1, and the whole
	 * name is used. Non-record types and names that do not resolve give false.
	 */
	protected boolean isPublishable( String name, NSType type ) {
		if( type != null && type.equals(NSRecord.TYPE )) {
			// strip the package prefix from the name
			NSName nodeName = NSName.create(name.substring(name.indexOf('/')+1));
			NSRecord rec = (NSRecord)Namespace.current().getNode(nodeName);
			if(rec != null) {
				return rec.isPublishable();
			}
		}
		return false;
	}
	
	
	/**
	 * Same lookup as isPublishable, but reports whether the resolved record is an XML record.
	 */
	protected boolean isXmlRecord( String name, NSType type ) {
		if( type != null && type.equals(NSRecord.TYPE )) {
			// strip the package prefix from the name
			NSName nodeName = NSName.create(name.substring(name.indexOf('/')+1));
			NSRecord rec = (NSRecord)Namespace.current().getNode(nodeName);
			if(rec != null) {
				return rec.isXml();
			}
		}
		return false;
	}
	
	
	/**
	 * Same lookup as isPublishable, but reports whether the resolved record is a JSON schema
	 * record.
	 */
	protected boolean isJsonSchemaRecord( String name, NSType type ) {
		if( type != null && type.equals(NSRecord.TYPE )) {
			// strip the package prefix from the name
			NSName nodeName = NSName.create(name.substring(name.indexOf('/')+1));
			NSRecord rec = (NSRecord)Namespace.current().getNode(nodeName);
			if(rec != null) {
				return rec.isJson();
			}
		}
		return false;
	}
	
	/**
	 * A record counts as a notification when its hints hold any non-null "NotificationDocument"
	 * entry; the value of the hint is never inspected.
	 */
	protected boolean isNotification( String name, NSType type ) {
		if( type != null && type.equals(NSRecord.TYPE )) {
			NSName nodeName = NSName.create(name.substring(name.indexOf('/')+1));
			NSRecord rec = (NSRecord)Namespace.current().getNode(nodeName);
			if(rec != null) {
				IData hints = rec.getHints();
				if (hints != null) {
				 String hint = ValuesEmulator.getString(hints,"NotificationDocument");
				 if(hint != null)
				     return true;
				}
			}
		}
		return false;
	}

	// register all the DSP files within given directory	
	public final void register(File pubFile) {
		// Only a readable directory is scanned; a null argument, a plain file, a refused listing
		// or an empty directory returns without registering anything.
		if (!isEnabled()) return;
		
		if (pubFile != null && pubFile.isDirectory()) {
			String[] list = null;
			try {
				list = pubFile.list();
			} catch (SecurityException se) {
				return;
			}

			if( list == null || list.length == 0 ) return;
			// Each entry whose name passes the DSP check is registered by its full path, built
			// from the directory path and the platform file separator, so later lookups see the
			// same path strings.
			String parentDir =  pubFile.getPath();
			for (int i = 0; i < list.length; i++) {
				// track all the dsp files
				if (DSPRef.isDSP(list[i]))
					register( parentDir + System.getProperty("file.separator") + list[i]);
			}
		}
	}

	/*
	 * Returns all of the references [nsName's] and paths [IS path's] a given node depends on.
	 */
	protected NSReference[] getReferenceInfo( Object node ) {
		// Disabled managers return null before any node is inspected.
		NSReference[] results = null;
		if (!isEnabled()) return null;
		
		// Service references are joined in a fixed order: signature records, body references, then
		// the parent WSD and parent RAD markers.
		if (node instanceof NSService) {
			NSService svc = (NSService)node;
			NSReference[] sigRefs = ServiceRef.getReferencedRecords(svc); 
			NSReference[]  refs = NSReference.REFERENCE_NONE;
			NSReference[]  wsdRefs = NSReference.REFERENCE_NONE;
			NSReference[]  radRefs = NSReference.REFERENCE_NONE;
			
			if (svc.getServiceType().isJavaService()) {
				refs = getReferencedServices((JavaService)node);
			}
			else if (svc.getServiceType().isFlowService()) {
				// A flow service whose flow root is absent returns null, so even its signature
				// references are not reported.
				FlowRoot flow = ((FlowSvcImpl)svc).getFlowRoot();
				if (flow == null) return null;
				refs = FlowRef.getReferencedServices(flow);

				String parentWSDName =  ((FlowSvcImpl)svc).getParentWSD();
				if (parentWSDName != null) {
					wsdRefs = new NSReference[1];
					// The "PARENT_WSD" path is the marker that changeReference later looks for
					// when it renames the parent web service descriptor.
					wsdRefs[0] = new NSReference(NSName.create(parentWSDName),"PARENT_WSD");		
				}
				
				String parentRADName =  ((FlowSvcImpl)svc).getParentRAD();
				if (parentRADName != null) {
					radRefs = new NSReference[1];
					// "PARENT_RAD" plays the same role for the parent RAD name.
					radRefs[0] = new NSReference(NSName.create(parentRADName),"PARENT_RAD");		
				}
			}
			else if (svc.getServiceType().isSpecService()) {
				refs = NSReference.REFERENCE_NONE;
			}
			else {
			    // Service kinds other than Java, flow and specification supply their own
			    // dependency list.
			    refs = svc.getDependencies();
			}
			
			// Example: 2 signature, 3 body, 1 WSD and 0 RAD references give an array of 6, with
			// body entries at 2 to 4 and the WSD marker at 5.
			results = new NSReference[sigRefs.length + refs.length + wsdRefs.length + radRefs.length];
			for (int i = 0; i < sigRefs.length; i++) results[i] = sigRefs[i];
			for (int i = 0; i < refs.length; i++) results[sigRefs.length + i] = refs[i];
			for (int i = 0; i < wsdRefs.length; i++) results[sigRefs.length + refs.length + i] = wsdRefs[i];
			for (int i = 0; i < radRefs.length; i++) results[sigRefs.length + refs.length + wsdRefs.length + i] = radRefs[i];

			NSServiceType nsSvcType = ((NSService) node).getServiceType();
			// The service type object, not the node type, is passed so that getFinalResults can
			// take the service subtype.
			return getFinalResults(results, (NSService)node, nsSvcType);
		}
		if (node instanceof NSRecord) { 
			NSRecord nsRecord = (NSRecord)node;
			nsRecord.setParent(null);
			results = RecordRef.getReferencedRecords(nsRecord);
			NSType nodeTypeObj = nsRecord.getNodeTypeObj();
			return getFinalResults(results, nsRecord, nodeTypeObj);
		}
		else if (node instanceof NSSchema) { 
			NSSchema nsSchema = (NSSchema)node;
			results = getReferencedSchema(nsSchema);
			NSType nodeTypeObj = nsSchema.getNodeTypeObj();
			return getFinalResults(results, nsSchema, nodeTypeObj);
		}
		else if (node instanceof NSWSDescriptor) { 
			NSWSDescriptor nsWSDescriptor = (NSWSDescriptor)node;
			results = WSDescriptorRef.getDependencies(nsWSDescriptor );
			NSType nodeTypeObj = nsWSDescriptor.getNodeTypeObj();
			return getFinalResults(results, nsWSDescriptor, nodeTypeObj);
		}
		else if (node instanceof String && DSPRef.isDSP((String)node)) {
			// DSP file references are returned as they are, without the resolver pass that
			// namespace nodes get.
			return DSPRef.getReferencedServices(new File((String)node));
		}
		else if (node instanceof RESTDescriptor) {
			// A RESTDescriptor that is neither a provider nor a consumer REST descriptor leaves
			// results null, and that null is what the resolver lookup receives.
			RESTDescriptor rsd = (RESTDescriptor)node;
			if (node instanceof NSRESTDescriptor) {
				NSRESTDescriptor nsRESTDescriptor = (NSRESTDescriptor)node;
				results = RESTDescriptorRef.getReferencedElements(nsRESTDescriptor);
			}
			else if (node instanceof NSRESTConsumerDescriptor) {
				results = RESTDescriptorRef.getReferencedElementsForConsumer((NSRESTConsumerDescriptor)node);
			}
			NSType nodeTypeObj = rsd.getNodeTypeObj();
			return getFinalResults(results, rsd, nodeTypeObj);
		}
		else if (node instanceof NSProviderDescriptor) {
			NSProviderDescriptor rsd = (NSProviderDescriptor)node;
			results = RESTDescriptorRef.getReferencedElements(rsd);
			NSType nodeTypeObj = rsd.getNodeTypeObj();
			return getFinalResults(results, rsd, nodeTypeObj);
		}
		else if (node instanceof NSConsumerDescriptor) {
			NSConsumerDescriptor rsd = (NSConsumerDescriptor)node;
			results = NSConsumerDescriptorRef.getReferencedElements(rsd);
			NSType nodeTypeObj = rsd.getNodeTypeObj();
			return getFinalResults(results, rsd, nodeTypeObj);
		}
		else if (node instanceof NSWebSocketEndpoint) { 
			NSWebSocketEndpoint nsWebSocketEndpoint = (NSWebSocketEndpoint)node;
			results = NSWebSocketEndpoint.getReferencedServices(nsWebSocketEndpoint );
			NSType nodeTypeObj = nsWebSocketEndpoint.getNodeTypeObj();
			return getFinalResults(results, nsWebSocketEndpoint, nodeTypeObj);
		// Dependency management support for GraphQL
		} else if (node instanceof NSGraphQLDescriptor) {
			NSGraphQLDescriptor nsNode = (NSGraphQLDescriptor) node;
			results = NSGraphQLRef.getDependencies(nsNode);
			NSType nodeTypeObj = nsNode.getNodeTypeObj();
			return getFinalResults(results, nsNode, nodeTypeObj);
			
		// Dependency management support for GRPC
		}
		else if (node instanceof NSGRPCDescriptor) {
			NSGRPCDescriptor nsNode = (NSGRPCDescriptor) node;
			results = GRPCDescriptorRef.getDependencies(nsNode);
			NSType nodeTypeObj = nsNode.getNodeTypeObj();
			return getFinalResults(results, nsNode, nodeTypeObj);
		}
		
		else if (node instanceof NSNode) { 
			NSNode nsNode = (NSNode)node;
			results = nsNode.getDependencies();
			NSType nodeTypeObj = nsNode.getNodeTypeObj();
			return getFinalResults(results, nsNode, nodeTypeObj);
		}
		
		// Objects that are neither namespace nodes nor DSP paths have no reference info.
		return null;
	}
	
    /**
     * Picks the subtype and hands the raw references to the resolver registered for this node's
     * type. Without a type object, the references are returned unchanged.
     */
    private NSReference[] getFinalResults(NSReference[] results, NSNode nsNode, NSType nodeTypeObj) {
        if ( nodeTypeObj != null) {
			String subType = nodeTypeObj.getSubType();
			if (nodeTypeObj instanceof NSServiceType)	{
				// Service types report their subtype through getSubtype, which replaces the
				// generic getSubType value.
				subType = ((NSServiceType)nodeTypeObj).getSubtype();
				
			}

			return getRefInfo( nsNode, results, nodeTypeObj.getType(), subType);
		}
        return results;
    }
    
    private NSReference[] getRefInfo(Object node, NSReference[] results ,String type, String subtype) {
        NSReference[] finalResult = results;
    	// Looked up by type and subtype; when no resolver is registered, the original array,
    	// possibly null, is returned.
    	DependencyResolver resolver = DependencyResolverMaster.getResolver(type, subtype);
        if(null != resolver)
          finalResult = resolver.getReferenceInfo(node, results);
        return finalResult;
    }

	/*
	 * Returns references or paths of java services being called within a java service.
	 * Current implementation returns no references.
	 */
	private NSReference [] getReferencedServices( JavaService javaSvc ) {
		// Java service bodies contribute no references, so only their signature records are
		// tracked.
		return NSReference.REFERENCE_NONE;
	}

	private NSReference[] getReferencedSchema( NSSchema schema ) {
		// Schemas currently contribute no references.
		return NSReference.REFERENCE_NONE;
	}
	
	/*
	 * Changes occurrences of oldRef in all refs to newRef.
	 */
	protected void changeReference( Object node, NSReference[] refs, Object oldRef, Object newRef ) throws Exception {
		// Rewrites DSP files too, because excludeDSP is false here.
		changeReference(node, refs, oldRef, newRef, false);
	}

	/**
	 * Returns the search items gathered by the signature, flow and trigger helpers, and an empty
	 * collection when the manager is disabled or nothing refers to oldRef. Both oldRef and newRef
	 * must be NSName instances, or the casts below fail.
	 */
	protected Collection<Item> changeReference( Object node, NSReference[] refs, Object oldRef, Object newRef, boolean excludeDSP, boolean isRefactor, String subPath  ) throws Exception {
		Collection<Item> items = new LinkedList<Item>();
		if (!isEnabled()) return items;
		List found = new List();
		NSName oldName = (NSName)oldRef;
		NSName refName = null;
		// Collects the path of every reference that targets oldName and skips references with no
		// target. For example, [(old,"in/doc"), (other,"x"), (old,"PARENT_WSD")] yields the paths
		// ["in/doc","PARENT_WSD"].
		for (int i = 0; i < refs.length; i++) {
			refName = refs[i].getReference();
			if (refName == null) {
				continue;
			}
			if (refName.equals(oldName)) {
				found.addElement(refs[i].getPath());
			}
		}
		// When no reference matches, the node is left untouched and nothing is persisted.
		if (found.size() == 0) return items;
		String[] paths = new String[found.size()];
		found.copyInto(paths);
		NSName newName = (NSName)newRef;
		
		if (node instanceof BaseService) {
			BaseService svc = (BaseService)node;
			// Signature references are rewritten first for every service kind; the flag decides
			// whether the service info is stored again below.
			boolean sigChanged = ServiceRef.changeSigReferences(svc, paths, oldName, newName, items, isRefactor);
			boolean bodyChanged = false ;
		
			if (svc.getServiceType().isJavaService()) {
				bodyChanged = false ;
			}
			else if (svc.getServiceType().isFlowService()) {
				FlowRoot flow = ((FlowSvcImpl)svc).getFlowRoot();
				// The flow is saved once before its references are rewritten, and again after them
				// only if something changed.
				FlowManager.saveFlow(svc);
				bodyChanged = FlowRef.changeFlowReferences(flow, paths, oldName, newName, items, subPath, isRefactor); 
				// Only the first "PARENT_WSD" path is consumed. Its slot is nulled so the RAD loop
				// below skips it, and both flags are set so the flow is saved and its service info
				// stored again.
				if (((FlowSvcImpl)svc).getParentWSD() != null) {
					for (int i=0; i < paths.length; i++) {
						String path = paths[i];
						if (path != null && path.equals("PARENT_WSD")) {
							((FlowSvcImpl)svc).setParentWSD(newName.getFullName());
							paths[i] = null;
							bodyChanged = true;
							sigChanged = true;
							break;
						}
					}
				}
				// Same handling as the parent WSD, for the first "PARENT_RAD" path.
				if (((FlowSvcImpl)svc).getParentRAD() != null) {
					for (int i=0; i < paths.length; i++) {
						String path = paths[i];
						if (path != null && "PARENT_RAD".equals(path)) {
							((FlowSvcImpl)svc).setParentRAD(newName.getFullName());
							paths[i] = null;
							bodyChanged = true;
							sigChanged = true;
							break;
						}
					}
				}
				if (bodyChanged) {
					FlowManager.saveFlow(svc);
				}
			}
			else if (svc.getServiceType().isSpecService()) {
				bodyChanged = false ;
			}
			else {
				// Other service kinds update themselves through nodeChanged; a change stores the
				// service info and registers again straight away.
				bodyChanged = svc.nodeChanged(oldName, newName);
				if (bodyChanged) {
					com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)svc.getPackage();
					pkg.setServiceInfo(svc.getNSName(), svc);
					register(svc);
				}
			}
			// When both this flag and the body flag are set for a non-flow service, the store and
			// register steps run twice.
			if (sigChanged) {
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)svc.getPackage();
				pkg.setServiceInfo(svc.getNSName(), svc);
				register(svc);
			}
			// After a service changes, every dependent REST resource has its version 2 REST
			// descriptors updated through findReferencedRSDs and updateRSD.
			String[] referencedRSD = NSDependencyManager.current().getDependentNodes(node, null, null, true);
			if (referencedRSD != null) {
				for (String reference : referencedRSD) {
					NSNode referedNode = Namespace.current().getNode(reference);
					if (referedNode != null && referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
						RESTResource resource = ((NSRESTResource) referedNode).getResource();
						Map<RESTResource, Set<String>> resourceRSDMap2 = findReferencedRSDs(referedNode);
						updateRSD(resourceRSDMap2.get(resource), resource);
					}
				}
			}
			return items;
		}

		else if (node instanceof NSRecord) {
			NSRecord record = (NSRecord)node;
			boolean changed = false;
			// The record is written to node.ndf and registered before its references are
			// rewritten, then written and registered again only if the rewrite changed it.
			Values recVal = new Values();
			recVal.put("record", record.getValues());
			com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)record.getPackage();
			NSName name = record.getNSName();
			pkg.getStore().addToNode(name,"node.ndf",recVal);
			register(record); // register with dependancy manager
			changed = RecordRef.changeRecordReferences(record, paths, oldName, newName, items); 
			if (changed) {
				Values recVal2 = new Values();
				recVal2.put("record", record.getValues());
				pkg.getStore().addToNode(name,"node.ndf",recVal2);
				register(record); // register with dependancy manager
			}
			return items;
		}
		else if(node instanceof String && DSPRef.isDSP((String)node)) {
			// DSP files are skipped when excludeDSP is set, but the call still returns normally
			// with the collected items.
			if(!excludeDSP) {
			 DSPRef.changeSvcReferences((String)node, paths, oldName, newName);
                	}
			return items;
		} else if (node instanceof NSWSDescriptor) {
			NSWSDescriptor wsd = (NSWSDescriptor)node;
			WSDescriptorRef.changeReferences(wsd, paths, oldName, newName);
			IData wsdData = wsd.getAsData();
			NSNode wsdNode = Namespace.current().getNode(wsd.getNSName());
			// The descriptor is put back through the server's putNode service only when a node of
			// that name still exists in the namespace; it is registered either way.
			if( wsdNode != null ) {
				Service.doInvoke("wm.server.ns", "putNode", wsdData);
			}
			register(wsd);
			return items;
		} else if (node instanceof NSRESTDescriptor){
			// The REST, OpenAPI provider and consumer descriptor branches always persist and
			// register after the rewrite, whether or not a reference actually changed.
			NSRESTDescriptor rsd = (NSRESTDescriptor)node;
			RESTDescriptorRef.changeReferences(rsd, oldName, newName);
			com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)rsd.getPackage();
			pkg.getStore().addToNode(rsd.getNSName(),"node.ndf",rsd.getValues());
			register(rsd); 
		}
		else if (node instanceof NSRESTConsumerDescriptor){
			NSRESTConsumerDescriptor rsd = (NSRESTConsumerDescriptor)node;
			ConsumerRESTDescriptorRef.changeReferences(rsd, oldName, newName);
			com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)rsd.getPackage();
			pkg.getStore().addToNode(rsd.getNSName(),"node.ndf",rsd.getValues());
			register(rsd); 
		}
		else if (node instanceof NSProviderDescriptor){
			NSProviderDescriptor rsd = (NSProviderDescriptor)node;
			NSProviderDescriptorRef.changeReferences(rsd, oldName, newName);
			com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)rsd.getPackage();
			pkg.getStore().addToNode(rsd.getNSName(),"node.ndf",rsd.getValues());
			register(rsd); 
		}
		else if (node instanceof NSConsumerDescriptor){
			NSConsumerDescriptor rsd = (NSConsumerDescriptor)node;
			NSConsumerDescriptorRef.changeReferences(rsd, oldName, newName);
			com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)rsd.getPackage();
			pkg.getStore().addToNode(rsd.getNSName(),"node.ndf",rsd.getValues());
			register(rsd); 
		}
		else if (node instanceof NSBrokerLocalTrigger) {
			NSBrokerLocalTrigger nsBrokerLocalTrigger = (NSBrokerLocalTrigger)node;
			// Triggers, REST resources, WebSocket endpoints, GraphQL descriptors and plugin nodes
			// are persisted only when their rewrite reports a change.
			if (TriggerRef.changeReferences(nsBrokerLocalTrigger, paths, oldName, newName, items, subPath)) {
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)nsBrokerLocalTrigger.getPackage();
				pkg.getStore().addToNode(nsBrokerLocalTrigger.getNSName(),"node.ndf",nsBrokerLocalTrigger.getValues());
				register(nsBrokerLocalTrigger); // register with dependancy manager
			}
		}
		else if ( node instanceof NSRESTResource) {
			NSRESTResource nsRestResource = (NSRESTResource) node;
			if (NSRESTResourcerRef.changeReferences(nsRestResource,  oldName, newName)) {
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)nsRestResource.getPackage();
				pkg.getStore().addToNode(nsRestResource.getNSName(),"node.ndf",nsRestResource.getValues());
				register(nsRestResource); // register with dependancy manager
			}
			return items;
		}
		else if ( node instanceof NSWebSocketEndpoint) {
			NSWebSocketEndpoint nsWebSocketEndpoint = (NSWebSocketEndpoint) node;
			if (NSWebSocketEndpointRef.changeReferences(nsWebSocketEndpoint,  oldName, newName)) {
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)nsWebSocketEndpoint.getPackage();
				pkg.getStore().addToNode(nsWebSocketEndpoint.getNSName(),"node.ndf",nsWebSocketEndpoint.getValues());
				register(nsWebSocketEndpoint); // register with dependancy manager
			}
			return items;
		}
		// GraphQL endpoint
		else if (node instanceof NSGraphQLDescriptor) {
			NSGraphQLDescriptor nsGraphQLEndpoint = (NSGraphQLDescriptor) node;
			if (NSGraphQLRef.changeReferences(nsGraphQLEndpoint, oldName, newName)) {
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)nsGraphQLEndpoint.getPackage();
				Values values = nsGraphQLEndpoint.getValues();
				values.remove("graphQLSchema");  // the graphql schema is not stored in node.ndf
				pkg.getStore().addToNode(nsGraphQLEndpoint.getNSName(),"node.ndf", values);
				register(nsGraphQLEndpoint); // register with dependancy manager
			}
		}
		
		// GRPC Descriptor
		else if (node instanceof NSGRPCDescriptor) {
			NSGRPCDescriptor nsNode = (NSGRPCDescriptor) node;
			// gRPC descriptors receive the matched paths and are always persisted and registered.
			GRPCDescriptorRef.changeReferences(nsNode, paths, oldName, newName);
			com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)nsNode.getPackage();
			pkg.getStore().addToNode(nsNode.getNSName(),"node.ndf",nsNode.getValues());
			register(nsNode);
			return items;
		} 
		// Default to plugins
		else if (node instanceof NSNode) {
			NSNode plugin = (NSNode)node;
			if (plugin.nodeChanged(oldName, newName)) {
				com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package)plugin.getPackage();
				pkg.getStore().addToNode(plugin.getNSName(),"node.ndf", plugin.getValues());				
					register(plugin); 
			}
			return items;
		}
		
		// Nodes of any other kind are not changed.
		return items;
	}

	// we are iterating through referencedRAD path to extract all referenced RSD and building resourceRSDMap
	private static Map<RESTResource, Set<String>> findReferencedRSDs(NSNode referedNode) {
		// Builds a map with at most one entry: the node's REST resource mapped to the set of names
		// of nodes that depend on it, with duplicates collapsed. The node must be an
		// NSRESTResource, or the cast fails. With no dependents the map is empty, so map.get
		// returns null and the callers skip their work.
		Map<RESTResource, Set<String>> resourceRSDMap = new HashMap<RESTResource, Set<String>>();
		  {

			String[] referencedRAD = NSDependencyManager.current().getDependentNodes(referedNode, null, null, true);
			if (referencedRAD != null) {
				Set<String> set = new HashSet<>(Arrays.asList(referencedRAD));
				resourceRSDMap.put(((NSRESTResource) referedNode).getResource(), set);
			}
		  }

		return resourceRSDMap;
	}

	/**
	 * A null set does nothing. Dependents that are not version 2 REST descriptors are ignored, and
	 * each matching one has its record references refreshed for the resource and is then
	 * persisted.
	 */
	private void updateRSD(Set<String> references, RESTResource resource) throws IOException {
		if (references != null) {
			for (String tmpReference : references) {
				NSNode rsdV2Node = Namespace.current().getNode(NSName.create(tmpReference));
				// remove existing references
				if (rsdV2Node instanceof NSRESTV2Descriptor) {
					NSRESTV2Descriptor rsd = (NSRESTV2Descriptor) rsdV2Node;

					RESTDescriptorRef.changeReferencesForRecord(rsd, resource);

					//persist data
					registerRSD(rsdV2Node);
				}
			}
		}
	}

	/**
	 * The values are written to the package store before registering, so an IOException from the
	 * store leaves the registration as it was.
	 */
	private void registerRSD(NSNode rsd) throws IOException {
		com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) rsd.getPackage();
		pkg.getStore().addToNode(rsd.getNSName(), "node.ndf", rsd.getValues());
		register(rsd);
	}

	/**
	 * Rename without refactor mode and without a sub-path.
	 */
	protected void changeReference( Object node, NSReference[] refs, Object oldRef, Object newRef, boolean excludeDSP ) throws Exception {
		changeReference( node, refs, oldRef, newRef, excludeDSP, false, null);
	}
	
	/**
	 * Walks dependency data in IData form: each "referencedBy" entry names a dependent node, and
	 * that entry's own "referencedBy" list names the nodes that refer to it. REST resources
	 * reached directly, or through services or records, have their references removed from REST
	 * descriptors. Afterwards, a dependent that is itself a REST descriptor drops its reference to
	 * the deleted node.
	 */
	public void deleteReference(NSNode node, IData dependentData) throws Exception {
		if (dependentData!=null) {
			IData[] referencedByArr = IDataUtil.getIDataArray(dependentData.getCursor(), REFERENCED_BY);
			if (referencedByArr!=null && referencedByArr.length > 0) {
				for (IData referencedByData : referencedByArr) {
					String refName =  IDataUtil.getString(referencedByData.getCursor(),"name");
					// Each entry must carry a "name"; the package prefix up to the first '/' is
					// stripped before the namespace lookup.
					String dependentNode = refName.substring(refName.indexOf('/')+1);
					NSNode nsNode = Namespace.current().getNode(dependentNode);
					IData[] referencedResourceArr = IDataUtil.getIDataArray(referencedByData.getCursor(), REFERENCED_BY);
					NSNode referedNode = null;
					String referedNodeName = null;	
					if(referencedResourceArr != null) {
						for (IData referenceData : referencedResourceArr) {
							String childRefName = IDataUtil.getString(referenceData.getCursor(),"name");
							referedNodeName =  childRefName.substring(childRefName.indexOf('/')+1);
							referedNode = Namespace.current().getNode(referedNodeName);
						if(referedNode != null) {
							IData[] referencedResource = IDataUtil.getIDataArray(referencedByData.getCursor(), REFERENCED_BY);							   
							// A REST resource is handled directly, a service is followed one level
							// further, and a record goes through the recursive resource walk.
							if (referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
								updateRAD(referedNode);
							} else if (referedNode.getNodeTypeObj().equals("service")) { //$NON-NLS-1$
								if(referencedResource != null && referencedResource.length > 0) {
									for(IData reference2: referencedResource) {
										String ref2 =  IDataUtil.getString(reference2.getCursor(),"name");
										String ref2Name =  ref2.substring(ref2.indexOf('/')+1);
										referedNode = Namespace.current().getNode(ref2Name);
										if (referedNode != null && referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
											updateRAD(referedNode);
										}
									}
								}
							}
							else if(referedNode.getNodeTypeObj().equals("record")) { //$NON-NLS-1$
								// A fresh visited set per record keeps the walk from looping on
								// cycles and isolates it from the static sets used by the
								// one-argument walk.
								Set<String> visitedNodes = new HashSet<>();
								Set<String> referencedResources = findAllTheResources(referedNode, referencedResource, visitedNodes);
								for(String resource: referencedResources) {
									referedNode = Namespace.current().getNode(resource);
									if (referedNode != null && referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
										updateRAD(referedNode);
									}
								}																								
							}
						}
						}
					}
				// remove existing references	
					if (nsNode instanceof NSRESTDescriptor) {
							NSRESTDescriptor rsd = (NSRESTDescriptor) nsNode;
							RESTDescriptorRef.deleteReference(rsd, node);
							com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) rsd.getPackage();
							pkg.getStore().addToNode(rsd.getNSName(), "node.ndf", rsd.getValues());
							register(rsd);
					}
				}
			}
		}
	}
	
	/**
	 * Same clean-up as the IData variant, but the dependents of each node are read from the live
	 * dependency graph through getDependentNodes.
	 */
	public void deleteReference(NSNode node, String[] dependentNodes) throws Exception {
		if (dependentNodes!=null) {
		   for(String dependentNode: dependentNodes) {
				NSNode nsNode = Namespace.current().getNode(dependentNode);
				String[] referencedResource =  NSDependencyManager.current().getDependentNodes(nsNode, null, null, true);
				NSNode referedNode = null;
				if(referencedResource != null) {
					for( String reference: referencedResource) {
					referedNode = Namespace.current().getNode(reference);
						if (referedNode != null) {
							if (referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
								updateRAD(referedNode);
							} else if (referedNode.getNodeTypeObj().equals("service")) { //$NON-NLS-1$
								// Reassigning referencedResource does not disturb the enclosing
								// for-each, which keeps iterating over the array it captured at
								// its start.
								referencedResource =  NSDependencyManager.current().getDependentNodes(referedNode, null, null, true);
								if(referencedResource != null) {
									for(String reference2: referencedResource) {
										referedNode = Namespace.current().getNode(reference2);
										if (referedNode != null && referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
											updateRAD(referedNode);
										}
									}
								}
							}
							else if(referedNode.getNodeTypeObj().equals("record")) { //$NON-NLS-1$
								// Uses the static accumulators, so the two sets are replaced with
								// empty ones right after the results are used, ready for the next
								// record.
								Set<String> referencedResources = findAllTheResources(referedNode);
								for(String resource: referencedResources) {
									referedNode = Namespace.current().getNode(resource);
									if (referedNode != null && referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
										updateRAD(referedNode);
									}
								}
								resourceSet = null;
								visitedNodeSet = null;
								resourceSet = new HashSet<>();
								visitedNodeSet = new HashSet<>();
							}
						}
					}
				}
			    
				// remove existing references	
					if (nsNode instanceof NSRESTDescriptor) {
							NSRESTDescriptor rsd = (NSRESTDescriptor) nsNode;
							RESTDescriptorRef.deleteReference(rsd, node);
							com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) rsd.getPackage();
							pkg.getStore().addToNode(rsd.getNSName(), "node.ndf", rsd.getValues());
							register(rsd);
					}
				}
			}
	}	
	
	/**
	 * The node must be an NSRESTResource. Its REST descriptor dependents each lose their reference
	 * to it.
	 */
	public void updateRAD(NSNode referedNode) throws IOException, ServiceException {
		RESTResource resource = ((NSRESTResource) referedNode).getResource();
		Map<RESTResource, Set<String>> resourceRSDMap2 = findReferencedRSDs(referedNode);
		deleteReferenceForRAD(resourceRSDMap2.get(resource), referedNode);	
	}
	
	/**
	 * A null set does nothing. Names that do not resolve to a REST descriptor are skipped, and
	 * each descriptor that does is edited, written to node.ndf and registered.
	 */
	public void deleteReferenceForRAD(Set<String> references, NSNode node) throws IOException, ServiceException {
		if (references != null) {
			for (String tmpReference : references) {
					NSNode rsdNode = Namespace.current().getNode(NSName.create(tmpReference));
					// remove existing references
					if (rsdNode instanceof NSRESTDescriptor) {
						NSRESTDescriptor rsd = (NSRESTDescriptor) rsdNode;
						RESTDescriptorRef.deleteReference(rsd, node);
						com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) rsd.getPackage();
						pkg.getStore().addToNode(rsd.getNSName(), "node.ndf", rsd.getValues());
						register(rsd);
				}
			}
		}
	}

	/**
	 * Accumulators for the one-argument findAllTheResources. They keep their contents across calls
	 * until a caller replaces them, and every caller shares them.
	 */
	public static Set<String> resourceSet = new HashSet<>() ;
	/**
	 * Names of services and records already entered by the one-argument walk, so a cycle of
	 * dependents is followed only once.
	 */
	public static Set<String> visitedNodeSet = new HashSet<>() ;

	/**
	 * Adds REST resource dependents to resourceSet and descends into the first unvisited service
	 * or record dependent, returning that descent's result at once. Every dependent name must
	 * resolve to a node. Example: record R is used by service S and S by resource Res; the walk
	 * from R marks S, recurses, adds Res and returns {Res}.
	 */
	public static Set<String> findAllTheResources(NSNode nsNode) {
		String[] references = NSDependencyManager.current().getDependentNodes(nsNode, null, null, true);
		if (references != null) {
			for (String reference : references) {
				NSNode referedNode = Namespace.current().getNode(reference);
				if (referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
					//get resource name and add it to the set resources
					resourceSet.add(referedNode.getNSName().toString());
				} else if (referedNode.getNodeTypeObj().equals(NSService.TYPE) || referedNode.getNodeTypeObj().equals(NSRecord.TYPE)) {
					// Reassigning references leaves the running for-each on its original array.
					references = NSDependencyManager.current().getDependentNodes(referedNode, null, null, true);
					if (references != null && !visitedNodeSet.contains(referedNode.getNSName().toString())) {
						visitedNodeSet.add(referedNode.getNSName().toString());
						return findAllTheResources(referedNode);
					}
				}
			}
		}
		return resourceSet;
	}
	
	/**
	 * Same walk as above, driven by nested "referencedBy" IData instead of live lookups. Each call
	 * builds its own result set, while visitedNodes is shared down the recursion. Children come
	 * from the current entry's own "referencedBy" array, and each entry's name is stripped of its
	 * package prefix.
	 */
	public static Set<String> findAllTheResources(NSNode nsNode, IData[] referenceDataArr, Set<String> visitedNodes) {
		Set<String> resourceSet = new HashSet<>();
		if (referenceDataArr != null && referenceDataArr.length > 0) {
			for (IData referenceData : referenceDataArr) {
				String ref =  IDataUtil.getString(referenceData.getCursor(),"name");
				String refName =  ref.substring(ref.indexOf('/')+1);
				NSNode referedNode = Namespace.current().getNode(refName);
				if (referedNode.getNodeTypeObj().equals(NSRESTResource.TYPE)) {
					//get resource name and add it to the set resources
					resourceSet.add(referedNode.getNSName().toString());
				} else if (referedNode.getNodeTypeObj().equals(NSService.TYPE) || referedNode.getNodeTypeObj().equals(NSRecord.TYPE)) {
					IData [] serviceRefArr = IDataUtil.getIDataArray(referenceData.getCursor(), REFERENCED_BY);
					if (serviceRefArr != null && serviceRefArr.length > 0 && !visitedNodes.contains(referedNode.getNSName().toString())) {
						visitedNodes.add(referedNode.getNSName().toString());
						return findAllTheResources(referedNode, serviceRefArr, visitedNodes);
					}
				}
			}
		}
		return resourceSet;
	}
	
	/**
	 * Removes references held by every current dependent of the node, using the dependency graph
	 * rather than IData.
	 */
	public void deleteReference(NSNode node) throws Exception {

		String[] references = getDependentNodes(node, null, null);
		deleteReference(node, references);
	}
	
	/**
	 * Method to retrieve the invalid flow mapping pipeline paths of the specified flow service due to the specified record 
	 * removal.
	 * @param nsname name of the flow service
	 * @param paths the array of paths in the IS to be removed.
	 * @param node NSRecord 
	 * @return the flow path that contains the removed node at some point.
	 */
	protected String[] getInvalidPaths(String nsname, String[] paths, Object node) {		
		// Only flow services checked against a removed record produce paths; every other
		// combination returns null.
		NSName name = NSName.create(nsname);
		NSNode svcNode = Namespace.current().getNode(name);
		if (svcNode instanceof FlowSvcImpl) {
			if (node instanceof NSRecord) {
				FlowRoot root = ((FlowSvcImpl)svcNode).getFlowRoot();
				return FlowRef.getInvalidFlowMapPaths(root, paths, (NSRecord)node);
			}
		}
		return null;
	}
	
	/**
	 * Method to retrieve the nodes along the specified path of a flow service or record.
	 * @param node node to find dependable nodes from
	 * @param path the path to resolve
	 * @return the nodes on the path, or null if the node is neither a flow service nor a record.
	 */
	public Object[] getPathNodes(Object node, String path) {
		// Flow services resolve paths through the flow path info and records through the service
		// path info; a null argument or another node kind gives null.
		if (node != null && path != null) {
			if (node instanceof FlowSvcImpl) {
				FlowRoot root = ((FlowSvcImpl)node).getFlowRoot();
				return ((FlowPathInfo)FlowPathInfo.current()).getPathNodes(root, path);
			}
			else if (node instanceof NSRecord) {
				return ServicePathInfo.current().getPathNodes((NSRecord)node, path);
			}
		}
		return null;		
	}
	
	/**
	 * Query filter built from the nested "filter" IData; KEY_ constants name its entries and TYPE_
	 * constants are the accepted values of its "type" entry.
	 */
	public static class NSFilter implements DependencyManager.Filter {

		public static final String KEY_FILTER = "filter";
		public static final String KEY_PACKAGE = "package";
		public static final String KEY_INTERFACE = "interface";
		public static final String KEY_SERVICE = "service";
		public static final String KEY_NSNAME = "nsname";
		public static final String KEY_TYPE = "type";
		public static final String KEY_COMMENT = "comment";
		public static final String KEY_NSNAMES = "nsnames";
		
		public static final String TYPE_SERVICE = "service";
		public static final String TYPE_FLOW = "service_flow";
		public static final String TYPE_JAVA = "service_java";
		public static final String TYPE_RECORD = "record";
		public static final String TYPE_SPEC = "specification";

		Pattern pkgPattern;
		Pattern ifcPattern;
		Pattern svcPattern;
		Pattern nsPattern;
		Pattern[] nsPatterns;
		Pattern comPattern;
		String type;

		/**
		 * DSP file paths pass the filter unless this flag is set.
		 */
		boolean filterOutDSP = false;

		/**
		 * Leaves nsPatterns null, so only the single name pattern takes part in matching.
		 */
		NSFilter(Pattern pkgPattern, Pattern ifcPattern, Pattern svcPattern, Pattern nsPattern, Pattern comPattern, String type) {
			this.pkgPattern = pkgPattern;
			this.ifcPattern = ifcPattern;
			this.svcPattern = svcPattern;
			this.nsPattern = nsPattern;
			this.comPattern = comPattern;
			this.type = type;
			this.nsPatterns = null;
		}

		NSFilter(Pattern pkgPattern, Pattern ifcPattern, Pattern svcPattern, Pattern nsPattern, Pattern[] nsPatterns, Pattern comPattern, String type) {
			this.pkgPattern = pkgPattern;
			this.ifcPattern = ifcPattern;
			this.svcPattern = svcPattern;
			this.nsPatterns = nsPatterns;
			this.nsPattern = nsPattern;
			this.comPattern = comPattern;
			this.type = type;
		}

		
		/**
		 * Returns null when input is null, when the "filter" entry is absent, or when no criterion
		 * is given. Entries must be Strings, plus a String[] for "nsnames", or a
		 * ClassCastException follows. Example: {filter:{package:"Pkg.*", type:"record"}} compiles
		 * one package pattern and accepts only records.
		 */
		public static NSFilter create(IData input) throws Exception {

			if (input == null) return null;
			IDataCursor cursor = input.getCursor();
			// get parameters from IData
			if (!cursor.first(KEY_FILTER)) {
				cursor.destroy();
				return null;
			}
			Object pars = cursor.getValue();

			cursor.destroy();
			if (pars == null && !(pars instanceof IData)) return null;

			cursor = ((IData)pars).getCursor();

			String pkgName = null;
			String ifcName = null;
			String svcName = null;

			String nsName = null;
			String[] nsNames = null;

			String comment = null;
			String type = null;

			if (cursor.first(KEY_PACKAGE)) pkgName = (String)cursor.getValue();
			if (cursor.first(KEY_INTERFACE)) ifcName = (String)cursor.getValue();
			if (cursor.first(KEY_SERVICE)) svcName = (String)cursor.getValue();

			if (cursor.first(KEY_NSNAME)) nsName = (String)cursor.getValue();
			if (cursor.first(KEY_NSNAMES)) nsNames = (String[])cursor.getValue();

			if (cursor.first(KEY_COMMENT)) comment = (String)cursor.getValue();
			if (cursor.first(KEY_TYPE)) type = (String)cursor.getValue();
			cursor.destroy();

			// create patterns
			Pattern pkgPattern = createPattern(pkgName);
			Pattern ifcPattern = createPattern(ifcName);
			Pattern svcPattern = createPattern(svcName);
			Pattern nsPattern = createPattern(nsName);
			Pattern comPattern = createPattern(comment);

			ArrayList nsPatterns = new ArrayList();
			
			// Each list entry is compiled separately; empty or null entries are dropped, and the
			// array stays null when none remain.
			if (nsNames != null && nsNames.length > 0) {
				for (int i=0; i < nsNames.length; i++) {
					Pattern nsNamePattern = createPattern(nsNames[i]);
					if (nsNamePattern != null) {
						nsPatterns.add(nsNamePattern);
					}
				}
			}
			
			Pattern[] nsPatternsList = null;
			if (nsPatterns.size() > 0) {
				nsPatternsList = (Pattern[])nsPatterns.toArray(new Pattern[nsPatterns.size()]);  
			 }
			// at least one should exists
			if (pkgPattern == null && ifcPattern == null && svcPattern == null && nsPattern == null 
					&& nsPatternsList == null && comPattern == null && type == null) 
				return null;

			return new NSFilter(pkgPattern, ifcPattern, svcPattern, nsPattern, nsPatternsList, comPattern, type);
		}
		
		/**
		 * Filter with no criteria: every object passes, and filterOutDSP is still available to
		 * drop DSP files.
		 */
		public static NSFilter create() {
			return new NSFilter(null, null, null, (Pattern)null,null, null);
		}

		public void setFilterOutDSP(boolean b) {
			filterOutDSP = b;
		}

		/**
		 * Helper method to create a Pattern from a String.
		 */
		private static Pattern createPattern(String name) throws Exception{

			// Null or empty text means no criterion. A malformed expression becomes an NSException
			// reporting the text as not well formed.
			if (name != null && name.length() > 0) {
				try {
					return Pattern.compile(name);
				} catch (PatternSyntaxException pse) {
					throw new NSException(
							NSExceptionBundle.class,
							NSExceptionBundle.NOT_WELL_FORMED, "", name);
				}
			} else {
				return null;
			}
		}

		/**
		 * Filter an object.
		 */
		public Object filter(Object node) {
			// The type check runs first, and any failed pattern rejects the node by returning
			// null.
			if (typeFilter(node) == null) return null;

			if (node instanceof NSNode) {
				NSNode nsNode = (NSNode)node;
				// The package pattern must match the whole package name, whereas the interface,
				// node-name, full-name and comment patterns only need a match somewhere. So "Pkg"
				// accepts package "Pkg" but not "PkgA", while a service pattern "get" accepts
				// "getOrder".
				if (this.pkgPattern != null) {
					String pkgName = nsNode.getPackage().getName();
					java.util.regex.Matcher matcher = this.pkgPattern.matcher(pkgName);
					if (!matcher.matches())
						return null;
				}
				if (this.ifcPattern != null) {
					String ifcName = nsNode.getNSName().getInterfaceName().toString();
					java.util.regex.Matcher matcher = this.ifcPattern.matcher(ifcName);
					if (!matcher.find())
						return null;
				}

				if (this.svcPattern != null) {
					String svcName = nsNode.getNSName().getNodeName().toString();
					java.util.regex.Matcher matcher = this.svcPattern.matcher(svcName);
					if (!matcher.find())
						return null;
				}

				if (this.nsPattern != null) {
					String nsName = nsNode.getNSName().toString();
					java.util.regex.Matcher matcher = this.nsPattern.matcher(nsName);
					if (!matcher.find())
						return null;
				}
				// At least one entry of the list must match the whole full name; the entries are
				// alternatives.
				if (this.nsPatterns != null && this.nsPatterns.length > 0) {
					String nsName = nsNode.getNSName().toString();
					boolean found = false;
					for (int i=0; i < nsPatterns.length; i++) {
						Matcher matcher = nsPatterns[i].matcher(nsName);
						if (matcher.matches()) {
							found = true;
							break;
						}
					}
					if (!found) {
						return null;
					}
				}

				if (this.comPattern != null) {
					String comment = nsNode.getComment();
					java.util.regex.Matcher matcher = this.comPattern.matcher(comment);
					if (!matcher.find())
						return null;
				}
			}
			else if (node instanceof String && DSPRef.isDSP((String)node)) {
				// It's a dsp file name. filter it out if filterout DSP is set
				if (filterOutDSP) return null;

				// Check for package
				if (this.pkgPattern != null) {
					// For DSP files, the package pattern is searched anywhere in the file path
					// string, not matched against a package name.
					java.util.regex.Matcher matcher = this.pkgPattern.matcher((String)node);
					if (!matcher.find())
						return null;
				}
			}
			// Objects that are neither namespace nodes nor DSP paths pass once the type check has
			// passed.
			return node;
		}

		/**
		 * Filter an object.
		 */
		public Object securityFilter(Object node) {
			// Drops every namespace node belonging to one fixed package name; all other objects
			// pass unchanged.
			if (node instanceof NSNode) {
				NSNode nsNode = (NSNode)node;
				String pkgName = nsNode.getPackage().getName();
				if ("WmRoot".equals(pkgName)) {
					return null;
				}
			}
			return node;
		}

		/**
		 * Filter node type
		 */
		private Object typeFilter(Object node) {

			// With no type criterion, everything passes.
			if (type == null) return node;

			if (node instanceof NSService) {
				// "service" accepts any service; the flow, Java and specification types accept
				// only services of that kind, and any other type value rejects all services.
				if (TYPE_SERVICE.equals(type)) return node;

				NSService svc = (NSService)node;
				if (TYPE_FLOW.equals(type) && svc.getServiceType().isFlowService()) 
					return node;

				if (TYPE_JAVA.equals(type) && svc.getServiceType().isJavaService()) 
					return node;

				if (TYPE_SPEC.equals(type) && svc.getServiceType().isSpecService()) 
					return node;

				return null;
			}
			else if (node instanceof NSRecord) {
				// Records pass only with type "record". Objects that are neither services nor
				// records pass under any type, so a DSP path survives a "record" filter.
				if (TYPE_RECORD.equals(type)) return node;
				return null;
			}
			else
				return node;
		}
	}
	
	/**
	 * Reports whether the reference points at a disabled step of the flow service on top of the
	 * stack. An empty stack, a top element that is not a flow service, a null path or a path that
	 * does not resolve to a flow element all give false.
	 */
	protected boolean isFlowServiceDisabled(NSReference refInfo, com.wm.util.List stack ) {
		if (stack.size() != 0) {
			Object node = stack.elementAt(stack.size()-1);
			if (node instanceof FlowSvcImpl) {
				FlowRoot flowRoot = ((FlowSvcImpl)node).getFlowRoot();
				FlowPathInfo flowPathInfo = (FlowPathInfo)FlowPathInfo.current();
				if (refInfo.getPath() != null) {
					Object element = flowPathInfo.get(flowRoot, refInfo.getPath());
					if (element instanceof FlowElement) {
						return (!((FlowElement)element).isEnabled());
					}
				}
			}
		}
		return false;
	}
}
