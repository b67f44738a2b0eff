package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each document of the list at "in-array" with its map into a new document; the new
 * documents become the list at "out-array". With a "condition", only the documents it holds for
 * are mapped.
 */
public class FlowMapForEach extends FlowMapOperation {

    public FlowMapForEach(Values data) {
        super(data);
    }

    public FlowMap getFlowMap() {
        for (FlowElement e : nodes) {
            if (e instanceof FlowMap) {
                return (FlowMap) e;
            }
        }
        return null;
    }

    public void apply(FlowState state, IData source, IData target) throws Exception {
        Object arr = get(source, data.getString("in-array"));
        FlowMap map = getFlowMap();
        if (!(arr instanceof IData[]) || map == null) {
            return;
        }
        List<IData> out = new ArrayList<>();
        for (IData d : (IData[]) arr) {
            if (!FlowMapCopy.holds(data, d)) {
                continue;
            }
            IData o = IDataFactory.create();
            map.apply(state, d, o);
            out.add(o);
        }
        put(target, data.getString("out-array"), out.toArray(new IData[0]));
    }
}
