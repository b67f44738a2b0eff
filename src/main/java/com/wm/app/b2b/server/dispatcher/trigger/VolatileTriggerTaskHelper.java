/*
 * Acknowledges a volatile message after its trigger task has run, in three separate steps: the
 * in-doubt resolver, the transport and the message store. Each step has its own Throwable handler
 * that writes a critical journal entry, so a failure in one step does not skip the later ones. The
 * transport step skips LOCAL transports and a zero sequence number. Otherwise it either
 * acknowledges the broker transport for the trigger directly or queues the ack on the trigger's
 * batch ack manager.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;

/**
 * TriggerTaskHelper for volatile messages. After a task has been processed it
 * acknowledges the message to the in-doubt resolver, the transport and the
 * message store.
 */
public class VolatileTriggerTaskHelper
    extends DefaultTriggerTaskHelper
{
    //
    // Instance Variables
    //
    private boolean _debug = false; 

    //
    // Constructors
    //

    public VolatileTriggerTaskHelper(
                                    DispatcherMessage msg,
                                    Trigger           trigger,
                                    IMessageState     msgState,
                                    IDispatcherManager dm,
                                    IMessageStore store,
                                    ITriggerOutputDispatcher tod)
    {
        super(msg, trigger, msgState, dm, store, tod);
    }

    //
    // Method
    //

    /**
     * Acknowledges a processed task. The in-doubt resolver is only acknowledged
     * on success; the transport and the store are acknowledged in every case.
     */
    public void postProcess(
                           DispatcherMessage msg,
                           boolean           success,
                           boolean           ack)
    {
        try
        {
            // The resolver is acked only when all four conditions hold. The null check on PTYPE
            // comes first so getValue is never called on a missing header. For example, success
            // with PTYPE "0" skips the resolver, while success with no PTYPE header acks it when
            // both trigger flags are on.
            if (
                (success) &&
                (
                 (msg.getHeader("PTYPE") == null) ||
                 ( ! "0".equals(msg.getHeader("PTYPE").getValue()))
                ) &&
                (_trigger.getInDoubtDetection()) &&
                (_trigger.getResolveWithHistory())
               )
            {
                ackInDoubtResolver(msg);
            }
        }
        catch (Throwable e)
        {
            // Throwable is caught, not just Exception, so even an Error here still lets the
            // transport and store acks below run.
            Object[] args = {e.toString(), _trigger.getNSName()};
            JournalLogger.logCritical(
                                  126,
                                  98,
                                  args);
        }

        try
        {
            ackTransport(msg, _trigger);
        }
        catch (Throwable e)
        {
            Object[] args = {e.toString(), _triggerName};
            JournalLogger.logCritical(
                                  49,
                                  98,
                                  args);
        }

        try
        {
            ackStore(msg);
        }
        catch (Throwable e)
        {
            Object[] args = {msg.getType(), _triggerName, e.toString()};
            JournalLogger.logCritical(
                                  56,
                                  98,
                                  args);
        }
    }

    protected void ackTransport(
                        DispatcherMessage msg, 
                        Trigger trigger)
        throws CommException
    {
        if(_debug==true)System.out.println("VolatileTriggerTaskHelper.ackTransport");
        // If the transport was LOCAL no sync-signal is required.
        Header transportHdr = msg.getHeader("TPT");
        // A missing TPT header is treated as non-local; only the exact value "LOCAL" skips the
        // broker sync.
        if (transportHdr != null)
        {
            if ("LOCAL".equals(transportHdr.getValue()))
            {
                return;
            }
        }        
        
        // A one-element array is used because both acknowledge and queueAckToTransport take the
        // sequence numbers as long[].
        long[] seqNo = {-1};
        Header hdr = msg.getHeader("rseqn");
        // A missing or non-numeric rseqn header throws a runtime exception here, which postProcess
        // catches and logs.
        seqNo[0] = Long.parseLong(hdr.getValue()); 
        // A sequence number of 0 returns before any transport lookup.
        if (seqNo[0] == 0)
            return;
        
        BrokerTransportFactory btf = (BrokerTransportFactory)_dm.getTransportFactory();
        String transportId = btf.resolveTriggerName(trigger.getNSName());
        BrokerBaseTransport brokerTransport = (BrokerBaseTransport)_dm.getTransport(transportId);
        // When no transport is registered under the resolved id, nothing is acknowledged and no
        // error is raised.
        if(brokerTransport != null)
        {
           // With batch transport acks, the sequence number is queued on the trigger's batch ack
           // manager instead of being acknowledged at once.
           if(!_trigger.isBatchTransportAck())
                brokerTransport.acknowledge(seqNo);
           else
                _trigger.getProcessingState().getTriggerBatchACK().queueAckToTransport(seqNo, brokerTransport);
           if(_debug==true)System.out.println("VolatileTriggerTaskHelper.ackTransport Done Processing task of type="+
                                                    msg.getType()+" acking seqno = " + seqNo[0]);
        }
    }    

}
