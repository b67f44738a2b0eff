package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * One operation of a map: it reads from the source pipeline and writes to the target one.
 */
public abstract class FlowMapOperation extends FlowElement {

    protected FlowMapOperation(Values data) {
        super(data);
    }

    public abstract void apply(FlowState state, IData source, IData target) throws Exception;

    @Override
    public void invoke(FlowState state) throws Exception {
        apply(state, state.getPipeline(), state.getPipeline());
    }
}
