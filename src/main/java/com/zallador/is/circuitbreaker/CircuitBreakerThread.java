package com.zallador.is.circuitbreaker;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;

/**
 * Runs a service on a circuit-breaker pool thread.
 */
public class CircuitBreakerThread extends ServiceThread {
    
    public CircuitBreakerThread() {
        
    }
    
    /**
     * 
     * @param useLatch
     */
    public CircuitBreakerThread(boolean useLatch) {
        super(useLatch);
    }

    /*
     * Invoke the service
     * 
     * @return result of service invocation
     * 
     * @exception Exception if error occurs
     */
    @Override
    protected IData invokeService() throws Exception {
        // The two boolean flags are passed to ServiceManager.invoke as they stand; the invocation
        // uses the session and invoke state captured in init.
        return ServiceManager.invoke(service, input, false, true);
    }

    /**
     * Init service thread.
     * 
     * @param session
     *            The <code>Session</code> object
     */
    @Override
    protected void init(Session session) {
        this.session = session;
        // Captures the invoking thread's state so the service later runs with the caller's context
        // and not the pool thread's own.
        this.state=InvokeState.getCurrentState();
    }

    /**
     * Setup and invoke the service
     * 
     * @exception Exception
     */
    @Override
    protected void execute() throws Exception {
        super.execute();
    }
    
    
}
