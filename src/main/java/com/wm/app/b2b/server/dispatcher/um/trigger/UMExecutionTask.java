/*
 * Processes one consumed nConsumeEvent for a trigger. The constructor resolves the publishable
 * document type from the event's channel name when no name is supplied. preprocess decodes the
 * event with a coder picked by event kind and a config flag, records whether the event is
 * persistent, and filters duplicates. process logs and then hands off to the base class.
 * postprocess logs the outcome, completes in-doubt resolution on success, and then either rolls
 * the event back or acknowledges it, using the persistence flag that preprocess stored.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.base.nHeader;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nProtobufEvent;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.dispatcher.AbstractExecutionTask;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.JMSMessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.Message;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ProtobufMessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.msg.IMessage;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;

/**
 * 
 *         This class process the message for UM Trigger::
 */

public class UMExecutionTask extends AbstractExecutionTask<nConsumeEvent> {

    /**
     * Read once when the class loads and defaults to false. When true, events whose header type
     * equals TextMessageType are decoded with the JMS coder instead of the trigger's coder.
     */
    private static final boolean _useJMSCoder = 
            Config.getBooleanProperty(false,"watt.beta.server.messaging.trigger.useJMSCoder");

    /**
     * Header message type that selects the JMS coder when _useJMSCoder is set.
     */
    static final byte TextMessageType = 5;

    private UMMessage _umMessage;
    /**
     * Starts true and is overwritten by each preprocess that reaches decoding; postprocess reads
     * it through isPersistent() to choose rollback over ack.
     */
    private boolean _isPersistent = true;

    private MessagingLogger _messagingLogger;
    private String _channelName;

    protected UMExecutionTask(ConnectionAlias alias, nConsumeEvent event, String pdtName, 
            Trigger trigger, TriggerOutputControl toc, ControlledTriggerSvcThreadPool threadPool, 
            boolean debugTrace, MessagingLogger messagingLogger) 
                    throws CommException {
        super(alias, event, pdtName, trigger, toc, threadPool, debugTrace);

        _messagingLogger = messagingLogger;
        // With no document type name given, the channel must map to a registered event type. For
        // example, channel "/a/b" becomes "a/b", then "a::b", and is resolved to its full name.
        if (pdtName == null) {
            _channelName = decodeChannelName(event);

            String channelNameWithColins = _channelName.replace("/", "::");

            NSName n = EventTypeRegistry.current().resolve(Name.create(channelNameWithColins));

            // An unresolvable channel makes construction fail, so no task exists for the event.
            if (n == null) {
                throw new MessagingSubsystemException(MessagingBundle.TRIGGER_UNEXPECTED_ERROR, 
                        new String[]{ _trigger.getName(), "Event Type " + _channelName + " cannot be resolved to a publishable document type." });
            }
            _pdtName = n.getFullName();
        }
        else if (_messagingLogger.isLoggable()) {
            _channelName = decodeChannelName(event);
        }
    }

    protected void process(IMessage msg)
            throws Exception, ISRuntimeException
            {
        if (_messagingLogger.isLoggable()) {
            _messagingLogger.logDebug(102, _event.getEventTag(), _alias.getName() ,_channelName, String.valueOf(_event.getEventID()), _trigger.getName());
        }

        super.process(msg);
    }

    protected IMessage preprocess() throws ISRuntimeException, MessagingCoderException {
        boolean status = true;
        //check for negative id - async notification and return
        
        if (_event.getEventID() < 0) {
            JournalLogger.logCritical(998,153,"webMethods Messaging trigger " + _trigger.getName() + " received a negative event (async notification) with ID " +_event.getEventID());
            return null;
        }
        
        if (_messagingLogger.isLoggable()) {
            _messagingLogger.logDebug(101, _event.getEventTag(), _alias.getName() ,_channelName, String.valueOf(_event.getEventID()), _trigger.getName());
        }
        
        MessageCoder coder = null;

        // Protobuf events always use the protobuf coder. Other events use the trigger's coder
        // unless the flag is set and the header type is TextMessageType. A missing header leaves
        // the type at -1, which falls back to the trigger's coder.
        if (_event instanceof nProtobufEvent)
        {
            coder = new ProtobufMessageCoder();
        }
        else
        {
            if (!_useJMSCoder)
            {
                coder = _trigger.getUMMessageCoder();
            }
            else
            {
                int msgType = -1;
                nHeader header = _event.getHeader();
                if (header != null) { msgType = header.getMessageType(); }
                if (msgType ==  TextMessageType)
                {
                    coder = new JMSMessageCoder();
                }
                else
                {
                    coder = _trigger.getUMMessageCoder();
                }
            }
        }
        _umMessage = coder.decode(_event, _pdtName);
        
        // Storage type 1 marks the event persistent. Any other type, or a null decode result,
        // clears the flag.
        if (_umMessage != null && _umMessage.getEventDescription().getStorageType() == 1) {
            _isPersistent = true;
        }
        else {
            _isPersistent = false;
        }

        setup(_umMessage);

        // When the duplicate check returns false, preprocess returns null instead of the message.
        status = checkForDuplicates(_umMessage, _umMessage.isRedelivered());

        if (status) {
            return _umMessage;
        }
        else {
            return null;
        }
    }

    protected void postprocess(IMessage message, boolean success, boolean ack) throws Exception {

        // Only a successful run completes in-doubt resolution, and it passes along the caller's
        // ack flag.
        if (success) {
            if (_messagingLogger.isLoggable()) {
                _messagingLogger.logInfo(103, _event.getEventTag(), _alias.getName() ,_channelName, String.valueOf(_event.getEventID()), _trigger.getName());
            }

            completeInDoubtResolver(message,ack);

        }
        else {
            if (_messagingLogger.isLoggable()) {
                _messagingLogger.logInfo(104, _event.getEventTag(), _alias.getName() ,_channelName, String.valueOf(_event.getEventID()), _trigger.getName());
            }
        }

        // If not auto ack - then acknowledge the message
        if (!isAutoAcknowledge()) {
            // A transport ack size of 1 (or less) gives a synchronous ack; a size of 2 or more
            // gives false.
            boolean synchronousAck = _trigger.getTransportAckSize() < 2; // If transport ack size is 1, then acknowledge synchronously as well.
            // Rollback happens only for a persistent event with ack false. Non-persistent events
            // are acknowledged even when ack is false.
            if (!ack && isPersistent()) 
            {
                try {
                    _event.rollback(true, true);
                    _stats.increment(TriggerStatTracker.Type.ROLLBACK);
                    JournalLogger.logInfo(46,153,_trigger.getName());
                } 
                catch (NoSuchMethodException nsm) {
                    JournalLogger.logCritical(79,153);
                    throw nsm;
                }
            }
            else {
                try {
                    _event.ack(synchronousAck, false);
                    _stats.increment(TriggerStatTracker.Type.ACK);
                    if (_messagingLogger.isLoggable()) {
                        _messagingLogger.logDebug(105, _event.getEventTag(), _alias.getName() ,_channelName, String.valueOf(_event.getEventID()), _trigger.getName());
                    }
                }
                catch (NoSuchMethodException nsm) {
                    JournalLogger.logCritical(79,153);

                    if (_messagingLogger.isLoggable()) {
                        _messagingLogger.logInfo(106, _event.getEventTag(), _alias.getName() ,_channelName, String.valueOf(_event.getEventID()), _trigger.getName());
                    }

                    throw nsm;
                }
                catch (Throwable t) {
                    if (_messagingLogger.isLoggable()) {
                        _messagingLogger.logInfo(106, _event.getEventTag(), _alias.getName() ,_channelName, String.valueOf(_event.getEventID()), _trigger.getName());
                    }
                    throw t;
                }
            }
        }
    }

    /**
     * Fixed at false, so every event is acknowledged or rolled back explicitly in postprocess.
     */
    private boolean isAutoAcknowledge()
    {
        boolean ack = false;
        return ack;
    }

    @Override
    public ProtocolInfoIf getProtocolInfoIf(Message<nConsumeEvent> umMessage)
    {
        String replyTo = null;
        // The reply-to value is set only when both the header and its reply-to name are present;
        // otherwise it stays null.
        if ( umMessage.getMessage().getHeader() != null && umMessage.getMessage().getHeader().getReplyToName() != null )
        {
            replyTo = new String(umMessage.getMessage().getHeader().getReplyToName());
        }
        // Combines the alias, trigger, resolved document type name, delivery count and reply-to
        // value into the UM protocol info.
        return new WmMessagingProtocolInfoImpl(
                WmMessagingProtocolInfoImpl.SubProtocol.UM, _alias.getName(), _trigger.getName(), _pdtName, umMessage.getDeliveryCount(), replyTo);
    }

    /**
     * Null or empty channel names throw. Only one leading slash is stripped, so "/orders/new"
     * gives "orders/new" and "//x" gives "/x".
     */
    private String decodeChannelName(nConsumeEvent event) throws MessagingSubsystemException {
        String channelName = event.getChannelName();

        if (channelName == null || channelName.length() < 1){
            throw new MessagingSubsystemException(MessagingBundle.TRIGGER_UNEXPECTED_ERROR, 
                    new String[]{ _trigger.getName(), "ExecutionTask coundnot find channel name."});
        }

        if (channelName.startsWith("/")) {// remove leading slash
            channelName = channelName.substring(1);
        }

        return channelName;
    }

    @Override
    protected boolean isPersistent() {
        return _isPersistent;
    }
}
