package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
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

    /** The step of the output map at the path (as getPath writes it below the map). */
    public FlowElement getOutputNode(String path) {
        return outputMap == null ? null : outputMap.getNode(path);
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
        NSService svc = (NSService) n;
        NSSignature sig = svc.getSignature();
        if (validates("validate-in") && sig != null) {
            validate(pipe, sig.getInput(), "input");
        }
        String asUser = data.getString("as-user");
        com.wm.app.b2b.server.InvokeState is = com.wm.app.b2b.server.InvokeState.getCurrentState();
        com.wm.app.b2b.server.User outer = is == null ? null : is.getUser();
        if (asUser != null && asUser.length() > 0) {
            com.wm.app.b2b.server.User u = com.wm.app.b2b.server.UserManager.getUser(asUser);
            if (u == null || is == null) {
                throw new FlowException("Unable to run '" + name + "' as user '" + asUser + "'");
            }
            is.setUser(u);
        }
        Values out;
        try {
            out = state.getNamespace().invoke(svc, Values.use(pipe));
        } finally {
            if (asUser != null && asUser.length() > 0) {
                is.setUser(outer);
            }
        }
        if (validates("validate-out") && sig != null) {
            validate(out, sig.getOutput(), "output");
        }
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

    /** Validation is asked for by a "validate-in"/"validate-out" that is set and not $none. */
    private boolean validates(String key) {
        String v = data.getString(key);
        return v != null && v.length() > 0 && !"$none".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v);
    }

    /** Fails with the validation messages when the data does not conform to the record. */
    private void validate(IData d, com.wm.lang.ns.NSRecord record, String what) throws Exception {
        if (record == null) {
            return;
        }
        IData r = com.wm.lang.schema.Validator.create(d, record).validate();
        IDataCursor c = r.getCursor();
        boolean ok = !c.first("isValid") || "true".equals(c.getValue());
        c.destroy();
        if (!ok) {
            throw new FlowException("Invalid " + what + " of '" + getService() + "': " + FlowInvoke.getValidationMsgs(r));
        }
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
