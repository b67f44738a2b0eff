package com.wm.app.b2b.server.wss;

import com.wm.util.JournalLogger;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.util.MessageContextBuilder;

/**
 * Runs the service of an asynchronous exchange on a worker thread; a fault is sent to the fault
 * destination of the exchange, as the caller has gone on.
 */
public class AsyncMessageReceiverWorker implements Runnable
{
    private final ISDynamicMessageReceiver receiver;
    private final MessageContext inMsgContext;

    public AsyncMessageReceiverWorker(ISDynamicMessageReceiver receiver, MessageContext inMsgContext)
    {
        this.receiver = receiver;
        this.inMsgContext = inMsgContext;
    }

    public void run()
    {
        try {
            receiver.invokeBusinessLogic(inMsgContext);
        } catch (AxisFault fault) {
            try {
                MessageContext faultContext = MessageContextBuilder.createFaultMessageContext(inMsgContext, fault);
                AxisEngine.sendFault(faultContext);
            } catch (AxisFault e) {
                JournalLogger.logError(9998, 88, e);
            }
        } catch (RuntimeException e) {
            JournalLogger.logError(9998, 88, e);
        }
    }
}
