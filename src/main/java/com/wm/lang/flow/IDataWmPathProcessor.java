/*
 * Static helpers that turn a path string into WmPathItem steps with WmPathInfo. They walk IData
 * documents by key through cursors, where a step can carry an index into the array or list found
 * under its key. getNode reads, putNode writes and creates the missing documents on the way, and
 * deleteNode removes a key through its parent document. Each cursor is destroyed once it has been
 * used.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;

/**
 * Reads and writes the value at a path in a pipeline (IData).
 */
public class IDataWmPathProcessor {

    private IDataWmPathProcessor() {
    }

    public static Object getNode(IData data, String path) {
        return getNode(data, WmPathInfo.parsePath(path));
    }

    /**
     * The value at the path, or null when a step is missing.
     */
    public static Object getNode(IData data, WmPathItem[] items) {
        // A step whose current value is not a document ends the walk with null.
        Object cur = data;
        for (WmPathItem item : items) {
            if (!(cur instanceof IData)) {
                return null;
            }
            IDataCursor c = findCursor((IData) cur, item);
            if (c == null) {
                return null;
            }
            // The value is read before the cursor is destroyed.
            cur = c.getValue();
            c.destroy();
            // The index applies to the value under the key, so "a[1]" is the second element of a.
            // Out of range, or not an array or list, gives null.
            if (item.hasIndex()) {
                cur = element(cur, item.getIndex());
            }
        }
        return cur;
    }

    /**
     * A cursor on the key the item names, or null when the data has no such key.
     */
    public static IDataCursor findCursor(IData data, WmPathItem item) {
        if (data == null || item == null) {
            return null;
        }
        IDataCursor c = data.getCursor();
        // first(name) stops at the first key of that name, so with duplicate keys only the first
        // is seen.
        if (c.first(item.getName())) {
            return c;
        }
        c.destroy();
        return null;
    }

    /**
     * Puts the value at the path, making the documents on the way; returns whether it was put.
     */
    public static boolean putNode(IData data, String path, Object value) {
        return putNode(data, WmPathInfo.parsePath(path), value);
    }

    public static boolean putNode(IData data, WmPathItem[] items, Object value) {
        if (data == null || items.length == 0) {
            return false;
        }
        IData cur = data;
        // Every step but the last must lead to a document to descend into.
        for (int i = 0; i < items.length - 1; i++) {
            WmPathItem item = items[i];
            IDataCursor c = cur.getCursor();
            Object next = c.first(item.getName()) ? c.getValue() : null;
            if (item.hasIndex()) {
                next = element(next, item.getIndex());
            }
            if (!(next instanceof IData)) {
                // Only unindexed steps are created. With "a[3]/b", when a has two elements,
                // nothing is put and the call returns false.
                if (item.hasIndex()) {
                    c.destroy();
                    return false;
                }
                next = IDataFactory.create();
                if (c.first(item.getName())) {
                    c.setValue(next);
                } else {
                    // A new key is appended at the end, so the order of the existing keys is kept.
                    c.last();
                    c.insertAfter(item.getName(), next);
                }
            }
            c.destroy();
            cur = (IData) next;
        }
        WmPathItem last = items[items.length - 1];
        IDataCursor c = cur.getCursor();
        boolean found = c.first(last.getName());
        if (last.hasIndex()) {
            Object arr = found ? c.getValue() : null;
            c.destroy();
            // An indexed last step only replaces an element of an existing Object[]. It never
            // grows the array and never writes into a list. An index at or past the length returns
            // false.
            if (arr instanceof Object[] && last.getIndex() < ((Object[]) arr).length) {
                ((Object[]) arr)[last.getIndex()] = value;
                return true;
            }
            return false;
        }
        // With duplicate keys, the first one is replaced.
        if (found) {
            c.setValue(value);
        } else {
            c.last();
            c.insertAfter(last.getName(), value);
        }
        c.destroy();
        return true;
    }

    /**
     * Removes the value at the path; returns whether there was one.
     */
    public static boolean deleteNode(IData data, WmPathItem[] items) {
        if (items.length == 0) {
            return false;
        }
        // The parent path is every step but the last. An empty parent path means the data itself.
        WmPathItem[] parent = new WmPathItem[items.length - 1];
        System.arraycopy(items, 0, parent, 0, parent.length);
        Object p = parent.length == 0 ? data : getNode(data, parent);
        if (!(p instanceof IData)) {
            return false;
        }
        IDataCursor c = findCursor((IData) p, items[items.length - 1]);
        if (c == null) {
            return false;
        }
        boolean d = c.delete();
        c.destroy();
        return d;
    }

    /**
     * Reads an element of an array or a List. Any other value, or an index outside 0..size-1,
     * gives null.
     */
    static Object element(Object arr, int index) {
        if (arr instanceof Object[]) {
            Object[] a = (Object[]) arr;
            return index >= 0 && index < a.length ? a[index] : null;
        }
        if (arr instanceof java.util.List) {
            java.util.List<?> l = (java.util.List<?>) arr;
            return index >= 0 && index < l.size() ? l.get(index) : null;
        }
        return null;
    }
}
