/*
 * Takes at most one event from the queue per call, wraps it in an execution task and hands it to
 * the thread pool. It returns true when an event was taken and false when the queue was empty.
 * When retrieval is suspended on a serial trigger, or the hand-off fails, the event is rolled
 * back.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.AbstractMessageDispatcher;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.util.JournalLogger;

public class UMMessageDispatcher extends AbstractMessageDispatcher<nConsumeEvent> {
	private MessagingLogger _messagingLogger;

	UMMessageDispatcher(String id, AbstractListener<nConsumeEvent> listener, MessagingLogger messagingLogger) {
		super(id, listener);
		_messagingLogger = messagingLogger;
	}

	@Override
	protected boolean processNextMessage() {
		// Non-blocking; null means the queue is empty.
		nConsumeEvent event = _queue.poll();
		if (event != null) {
			_listener.checkForThrottling();
			String pdtName = null;
			// A single channel and filter pair gives its name; with none or several, the task gets
			// null.
			if (channelFilterPairs.size() == 1) {
				pdtName = channelFilterPairs.get(0).getPdtName();
			}
			try {
				UMExecutionTask task = new UMExecutionTask(_alias, event, pdtName, _trigger, _toc,
						 _threadPool, _debugTrace, _messagingLogger);
				_toc.prepareToExecuteUMTrigger();
				// A serial trigger with retrieval suspended rolls the event back instead of
				// running it, and onComplete(false) balances the earlier prepare call.
				if (_isSerial && _listener.isRetrievalSuspended()) {
					event.rollback(true, true);
					_toc.onComplete(false);
				} else {
					try {
						_threadPool.runTarget(task);
					} catch (Throwable t) {
						// Failed submission undoes both completion counts before rolling back, so
						// pool and trigger bookkeeping stay balanced.
						_threadPool.onComplete();
						_toc.onComplete(false);
						event.rollback(true, true);
						JournalLogger.logCritical(16, 153, new String[] { _trigger.getName(), t.getLocalizedMessage() });
					}
				}
			} catch (Throwable t) {
				// Errors here are only logged, and the method still returns true.
				JournalLogger.logCritical(16, 153, new String[] { _trigger.getName(), t.getLocalizedMessage() });
			}
			return true;
		}
		return false;
	}
}
