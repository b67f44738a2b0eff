/*
 * The top step of a flow service, built from its data with type ROOT unless the data names
 * another. The service name and parent web service descriptor live in that same data. It always
 * runs as a FAILURE sequence and takes exits aimed at itself. It also walks its whole step tree to
 * clear map schema information, or to report map paths and service or label values as items
 * addressed by FlowPathInfo paths.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.flow.sig.SignatureState;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.search.FlowBody;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchData;
import com.wm.util.Values;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The whole flow of a flow service: its steps run in order and it ends failed at the first step
 * that fails.
 */
public class FlowRoot extends FlowSequence {

    public FlowRoot(Values data) {
        super(data);
        // The type is set only when the data has none, so a type that is already given is kept.
        if (this.data.getString("type") == null) {
            this.data.put("type", "ROOT");
        }
    }

    public static FlowRoot createRoot(Values data) {
        // Null data gives a root over empty Values, never a null root.
        return new FlowRoot(data == null ? new Values() : data);
    }

    public static FlowRoot createRoot(IData data) {
        return createRoot(data == null ? null : Values.use(data));
    }

    public String getNSName() {
        return data.getString("name");
    }

    public void setNSName(String name) {
        data.put("name", name);
    }

    public String getParentWSD() {
        return data.getString("parentWsd");
    }

    public void setParentWSD(String parent) {
        data.put("parentWsd", parent);
    }

    @Override
    public String getExitOn() {
        return "FAILURE";
    }

    @Override
    public void invoke(FlowState state) throws Exception {
        try {
            super.invoke(state);
        } catch (FlowExit.Signal s) {
            if (!s.isFor(this)) {
                throw s;
            }
            if (s.isFailure()) {
                throw s.toException();
            }
        }
    }

    /**
     * Drops the design-time schema information the maps hold.
     */
    public void compressSchema(Namespace ns) {
        clearSchema(this);
    }

    /**
     * Recursive over the input map, output map and child steps of each element, so maps at any
     * depth are cleared.
     */
    private static void clearSchema(FlowElement e) {
        if (e instanceof FlowMap) {
            ((FlowMap) e).setSchemaInfo(null, null);
        }
        if (e.getInputMap() != null) {
            e.getInputMap().setSchemaInfo(null, null);
        }
        if (e.getOutputMap() != null) {
            e.getOutputMap().setSchemaInfo(null, null);
        }
        for (FlowElement k : e.getNodes()) {
            clearSchema(k);
        }
    }

    public SignatureState getSignatureState(Namespace ns, NSSignature sig) {
        return new SignatureState(this, ns, sig);
    }

    /**
     * Adds an item for each map path of the flow that is the searched path or lies below it.
     */
    public void exactSearch(SearchData searchData) {
        search(this, searchData.getPath(), null, searchData.getItems());
    }

    /**
     * Adds an item for each step whose service, label or map path matches the regular expression.
     */
    public void regexSearch(String regex, Collection<Item> items) {
        search(this, null, Pattern.compile(regex), items);
    }

    /**
     * Exactly one of path and p is in use. With a pattern, any of the five attributes can match,
     * and find() allows a match anywhere in the value. Without a pattern, only from, to and field
     * count. A path "/a/b" matches "/a/b" and "/a/b/c" but not "/a/bc".
     */
    private static void search(FlowElement e, String path, Pattern p, Collection<Item> items) {
        FlowPathInfo info = FlowPathInfo.current();
        // Each matching attribute gives its own item, so one step can give several.
        for (String attr : new String[] {"from", "to", "field", "service", "label"}) {
            String v = e.getAttribute(attr);
            if (v == null || v.length() == 0) {
                continue;
            }
            boolean hit = p != null ? p.matcher(v).find()
                    : !"service".equals(attr) && !"label".equals(attr) && (v.equals(path) || v.startsWith(path + "/"));
            if (hit) {
                // The item path names the element, the attribute and its value, for example
                // ".../node[2]/node[-1]/from[-1]#/a/b" for a "from" in the input map of step 2.
                Item item = new Item(new FlowBody(), info.createPath(e, attr, v));
                item.addItemInfo(new Info(Info.InfoCode.FOUND));
                items.add(item);
            }
        }
        if (e.getInputMap() != null) {
            search(e.getInputMap(), path, p, items);
        }
        if (e.getOutputMap() != null) {
            search(e.getOutputMap(), path, p, items);
        }
        for (FlowElement k : e.getNodes()) {
            // The maps were searched just above, so a map also listed among the nodes is not
            // reported twice.
            if (k != e.getInputMap() && k != e.getOutputMap()) {
                search(k, path, p, items);
            }
        }
    }
}
