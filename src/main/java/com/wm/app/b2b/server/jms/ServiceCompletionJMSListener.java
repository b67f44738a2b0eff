/*
 * Ends the JMS work a service did on its thread once the top-level service returns. attach hands
 * the listener the invoke state. serviceCompleted then acts only for the top service on the thread
 * that built the listener and chooses success or failure from the status. Both paths reach
 * delistResources, which ends each transacted session's transaction, completes every session,
 * empties the session map and closes the on-demand consumers held in the state.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Completes the JMS work of a service when the top-level service of its thread ends: the
 * transactions of its transacted sessions are committed on success and rolled back on failure,
 * then the sessions are completed and its on-demand consumers closed.
 */
public class ServiceCompletionJMSListener implements ServiceCompletionImpl.Listener {

    /**
     * Captured at construction, because serviceCompleted ignores calls from any other thread; the
     * listener must be created on the thread whose service it completes.
     */
    private final Thread _thread = Thread.currentThread();
    private JMSInvokeState _state;

    void attach(JMSInvokeState state) {
        _state = state;
    }

    public void serviceCompleted(BaseService se, IData pipeline, ServiceStatus status) {
        // Nested service completions, and calls made before attach, return here without touching
        // any session.
        if (_state == null || Thread.currentThread() != _thread || status == null || !status.isTopService()) {
            return;
        }
        _state.listenerDone(this);
        try {
            // A thrown exception takes precedence over the status exception; the service counts as
            // succeeded only when both are null.
            Throwable t = status.getThrownException() != null ? status.getThrownException() : status.getException();
            if (t == null) {
                serviceSucceeded(pipeline);
            } else {
                IData errorInfo = IDataFactory.create();
                IDataCursor c = errorInfo.getCursor();
                IDataUtil.put(c, "$errorType", t.getClass().getName());
                IDataUtil.put(c, "$error", t.getMessage());
                c.destroy();
                serviceFailed(pipeline, errorInfo);
            }
        } catch (Throwable e) {
            JournalLogger.logError(22, 134, e.toString());
        }
    }

    public void serviceSucceeded(IData pipeline) throws ServerException, ISRuntimeException {
        delistResources(true, pipeline);
    }

    public void serviceFailed(IData pipeline, IData errorInfo) throws ServerException, ISRuntimeException {
        delistResources(false, pipeline);
    }

    /**
     * Ends the transaction of each transacted session (commit when success), completes the
     * sessions and closes the on-demand consumers.
     */
    protected void delistResources(boolean success, IData pipeline) throws ISRuntimeException {
        JMSInvokeState state = _state;
        if (state == null) {
            return;
        }
        TransactedSessionMap sessionMap = state.getTransactedSessionMap();
        try {
            // The iterator works on a copy of the map. An exception from delist stops this loop,
            // but the finally block still completes every session, clears the map and closes the
            // consumers.
            Iterator<Map.Entry<String, TransactedSession>> it = sessionMap.iterator();
            while (it.hasNext()) {
                it.next().getValue().delist(success);
            }
        } finally {
            closeTransactedSessions(sessionMap);
            sessionMap.clear();
            closeOnDemandConsumers(state.getOnDemandConsumerList());
        }
    }

    protected void closeTransactedSessions(TransactedSessionMap sessionMap) {
        Iterator<Map.Entry<String, TransactedSession>> it = sessionMap.iterator();
        while (it.hasNext()) {
            // Each session is completed in its own try, so one failure is logged and the remaining
            // sessions are still closed.
            try {
                it.next().getValue().onComplete();
            } catch (Throwable t) {
                JournalLogger.logError(22, 134, t.toString());
            }
        }
    }

    private static void closeOnDemandConsumers(List<Object> consumers) {
        synchronized (consumers) {
            for (Object consumer : consumers) {
                // Only AutoCloseable entries are closed, but the list is cleared afterwards in any
                // case, so other entries are dropped too.
                if (consumer instanceof AutoCloseable) {
                    try {
                        ((AutoCloseable) consumer).close();
                    } catch (Exception e) {
                        JournalLogger.logError(22, 134, e.toString());
                    }
                }
            }
            consumers.clear();
        }
    }
}
