package com.wm.lang.ns;

/**
 * A folder of the namespace; it holds other nodes.
 */
public abstract class NSInterface extends NSNode {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("interface");

    protected NSInterface(Namespace ns, NSName name) {
        super(ns, name, TYPE);
    }

    protected NSInterface(Namespace ns, NSName name, NSType type) {
        super(ns, name, type == null ? TYPE : type);
    }

    /**
     * The nodes directly in this folder.
     */
    public abstract NSNode[] getNodes();

    /**
     * The nodes directly in this folder whose type is one of the given ones (all for none).
     */
    public abstract NSNode[] getNodesByType(NSType[] types);
}
