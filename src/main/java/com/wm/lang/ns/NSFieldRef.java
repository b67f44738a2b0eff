package com.wm.lang.ns;

/**
 * A field that refers to a field defined in another node: it names the target node and sits at a
 * path in its record.
 */
public class NSFieldRef extends NSNode {

    private static final long serialVersionUID = 1L;

    protected NSName targetName;
    protected String path;

    public NSFieldRef(Namespace ns, String path, NSName targetName) {
        super(ns, null, NSField.TYPE);
        this.path = path;
        this.targetName = targetName;
    }

    public NSName getTargetName() {
        return targetName;
    }

    public void setTargetName(NSName targetName) {
        this.targetName = targetName;
    }

    public String getPath() {
        return path;
    }
}
