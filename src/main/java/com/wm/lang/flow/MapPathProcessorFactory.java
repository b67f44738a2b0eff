/*
 * Builds MapPathProcessorIf objects that evaluate a MapWmPathInfo against a source document.
 * collect follows the steps recursively, and it fans out over every document of an IData[] reached
 * without an index. Each step name can have %variables% filled in from the pipeline first. The
 * values found are wrapped in a MapFlatData.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.WmPathItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the processor for a map path: steps through documents and, where a step holds a list of
 * documents without an index, through every document of it, collecting the values found.
 * Variables (%name%) in a step are replaced by the pipeline's string value of that name.
 */
public class MapPathProcessorFactory {

    private MapPathProcessorFactory() {
    }

    public static MapPathProcessorIf create(final MapWmPathInfo pathInfo) {
        return new MapPathProcessorIf() {
            public MapFlatData getDataObject(IData source, IData pipeline) {
                if (pathInfo == null || source == null) {
                    return null;
                }
                List<Object> found = new ArrayList<>();
                // many is true when any fan-out happened. The result is then an Object[] of all
                // values, even a single one; otherwise it is the single value found.
                boolean many = collect(source, pathInfo.getPathItems(), 0, pipeline, found);
                // Nothing found gives null rather than an empty MapFlatData.
                if (found.isEmpty()) {
                    return null;
                }
                return new MapFlatData(many ? found.toArray() : found.get(0));
            }
        };
    }

    private static boolean collect(Object cur, WmPathItem[] items, int i, IData pipeline, List<Object> found) {
        // At the end of the path the value is added as it is, so a list that ends the path is
        // added whole, not flattened.
        if (i == items.length) {
            found.add(cur);
            return false;
        }
        // The same step i goes on in each document. For {a: [{b:1}, {b:2}]}, the path a/b gives
        // Object[]{1, 2}, while a[0]/b picks the first document and gives 1.
        if (cur instanceof IData[] ) {
            for (IData d : (IData[]) cur) {
                collect(d, items, i, pipeline, found);
            }
            return true;
        }
        if (!(cur instanceof IData)) {
            return false;
        }
        String name = substitute(items[i].getName(), pipeline);
        IDataCursor c = ((IData) cur).getCursor();
        Object next = c.first(name) ? c.getValue() : null;
        c.destroy();
        // A missing key or a null value ends this branch without adding anything.
        if (next == null) {
            return false;
        }
        if (items[i].hasIndex()) {
            next = IDataWmPathProcessor.element(next, items[i].getIndex());
            if (next == null) {
                return false;
            }
        }
        return collect(next, items, i + 1, pipeline, found);
    }

    /**
     * Each %name% is replaced by the pipeline value at that path, turned to a string, or by ""
     * when missing. A % without a closing one is left as is. With i = 2, "item%i%" becomes
     * "item2". The recursion on the rest handles further variables.
     */
    private static String substitute(String name, IData pipeline) {
        int a = name.indexOf('%');
        if (a < 0 || pipeline == null) {
            return name;
        }
        int b = name.indexOf('%', a + 1);
        if (b < 0) {
            return name;
        }
        Object v = IDataWmPathProcessor.getNode(pipeline, name.substring(a + 1, b));
        return name.substring(0, a) + (v == null ? "" : v.toString()) + substitute(name.substring(b + 1), pipeline);
    }
}
