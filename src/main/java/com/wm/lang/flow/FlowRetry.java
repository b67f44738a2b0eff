/*
 * Runs its child steps as one block, again and again, until the repeat condition stops holding,
 * the run limit is reached, or the flow state reports done or timed out. An exit aimed at this
 * step ends it at once.
 */
package com.wm.lang.flow;

import com.wm.util.Values;

/**
 * Runs its steps again while they fail ("repeat-on" FAILURE, the default) or while they succeed
 * (SUCCESS), at most "count" more times (-1 without limit), waiting "backoff" seconds between
 * runs.
 */
public class FlowRetry extends FlowElement {

    public FlowRetry(Values data) {
        super(data);
    }

    @Override
    public void invoke(FlowState state) throws Exception {
        int count = data.getInt("count", 0);
        // The seconds are turned into milliseconds for Thread.sleep.
        long backoff = data.getInt("backoff", 0) * 1000L;
        // Any other value, including a missing one, repeats on failure.
        boolean onSuccess = "SUCCESS".equalsIgnoreCase(data.getString("repeat-on"));
        for (int run = 0; ; run++) {
            Exception failure = null;
            try {
                for (FlowElement e : nodes) {
                    state.run(e);
                }
            } catch (FlowExit.Signal s) {
                if (!s.isFor(this)) {
                    throw s;
                }
                if (s.isFailure()) {
                    throw s.toException();
                }
                return;
            } catch (Exception e) {
                failure = e;
            }
            boolean again = onSuccess ? failure == null : failure != null;
            // Runs are counted from 0, so count 2 stops after run 2, giving at most three runs in
            // all. A count of -1 never stops on the count. When it stops, the last failure, if
            // any, is rethrown.
            if (!again || (count >= 0 && run >= count) || state.isDone() || state.isTimedOut()) {
                if (failure != null) {
                    throw failure;
                }
                return;
            }
            if (backoff > 0) {
                Thread.sleep(backoff);
            }
        }
    }
}
