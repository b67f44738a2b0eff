package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A MAP step, or the input or output map of an invoke ("mode": STANDALONE, INVOKEINPUT,
 * INVOKEOUTPUT): sets, copies and deletes pipeline fields and runs transformers, in order.
 */
public class FlowMap extends FlowElement {

    private NSRecord schemaIn;
    private NSRecord schemaOut;

    public FlowMap(Values data) {
        super(data);
    }

    public String getMode() {
        String m = data.getString("mode");
        return m == null || m.length() == 0 ? "STANDALONE" : m.toUpperCase();
    }

    public FlowMapForEach[] getForEachMaps() {
        List<FlowMapForEach> l = new ArrayList<>();
        for (FlowElement e : nodes) {
            if (e instanceof FlowMapForEach) {
                l.add((FlowMapForEach) e);
            }
        }
        return l.toArray(new FlowMapForEach[0]);
    }

    public FlowMapInvoke[] getInvokeMaps() {
        List<FlowMapInvoke> l = new ArrayList<>();
        for (FlowElement e : nodes) {
            if (e instanceof FlowMapInvoke) {
                l.add((FlowMapInvoke) e);
            }
        }
        return l.toArray(new FlowMapInvoke[0]);
    }

    /**
     * The pipeline the map reads (in) and leaves (out), as the design time knows it.
     */
    public void setSchemaInfo(NSRecord in, NSRecord out) {
        schemaIn = in;
        schemaOut = out;
    }

    public NSRecord getSchemaIn() {
        return schemaIn;
    }

    public NSRecord getSchemaOut() {
        return schemaOut;
    }

    /**
     * Renames the field at subPath (named as oldName's last word) to newName's last word in the
     * paths of the map.
     */
    public void changeFieldName(NSName oldName, NSName newName, String subPath, Namespace ns) {
        if (oldName == null || newName == null || subPath == null) {
            return;
        }
        String oldWord = oldName.getNodeName().toString();
        String newWord = newName.getNodeName().toString();
        String target = plain(subPath) + "/" + oldWord;
        int index = MapWmPathInfo.parsePath(subPath).length + 1;
        for (FlowElement e : nodes) {
            for (String attr : new String[] {"from", "to", "field"}) {
                String p = e.getAttribute(attr);
                String q = p == null ? null : plain(p);
                if (q != null && (q.equals(target) || q.startsWith(target + "/"))) {
                    e.setAttribute(attr, renameSegment(p, index, oldWord, newWord));
                }
            }
        }
    }

    /**
     * Changes the document type the paths of the map refer to from oldName to newName.
     */
    public void changeRecRefs(String newName, String oldName, Namespace ns) {
        if (oldName == null || newName == null) {
            return;
        }
        for (FlowElement e : nodes) {
            for (String attr : new String[] {"from", "to", "field"}) {
                String p = e.getAttribute(attr);
                if (p != null && p.contains(";" + oldName)) {
                    e.setAttribute(attr, p.replace(";" + oldName, ";" + newName));
                }
            }
            if (e instanceof FlowMapInvoke) {
                FlowMapInvoke t = (FlowMapInvoke) e;
                if (t.getInputMap() != null) {
                    t.getInputMap().changeRecRefs(newName, oldName, ns);
                }
                if (t.getOutputMap() != null) {
                    t.getOutputMap().changeRecRefs(newName, oldName, ns);
                }
            }
        }
    }

    private static String renameSegment(String path, int index, String oldWord, String newWord) {
        String[] segs = path.split("/", -1);
        if (index < segs.length && segs[index].startsWith(oldWord + ";")) {
            segs[index] = newWord + segs[index].substring(oldWord.length());
        }
        return String.join("/", segs);
    }

    private static String plain(String path) {
        StringBuilder sb = new StringBuilder();
        for (com.wm.lang.ns.WmPathItem i : MapWmPathInfo.parsePath(path)) {
            sb.append('/').append(i.getName());
        }
        return sb.toString();
    }

    @Override
    public void invoke(FlowState state) throws Exception {
        apply(state, state.getPipeline(), state.getPipeline());
    }

    /**
     * Runs the map's operations, reading from source and writing to target.
     */
    public void apply(FlowState state, IData source, IData target) throws Exception {
        for (FlowElement e : nodes) {
            if (!e.isEnabled() || state.isDone()) {
                continue;
            }
            if (e instanceof FlowMapOperation) {
                ((FlowMapOperation) e).apply(state, source, target);
            } else if (e instanceof FlowMapInvoke) {
                FlowMapInvoke t = (FlowMapInvoke) e;
                IData in = com.wm.data.IDataFactory.create();
                if (t.getInputMap() != null) {
                    t.getInputMap().apply(state, source, in);
                }
                t.callService(state, in);
                if (t.getOutputMap() != null) {
                    t.getOutputMap().apply(state, in, target);
                }
            }
        }
    }
}
