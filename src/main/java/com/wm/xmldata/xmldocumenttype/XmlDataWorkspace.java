package com.wm.xmldata.xmldocumenttype;

import com.wm.lang.ns.Namespace;

/**
 * Where XML document types are looked up: a namespace (read-only or not), or none for a
 * temporary workspace.
 */
public class XmlDataWorkspace {

    protected final Namespace namespace;
    protected final boolean readOnly;

    protected XmlDataWorkspace(Namespace namespace, boolean readOnly) {
        this.namespace = namespace;
        this.readOnly = readOnly;
    }

    protected XmlDataWorkspace() {
        this(null, false);
    }
}
