package com.wm.lang.flow.sig;

import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.WmPathItem;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The pipeline a flow has before and after each of its steps, as far as design time knows it:
 * the service's input, plus the outputs of the services invoked and the fields the maps set or
 * copy on the way.
 */
public class SignatureState {

    private final Namespace ns;
    private final Map<FlowElement, NSRecord[]> states = new IdentityHashMap<>();

    public SignatureState(FlowRoot root, Namespace ns, NSSignature sig) {
        this.ns = ns;
        NSRecord start = new NSRecord(ns);
        if (sig != null && sig.getInput() != null) {
            merge(start, sig.getInput());
        }
        if (root != null) {
            walk(root, start);
        }
    }

    private NSRecord walk(FlowElement e, NSRecord before) {
        NSRecord cur = copy(before);
        NSRecord in = copy(before);
        if (e instanceof FlowInvoke) {
            NSSignature s = InvokeSignature.getSignature((FlowInvoke) e, ns);
            if (s != null && s.getOutput() != null) {
                merge(cur, s.getOutput());
            }
        } else if (e instanceof FlowMap) {
            for (FlowElement op : e.getNodes()) {
                String target = op instanceof FlowMapCopy ? op.getAttribute("to")
                        : op instanceof FlowMapSet ? op.getAttribute("field") : null;
                MapWmPathInfo p = MapWmPathInfo.create(target);
                if (p != null && p.getPathItems().length > 0 && cur.getFieldByName(p.getPathItems()[0].getName()) == null) {
                    WmPathItem first = p.getPathItems()[0];
                    int type = p.getPathItems().length > 1 ? NSField.FIELD_RECORD
                            : first.getType() == NSField.FIELD_UNKNOWN ? NSField.FIELD_STRING : first.getType();
                    cur.addField(type == NSField.FIELD_RECORD ? new NSRecord(ns, first.getName(), first.getDimension())
                            : new NSField(ns, first.getName(), type, first.getDimension()));
                }
            }
        } else {
            for (FlowElement k : e.getNodes()) {
                cur = walk(k, cur);
            }
        }
        states.put(e, new NSRecord[] {in, cur});
        return cur;
    }

    private NSRecord copy(NSRecord r) {
        NSRecord c = new NSRecord(ns);
        merge(c, r);
        return c;
    }

    private static void merge(NSRecord into, NSRecord from) {
        for (NSField f : from.getFields()) {
            if (into.getFieldByName(f.getName()) == null) {
                into.addField((NSField) f.deepClone());
            }
        }
    }

    /**
     * The pipeline before (input) and after (output) the step; empty records for a step the
     * flow does not hold.
     */
    public NSSignature getPipelineSignature(FlowElement e, boolean atStep) {
        FlowElement at = e;
        while (at != null && !states.containsKey(at)) {
            at = at.getParent();
        }
        NSRecord[] s = at == null ? null : states.get(at);
        if (s == null) {
            return new NSSignature(new NSRecord(ns), new NSRecord(ns));
        }
        return new NSSignature(s[0], s[1]);
    }

    public NSSignature getPipelineSignature(FlowMap map) {
        return getPipelineSignature(map, true);
    }

    public NSSignature getPipelineSignature(FlowInvoke invoke) {
        return getPipelineSignature(invoke, true);
    }
}
