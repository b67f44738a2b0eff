package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * Copies the value at "from" to "to" (nothing when there is none there).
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
        setMapFrom(new String[] { name }, new int[] { type }, new int[] { dim }, null);
    }

    public void setMapFrom(String[] names, int[] types, int[] dims) {
        setMapFrom(names, types, dims, null);
    }

    /** Sets the source path level by level; refs name the document types of reference levels. */
    public void setMapFrom(String[] names, int[] types, int[] dims, com.wm.lang.ns.NSName[] refs) {
        data.put("from", fieldPath(names, types, dims, refs));
    }

    /** Sets the target field by name, field type and dimension ("/name;type;dim"). */
    public void setMapTo(String name, int type, int dim) {
        setMapTo(new String[] { name }, new int[] { type }, new int[] { dim }, null);
    }

    public void setMapTo(String[] names, int[] types, int[] dims) {
        setMapTo(names, types, dims, null);
    }

    /** Sets the target path level by level; refs name the document types of reference levels. */
    public void setMapTo(String[] names, int[] types, int[] dims, com.wm.lang.ns.NSName[] refs) {
        data.put("to", fieldPath(names, types, dims, refs));
    }

    public void apply(FlowState state, IData source, IData target) throws Exception {
        Object v = get(source, data.getString("from"));
        if (v != null) {
            put(target, data.getString("to"), v);
        }
    }
}
