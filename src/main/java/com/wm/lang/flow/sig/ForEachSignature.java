/*
 * Builds the signature of a for-each map's inner map from the surrounding pipeline signature. The
 * in-array path is looked up in the pipeline input and the out-array path in the pipeline output,
 * and the fields of the document each path ends at are cloned into a fresh record. A missing
 * pipeline, attribute or document gives an empty record, never null.
 */
package com.wm.lang.flow.sig;

import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.WmPathInfo;

/**
 * The signature of the map inside a for-each map: one document of the list it reads in, one of
 * the list it makes out.
 */
public class ForEachSignature {

    private final FlowMapForEach forEach;
    private final Namespace ns;

    public ForEachSignature(FlowMapForEach forEach, Namespace ns) {
        this.forEach = forEach;
        this.ns = ns;
    }

    public NSSignature getSignature(NSSignature pipeline) {
        NSRecord in = element(pipeline == null ? null : pipeline.getInput(), forEach.getAttribute("in-array"));
        NSRecord out = element(pipeline == null ? null : pipeline.getOutput(), forEach.getAttribute("out-array"));
        return new NSSignature(in, out);
    }

    private NSRecord element(NSRecord rec, String path) {
        NSRecord r = new NSRecord(ns);
        if (rec == null || path == null) {
            return r;
        }
        NSField f = NSRecordWmPathProcessor.get(rec, WmPathInfo.parsePath(path));
        // A document reference is resolved to the record it names, so referenced document types
        // contribute their fields; any other field kind ends as null and adds no fields.
        NSRecord list = f instanceof NSRecordRef ? ((NSRecordRef) f).getNSRecord() : f instanceof NSRecord ? (NSRecord) f : null;
        if (list != null) {
            for (NSField k : list.getFields()) {
                r.addField((NSField) k.deepClone());
            }
        }
        return r;
    }
}
