package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths to the places inside a node where references sit, as the dependency manager records
 * them: steps "type[index]" separated by '/', then '#' and the path of the field the place holds.
 * For a service, "signature[1]#a/b" is field a/b of its input, "signature[2]#..." of its output
 * and "signature[-1]" its specification.
 */
public class ServicePathInfo {

    private static final ServicePathInfo current = new ServicePathInfo();

    /** One step of a path. */
    public static class ServicePathItem {
        private final String type;
        private final int index;
        private final String subPath;

        public ServicePathItem(String type, int index, String subPath) {
            this.type = type;
            this.index = index;
            this.subPath = subPath;
        }

        public String getType() {
            return type;
        }

        public int getIndex() {
            return index;
        }

        /** The field path the step holds, or null. */
        public String getSubPath() {
            return subPath;
        }

        @Override
        public String toString() {
            return type + "[" + index + "]";
        }
    }

    protected ServicePathInfo() {
    }

    public static ServicePathInfo current() {
        return current;
    }

    public String createPath(String type, int index, String subPath) {
        String p = type + "[" + index + "]";
        return subPath == null ? p : p + "#" + subPath;
    }

    /**
     * The steps of a path; IllegalArgumentException when it is no such path.
     */
    public ServicePathItem[] parsePath(String path) {
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException("empty path");
        }
        String sub = null;
        int hash = path.indexOf('#');
        String steps = path;
        if (hash >= 0) {
            sub = path.substring(hash + 1);
            steps = path.substring(0, hash);
        }
        String[] parts = steps.split("/");
        List<ServicePathItem> items = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i];
            int lb = s.indexOf('[');
            if (lb <= 0 || !s.endsWith("]")) {
                throw new IllegalArgumentException("not a node path: " + path);
            }
            int index;
            try {
                index = Integer.parseInt(s.substring(lb + 1, s.length() - 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a node path: " + path);
            }
            items.add(new ServicePathItem(s.substring(0, lb), index, i == parts.length - 1 ? sub : null));
        }
        return items.toArray(new ServicePathItem[0]);
    }

    /**
     * What a path of a service points at: its specification name, or a field of its signature.
     */
    public Object get(NSService svc, String path) {
        ServicePathItem[] items;
        try {
            items = parsePath(path);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (svc == null || items.length == 0 || !"signature".equals(items[0].getType())) {
            return null;
        }
        if (items[0].getIndex() < 0) {
            return svc.getSpecification();
        }
        NSSignature sig = svc.getSignature();
        if (sig == null) {
            return null;
        }
        NSRecord rec = items[0].getIndex() == 1 ? sig.getInput() : sig.getOutput();
        String sub = items[items.length - 1].getSubPath();
        return sub == null ? rec : get(rec, sub);
    }

    /**
     * The field at a field path ("a/b") of a record.
     */
    public Object get(NSRecord record, String path) {
        Object[] nodes = getPathNodes(record, path);
        return nodes == null || nodes.length == 0 ? null : nodes[nodes.length - 1];
    }

    /**
     * The fields along a field path of a record, the last one the field at the path; null when a
     * step is missing.
     */
    public Object[] getPathNodes(NSRecord record, String path) {
        if (record == null || path == null) {
            return null;
        }
        WmPathItem[] items = WmPathInfo.parsePath(path);
        List<Object> nodes = new ArrayList<>();
        NSField cur = record;
        for (WmPathItem item : items) {
            NSRecord rec = cur instanceof NSRecordRef ? ((NSRecordRef) cur).getNSRecord()
                    : cur instanceof NSRecord ? (NSRecord) cur : null;
            if (rec == null) {
                return null;
            }
            NSField next = rec.getFieldByName(item.getName());
            if (next == null) {
                return null;
            }
            nodes.add(next);
            cur = next;
        }
        return nodes.toArray();
    }
}
