/*
 * Binds each element of the input list at the same pipeline path during its pass and puts the
 * whole list back afterwards, even when a step fails. Exit signals aimed at this loop end it,
 * while signals for outer steps pass through.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its steps once for each element of the list at "in-array": during a pass the name holds
 * the element. The values the steps leave at "out-array" are gathered into a list there.
 */
public class FlowLoop extends FlowElement {

    public FlowLoop(Values data) {
        super(data);
    }

    @Override
    public void invoke(FlowState state) throws Exception {
        IData pipe = state.getPipeline();
        String in = data.getString("in-array");
        String out = data.getString("out-array");
        Object arr = get(pipe, in);
        // A missing value or a primitive array such as int[] is not an Object[], so the loop does
        // nothing and "out-array" stays as it was.
        if (!(arr instanceof Object[])) {
            return;
        }
        Object[] elems = (Object[]) arr;
        List<Object> collected = new ArrayList<>();
        Class<?> outType = null;
        try {
            for (Object o : elems) {
                put(pipe, in, o);
                try {
                    for (FlowElement e : nodes) {
                        state.run(e);
                    }
                } catch (FlowExit.Signal s) {
                    // A success exit stops all remaining passes, and the current pass adds no
                    // value; a failure exit becomes a FlowException.
                    if (s.isFor(this)) {
                        if (s.isFailure()) {
                            throw s.toException();
                        }
                        break;
                    }
                    throw s;
                }
                if (out != null && out.length() > 0) {
                    Object v = get(pipe, out);
                    collected.add(v);
                    if (v != null) {
                        // The element type narrows to one shared class: String then String gives
                        // String[], while String then Integer gives Object[]. Null values leave
                        // the type unchanged.
                        outType = outType == null ? v.getClass() : outType == v.getClass() ? outType : Object.class;
                    }
                }
            }
        } finally {
            // Each pass overwrote "in-array" with one element, so the original list is restored
            // here.
            put(pipe, in, arr);
        }
        if (out != null && out.length() > 0) {
            Object[] res = (Object[]) java.lang.reflect.Array.newInstance(outType == null ? Object.class : outType, collected.size());
            put(pipe, out, collected.toArray(res));
        }
    }
}
