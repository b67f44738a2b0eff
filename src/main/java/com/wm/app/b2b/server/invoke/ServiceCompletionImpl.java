package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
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

    private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

    public static ServiceCompletionImpl getInstance() {
        return instance;
    }

    /**
     * Adds a listener; an object that is no Listener is kept but has nothing to be told.
     */
    public void addListener(Object listener) throws ServerException {
        if (listener == null) {
            throw new ServerException("No service completion listener given");
        }
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        try {
            if (chain.hasNext()) {
                ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
            }
        } finally {
            for (Object l : listeners) {
                if (l instanceof Listener) {
                    ((Listener) l).serviceCompleted(se, pipeline, status);
                }
            }
        }
    }
}
