package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;
import com.zallador.g11n.util.iContext;

/**
 * One run of a flow: the flow, the namespace its services are found in, the pipeline the steps
 * change, the step running now, and how the run ended (an error, or an exit asked for from
 * outside). Runs on one thread; the flow state of the flow that invoked this one is its parent.
 */
public class FlowState {

    private static final ThreadLocal<FlowState> running = new ThreadLocal<>();

    private final FlowRoot root;
    private final Namespace ns;
    private IData pipeline;
    private final java.util.ArrayList<Long> deadlines = new java.util.ArrayList<>();
    private final FlowState parent;
    private FlowExceptionHandler handler;
    private iContext ic;
    private volatile FlowElement current;
    private volatile FlowExit exit;
    private volatile boolean done;
    private volatile boolean exceptionPath;
    private Exception error;

    public FlowState(FlowRoot root, Namespace ns, IData pipeline) {
        this.root = root;
        this.ns = ns;
        this.pipeline = pipeline == null ? IDataFactory.create() : pipeline;
        this.parent = running.get();
    }

    public Namespace getNamespace() {
        return ns;
    }

    public IData getPipeline() {
        return pipeline;
    }

    public FlowState getParent() {
        return parent;
    }

    public void setFlowExceptionHandler(FlowExceptionHandler handler) {
        this.handler = handler;
    }

    public iContext getIContext() {
        return ic;
    }

    public void setIContext(iContext ic) {
        this.ic = ic;
    }

    /** The step running now. */
    public FlowElement current() {
        return current;
    }

    /** Asks the run to end as the exit says, at the next step. */
    public void setExit(FlowExit exit) {
        this.exit = exit;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    /** The run goes on along its error path: the step running now is to fail. */
    public void setExceptionPath() {
        exceptionPath = true;
    }

    public boolean getExceptionPath() {
        return exceptionPath;
    }

    public Exception getError() {
        return error;
    }

    /** A failure that a CATCH step takes: the handler keeps it as the last error. */
    void caught(Exception e) {
        if (handler != null) {
            handler.handleError(e, Values.use(pipeline));
        }
    }

    /**
     * Runs the flow; an error that ends it is kept (getError) and told to the handler.
     */
    public void invoke() {
        FlowState outer = running.get();
        running.set(this);
        try {
            if (root != null) {
                root.invoke(this);
            }
        } catch (Exception e) {
            error = e;
            if (handler != null) {
                handler.handleError(e, Values.use(pipeline));
            }
        } finally {
            current = null;
            if (outer == null) {
                running.remove();
            } else {
                running.set(outer);
            }
        }
    }

    /**
     * Runs one step: a disabled step is skipped; an exit asked for from outside ends the run
     * before the step. A step with a "scope" runs on the document of that name in the pipeline
     * (made when missing); a step with a "timeout" (seconds) fails when it is still running at a
     * step boundary after that time, and steps in it fail to start.
     */
    public void run(FlowElement e) throws Exception {
        if (e == null || !e.isEnabled()) {
            return;
        }
        checkExit(e.getParent());
        checkDeadlines();
        FlowElement before = current;
        IData outerPipe = pipeline;
        String scope = e.getAttribute("scope");
        long timeout = e.getTimeout(pipeline);
        current = e;
        if (timeout > 0) {
            deadlines.add(System.currentTimeMillis() + timeout * 1000L);
        }
        try {
            if (scope != null && scope.length() > 0) {
                Object doc = FlowElement.get(pipeline, scope);
                if (!(doc instanceof IData)) {
                    doc = IDataFactory.create();
                    FlowElement.put(pipeline, scope, doc);
                }
                pipeline = (IData) doc;
            }
            if (FlowElement.staticTrace) {
                System.out.println("flow step " + e);
            }
            e.invoke(this);
            checkDeadlines();
            checkExit(e);
        } finally {
            current = before;
            pipeline = outerPipe;
            if (timeout > 0) {
                deadlines.remove(deadlines.size() - 1);
            }
        }
    }

    /** True when a step running now has run past its timeout. */
    public boolean isTimedOut() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < deadlines.size(); i++) {
            if (now > deadlines.get(i)) {
                return true;
            }
        }
        return false;
    }

    private void checkDeadlines() throws FlowException {
        if (isTimedOut()) {
            throw new FlowException("Flow step timed out: " + current);
        }
    }

    private void checkExit(FlowElement at) throws Exception {
        FlowExit x = exit;
        if (x == null || !(done || exceptionPath)) {
            return;
        }
        if (exceptionPath && !done) {
            exit = null;
            exceptionPath = false;
        }
        throw x.signal(at == null ? root : at);
    }
}
