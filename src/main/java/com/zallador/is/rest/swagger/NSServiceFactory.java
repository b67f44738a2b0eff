/*
 * Creates namespace nodes through a single shared instance, using the NodeMaster factory named by
 * a configurable type that defaults to "flow". When the chosen factory is a FlowServiceFactory, it
 * builds the flow service directly with an empty flow root instead of calling that factory. The
 * type is mutable state on the shared instance, so setting it affects every later caller.
 */
package com.zallador.is.rest.swagger;

import com.wm.app.b2b.server.FlowServiceFactory;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.NodeFactory;
import com.wm.app.b2b.server.NodeMaster;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

/**
 * Modified service factory to permit creating nodes for a given nodeType
 *
 */
public final class NSServiceFactory {

    private static NSServiceFactory serviceBuilderFactory = new NSServiceFactory();

    private String nodeFactoryType;

    public static NSServiceFactory getInstance() {
        return serviceBuilderFactory;
    }

    /**
     * Set the node factory type to create the flow service with.
     */
    public void setNodeFactoryType(String nodeFactoryType) {
        this.nodeFactoryType = nodeFactoryType;
    }

    public String getNodeFactoryType() {
        // Null means "flow", matching the factory that getNodeFactory looks up.
        return this.nodeFactoryType == null ? "flow" : this.nodeFactoryType;
    }

    public NSNode createFromNodeDef(com.wm.app.b2b.server.Package pkg, NSName name, Values nodeDef) {
        NodeFactory nodeFactory = getNodeFactory();
        // Only flow factories are bypassed; every other factory creates the node itself.
        if (nodeFactory instanceof FlowServiceFactory) {
            return generateFlowService(pkg, name, nodeDef);
        } else {
            return nodeFactory.createFromNodeDef(pkg, name, nodeDef);
        }
    }

    private NSService generateFlowService(com.wm.app.b2b.server.Package pkg, NSName name, Values vals) {
        FlowSvcImpl svc = new FlowSvcImpl(pkg, name, vals);
        // The new service starts with an empty flow root built from empty Values.
        svc.setFlowRoot(new FlowRoot(new Values()));
        return svc;
    }

    private NodeFactory getNodeFactory() {
        return this.nodeFactoryType == null ? NodeMaster.getFactory("flow") : NodeMaster.getFactory(this.nodeFactoryType);
    }

}
