package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * Runs its steps in order. "exit-on" says when it ends: FAILURE (the default) ends it, failed,
 * at the first failing step; SUCCESS ends it at the first step that succeeds (failing only when
 * all fail); DONE runs every step whatever fails. Its "form" makes it a TRY, CATCH or FINALLY
 * step.
 */
public class FlowSequence extends FlowElement {

    public FlowSequence(Values data) {
        super(data);
    }

    public String getExitOn() {
        String e = data.getString("exit-on");
        return e == null || e.length() == 0 ? "FAILURE" : e.toUpperCase();
    }

    public String getForm() {
        String f = data.getString("form");
        return f == null ? "" : f.toUpperCase();
    }

    private static String form(FlowElement e) {
        return e instanceof FlowSequence && e.isEnabled() ? ((FlowSequence) e).getForm() : "";
    }

    /** True when the CATCH step takes the failure: it lists no "failures", or the failure's class or one it extends. */
    private static boolean catches(FlowElement c, Exception failure) {
        String f = c.getAttribute("failures");
        if (f == null || f.trim().length() == 0) {
            return true;
        }
        for (String name : f.split("[,;\\s]+")) {
            for (Class<?> k = failure.getClass(); k != null; k = k.getSuperclass()) {
                if (name.equals(k.getName()) || name.equals(k.getSimpleName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the step at i; a TRY step ("form") is run with the CATCH and FINALLY steps that follow
     * it: the first CATCH that takes its failure runs instead of failing, FINALLY runs in any case.
     * Answers the index of the last step it ran.
     */
    private int runStep(FlowState state, int i) throws Exception {
        FlowElement e = nodes.get(i);
        String form = form(e);
        if ("CATCH".equals(form) || "FINALLY".equals(form)) {
            return i;
        }
        if (!"TRY".equals(form)) {
            state.run(e);
            return i;
        }
        int end = i + 1;
        while (end < nodes.size() && ("CATCH".equals(form(nodes.get(end))) || "FINALLY".equals(form(nodes.get(end))))) {
            end++;
        }
        Exception failure = null;
        try {
            state.run(e);
        } catch (FlowExit.Signal s) {
            failure = s;
        } catch (Exception ex) {
            failure = ex;
            for (int k = i + 1; k < end; k++) {
                if ("CATCH".equals(form(nodes.get(k))) && catches(nodes.get(k), ex)) {
                    state.caught(ex);
                    try {
                        state.run(nodes.get(k));
                        failure = null;
                    } catch (Exception again) {
                        failure = again;
                    }
                    break;
                }
            }
        }
        for (int k = i + 1; k < end; k++) {
            if ("FINALLY".equals(form(nodes.get(k)))) {
                state.run(nodes.get(k));
            }
        }
        if (failure != null) {
            throw failure;
        }
        return end - 1;
    }

    @Override
    public void invoke(FlowState state) throws Exception {
        String exitOn = getExitOn();
        Exception last = null;
        for (int i = 0; i < nodes.size(); i++) {
            try {
                i = runStep(state, i);
                if ("SUCCESS".equals(exitOn)) {
                    return;
                }
            } catch (FlowExit.Signal s) {
                if (!s.isFor(this)) {
                    throw s;
                }
                if (s.isFailure()) {
                    throw s.toException();
                }
                return;
            } catch (Exception ex) {
                if ("FAILURE".equals(exitOn)) {
                    throw ex;
                }
                last = ex;
            }
        }
        if ("SUCCESS".equals(exitOn) && last != null) {
            throw last;
        }
    }
}
