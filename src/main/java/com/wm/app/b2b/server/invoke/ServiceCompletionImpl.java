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
     * the current thread.
     */
    public void addListener(InvokeListener listener) throws ServerException {
        if (InvokeState.getCurrentState() == null) {
            throw new ServerException("No service is running on this thread");
        }
        addListener((Listener) listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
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
