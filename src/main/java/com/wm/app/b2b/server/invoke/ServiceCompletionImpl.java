package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The step of the invoke chain that tells the registered listeners when a service has finished,
 * whether it succeeded or failed.
 */
public class ServiceCompletionImpl implements InvokeChainProcessor {

    /** Told after each service of the chain completes. */
    public interface Listener {
        void serviceCompleted(BaseService se, IData pipeline, ServiceStatus status);
    }

    private static final ServiceCompletionImpl instance = new ServiceCompletionImpl();

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public static ServiceCompletionImpl getInstance() {
        return instance;
    }

    /**
     * Adds a listener.
     */
    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    /**
     * A listener that belongs to the service running on the current thread.
     */
    public interface InvokeListener extends Listener {
    }

    /**
     * Adds a listener of the running service; refused (ServerException) when no service runs on
     * the current thread. It is told of the services that complete on this thread until the running
     * service (without one, the next top-level service) completes, and is then removed.
     */
    public void addListener(InvokeListener listener) throws ServerException {
        InvokeState state = InvokeState.getCurrentState();
        if (state == null) {
            throw new ServerException("No service is running on this thread");
        }
        addListener(listener == null ? null : new ServiceListener(listener, state.getCallStack().size()));
    }

    /** An invoke listener with the thread and the call stack depth of the service it belongs to. */
    private class ServiceListener implements Listener {
        private final InvokeListener listener;
        private final Thread thread = Thread.currentThread();
        private final int depth;

        ServiceListener(InvokeListener listener, int depth) {
            this.listener = listener;
            this.depth = Math.max(depth, 1);
        }

        public void serviceCompleted(BaseService se, IData pipeline, ServiceStatus status) {
            InvokeState state = InvokeState.getCurrentState();
            if (Thread.currentThread() != thread || state == null) {
                return;
            }
            if (state.getCallStack().size() <= depth) {
                listeners.remove(this);
            }
            listener.serviceCompleted(se, pipeline, status);
        }

        public boolean equals(Object o) {
            return o instanceof ServiceListener && ((ServiceListener) o).listener == listener
                    && ((ServiceListener) o).thread == thread;
        }

        public int hashCode() {
            return System.identityHashCode(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
        listeners.removeIf(l -> l instanceof ServiceListener && ((ServiceListener) l).listener == listener);
    }

    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        try {
            if (chain.hasNext()) {
                ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
            }
        } finally {
            for (Listener l : listeners) {
                l.serviceCompleted(se, pipeline, status);
            }
        }
    }
}
