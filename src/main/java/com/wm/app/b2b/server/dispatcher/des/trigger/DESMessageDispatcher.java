/*
 * Polls one queued consumer event per call and runs it for the trigger on the thread pool.
 * _toc.prepareToExecuteUMTrigger is called before running, and _toc.onComplete(false) when the
 * task is skipped or fails to start.
 */
package com.wm.app.b2b.server.dispatcher.des.trigger;

import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.AbstractMessageDispatcher;
import com.wm.util.JournalLogger;

public class DESMessageDispatcher extends AbstractMessageDispatcher<DESConsumerEvent> {

    DESMessageDispatcher(String id, AbstractListener<DESConsumerEvent> listener) {
        super(id, listener);
    }

    @Override
    protected boolean processNextMessage() {
        // An empty queue yields null, so the method returns false to signal that nothing was
        // processed.
        DESConsumerEvent message = _queue.poll();
        if (message != null) {
            _listener.checkForThrottling();
            String pdtName = null;
            // The name is passed only when exactly one channel-filter pair exists; with zero or
            // several pairs it stays null.
            if(channelFilterPairs.size() == 1) {
                pdtName = channelFilterPairs.get(0).getPdtName();
            }
            try{
                DESExecutionTask task = new DESExecutionTask( _alias, message, pdtName, _trigger, _toc, _threadPool, false);
                _toc.prepareToExecuteUMTrigger();

                // A serial trigger whose retrieval is suspended completes the slot
                // without running the task.
                if (_isSerial && _listener.isRetrievalSuspended()) {
                    _toc.onComplete(false);
                } else {
                    try {
                        _threadPool.runTarget(task);
                    } catch (Throwable e) {
                        // If starting the task throws, both the pool and _toc are told of
                        // completion before the error is rethrown to the outer catch.
                        _threadPool.onComplete();
                        _toc.onComplete(false);
                        throw e;
                    }
                }

            } catch (Throwable t) {
                // Failures are logged, not propagated, so the polled event still counts as handled
                // and true is returned.
                JournalLogger.logCritical(16, 153, new String[]{_trigger.getName(), t.getLocalizedMessage()});
            }
            return true;
        }
        return false;
    }
}
