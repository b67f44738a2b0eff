package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * A flow step that invokes a service on the pipeline: the input map runs on the pipeline first,
 * the service's results go into the pipeline, then the output map runs.
 */
public class FlowInvoke extends FlowMapInvoke {

    public FlowInvoke(Values data) {
        super(data);
    }

    @Override
    public void invoke(FlowState state) throws Exception {
        IData pipe = state.getPipeline();
        if (inputMap != null) {
            inputMap.apply(state, pipe, pipe);
        }
        callService(state, pipe);
        if (outputMap != null) {
            outputMap.apply(state, pipe, pipe);
        }
    }

    /**
     * The validation messages of a validation result ("errors": list of {pathName, errorMessage}),
     * one line each.
     */
    public static String getValidationMsgs(IData result) {
        if (result == null) {
            return "";
        }
        IDataCursor c = result.getCursor();
        Object errs = c.first("errors") ? c.getValue() : null;
        c.destroy();
        StringBuilder sb = new StringBuilder();
        if (errs instanceof IData[]) {
            for (IData e : (IData[]) errs) {
                IDataCursor ec = e.getCursor();
                String path = ec.first("pathName") ? String.valueOf(ec.getValue()) : "";
                String msg = ec.first("errorMessage") ? String.valueOf(ec.getValue()) : "";
                ec.destroy();
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(path).append(": ").append(msg);
            }
        }
        return sb.toString();
    }
}
