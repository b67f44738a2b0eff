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
