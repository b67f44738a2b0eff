/*
 * Collects the namespace references held by a web service descriptor and rewrites them when a
 * referenced node is renamed. getDependencies walks each operation and builds path strings with
 * WSDescriptorPathInfo for its service, its optional response service, and its header, body and
 * fault documents (the documents through collectMsgDependencies). It then adds a generic fault
 * service, an outbound callback service, and JMS triggers found through binder port aliases.
 * changeReferences parses those same path strings back with getWSDPathItem and uses their
 * operation name, type, message index, part index and sub-path to find what to update, so both
 * sides must agree on that path layout.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSBody;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.websvc.WSMessage;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSReqMessage;
import com.wm.lang.websvc.WSRespMessage;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The class implements the routines needed for NSWSDescriptor namespace references:
 * collecting the dependencies of a descriptor and updating them when a referenced node is renamed.
 */
public class WSDescriptorRef {

    public WSDescriptorRef() {
        // do nothing
    }

    /**
     * Returns references ordered as all documents, then all services, then all triggers. A
     * descriptor with no operations returns REFERENCE_NONE even if it has binders or a callback
     * service, because all of the collecting sits inside this check.
     */
    public static NSReference[] getDependencies(NSWSDescriptor wsd) {
        WSOperation[] operations = wsd.getOperations();
        if (operations != null && operations.length > 0) {
            NSService nsSrv;
            ArrayList<NSReference> documents = new ArrayList<NSReference>();
            ArrayList<NSReference> services = new ArrayList<NSReference>();
            ArrayList<NSReference> triggers = new ArrayList<NSReference>();
            Iterator<WSBinder> it;
            String path;

            WSReqMessage reqMsg;
            WSRespMessage respMsg;

            if (operations != null) {
                for (int i = 0; i < operations.length; i++) {
                    nsSrv = operations[i].getService();
                    if (wsd.isInbound()) {
                        // An inbound operation references the service it routes to. When the
                        // operation has no resolved service node, the reference falls back to the
                        // operation's stored service name, and the path carries no sub-path.
                        if (nsSrv != null && nsSrv.getNSName() != null) {
                            // Inbound route to an existing service
                            path = WSDescriptorPathInfo.current().createPath(
                                    operations[i].getOperationName(),
                                    "is_service", -1, -1, nsSrv.toString());
                            services.add(new NSReference(nsSrv.getNSName(),
                                    path));
                        } else {
                            path = WSDescriptorPathInfo.current().createPath(
                                    operations[i].getOperationName(),
                                    "is_service", -1, -1, null);
                            services.add(new NSReference(operations[i]
                                    .getServiceName(), path));
                        }
                    } else {
                        // An outbound operation references connector services instead; this path
                        // is built once and shared by every matching connector.
                        path = WSDescriptorPathInfo.current().createPath(
                                operations[i].getOperationName(),
                                "is_service", -1, -1, null);
                        // Outbound route to an existing connector
                        String serviceName = "_"
                                + NSWSDescriptor.wsdl2isname(operations[i].getOperationName());
                        // Connectors are looked for in the interface that holds the operation's
                        // service name, and only when that interface's full name ends in
                        // connectors. A candidate must have subtype webservice and a full name
                        // ending in an underscore plus the converted operation name. For example,
                        // an operation getQuote that wsdl2isname leaves unchanged matches a
                        // connector ending in _getQuote.
                        Interface connectorsInterface = Namespace
                                .getInterface(operations[i].getServiceName()
                                        .getInterfaceNSName());
                        if (connectorsInterface != null
                                && connectorsInterface.getNSName()
                                        .getFullName().endsWith("connectors")) {
                            NSType[] connectorType = { NSService.TYPE };
                            NSNode[] connectorNodes = connectorsInterface
                                    .getNodesByType(connectorType);
                            for (int j = 0; j < connectorNodes.length; j++) {
                                NSService connectorSvc = (NSService) connectorNodes[j];
                                if ("webservice".equals(connectorSvc
                                        .getServiceType().getSubtype())) {
                                    if (connectorSvc.getNSName().getFullName()
                                            .endsWith(serviceName)) {
                                        services
                                                .add(new NSReference(
                                                        connectorNodes[j]
                                                                .getNSName(),
                                                        path));
                                    }
                                }
                            }
                        }

                    }
                    // Response services apply only to outbound descriptors at version 9.0 or above
                    // that are not in compatibility mode. The name is resolved from the
                    // operation's service node when it exists, and otherwise from its stored
                    // service name.
                    if (!wsd.isInbound() && !wsd.isCompatibilityModeEnabled()
                            && (wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0))) {
                        NSName responseServiceName = null;
                        if (nsSrv != null && nsSrv.getNSName() != null) {
                            responseServiceName = WSOperation
                                    .resolveResponseServiceName(nsSrv
                                            .getNSName());
                        } else {
                            responseServiceName = WSOperation
                                    .resolveResponseServiceName(operations[i]
                                            .getServiceName());
                        }
                        // Verify if the response services exist
                        boolean serviceExists = Namespace
                                .current().nodeExists(responseServiceName);
                        // A response service is referenced only if it currently exists in the
                        // namespace, so the dependency list can change as such services are
                        // created or deleted; changeReferences later consumes its
                        // is_response_service path without changing anything.
                        if (serviceExists) {
                            String responsePath = WSDescriptorPathInfo
                                    .current().createPath(
                                            operations[i].getOperationName(),
                                            "is_response_service", -1, -1,
                                            responseServiceName.toString());
                            services.add(new NSReference(responseServiceName,
                                    responsePath));
                        }
                    }
                    // The request part is collected with message index 1 and the response part
                    // with index 2; changeReferences reads the same index back to choose
                    // getWSRequest or getWSResponse.
                    reqMsg = operations[i].getWSRequest();
                    if (reqMsg != null)
                        collectMsgDependencies(reqMsg, operations[i],
                                documents, 1);
                    respMsg = operations[i].getWSResponse();
                    if (respMsg != null)
                        collectMsgDependencies(respMsg, operations[i],
                                documents, 2);
                }
                // One generic fault service is added per descriptor, not per operation, under the
                // same outbound, version and mode conditions. Its path puts the descriptor's full
                // name where other paths carry an operation name.
                if (!wsd.isInbound() && !wsd.isCompatibilityModeEnabled()
                        && (wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0))) {
                    // If avove conditions are true and operations atleast one operation 
                    // then we are going to add generic fault service operation linked to this NSdesc.
                    if (operations != null && operations.length > 0) {
                        NSName faultServiceName = WSOperation
                                .resolveGenericFaultServiceName(wsd);
                        boolean serviceExists = Namespace
                                .current().nodeExists(faultServiceName);
                        if (serviceExists) {
                            String responsePath = WSDescriptorPathInfo
                                    .current().createPath(
                                            wsd.getNSName().toString(),
                                            "is_response_service", -1, -1,
                                            faultServiceName.toString());
                            services.add(new NSReference(faultServiceName,
                                    responsePath));
                        }
                    }
                }
                // A non-blank callback service name is added as a service reference whose path
                // uses the fixed operation field OutboundCallbackService.
                if (!Strings.isBlank(wsd.getOutboundCallbackServiceName())) {
                    path = WSDescriptorPathInfo.current().createPath(
                            "OutboundCallbackService", "is_service", -1, -1, null);
                    services.add(new NSReference(NSName.create(wsd
                            .getOutboundCallbackServiceName()), path));
                }
            }
            // Web Service Trigger impact analysis
            it = wsd.getBinderList();
            // Each binder's port alias, or its default, is looked up as a JMS provider endpoint.
            // Blank aliases are skipped, and a failed lookup leaves the endpoint null, so that
            // binder adds nothing.
            if (it != null) {
                // Binder list not empty
                while (it.hasNext()) {
                    WSBinder binder = it.next();
                    if (binder != null) {
                        String portAlias = binder.getPortAliasOrDefault(wsd);
                        if (portAlias != null && portAlias.trim().length() > 0) {
                            WSEndpoint endpoint = null;
                            try {
                                endpoint = WSEndpointManagerFacade.getEndpoint(
                                        portAlias,
                                        WSEndpoint.WSEndpointAliasType.PROVIDER,
                                        WSEndpoint.TransportInfo.TransportType.JMS);
                            } catch (Exception e) {
                                e.toString();
                            }

                            if (endpoint != null) {
                                String triggerName = endpoint
                                        .getJMSEndpointInfo().getJmsTriggerName();
                                // Trigger references carry an empty path string rather than one
                                // built by WSDescriptorPathInfo.
                                if (triggerName != null) {
                                    triggers.add(new NSReference(NSName
                                            .create(triggerName), ""));
                                }
                            }
                        }
                    }
                }
            }
            // The array is sized from the three lists and filled in list order, so count ends
            // equal to its length.
            NSReference[] dependencies = new NSReference[documents.size()
                    + services.size() + triggers.size()];
            int count = 0;
            if (!documents.isEmpty()) {
                Iterator<NSReference> iterator = documents.iterator();
                while (iterator.hasNext()) {
                    dependencies[count] = iterator.next();
                    count++;
                }
            }
            if (!services.isEmpty()) {
                Iterator<NSReference> iterator = services.iterator();
                while (iterator.hasNext()) {
                    dependencies[count] = iterator.next();
                    count++;
                }
            }
            if (!triggers.isEmpty()) {
                Iterator<NSReference> iterator = triggers.iterator();
                while (iterator.hasNext()) {
                    dependencies[count] = iterator.next();
                    count++;
                }
            }

            return dependencies;
        } else {
            return NSReference.REFERENCE_NONE;
        }
    }

    /**
     * @param wsd owner of the paths
     * @param paths paths in the NSRecord. Successfully analyced for anlaysis refactoring items
     * 			will be marked with null entry in paths.
     * @param oldName the old NSName
     * @param newName the new NSName
     * @returns true, if the name changes have been applied to the local object (not the NSRecord). 
     * 			Always true now
     */
    static boolean changeReferences(NSWSDescriptor wsd, String paths[],
            NSName oldName, NSName newName) {
        // Every branch leaves this true, so the method returns true whatever the paths contain.
        boolean updateNSRecord = true;
        WSDescriptorPathInfo.WSDPathItem pathItem;
        WSReqMessage reqMsg;
        String operationName;
        WSHeader[] hdrs;
        WSFault[] flts;

        // Each non-null path that getWSDPathItem recognises is set to null at the end, even when
        // its operation is missing or its type matches no branch. Unrecognised paths stay in place
        // for other handlers.
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] != null) {
            	pathItem = WSDescriptorPathInfo.current().getWSDPathItem(paths[i]);
                if (pathItem != null) {
                    // This path is ours
                    operationName = null;
                    operationName = pathItem.getOperationID();
                    // A path whose operation name is no longer found in the descriptor changes
                    // nothing but is still consumed.
                    WSOperation operation = wsd.getOperation(operationName);
                    if (operation != null) {
	                    if ("is_response_service".equals(pathItem.getType())) {
	                        // Handle response_service differently
	                        // Do Nothing since Response service names are
	                        // derived from  existing service and 
	                        // response services are not saved in NSRecord.
	                        
	                    } else if ("is_service".equals(pathItem.getType())) {
	                        // Renaming the service also points the request and response body
	                        // records at the new name, keeping each body's owner type, so the
	                        // bodies follow the operation's service.
	                        operation.setService(Namespace.getService(newName));
	                        // Also update the Doc/Element causing inconstency
	                        if (operation.getWSRequest() != null
	                                && operation.getWSRequest().getWSBody() != null) {
	                            WSBody body = operation.getWSRequest().getWSBody();
	                            body.setNSRecord(newName.toString(),
	                                    body.get_nsOwnerType());
	                        }
	                        if (operation.getWSResponse() != null
	                                && operation.getWSResponse().getWSBody() != null) {
	                            WSBody body = operation.getWSResponse()
	                                    .getWSBody();
	                            body.setNSRecord(newName.toString(),
	                                    body.get_nsOwnerType());
	                        }
	                    } else if ("message".equals(pathItem.getType())
	                            && 1 == pathItem
	                                    .getIndex()) {
	                        // Its a request message update the docType in respective places.
	                        reqMsg = operation.getWSRequest();
	                        // For a request message path, part index 2 updates the body doc type,
	                        // 1 updates a header and 3 updates a fault; any other part index does
	                        // nothing.
	                        if (pathItem.getMessagePartIndex() == 2) {
	                            WSBody body = reqMsg.getWSBody();
	                            body.setDocType(newName.toString());
	                        } else if (pathItem.getMessagePartIndex() == 1) {
	                            hdrs = reqMsg.getWSHeaders();
	                            if (hdrs != null) {
	                                for (int len = 0; len < hdrs.length; len++) {
	                                    // The sub-path holds the header's position as text, as
	                                    // written by collectMsgDependencies. A sub-path of "2"
	                                    // updates hdrs[2] and stops, and a sub-path that matches
	                                    // no position changes nothing.
	                                    if (pathItem.getSubPath() != null
	                                            && pathItem.getSubPath().equals(
	                                                    String.valueOf(len))) {
	                                        // Change the header record
	                                        hdrs[len].setDocType(newName
	                                                .toString());
	                                        break;
	                                    }
	                                }
	                            }
	                        } else if (pathItem.getMessagePartIndex() == 3) {
	                            flts = reqMsg.getFaults();
	                            if (flts != null) {
	                                for (int len = 0; len < flts.length; len++) {
	                                    if (pathItem.getSubPath() != null
	                                            && pathItem.getSubPath().equals(
	                                                    String.valueOf(len))) {
	                                        // Change the fault record
	                                        flts[len].setDocType(newName
	                                                .toString());
	                                        break;
	                                    }
	                                }
	                            }
	                        }
	
	                    } else if ("message".equals(pathItem.getType())
	                            && 2 == pathItem
	                                    .getIndex()) {
	                        // Its a response message update the docType in respective places.
	                        WSRespMessage respMsg = operation.getWSResponse();
	                        // The response branch mirrors the request branch but takes its parts
	                        // from getWSResponse.
	                        if (pathItem.getMessagePartIndex() == 2) {
	                            WSBody body = respMsg.getWSBody();
	                            body.setDocType(newName.toString());
	                        } else if (pathItem.getMessagePartIndex() == 1) {
	                            hdrs = respMsg.getWSHeaders();
	                            if (hdrs != null) {
	                                for (int len = 0; len < hdrs.length; len++) {
	                                    if (pathItem.getSubPath() != null
	                                            && pathItem.getSubPath().equals(
	                                                    String.valueOf(len))) {
	                                        // Change the header record
	                                        hdrs[len].setDocType(newName
	                                                .toString());
	                                        break;
	                                    }
	                                }
	                            }
	                        } else if (pathItem.getMessagePartIndex() == 3) {
	                            flts = respMsg.getFaults();
	                            if (flts != null) {
	                                for (int len = 0; len < flts.length; len++) {
	                                    if (pathItem.getSubPath() != null
	                                            && pathItem.getSubPath().equals(
	                                                    String.valueOf(len))) {
	                                        // Change the fault;record
	                                        flts[len].setDocType(newName
	                                                .toString());
	                                        break;
	                                    }
	                                }
	                            }
	                        }
	                    }
		            }
                    
                    paths[i] = null; // consumed.
                } else {
                	// path does not belong to wsd
                	continue;
                }
            } else {
            	// 'null' has already been consumed.
            	continue;
            }
        }
        return updateNSRecord;
    }

    /**
     * Appends this message's document references to documents: one per header, then the body, then
     * one per fault. wsdPathInfoIndex is 1 for a request and 2 for a response.
     */
    static void collectMsgDependencies(WSMessage msg, WSOperation operation,
            ArrayList documents, int wsdPathInfoIndex) {
        WSHeader[] hdrs;
        WSBody bdy;
        WSFault[] flts;
        NSName nsName;
        NSRecord nsRec;
        // Remember the order of ref is important, because we
        // try to maintain the order when updating the wsd data.
        String path;

        hdrs = msg.getWSHeaders();
        bdy = msg.getWSBody();
        flts = msg.getFaults();

        // message part index: 1 = header, 2 = body document, 3 = fault
        if (hdrs != null) {
            for (int len = 0; len < hdrs.length; len++) {
                // Headers without a doc type are skipped. The reference name comes from the
                // header's NSRecord, and the header's position becomes the sub-path.
                if (hdrs[len] != null && hdrs[len].getDocType() != null) {
                    nsRec = hdrs[len].getNSRecord();
                    String sPath = String.valueOf(len);
                    path = WSDescriptorPathInfo.current().createPath(
                            operation.getOperationName(), "message",
                            wsdPathInfoIndex,
                            1, sPath);
                    documents.add(new NSReference(nsRec.getNSName(), path));
                }
            }
        }
        // The body counts only when its owner type is 3. Its record is renamed from the doc type
        // before the path is built, and the record's own path becomes the sub-path.
        if (bdy != null && bdy.get_nsOwnerType() == 3) {
            nsRec = bdy.getNSRecord();
            nsName = NSName.create(bdy.getDocType());
            // If the body has no record or NSName.create yields null, the body adds no reference.
            if (nsRec != null && nsName != null) {
                // Update the nsRec properly
                nsRec.setNSName(nsName);
                path = WSDescriptorPathInfo.current().createPath(
                        operation.getOperationName(), "message",
                        wsdPathInfoIndex,
                        2,
                        nsRec.getPath());
                documents.add(new NSReference(nsName, path));
            }
        }
        if (flts != null) {
            for (int len = 0; len < flts.length; len++) {
                // Faults follow the header rule, with part index 3 and their position in the fault
                // array as the sub-path.
                if (flts[len] != null && flts[len].getDocType() != null) {
                    nsRec = flts[len].getNSRecord();
                    String sPath = String.valueOf(len);
                    path = WSDescriptorPathInfo.current().createPath(
                            operation.getOperationName(),
                            "message",
                            wsdPathInfoIndex,
                            3,
                            sPath);
                    documents.add(new NSReference(nsRec.getNSName(), path));
                }
            }
        }

    }
}
