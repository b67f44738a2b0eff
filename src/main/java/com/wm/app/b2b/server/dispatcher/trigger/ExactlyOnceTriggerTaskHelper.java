/*
 * Finishes exactly-once trigger processing. On success, a persistent message's in-doubt history
 * record is marked complete. The message is then acked on its transport or requeued on failure, or
 * acked through the migration persistence manager when it came from a data source. Construction
 * passes straight to the volatile helper.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.MigrationPersistenceManager;
import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.util.JournalLogger;

public class ExactlyOnceTriggerTaskHelper extends VolatileTriggerTaskHelper {

    public ExactlyOnceTriggerTaskHelper(DispatcherMessage msg, Trigger trigger, IMessageState msgState, IDispatcherManager dm, IMessageStore store, ITriggerOutputDispatcher tod) {
        super(msg, trigger, msgState, dm, store, tod);
    }

    @Override
    public void postProcess(DispatcherMessage msg, boolean success, boolean ack) {
        try {
            if (success)
            {
                // delete in-doubt resolution record

                if (msg.getHeader("PTYPE") == null
                        || !"0".equals(msg.getHeader("PTYPE").getValue())) {

                    if (_trigger.getInDoubtDetection() && _trigger.getResolveWithHistory())
                        ackInDoubtResolver(msg);
                }
            }
        } catch (Throwable t) {
            // A failure completing the in-doubt record is logged but does not skip the ack step
            // below.
            Object[] args = new Object[2];
            args[0] = t.toString();
            args[1] = _trigger.getNSName();

            JournalLogger.logCritical(126, 98, args);
        }

        // ack it in the store
        try
        {
            if(msg.getDataSource() == null) {
                if (ack) {
                    ackTransport(msg, _trigger);
                } else {
                    // failed: return the message to the volatile queue

                    Object store = _trigger.getProcessingState().getVolatileMessageStore(); // simple or legacy queue
                    // Requeueing happens only for a SimpleQueue store; other store kinds take no
                    // action here.
                    if (store instanceof SimpleQueue)
                    {
                        final SimpleQueue simpleQueue = (SimpleQueue) store;
                        // Concurrent triggers append the message at the tail, while serial
                        // triggers use putBack instead.
                        if (_trigger.allowsConcurrent())
                        {
                            // Concurrent, back of the queue
                            simpleQueue.put(msg);
                        }
                        else
                        {
                            // Serial, put the message back
                            simpleQueue.putBack(msg);
                        }
                    }
                }
            } else {
                // the message came from a migration data source
                MigrationPersistenceManager.ackMessage(msg);
            }

        }
        catch (Throwable t)
        {
            // Ack and requeue failures are logged with the trigger name and never rethrown.
            Object[] args = new Object[2];
            args[0] = t.toString();
            args[1] = _trigger.getNSName();

            JournalLogger.logCritical(49, 98,args);
        }
    }
}
