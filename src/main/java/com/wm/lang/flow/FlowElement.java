package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A step of a flow service as flow.xml describes it: its kind ("type": SEQUENCE, INVOKE, MAP,
 * BRANCH, LOOP, RETRY, EXIT and, inside maps, MAPSET, MAPCOPY, MAPDELETE, MAPINVOKE, MAPFOREACH),
 * its attributes and the steps in it ("nodes"). Running a step changes the pipeline of the
 * FlowState it runs in.
 */
public class FlowElement {

    /** Prints a trace of the flow runtime to standard out. */
    public static boolean staticTrace = Boolean.getBoolean("watt.server.flow.trace");

    protected Values data;
    protected FlowElement parent;
    protected List<FlowElement> nodes = new ArrayList<>();

    public FlowElement(Values data) {
        this.data = new Values();
        if (data != null) {
            for (String k : data.getValueKeys()) {
                if (!"nodes".equals(k)) {
                    this.data.put(k, data.get(k));
                }
            }
            Values[] kids = data.getValuesArray("nodes");
            if (kids != null) {
                for (Values k : kids) {
                    FlowElement e = create(k);
                    if (e != null) {
                        addNode(e);
                    }
                }
            }
        }
        // a step made in code (the flow generators) is of the kind its class names: FlowMapSet is MAPSET
        String kind = getClass().getSimpleName();
        if (this.data.getString("type") == null && kind.startsWith("Flow")) {
            this.data.put("type", kind.substring(4).toUpperCase());
        }
    }

    /**
     * The step the values describe, by their "type".
     */
    public static FlowElement create(Values v) {
        if (v == null) {
            return null;
        }
        String t = v.getString("type");
        t = t == null ? "" : t.toUpperCase();
        switch (t) {
            case "INVOKE":
                return new FlowInvoke(v);
            case "SEQUENCE":
                return new FlowSequence(v);
            case "MAP":
                return new FlowMap(v);
            case "BRANCH":
                return new FlowBranch(v);
            case "LOOP":
                return new FlowLoop(v);
            case "RETRY":
                return new FlowRetry(v);
            case "EXIT":
                return new FlowExit(v);
            case "MAPSET":
                return new FlowMapSet(v);
            case "MAPCOPY":
                return new FlowMapCopy(v);
            case "MAPDELETE":
                return new FlowMapDelete(v);
            case "MAPINVOKE":
                return new FlowMapInvoke(v);
            case "MAPFOREACH":
                return new FlowMapForEach(v);
            default:
                return new FlowSequence(v);
        }
    }

    public void addNode(FlowElement e) {
        e.parent = this;
        nodes.add(e);
    }

    public FlowElement[] getNodes() {
        return nodes.toArray(new FlowElement[0]);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public FlowElement getParent() {
        return parent;
    }

    /** The step at index i of the steps in it; null when there is none. */
    public FlowElement getNodeAt(int i) {
        return i >= 0 && i < nodes.size() ? nodes.get(i) : null;
    }

    /** The step's place below the root: the index at each level, "0/2/1"; "" for the root. */
    public String getPath() {
        return parent == null ? "" : (parent.parent == null ? "" : parent.getPath() + "/") + parent.nodes.indexOf(this);
    }

    /** The step at a path below this one (as getPath writes it); null when there is none. */
    public FlowElement getNode(String path) {
        FlowElement e = this;
        for (String i : path.split("/")) {
            if (i.length() > 0 && e != null) {
                e = e.getNodeAt(Integer.parseInt(i));
            }
        }
        return e;
    }

    /** The name of the flow service the step is in. */
    public String getNSName() {
        FlowElement r = getFlowRoot();
        return r instanceof FlowRoot ? r.data.getString("name") : null;
    }

    /**
     * The root of the flow the step is in.
     */
    public FlowElement getFlowRoot() {
        FlowElement e = this;
        while (e.parent != null) {
            e = e.parent;
        }
        return e;
    }

    public String getFlowType() {
        String t = data.getString("type");
        return t == null ? "" : t.toUpperCase();
    }

    public String getLabel() {
        return data.getString("label");
    }

    /**
     * A field path in the annotated form "/a;2;0/b;4;0;folder:doc": each level's name, field type
     * and dimension, and for document references (type 4) the referenced document type.
     */
    protected static String fieldPath(String[] names, int[] types, int[] dims, com.wm.lang.ns.NSName[] refs) {
        return fieldPath(names, null, types, dims, refs);
    }

    /** As above, with a list index ("/a[2];2;1") at each level whose index is 0 or more. */
    protected static String fieldPath(String[] names, int[] indices, int[] types, int[] dims, com.wm.lang.ns.NSName[] refs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            sb.append('/').append(names[i]);
            if (indices != null && i < indices.length && indices[i] >= 0) {
                sb.append('[').append(indices[i]).append(']');
            }
            sb.append(';').append(types[i]).append(';').append(dims[i]);
            if (refs != null && i < refs.length && refs[i] != null && refs[i].getFullName() != null) {
                sb.append(';').append(refs[i].getFullName());
            }
        }
        return sb.toString();
    }

    /** Names the step; the name is its label (what a branch matches or evaluates). */
    public void setName(String name) {
        data.put("label", name);
    }

    public String getComment() {
        return data.getString("comment");
    }

    public void setComment(String comment) {
        data.put("comment", comment);
    }

    public String getAttribute(String name) {
        Object o = data.get(name);
        return o == null ? null : o.toString();
    }

    public void setAttribute(String name, Object value) {
        data.put(name, value);
    }

    /** The step's "timeout" in seconds (a %name% in it read from the pipeline); 0 for none. */
    public long getTimeout(IData pipe) {
        String t = getAttribute("timeout");
        if (t == null || t.trim().length() == 0) {
            return 0;
        }
        try {
            return Long.parseLong(String.valueOf(FlowMapSet.substitute(t.trim(), pipe, null)).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public FlowMap getInputMap() {
        return null;
    }

    public FlowMap getOutputMap() {
        return null;
    }

    public boolean isEnabled() {
        return !"true".equalsIgnoreCase(data.getString("disabled"));
    }

    /** The keys flow.xml is written from; a step that lacks one has it null, not its parent's. */
    static final String[] SAVED_KEYS = {"type", "comment", "data", "d_enc", "mapseti18n", "source", "target",
        "label", "scope", "timeout", "disabled", "service", "as-user", "validate-in", "validate-out", "switch",
        "evaluate-labels", "from", "to", "signal", "failure-message", "failure-name", "failure-instance", "in-array",
        "out-array", "count", "backoff", "repeat-on", "exit-on", "form", "failures", "select", "mode", "adorns",
        "field", "fieldPosition", "overwrite", "variables", "globalVariables", "className", "condition",
        "condition-disabled", "cardinality", "copyMode", "invisible", "x-pos", "y-pos", "x-tail", "y-tail",
        "start-x", "start-y", "end-x", "end-y", "zoom"};

    /**
     * The definition of the step and the steps in it, as flow.xml is written from.
     */
    public Values getValues() {
        Values v = new Values();
        for (String k : SAVED_KEYS) {
            v.put(k, null);
        }
        for (String k : data.getValueKeys()) {
            v.put(k, data.get(k));
        }
        Values[] kids = new Values[nodes.size()];
        for (int i = 0; i < kids.length; i++) {
            kids[i] = nodes.get(i).getValues();
        }
        v.put("nodes", kids.length == 0 ? null : kids);
        return v;
    }

    /**
     * Runs the step in the state; the default runs the steps in it one after the other.
     */
    public void invoke(FlowState state) throws Exception {
        for (FlowElement e : nodes) {
            state.run(e);
        }
    }

    protected static Object get(IData data, String path) {
        MapWmPathInfo p = MapWmPathInfo.create(path);
        return p == null || data == null ? null : IDataWmPathProcessor.getNode(data, p.getPathItems());
    }

    protected static void put(IData data, String path, Object value) {
        MapWmPathInfo p = MapWmPathInfo.create(path);
        if (p != null && data != null) {
            IDataWmPathProcessor.putNode(data, p.getPathItems(), value);
        }
    }

    @Override
    public String toString() {
        String l = getLabel();
        return getFlowType() + (l == null || l.length() == 0 ? "" : " " + l);
    }
}
