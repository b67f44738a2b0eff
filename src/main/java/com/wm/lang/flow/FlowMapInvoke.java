package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

/**
 * Invokes a service ("service") with its input map (mode INVOKEINPUT) before and its output map
 * (INVOKEOUTPUT) after; inside a MAP step it is a transformer.
 */
public class FlowMapInvoke extends FlowElement {

    protected FlowMap inputMap;
    protected FlowMap outputMap;

    public FlowMapInvoke(Values data) {
        super(data);
        for (FlowElement e : getNodes()) {
            if (e instanceof FlowMap) {
                String mode = ((FlowMap) e).getMode();
                if ("INVOKEOUTPUT".equals(mode) || ("OUTPUT".equals(mode) && outputMap == null)) {
                    outputMap = (FlowMap) e;
                } else if (inputMap == null) {
                    inputMap = (FlowMap) e;
                }
            }
        }
    }

    public NSName getService() {
        return NSName.create(data.getString("service"));
    }

    public void setService(NSName service) {
        data.put("service", service == null ? null : service.getFullName());
    }

    @Override
    public FlowMap getInputMap() {
        return inputMap;
    }

    @Override
    public FlowMap getOutputMap() {
        return outputMap;
    }

    /** Makes the map the step's input map ("INVOKEINPUT"), replacing the one it had. */
    public void setInputMap(FlowMap map) {
        inputMap = replaceMap(inputMap, map, "INVOKEINPUT");
    }

    /** Makes the map the step's output map ("INVOKEOUTPUT"), replacing the one it had. */
    public void setOutputMap(FlowMap map) {
        outputMap = replaceMap(outputMap, map, "INVOKEOUTPUT");
    }

    private FlowMap replaceMap(FlowMap old, FlowMap map, String mode) {
        if (old != null) {
            nodes.remove(old);
        }
        if (map != null) {
            map.setAttribute("mode", mode);
            addNode(map);
        }
        return map;
    }

    /**
     * Runs the service on the pipeline and puts its results in the pipeline.
     */
    protected IData callService(FlowState state, IData pipe) throws Exception {
        NSName name = getService();
        NSNode n = name == null || state.getNamespace() == null ? null : state.getNamespace().getNode(name);
        if (!(n instanceof NSService)) {
            throw new FlowException("Service '" + name + "' not found");
        }
        Values out = state.getNamespace().invoke((NSService) n, Values.use(pipe));
        if (out != null && out != pipe) {
            IDataCursor src = out.getCursor();
            IDataCursor dst = pipe.getCursor();
            while (src.next()) {
                if (dst.first(src.getKey())) {
                    dst.setValue(src.getValue());
                } else {
                    dst.last();
                    dst.insertAfter(src.getKey(), src.getValue());
                }
            }
            src.destroy();
            dst.destroy();
        }
        return pipe;
    }

    /**
     * As a transformer: the input map fills the service input from the pipeline, the output map
     * takes the results back into the pipeline.
     */
    @Override
    public void invoke(FlowState state) throws Exception {
        IData pipe = state.getPipeline();
        IData in = IDataFactory.create();
        if (inputMap != null) {
            inputMap.apply(state, pipe, in);
        }
        callService(state, in);
        if (outputMap != null) {
            outputMap.apply(state, in, pipe);
        }
    }
}
