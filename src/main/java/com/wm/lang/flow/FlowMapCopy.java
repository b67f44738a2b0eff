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
        data.put("from", "/" + name + ";" + type + ";" + dim);
    }

    /** Sets the target field by name, field type and dimension ("/name;type;dim"). */
    public void setMapTo(String name, int type, int dim) {
        data.put("to", "/" + name + ";" + type + ";" + dim);
    }

    public void apply(FlowState state, IData source, IData target) throws Exception {
        Object v = get(source, data.getString("from"));
        if (v != null) {
            put(target, data.getString("to"), v);
        }
    }
}
