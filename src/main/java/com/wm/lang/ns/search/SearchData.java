/*
 * Carries a path search through a flow: the path, the collection that found items are added to,
 * and the signature and namespace the path is read against. Collection, signature and namespace
 * are fixed at construction, while the path, source node and signature type can change between
 * steps.
 */
package com.wm.lang.ns.search;

import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

import java.util.Collection;

/**
 * A path search in a flow: the path, where the items found go, and the signature and namespace
 * the path is read against.
 */
public class SearchData {

    private String path;
    private final Collection<Item> items;
    private final NSSignature signature;
    private final Namespace namespace;
    private Object sourceNode;
    private String signatureType;

    public SearchData(String path, Collection<Item> items, NSSignature signature, Namespace namespace) {
        this.path = path;
        // The caller's collection is kept, not copied, so items added through getItems reach the
        // caller directly.
        this.items = items;
        this.signature = signature;
        this.namespace = namespace;
    }

    public String getPath() {
        return path;
    }

    public void setSearchPath(String path) {
        this.path = path;
    }

    public Collection<Item> getItems() {
        return items;
    }

    public NSSignature getSignature() {
        return signature;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public Object getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(Object sourceNode) {
        this.sourceNode = sourceNode;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }
}
