package com.wm.app.b2b.ws.ns;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

public class NSFacade {

    static final String NS_IFC = "wm.server.ns";
    static final String NS_DELETE_NODE_SVC = "deleteNode";
    static final String NS_PUT_NODE_SVC = "putNode";
    static final String NS_MAKE_NODE_SVC = "makeNode";
    static final String NS_GET_NODE_SVC = "getNode";
    static final String NS_UNLOCK_NODE_SVC = "unLockNode";

    public NSFacade() {
    }

    /**
     * Save a new NSNode. Passes to wm.server.ns:makeNode
     * 
     * @param node
     *            The NSNode to save.
     */

    public static void saveNewNSNode(NSNode node) throws Exception {
        Values val = null;
        // A flow service's own getValues() lacks its flow root, node-level values and signature,
        // so it is re-encoded here to make makeNode receive the whole service.
        if (node instanceof FlowSvcImpl) {
            val = valuesEncodeFlowSvcImpl((FlowSvcImpl) node);
        } else {
            val = node.getValues();
        }
        val = Service.doInvoke(NS_IFC, NS_MAKE_NODE_SVC, val);
    }

    /**
     * Update an NSNode. Passes to wm.server.ns:putNode
     * 
     * @param node
     *            The NSNode to update.
     */
    public static void updateNSNode(NSNode node) throws Exception {
        // Same as the two-argument form with wsOptions false, so none of the web-services flags
        // are added to the request.
        updateNSNode(node, false);
    }

    /**
     * Update an NSNode. Passes to wm.server.ns:putNode. The wsOptions flag
     * marks an update made from the web services stack.
     * 
     * @param node
     *            The node to update.
     * @param wsOptions
     *            Whether to prevent WSD redeployment, require an unlock and
     *            skip the dependant check.
     */
    public static void updateNSNode(NSNode node, boolean wsOptions) throws Exception {
        Values val = null;

        if (node instanceof FlowSvcImpl) {
            val = valuesEncodeFlowSvcImpl((FlowSvcImpl) node);
        } else {
            val = node.getValues();
        }

        // The flags go into the same Values that carries the node so putNode gets them in one
        // call; with wsOptions false none of the three keys is present at all.
        if (wsOptions) {
            // This means that the update is being done from ws stack and the
            // services should be unlocked at end and redeploy WSD should be
            // prevented.
            val.put("redeployWSD", "false");
            val.put("UNLOCK_REQUIRED", "true");
            val.put("checkDependant", "false");
        }

        val = Service.doInvoke(NS_IFC, NS_PUT_NODE_SVC, val);
    }

    /**
     * Delete an NSNode. Passes to wm.server.ns:deleteNode.
     * 
     * @param node
     *            NSNode to delete.
     */
    public static void deleteNSNode(NSNode node) throws Exception {

        Values val = new Values();
        // deleteNode locates the node only by package name and full namespace name, so only those
        // two entries are sent.
        val.put("node_pkg", node.getPackage().getName());

        val.put("node_nsName", node.getNSName().toString());

        Service.doInvoke(NS_IFC, NS_DELETE_NODE_SVC, val);
    }

    /**
     * Get an NSNode from the current Namespace.
     * 
     * @param nodeName
     *            The name of the node
     * @return The NSNode.
     */
    public static NSNode getNSNode(String nodeName) throws Exception {
        NSNode nodeObj = null;

        // The lookup runs against the current Namespace in process, not through a wm.server.ns
        // service, so no lock or unlock takes part in it.
        Namespace ns = Namespace.current();
        nodeObj = ns.getNode(nodeName);
        return nodeObj;
    }

    public static NSNode getNSNode(NSName nodeName) throws Exception {
        NSNode nodeObj = null;

        Namespace ns = Namespace.current();
        // Same lookup as the String overload, keyed by an NSName instead.
        nodeObj = ns.getNode(nodeName);
        return nodeObj;
    }

    /**
     * Unlock an previously locked NSNode in the Namespace.
     */
    public static void unlockNSNode(String nodeName) throws Exception {
        Values val = new Values();
        // Only the full namespace name is sent; unLockNode needs no package.
        val.put("node_nsName", nodeName);
        val = Service.doInvoke(NS_IFC, NS_UNLOCK_NODE_SVC, val);

    }

    /**
     * Takes a flow service and converts it to a values so it can be updated.
     * Besides the values of the service, the node level values, the flow root
     * and the signature of the service are included.
     * 
     * @param fsi
     *            The FlowSvcImpl to convert.
     * @return Values object of the service.
     */
    public static Values valuesEncodeFlowSvcImpl(FlowSvcImpl fsi) throws Exception {
        // Entries are layered onto the service's own Values: node-level values first, then "flow",
        // then "svc_sig" when present.
        Values vals = fsi.getValues();

        // copy over node level values

        Values nodeVals = fsi.getNodeValues();
        vals.copyFrom(nodeVals);

        // add flow root value

        Values frVal = fsi.getFlowRoot().getValues();
        // Put after the copy, so a "flow" entry brought in with the node-level values is replaced
        // by the flow root.
        vals.put("flow", frVal);

        //
        // add signature value
        //
                      
        if(fsi.getSignature() != null) {
                
            // A flow service may have no signature; in that case no "svc_sig" entry is written.
            Values sigVal = fsi.getSignature().getValues();
            vals.put("svc_sig", sigVal);
        }

        return vals;
    }

    /**
     * Returns the given values unchanged.
     * 
     * @param vals
     *            The values to encode
     * @return The encoded value
     */
    public static Values valuesEncodeNSRecord(Values vals) throws Exception {
        // No encoding happens; callers get back the same object they passed in.
        return vals;
    }
   
}
