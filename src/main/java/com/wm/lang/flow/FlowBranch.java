package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * Runs one of its steps: the one whose label is the value at "switch" ($null for no value,
 * $default when none matches), or, with "evaluate-labels" true, the first whose label is an
 * expression that holds for the pipeline.
 */
public class FlowBranch extends FlowElement {

    public FlowBranch(Values data) {
        super(data);
    }

    public FlowElement select(IData pipe) throws MalformedExpressionException {
        FlowElement dflt = null;
        boolean evalLabels = "true".equalsIgnoreCase(data.getString("evaluate-labels"));
        String sw = data.getString("switch");
        String value = null;
        if (!evalLabels) {
            Object v = get(pipe, sw);
            value = v == null ? null : v.toString();
        }
        for (FlowElement e : nodes) {
            if (!e.isEnabled()) {
                continue;
            }
            String label = e.getLabel();
            if ("$default".equals(label)) {
                if (dflt == null) {
                    dflt = e;
                }
                continue;
            }
            if (evalLabels) {
                if (label != null && label.length() > 0 && ExpressionEvaluator.evalToBoolean(label, pipe, null)) {
                    return e;
                }
            } else if (value == null ? "$null".equals(label) : value.equals(label)) {
                return e;
            }
        }
        return dflt;
    }

    @Override
    public void invoke(FlowState state) throws Exception {
        FlowElement e = select(state.getPipeline());
        if (e == null) {
            return;
        }
        try {
            state.run(e);
        } catch (FlowExit.Signal s) {
            if (!s.isFor(this)) {
                throw s;
            }
            if (s.isFailure()) {
                throw s.toException();
            }
        }
    }
}
