/*
 * Runs one trigger execution for a received digital event. preprocess decodes the event into IData
 * against the publishable document type named by pdtName, wraps it in a DESMessage and can filter
 * out duplicates. After the service has run, postprocess acknowledges the event or records a
 * rollback. The protocol details handed to services mark the DES sub-protocol.
 */
package com.wm.app.b2b.server.dispatcher.des.trigger;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.app.b2b.server.dispatcher.AbstractExecutionTask;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.um.trigger.WmMessagingProtocolInfoImpl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.Message;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.IMessage;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

public class DESExecutionTask extends AbstractExecutionTask<DESConsumerEvent> {
    /**
     * Read once when the class loads; unless the property is set to true, duplicate detection is
     * skipped for every DES event.
     */
    private static final boolean ALLOW_DES_DUP_DETECTION = Config.getBooleanProperty(false, "watt.beta.server.messaging.des.allowDuplicateDetection");

    protected DESExecutionTask(ConnectionAlias alias,
                               DESConsumerEvent consumerEvent,
                               String pdtName,
                       Trigger trigger,
                       TriggerOutputControl toc,
                       ControlledTriggerSvcThreadPool threadPool,
                               boolean debugTrace) throws CommException {
        super(alias, consumerEvent, pdtName,  trigger, toc, threadPool, debugTrace);
        // The name is required because preprocess resolves it in the namespace to find the record
        // used for decoding.
        if (pdtName == null) {
            throw new CommException("Missing required input: pdtName");    
        }
    }
    
    @Override
    public ProtocolInfoIf getProtocolInfoIf(Message<DESConsumerEvent> desMessage) {
        // The delivery count comes from the wrapping message, and the last argument is passed as
        // null.
        return new WmMessagingProtocolInfoImpl(WmMessagingProtocolInfoImpl.SubProtocol.DES,
                           _alias.getName(),
                           _trigger.getName(),
                           _pdtName,
                           desMessage.getDeliveryCount(),
                           null);
    }

    @Override
    protected IMessage preprocess() throws ISRuntimeException, MessagingCoderException {
        boolean status = true;
        NSName pdt = NSName.create(_pdtName);
        // The node is cast to NSRecord inside the try below, so the name must resolve to a record
        // node; any decode failure, including a failed cast, is rethrown as a
        // MessagingCoderException.
        NSNode node = Namespace.current().getNode(pdt);
        IData data;
        try {
            DigitalEventManager desManager = DigitalEventManager.instance();
            data = desManager.decode(_event.getEvent(), (NSRecord)node);
        } catch (Exception ex) {
            throw new MessagingCoderException(ex);
        }
        final DESMessage desMessage = new DESMessage(_event, _pdtName, data);
        setup(desMessage);
        
        // Check for duplicate reliable messages
        if (_event.isReliable() && ALLOW_DES_DUP_DETECTION) {
             status = checkForDuplicates(desMessage, _event.isRedelivered());
        }
        if (status) {
            return desMessage;
        }
        return null;
    }
    
    @Override
    protected void postprocess(IMessage message, boolean success, boolean ack) throws Exception {
        // The in-doubt resolver is completed for every successful run, whether or not the event is
        // acknowledged.
        if (success) {
            completeInDoubtResolver(message, ack);
        }
        if (ack) {
            _event.ack();
            _stats.increment(TriggerStatTracker.Type.ACK);
            if (_debugTrace) {
                JournalLogger.logDebugPlus(2, 45, 153, _trigger.getName());
            }
        } else {
            // Without ack, the consumer event is neither acknowledged nor rolled back here; only
            // the rollback counter rises and the trigger name is logged.
            _stats.increment(TriggerStatTracker.Type.ROLLBACK);
            JournalLogger.log(46, 153, _trigger.getName());
        }
    }

    @Override
    protected boolean isPersistent() {
        // Always true, since DESConsumerEvent reports every event as reliable.
        return _event.isReliable();
    }
}
