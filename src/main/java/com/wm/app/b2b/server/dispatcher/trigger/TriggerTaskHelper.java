package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;

/**
 * The steps of a trigger task for one message: checks before processing, running the trigger's
 * service, and acknowledging or returning the message afterwards.
 */
public interface TriggerTaskHelper {

    /** Whether the message is to be processed (e.g. it has not expired and is no duplicate). */
    boolean preProcess(DispatcherMessage msg);

    /** Runs the service; whether it succeeded. */
    boolean process(DispatcherMessage msg) throws ISRuntimeException, RetryInterruptedException;

    /** Acknowledges (ack) or returns the message, after processing that succeeded or not. */
    void postProcess(DispatcherMessage msg, boolean success, boolean ack);
}
