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

    /** Whether the folder holds REST services (services named after HTTP methods); its subtype is then "rest". */
    protected boolean isRESTResource;

    public boolean isRESTResource() {
        return isRESTResource;
    }

    public void setRESTResource(boolean b) {
        isRESTResource = b;
        type = NSType.create(type.getType(), b ? "rest" : null);
    }

    /**
     * Whether the node is a REST service: a service named after an HTTP method (get, _post, ...).
     */
    protected boolean isRESTService(NSNode node) {
        if (!(node instanceof NSService) || node.getNSName() == null) {
            return false;
        }
        String n = node.getNSName().getNodeName().toString().replaceFirst("^_", "").toUpperCase();
        switch (n) {
            case "GET":
            case "POST":
            case "PUT":
            case "DELETE":
            case "PATCH":
            case "HEAD":
            case "OPTIONS":
            case "DEFAULT":
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether the node is an OData service (its type "odataService").
     */
    protected boolean isODataService(NSNode node) {
        return node != null && node.getNodeTypeObj() != null && NSType.create("odataService").equals(node.getNodeTypeObj());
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
