package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * Copies the value at "from" to "to" (nothing when there is none there, or when its "condition"
 * does not hold for the source pipeline, unless "condition-disabled" is true).
 */
public class FlowMapCopy extends FlowMapOperation {

    public FlowMapCopy(Values data) {
        super(data);
    }

    public MapWmPathInfo getParsedFrom() {
        return MapWmPathInfo.create(data.getString("from"));
    }

    public MapWmPathInfo getParsedTo() {
        return MapWmPathInfo.create(data.getString("to"));
    }

    /** Sets the source field by name, field type and dimension ("/name;type;dim"). */
    public void setMapFrom(String name, int type, int dim) {
        setMapFrom(new String[] { name }, new int[] { type }, new int[] { dim }, (com.wm.lang.ns.NSName[]) null);
    }

    /** Sets the source path as it is written ("/a[0];3;1"). */
    public void setMapFrom(String path) {
        data.put("from", path);
    }

    public void setMapFrom(String name, int type, int dim, com.wm.lang.ns.NSName ref) {
        setMapFrom(new String[] { name }, new int[] { type }, new int[] { dim }, new com.wm.lang.ns.NSName[] { ref });
    }

    /** Sets the source path level by level, with a list index (-1 for none) at each level. */
    public void setMapFrom(String[] names, int[] indices, int[] types, int[] dims) {
        setMapFrom(names, indices, types, dims, null);
    }

    public void setMapFrom(String[] names, int[] indices, int[] types, int[] dims, com.wm.lang.ns.NSName[] refs) {
        data.put("from", fieldPath(names, indices, types, dims, refs));
    }

    public void setMapFrom(String[] names, int[] types, int[] dims) {
        setMapFrom(names, types, dims, (com.wm.lang.ns.NSName[]) null);
    }

    /** Sets the source path level by level; refs name the document types of reference levels. */
    public void setMapFrom(String[] names, int[] types, int[] dims, com.wm.lang.ns.NSName[] refs) {
        data.put("from", fieldPath(names, types, dims, refs));
    }

    /** Sets the target field by name, field type and dimension ("/name;type;dim"). */
    public void setMapTo(String name, int type, int dim) {
        setMapTo(new String[] { name }, new int[] { type }, new int[] { dim }, (com.wm.lang.ns.NSName[]) null);
    }

    public void setMapTo(String name, int type, int dim, com.wm.lang.ns.NSName ref) {
        setMapTo(new String[] { name }, new int[] { type }, new int[] { dim }, new com.wm.lang.ns.NSName[] { ref });
    }

    /** Sets the target path level by level, with a list index (-1 for none) at each level. */
    public void setMapTo(String[] names, int[] indices, int[] types, int[] dims) {
        setMapTo(names, indices, types, dims, null);
    }

    public void setMapTo(String[] names, int[] indices, int[] types, int[] dims, com.wm.lang.ns.NSName[] refs) {
        data.put("to", fieldPath(names, indices, types, dims, refs));
    }

    public void setMapTo(String[] names, int[] types, int[] dims) {
        setMapTo(names, types, dims, (com.wm.lang.ns.NSName[]) null);
    }

    /** Sets the target path level by level; refs name the document types of reference levels. */
    public void setMapTo(String[] names, int[] types, int[] dims, com.wm.lang.ns.NSName[] refs) {
        data.put("to", fieldPath(names, types, dims, refs));
    }

    public void apply(FlowState state, IData source, IData target) throws Exception {
        if (!holds(data, source)) {
            return;
        }
        Object v = get(source, data.getString("from"));
        if (v != null) {
            put(target, data.getString("to"), v);
        }
    }

    /** True when the step has no enabled "condition" or the condition holds for data. */
    static boolean holds(Values step, IData data) throws MalformedExpressionException {
        String c = step.getString("condition");
        return c == null || c.trim().length() == 0 || "true".equalsIgnoreCase(step.getString("condition-disabled"))
                || ExpressionEvaluator.evalToBoolean(c, data, (java.util.Locale) null);
    }
}
