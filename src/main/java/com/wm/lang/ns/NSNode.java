package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

import java.io.Serializable;

/**
 * A node of the namespace: a folder, service, document type, trigger, descriptor... Each node has
 * a name, a type, the namespace it lives in and the package that holds its files. A node is
 * stored as Values (its node.ndf/node.idf): node_type, node_subtype, node_nsName, node_pkg,
 * node_comment, node_hints and label, and whatever the kind of node adds.
 */
public abstract class NSNode implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String KEY_NSNAME = "node_nsName";
    public static final String KEY_PACKAGE = "node_pkg";
    public static final String KEY_TYPE = "node_type";
    public static final String KEY_SUBTYPE = "node_subtype";
    public static final String KEY_COMMENT = "node_comment";
    public static final String KEY_HINTS = "node_hints";
    public static final String KEY_LABEL = "label";

    /** Node kinds by number, as getNodesByType(int) takes them. */
    public static final int NODE_UNKNOWN = 0;
    public static final int NODE_INTERFACE = 1;
    public static final int NODE_SERVICE = 2;
    public static final int NODE_RECORD = 3;
    public static final int NODE_FIELD = 4;
    public static final int NODE_SCHEMA = 5;
    public static final int NODE_TRIGGER = 6;

    protected transient Namespace ns;
    protected NSName nsName;
    protected transient NSPackage pkg;
    protected NSType type;
    protected String comment;
    protected String label;
    protected Values hints;

    protected NSNode(Namespace ns, NSName name, NSType type) {
        this.ns = ns;
        this.nsName = name;
        this.type = type;
    }

    protected NSNode(Namespace ns, NSPackage pkg, NSName name, NSType type) {
        this(ns, name, type);
        this.pkg = pkg;
    }

    protected NSNode(Namespace ns, NSType type, Values vals) {
        this(ns, null, type);
        if (vals != null) {
            setNodeBaseValues(vals);
        }
    }

    /**
     * Reads the values every node has; the package is looked up in the namespace by its name.
     */
    protected void setNodeBaseValues(Values vals) {
        String name = vals.getString(KEY_NSNAME);
        if (name != null) {
            nsName = NSName.create(name);
        }
        String p = vals.getString(KEY_PACKAGE);
        if (p != null && ns != null && pkg == null) {
            pkg = ns.getPackage(p);
        }
        String sub = vals.getString(KEY_SUBTYPE);
        if (sub != null && type != null && !(type instanceof NSServiceType)) {
            type = NSType.create(type.getType(), sub);
        }
        if (vals.containsKey(KEY_COMMENT)) {
            comment = vals.getString(KEY_COMMENT);
        }
        Values h = vals.getValues(KEY_HINTS);
        if (h != null) {
            hints = h;
        }
        String l = vals.getString(KEY_LABEL);
        if (l != null) {
            label = l;
        }
    }

    /**
     * The values every node writes.
     */
    protected Values getNodeBaseValues() {
        Values v = new Values();
        if (type != null) {
            v.put(KEY_TYPE, type.getType());
            if (type.getSubType().length() > 0) {
                v.put(KEY_SUBTYPE, type.getSubType());
            }
        }
        if (nsName != null) {
            v.put(KEY_NSNAME, nsName.getFullName());
        }
        if (pkg != null) {
            v.put(KEY_PACKAGE, pkg.getName());
        }
        if (comment != null) {
            v.put(KEY_COMMENT, comment);
        }
        if (hints != null) {
            v.put(KEY_HINTS, hints);
        }
        if (label != null) {
            v.put(KEY_LABEL, label);
        }
        return v;
    }

    public Values getValues() {
        return getNodeBaseValues();
    }

    public void setValues(Values vals) {
        if (vals != null) {
            setNodeBaseValues(vals);
        }
    }

    public IData getAsData() {
        return getValues();
    }

    public void setFromData(IData data) {
        if (data != null) {
            setValues(Values.use(data));
        }
    }

    public Namespace getNamespace() {
        return ns;
    }

    public void setNamespace(Namespace ns) {
        this.ns = ns;
    }

    public NSName getNSName() {
        return nsName;
    }

    public void setNSName(NSName name) {
        this.nsName = name;
    }

    public NSType getNodeTypeObj() {
        return type;
    }

    public void setNodeTypeObj(NSType type) {
        this.type = type;
    }

    public NSPackage getPackage() {
        return pkg;
    }

    public void setPackage(NSPackage pkg) {
        this.pkg = pkg;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Whether the node is marked for reuse by others; nodes that keep such a mark override this.
     */
    public boolean isPublic() {
        return false;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Values getHints() {
        return hints;
    }

    public void setHints(Values hints) {
        this.hints = hints;
    }

    public void setHints(IData hints) {
        this.hints = Values.use(hints);
    }

    /**
     * The nodes this node refers to; none unless the kind of node says otherwise.
     */
    public NSReference[] getDependencies() {
        return NSReference.REFERENCE_NONE;
    }

    /**
     * Tells the node that a node it may refer to was renamed; returns whether it changed.
     */
    public boolean nodeChanged(NSName oldName, NSName newName) {
        return false;
    }

    /**
     * Called when the node is registered with its namespace (made active); returns whether the
     * node is active.
     */
    public boolean register() {
        return true;
    }

    /**
     * Called when the node is taken out of its namespace; returns whether it was let go.
     */
    public boolean unregister() {
        return true;
    }

    /**
     * The node type for a NODE_* number.
     */
    public static NSType intToNSType(int nodeType) {
        switch (nodeType) {
            case NODE_INTERFACE:
                return NSInterface.TYPE;
            case NODE_SERVICE:
                return NSService.TYPE;
            case NODE_RECORD:
                return NSRecord.TYPE;
            case NODE_FIELD:
                return NSField.TYPE;
            case NODE_SCHEMA:
                return NSSchema.TYPE;
            case NODE_TRIGGER:
                return NSTrigger.TYPE;
            default:
                return NSType.create("unknown");
        }
    }

    /**
     * An item for this node when its name matches the regular expression.
     */
    protected java.util.Collection<com.wm.lang.ns.search.Item> searchNodeName(String regex) {
        java.util.Collection<com.wm.lang.ns.search.Item> items = new java.util.LinkedList<>();
        if (nsName != null && regex != null
                && java.util.regex.Pattern.compile(regex).matcher(nsName.getNodeName().toString()).find()) {
            com.wm.lang.ns.search.Item item = new com.wm.lang.ns.search.Item(new com.wm.lang.ns.search.NodeName(),
                    nsName.getFullName());
            item.addItemInfo(new com.wm.lang.ns.search.Info(com.wm.lang.ns.search.Info.InfoCode.FOUND));
            items.add(item);
        }
        return items;
    }

    @Override
    public String toString() {
        return nsName == null ? "" : nsName.getFullName();
    }
}
