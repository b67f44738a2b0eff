package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * Drops the field at "field".
 */
public class FlowMapDelete extends FlowMapOperation {

    public FlowMapDelete(Values data) {
        super(data);
    }

    /** Sets the field to drop by name, field type and dimension ("/name;type;dim"). */
    public void setField(String name, int type, int dim) {
        setField(new String[] { name }, new int[] { type }, new int[] { dim });
    }

    /** Sets the field to drop by the name, field type and dimension of each level of its path. */
    public void setField(String[] names, int[] types, int[] dims) {
        data.put("field", fieldPath(names, types, dims, null));
    }

    public MapWmPathInfo getParsedPath() {
        return MapWmPathInfo.create(data.getString("field"));
    }

    public void apply(FlowState state, IData source, IData target) throws Exception {
        MapWmPathInfo p = getParsedPath();
        if (p != null) {
            IDataWmPathProcessor.deleteNode(target, p.getPathItems());
        }
    }
}
