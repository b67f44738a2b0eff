package com.wm.lang.flow;

import com.wm.util.Values;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Leaves a step of the flow: "from" names it ($parent, $loop, $flow or the label of an enclosing
 * step) and "signal" says whether it ends with SUCCESS or FAILURE; a failure carries
 * "failure-message".
 */
public class FlowExit extends FlowElement {

    public static final String[] signalOptions = {"SUCCESS", "FAILURE"};

    private static final String BUNDLE = "com.wm.lang.flow.resources.FlowExceptionBundle";

    private String message;
    private final boolean timeout;

    /**
     * Ends the steps up to its target; thrown through the steps between.
     */
    public static class Signal extends Exception {
        private static final long serialVersionUID = 1L;
        private final transient FlowElement target;
        private final boolean failure;
        private final boolean flow;

        Signal(FlowElement target, boolean flow, boolean failure, String message) {
            super(message == null ? "Flow exit" : message);
            this.target = target;
            this.flow = flow;
            this.failure = failure;
        }

        public boolean isFor(FlowElement e) {
            return e == target || (flow && e instanceof FlowRoot);
        }

        public boolean isFailure() {
            return failure;
        }

        public FlowException toException() {
            return new FlowException(getMessage());
        }
    }

    public FlowExit(Values data) {
        this(data, false);
    }

    /**
     * An exit the runtime makes; timeout says it ends a step that ran too long.
     */
    public FlowExit(Values data, boolean timeout) {
        super(data);
        this.timeout = timeout;
    }

    public String getFrom() {
        String f = data.getString("from");
        return f == null || f.length() == 0 ? "$parent" : f;
    }

    public boolean isFailure() {
        return signalOptions[1].equalsIgnoreCase(data.getString("signal"));
    }

    public boolean isTimeout() {
        return timeout;
    }

    public String getFailureMessage() {
        if (message != null) {
            return message;
        }
        return data.getString("failure-message");
    }

    public void setLocalizedExceptionInfo(String key, String sourceId, Object[] args) {
        String pattern = key;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException | ClassCastException e) {
            // the key stands for the message
        }
        message = args == null ? pattern : MessageFormat.format(pattern, args);
    }

    public void setLocalizedExceptionInfo(String key, String sourceId, String arg) {
        setLocalizedExceptionInfo(key, sourceId, new Object[] {arg});
    }

    /**
     * The signal that ends the exit's target, found from the step the exit sits in.
     */
    public Signal signal(FlowElement from) {
        return signal(from, getFailureMessage());
    }

    private Signal signal(FlowElement from, String failureMessage) {
        String f = getFrom();
        FlowElement target = null;
        boolean flow = "$flow".equals(f);
        if ("$parent".equals(f)) {
            target = from;
        } else if ("$loop".equals(f)) {
            for (FlowElement e = from; e != null; e = e.getParent()) {
                if (e instanceof FlowLoop || e instanceof FlowRetry) {
                    target = e;
                    break;
                }
            }
        } else if (!flow) {
            for (FlowElement e = from; e != null; e = e.getParent()) {
                if (f.equals(e.getLabel())) {
                    target = e;
                    break;
                }
            }
        }
        if (target == null && !flow) {
            flow = true;
        }
        return new Signal(target, flow, isFailure(), failureMessage);
    }

    /** Ends the target; %name% in the failure message is replaced by the pipeline's value. */
    @Override
    public void invoke(FlowState state) throws Exception {
        throw signal(getParent(), (String) FlowMapSet.substitute(getFailureMessage(), state.getPipeline(), null));
    }
}
