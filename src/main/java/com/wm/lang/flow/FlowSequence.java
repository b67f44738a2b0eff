package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * Runs its steps in order. "exit-on" says when it ends: FAILURE (the default) ends it, failed,
 * at the first failing step; SUCCESS ends it at the first step that succeeds (failing only when
 * all fail); DONE runs every step whatever fails.
 */
public class FlowSequence extends FlowElement {

    public FlowSequence(Values data) {
        super(data);
    }

    public String getExitOn() {
        String e = data.getString("exit-on");
        return e == null || e.length() == 0 ? "FAILURE" : e.toUpperCase();
    }

    @Override
    public void invoke(FlowState state) throws Exception {
        String exitOn = getExitOn();
        Exception last = null;
        for (FlowElement e : nodes) {
            try {
                state.run(e);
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
