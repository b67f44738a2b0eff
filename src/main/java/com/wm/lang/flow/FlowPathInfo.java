package com.wm.lang.flow;

import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.search.FlowBody;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Paths to the steps of a flow and to their attributes: "flow[0]/node[i]/node[j]" for a step
 * (node[-1] its input map, node[-2] its output map), then "/attribute[-1]#value" for an
 * attribute (a map path, a service name).
 */
public class FlowPathInfo extends ServicePathInfo {

    private static final FlowPathInfo current = new FlowPathInfo();

    protected FlowPathInfo() {
    }

    public static FlowPathInfo current() {
        return current;
    }

    public String createPath(FlowElement e) {
        List<String> steps = new ArrayList<>();
        FlowElement cur = e;
        while (cur != null && cur.getParent() != null) {
            FlowElement p = cur.getParent();
            int idx;
            if (cur == p.getInputMap()) {
                idx = -1;
            } else if (cur == p.getOutputMap()) {
                idx = -2;
            } else {
                idx = indexOf(p.getNodes(), cur);
            }
            steps.add(0, "node[" + idx + "]");
            cur = p;
        }
        steps.add(0, "flow[0]");
        return String.join("/", steps);
    }

    public String createPath(FlowElement e, String attr, String value) {
        return createPath(e) + "/" + attr + "[-1]" + (value == null ? "" : "#" + value);
    }

    private static int indexOf(FlowElement[] a, FlowElement e) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == e) {
                return i;
            }
        }
        return -3;
    }

    /**
     * The step or attribute value a path item names below the element.
     */
    public Object get(FlowElement parent, ServicePathItem item) {
        if (parent == null || item == null) {
            return null;
        }
        if ("flow".equals(item.getType())) {
            return parent.getFlowRoot();
        }
        if ("node".equals(item.getType())) {
            int i = item.getIndex();
            if (i == -1) {
                return parent.getInputMap();
            }
            if (i == -2) {
                return parent.getOutputMap();
            }
            FlowElement[] n = parent.getNodes();
            return i >= 0 && i < n.length ? n[i] : null;
        }
        return parent.getAttribute(item.getType());
    }

    /**
     * What the whole path points at in the flow: a step, or the value of an attribute.
     */
    public Object get(FlowRoot root, String path) {
        Object[] nodes = getPathNodes(root, path);
        return nodes == null || nodes.length == 0 ? null : nodes[nodes.length - 1];
    }

    public Object[] getPathNodes(FlowRoot root, String path) {
        ServicePathItem[] items;
        try {
            items = parsePath(path);
        } catch (IllegalArgumentException e) {
            return null;
        }
        List<Object> found = new ArrayList<>();
        Object cur = root;
        for (ServicePathItem item : items) {
            if (!(cur instanceof FlowElement)) {
                return null;
            }
            cur = get((FlowElement) cur, item);
            if (cur == null) {
                return null;
            }
            found.add(cur);
        }
        return found.toArray();
    }

    /**
     * Sets the attribute the path ends at to the value and reports it in items.
     */
    public void set(FlowRoot root, String value, String path, Collection<Item> items) {
        ServicePathItem[] p;
        try {
            p = parsePath(path);
        } catch (IllegalArgumentException e) {
            return;
        }
        Object cur = root;
        for (int i = 0; i < p.length - 1; i++) {
            if (!(cur instanceof FlowElement)) {
                return;
            }
            cur = get((FlowElement) cur, p[i]);
        }
        if (cur instanceof FlowElement && p.length > 0) {
            ((FlowElement) cur).setAttribute(p[p.length - 1].getType(), value);
            if (items != null) {
                Item item = new Item(new FlowBody(), path);
                item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                items.add(item);
            }
        }
    }

    /**
     * Null when the map path (an attribute path) still names a field of the record, otherwise
     * the path.
     */
    public String validateMapPath(FlowRoot root, String path, NSRecord record) {
        Object v = get(root, path);
        if (!(v instanceof String)) {
            return null;
        }
        Object f = ServicePathInfo.current().get(record, plain((String) v));
        return f == null ? path : null;
    }

    private static String plain(String mapPath) {
        StringBuilder sb = new StringBuilder();
        for (com.wm.lang.ns.WmPathItem i : MapWmPathInfo.parsePath(mapPath)) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(i.getName());
        }
        return sb.toString();
    }
}
