package com.wm.lang.ns;

import java.io.Serializable;

/**
 * A reference from one node to another: the name of the node referred to and the path, inside
 * the referring node, where the reference sits.
 */
public class NSReference implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final NSReference[] REFERENCE_NONE = new NSReference[0];

    private final NSName reference;
    private final String path;

    public NSReference(NSName reference, String path) {
        this.reference = reference;
        this.path = path;
    }

    public NSName getReference() {
        return reference;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NSReference)) {
            return false;
        }
        NSReference r = (NSReference) o;
        return (reference == null ? r.reference == null : reference.equals(r.reference))
                && (path == null ? r.path == null : path.equals(r.path));
    }

    @Override
    public int hashCode() {
        return (reference == null ? 0 : reference.hashCode()) * 31 + (path == null ? 0 : path.hashCode());
    }

    @Override
    public String toString() {
        return reference + (path == null ? "" : " @ " + path);
    }
}
