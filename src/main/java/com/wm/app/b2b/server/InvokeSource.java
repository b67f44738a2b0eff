package com.wm.app.b2b.server;

/**
 * Represents a class that has the isInvokeSourceRunning method.
 */

public interface InvokeSource {

    /**
     * Returns true if the InvokeSource is still executing a service
     * and false if the service has completed.
     *
     * @return boolean
     */
    abstract boolean isInvokeSourceRunning();


    /**
     * Return the time in milliseconds that the InvokeSource started execution of the service.
     * @return the start time.
     */
    abstract long getInvokeSourceStartTime();

}
