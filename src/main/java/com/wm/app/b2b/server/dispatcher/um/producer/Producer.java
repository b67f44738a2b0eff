package com.wm.app.b2b.server.dispatcher.um.producer;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConstants;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nRequestTimedOutException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.pcbsys.nirvana.client.nSessionPausedException;
import com.pcbsys.nirvana.client.nTransaction;
import com.pcbsys.nirvana.client.nTransactionAttributes;
import com.pcbsys.nirvana.client.nTransactionException;
import com.pcbsys.nirvana.client.nTransactionFactory;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.Dispatcher;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.app.b2b.services.ValidationServiceImpl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.Validator;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.text.UUID;

import java.util.Vector;

/**
 *
 * Handles sending messages to UM.
 *
 * Application usage:
 *  - instantiate an instance of the Producer class
 *  - send one or more messages calling publishMessage or deliverMessage
 *  - close the producer
 *
 *  Guaranteed messages may be persisted to the alias's outbound Client Side Queue when the alias is
 *  disabled, the queue is not drained, or the send fails because UM is unavailable.
 *  When publishOnSuccess is requested, events are handed to the PublishOnSuccessManager instead of
 *  being sent immediately.
 */
public class Producer {
    private UMConnectionAlias _alias;
    private EventDescription _ed = null;
    private NSName _name = null;
    private String _pdtName = null;
    private static final boolean _debug = false;
    private String _loggableChannelName = null;
    private static final Dispatcher.VALIDATION _validateSetting = Dispatcher.getValidationSetting();
    private static final RuntimeConfiguration _rt = DispatchFacade.getRuntimeConfiguration();
    public static final String TXCOMMITRETRYCOUNT = "watt.server.um.producer.transaction.commitRetryCount";
    private static final String DEFAULT_CLIENT = "_DefaultClient";
    /**
     * Accepted range is 1..9: a configured 0 stays 0 and means no commit retry, anything above 9
     * is capped at 9.
     */
    private static final int txCommitRetryCount = getIntegerInRange(Config.getPositiveIntProperty(0, TXCOMMITRETRYCOUNT), 1, 9);
    private static final int clientTimeout = (int)nConstants.getEVENTWAIT();
    /**
     * Transaction timeout: 1000 ms when retries are off, otherwise one client event wait per
     * attempt, e.g. a 2000 ms wait and 3 retries give 2000 * 4 = 8000 ms.
     */
    int txTimeout =  (txCommitRetryCount == 0) ? 1000 : (clientTimeout * (txCommitRetryCount + 1));
    MessagingLogger _messagingLogger;

    /**
     * Create a messaging object that delivers messages to the given alias, encoding
     * messages based on the given publishable document and EventDescription.<br>
     *
     * @param alias - alias to use to send messages
     * @param name - NSName of the publishable document type
     * @param ed - EventDescription inidicating the document encoding type, tag names, etc.
     *
     * @throws MessagingSubsystemException - invalid parameters
     */
    public Producer(UMConnectionAlias alias,
                    NSName name,
                    EventDescription ed) throws MessagingSubsystemException {
        if (null == alias) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "alias");
        if (null == name) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "ns name");
        if (null == ed) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "eventDescription");

        _alias = alias;
        _name = name;
        _ed = ed;
        _messagingLogger = new MessagingLogger(_alias, MessagingLogger.Type.MSG_PRODUCER);
    }

    /**
     * Create a messaging object that delivers messages to the given alias.
     *
     * @param alias - alias to use to send messages
     *
     * @throws MessagingSubsystemException - invalid parameters
     */

    public Producer(UMConnectionAlias alias) throws MessagingSubsystemException {
        if (null == alias) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "alias");
        _alias = alias;
        _messagingLogger = new MessagingLogger(_alias, MessagingLogger.Type.MSG_PRODUCER);
    }

    public Producer(String aliasName) throws MessagingSubsystemException {

        if (null == aliasName || aliasName.length() < 1)
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        // The alias comes from runtime configuration and is not checked for null, unlike the other
        // constructors.
        _alias = _rt.getUMConnectionAlias(aliasName);
        _messagingLogger = new MessagingLogger(_alias, MessagingLogger.Type.MSG_PRODUCER);
    }

    /**
     * Sends the given message to Universal Messaging.
     *
     * @param msg - document to publish
     * @param msgId - messagId designator for diagnostics
     * @param publishOnSuccess - flag indicating if the event is handed to the PublishOnSuccessManager instead of being sent immediately
     *
     * @throws MessagingSubsystemException - thrown if there was an unexpected error while sending the
     *          message to UM
     * @throws ResourceUnavailableException - the UM alias or UM channel is unavailable to receive events at this time
     * @throws InvalidDocumentException - Indicates the input document failed validation.
     */
    public void publishMessage(IData msg, String msgId, boolean publishOnSuccess) throws MessagingSubsystemException, ResourceUnavailableException, InvalidDocumentException {
        publishMessage(_ed, msg, msgId, _alias.getDefaultClientID(), null, publishOnSuccess, _alias.useCSQ());
    }

    /**
     * Sends the given message to Universal Messaging.
     *
     * @param msg - document to publish
     * @param msgId - messagId designator for diagnostics
     * @param tag - application tag to apply to the message sent to UM
     * @param publishOnSuccess - flag indicating if the event is handed to the PublishOnSuccessManager instead of being sent immediately
     *
     * @throws MessagingSubsystemException - thrown if there was an unexpected error while sending the
     *          message to UM
     * @throws ResourceUnavailableException - the UM alias or UM channel is unavailable to receive events at this time
     * @throws InvalidDocumentException - Indicates the input document failed validation.
     */
    public void publishMessage(IData msg, String msgId, String tag, boolean publishOnSuccess) throws MessagingSubsystemException, ResourceUnavailableException, InvalidDocumentException {
        publishMessage(_ed, msg, msgId, _alias.getDefaultClientID(), tag, publishOnSuccess, _alias.useCSQ());
    }

    /**
     * Publish a message to Universal Messaging.
     *
     * @param ed - EventDescription to use to publish this message
     * @param msg - document to publish
     * @param msgId - messagId designator for diagnostics
     * @param pubId - publisher id to apply to the message
     * @param tag - application tag to apply to the message sent to UM
     * @param publishOnSuccess - flag indicating if the event is handed to the PublishOnSuccessManager instead of being sent immediately
     * @param useCSQ - flag indicating if the alias's outbound ClientSideQueue should be used for guaranteed messages
     *
     * @throws MessagingSubsystemException - thrown if there was an unexpected error while sending the
     *          message to UM
     * @throws ResourceUnavailableException - the UM alias or UM channel is unavailable to receive events at this time
     * @throws InvalidDocumentException - Indicates the input document failed validation.
     */
    public void publishMessage(EventDescription ed,
                               IData msg,
                               String msgId,
                               String pubId,
                               String tag,
                               boolean publishOnSuccess,
                               boolean useCSQ) throws MessagingSubsystemException, ResourceUnavailableException, InvalidDocumentException {

        if (null == ed) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "eventDescription");
        if (null == msg) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "message");

        // Without a caller id, the envelope uuid is reused so the same document keeps its id
        // across sends.
        if (msgId == null || msgId.length()<1) {
            IDataCursor msgCr = msg.getCursor();
            IData envelope = IDataUtil.getIData(msgCr, "_env");
            if(envelope!=null) {
                msgCr = envelope.getCursor();
                msgId = IDataUtil.getString(msgCr,"uuid");
            }
            // Only the last cursor opened is destroyed; when an envelope exists, the outer message
            // cursor is left open.
            msgCr.destroy();
            if(msgId==null || msgId.length()<1 || msgId.startsWith("wm:")) { // missing or wm: prefixed ids are regenerated
                msgId = UUID.generateFormattedMessageWithWMTag();
            }
        }

        Name name = ed.getBrokerEventTypeName();
        if (null == name) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "EventDescription: Channel Name");
        String channelName = name.toString();

        // Storage type 1 marks guaranteed events; every other value is sent volatile with no
        // transaction.
        boolean isGuaranteed = (ed.getStorageType() == 1);

        // The loggable channel name is only refreshed when logging is on; later log calls reuse
        // the last value.
        if (_messagingLogger.isLoggable()) {
            _loggableChannelName = channelName.replaceAll("::", "/");
            _messagingLogger.setAsset(_loggableChannelName);
            if (_messagingLogger.isLoggable()) _messagingLogger.logDebug(0, msgId, _alias.getName(), _loggableChannelName);
        }

        // Validation runs before any persist or send, so an invalid document never reaches the
        // queue or UM.
        validate(_name, msg);

        // Guaranteed events on an alias using the client side queue are never rejected as
        // unavailable; they are persisted when they cannot be sent.
        if (useCSQ && isGuaranteed) {
            try {
                ClientSideQueue csq = _alias.getOutboundCSQ();
                if( null == csq) {
                    throw new MessagingSubsystemException(MessagingBundle.NO_CSQ_FOUND,  _alias.getName());
                }else{
                    if (!_alias.isEnabled()) {
                        try {
                            csq.persist(ed, msg, msgId, pubId, tag);
                            if (_messagingLogger.isLoggable()) _messagingLogger.logInfo(3, msgId, _alias.getName(), _loggableChannelName);
                        } catch (Exception ex){
                            throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                        }
                    } else if (!csq.storeIsDrained()) { // If the store is not drained, put new events at the back of the queue
                        try {
                            csq.persist(ed, msg, msgId, pubId, tag);
                            if (_messagingLogger.isLoggable()) _messagingLogger.logInfo(4, msgId, _alias.getName(), _loggableChannelName);
                        } catch (Exception ex){
                            throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                        }
                    } else {
                        // csq is drained, attempt to send, on failure, persist
                        try {
                            send(_alias, channelName, isGuaranteed, ed.getTimeToLive(), msg, msgId, pubId, null, tag, publishOnSuccess, false);
                            if(_messagingLogger.isLoggable()) _messagingLogger.logInfo(1, msgId, _alias.getName(), _loggableChannelName);
                        }catch (ResourceUnavailableException rue) {
                            try {
                                csq.persist(ed, msg, msgId, pubId, tag);
                                if (_messagingLogger.isLoggable()) _messagingLogger.logInfo(5, msgId, _alias.getName(), _loggableChannelName);
                            } catch (Exception ex){
                                throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                            }
                        }catch (Exception ex) {
                            throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), ex.toString()});
                        }
                    }

                }
            } catch(MessagingSubsystemException mse){
                if (_messagingLogger.isLoggable())_messagingLogger.logInfo(6, msgId, _alias.getName(), _loggableChannelName);
                throw mse;
            }
        } else {
            try {
                if (!_alias.isEnabled()) throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_DISABLED,  _alias.getName());
                // Get publishWaitTime - from alias
                int publishWaitTime = _alias.getPublishWaitTime();
                // canSend may wait up to publishWaitTime for the connection before giving up.
                if (!_alias.canSend(publishWaitTime)) throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_NOT_CONNECTED,  _alias.getName());
                try {
                    send(_alias, channelName, isGuaranteed, ed.getTimeToLive(), msg, msgId, pubId, null, tag, publishOnSuccess, false);
                    if(_messagingLogger.isLoggable())_messagingLogger.logInfo(1, msgId, _alias.getName(), _loggableChannelName);
                } catch (ResourceUnavailableException rue) {
                    // A zero or negative wait time means a single attempt with no retry.
                    if (publishWaitTime <= 0) throw rue;
                    if (!_alias.canSend(publishWaitTime)) throw rue;
                    try {
                        send(_alias, channelName, isGuaranteed, ed.getTimeToLive(), msg, msgId, pubId, null, tag, publishOnSuccess, false);
                        if(_messagingLogger.isLoggable())_messagingLogger.logInfo(2, msgId, _alias.getName(), _loggableChannelName);
                    } catch (ResourceUnavailableException rue2) {
                        throw rue2;
                    } catch (Exception ex) {
                        throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), ex.toString()});
                    }
                } catch (Throwable t) {
                    throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), t.toString()});
                }
            } catch(MessagingSubsystemException mse){
                if(_messagingLogger.isLoggable())_messagingLogger.logInfo(6, msgId, _alias.getName(), _loggableChannelName);
                throw mse;
            }
        }
    }

    /**
     * Sends the given message to Universal Messaging.
     *
     * @param destId - destination listener for point to point message
     * @param msg - document to publish
     * @param msgId - messagId designator for diagnostics
     * @param tag - application tag to apply to the message sent to UM
     * @param publishOnSuccess - flag indicating if the event is handed to the PublishOnSuccessManager instead of being sent immediately
     *
     * @throws MessagingSubsystemException - thrown if there was an unexpected error while sending the
     *          message to UM
     * @throws ResourceUnavailableException - the UM alias or UM channel is unavailable to receive events at this time
     * @throws InvalidDocumentException - Indicates the input document failed validation.
     */
    public void deliverMessage(String destId, IData msg, String msgId, String tag, boolean publishOnSuccess) throws MessagingSubsystemException, ResourceUnavailableException, InvalidDocumentException {
        deliverMessage(destId, _ed, msg, msgId, _alias.getDefaultClientID(), tag, publishOnSuccess, _alias.useCSQ());
    }

    /**
     * Deliver a message to a single destination through Universal Messaging.
     *
     * @param destId - destination listener for point to point message
     * @param ed - EventDescription to use to publish this message
     * @param msg - document to publish
     * @param msgId - messagId designator for diagnostics
     * @param pubId - publisher id to apply to the message
     * @param tag - application tag to apply to the message sent to UM
     * @param publishOnSuccess - flag indicating if the event is handed to the PublishOnSuccessManager instead of being sent immediately
     * @param useCSQ - flag indicating if the alias's outbound ClientSideQueue should be used for guaranteed messages
     *
     * @throws MessagingSubsystemException - thrown if there was an unexpected error while sending the
     *          message to UM
     * @throws ResourceUnavailableException - the UM alias or UM channel is unavailable to receive events at this time
     * @throws InvalidDocumentException - Indicates the input document failed validation.
     */
    public void deliverMessage(String destId,
                               EventDescription ed,
                               IData msg,
                               String msgId,
                               String pubId,
                               String tag,
                               boolean publishOnSuccess,
                               boolean useCSQ) throws MessagingSubsystemException, ResourceUnavailableException, InvalidDocumentException {

        if (null == destId) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "destId");
        if (null == msg) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "message");

        if (msgId == null || msgId.length()<1) {
            IDataCursor msgCr = msg.getCursor();
            IData envelope = IDataUtil.getIData(msgCr, "_env");
            if(envelope!=null) {
                msgCr = envelope.getCursor();
                msgId = IDataUtil.getString(msgCr,"uuid");
            }
            msgCr.destroy();
            if(msgId==null || msgId.length()<1 || msgId.startsWith("wm:")) { // missing or wm: prefixed ids are regenerated
                msgId = UUID.generateFormattedMessageWithWMTag();
            }
        }

        // A null ed gives no channel name and is reported as a missing required parameter.
        Name name = (null == ed) ? null : ed.getBrokerEventTypeName();
        if (null == name) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "EventDescription: Channel Name");
        String channelName = name.toString();

        //use default values if no EventDescription available
        boolean isGuaranteed = false;
        int ttl = 0;

        if (null != ed) {
            isGuaranteed = (ed.getStorageType() == 1);
            ttl = ed.getTimeToLive();
        }

        validate(_name, msg);

        // Same queue rules as publishMessage, but the persisted record also carries destId so it
        // stays point to point.
        if (useCSQ && isGuaranteed) {
            ClientSideQueue csq = _alias.getOutboundCSQ();
            if (null == csq) {
                throw new MessagingSubsystemException(MessagingBundle.NO_CSQ_FOUND, _alias.getName());
            }else{
                if (!_alias.isEnabled()) {
                    try {
                        csq.persist(ed, msg, msgId, pubId, destId, tag);
                    } catch (Exception ex){
                        throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                    }
                } else if (!csq.storeIsDrained()) { // If the store is not drained, put new events at the back of the queue
                    try {
                        csq.persist(ed, msg, msgId, pubId, destId, tag);
                    } catch (Exception ex){
                        throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                    }
                } else {
                    try {
                        send(_alias, channelName, isGuaranteed, ttl, msg, msgId, pubId, destId, tag, publishOnSuccess,true);
                        if(_messagingLogger.isLoggable())_messagingLogger.logInfo(11, msgId, _alias.getName(), _loggableChannelName, new String[] {pubId, destId});
                    } catch (ResourceUnavailableException rue){
                        // channel unavailable for send, persist to store
                        try {
                            csq.persist(ed, msg, msgId, pubId, destId, tag);
                        } catch (Exception ex){
                            throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                        }
                    }catch (Exception ex) {
                        throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), ex.toString()});
                    }
                }
            }
        } else {
            if (!_alias.isEnabled()) throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_DISABLED,  _alias.getName());
            int publishWaitTime = _alias.getPublishWaitTime();
            if (!_alias.canSend(publishWaitTime)) throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_NOT_CONNECTED,  _alias.getName());
           
            try {
                send(_alias, channelName, isGuaranteed, ttl, msg, msgId, pubId, destId, tag, publishOnSuccess, true);
            } catch (ResourceUnavailableException rue) {
                if (publishWaitTime <= 0) throw rue;
                if (!_alias.canSend(publishWaitTime)) throw rue;
                try {
                    send(_alias, channelName, isGuaranteed, ttl, msg, msgId, pubId, destId, tag, publishOnSuccess, true);
                    if(_messagingLogger.isLoggable())_messagingLogger.logInfo(11, msgId, _alias.getName(), _loggableChannelName, new String[] {pubId, destId});
                } catch (ResourceUnavailableException rue2) {
                    throw rue2;
                } catch (Exception ex) {
                    throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), ex.toString()});
                }
            } catch (Throwable t) {
                throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), t.toString()});
            }
        }
    }

    /**
     * Delivers the given document to the request-reply channel "wm/is/" + destId.
     *
     * @param destId - client id targeted by this request-response return message
     * @param msg - document to publish
     * @param msgId- messagId designator for diagnostics
     * @param tag - application tag to apply to the message sent to UM
     * @param publishOnSuccess - flag indicating if the event is handed to the PublishOnSuccessManager instead of being sent immediately
     * @param replyDocumentName - nsName of reply document
     *
     * @throws MessagingSubsystemException - thrown if there was an unexpected error while sending the
     *          message to UM
     * @throws ResourceUnavailableException - the UM alias or UM channel is unavailable to receive events at this time
     * @throws InvalidDocumentException - Indicates the input document failed validation.
     */
    public void deliverMessageToRequestReplyChannel(String destId, IData msg, String msgId, String tag, boolean publishOnSuccess, NSName replyDocumentName) throws MessagingSubsystemException, ResourceUnavailableException, InvalidDocumentException {

        // Validation runs before the null checks, so a null message reaches the validator first
        // when a reply document name is given.
        validate(replyDocumentName, msg);
        if (null == destId) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "destId");
        if (null == msg) throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "message");

        // Reply channels are per-client and always volatile with no TTL, so the client side queue
        // is never used here.
        String channelName = "wm/is/"+destId;
        boolean isGuaranteed = false;
        int ttl = 0;

        if (!_alias.isEnabled()) throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_DISABLED,  _alias.getName());
        int publishWaitTime = _alias.getPublishWaitTime();
        if (!_alias.canSend(publishWaitTime)) throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_NOT_CONNECTED,  _alias.getName());

        if (_messagingLogger.isLoggable()) {
            _loggableChannelName = channelName.replaceAll("::", "/");
            _messagingLogger.setAsset(_loggableChannelName);
            if (_messagingLogger.isLoggable()) _messagingLogger.logDebug(20, msgId, _alias.getName(), _loggableChannelName, new String[] {tag});
        }

        try {
            send(_alias, channelName, isGuaranteed, ttl, msg, msgId, _alias.getDefaultClientID(), destId, tag, publishOnSuccess, false);
            if(_messagingLogger.isLoggable())_messagingLogger.logInfo(21, msgId, _alias.getName(), _loggableChannelName, new String[] {tag});
        } catch (ResourceUnavailableException rue) {
            if (publishWaitTime <= 0) throw rue;
            if (!_alias.canSend(publishWaitTime)) throw rue;
            try {

                send(_alias, channelName, isGuaranteed, ttl, msg, msgId, _alias.getDefaultClientID(), destId, tag, publishOnSuccess, false);
                if(_messagingLogger.isLoggable())_messagingLogger.logInfo(21, msgId, _alias.getName(), _loggableChannelName);
            } catch (ResourceUnavailableException rue2) {
                throw rue2;
            } catch (Exception ex) {
                throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), ex.toString()});
            }
        } catch (Throwable t) {
            if(_messagingLogger.isLoggable())_messagingLogger.logInfo(23, msgId, _alias.getName(), _loggableChannelName);
            throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_SEND, new String[] {_alias.getName(), t.toString()});
        }
    }

    /**
     * Encode the message into an event, set its attributes and either send it on the channel
     * or hand it to the PublishOnSuccessManager
     *
     * @throws MessagingSubsystemException - Error create the event from a nsName or channelName
     * @throws InvalidDocumentException      - Error while transforming the document into an event */
    protected void send(UMConnectionAlias alias,
                        String channelName,
                        boolean isGuaranteed,
                        int ttl,
                        IData msg,
                        String msgId,
                        String pubId,
                        String destId,
                        String tag,
                        boolean publishOnSuccess,
                        boolean deliverToDestId) throws MessagingSubsystemException, ResourceUnavailableException, InvalidDocumentException {
        MessageCoder coder;

        // A document type set on this producer takes precedence over looking one up from the
        // channel name.
        if (null != _name) {
            // first check to see if pubdoc is explicitly set, do not validate
            Namespace nameSpace = Namespace.current();
            NSRecord pubRecord = (NSRecord)nameSpace.getNode(_name);
            coder = MessageCoder.createMessageCoder(pubRecord);
        } else if ( null == alias ){
            // create a coder that does not use the channel name
            coder = MessageCoder.createMessageCoder();
        } else {
            NSRecord pubRecord = alias.channelNameToDocType( alias.formatChannelName(channelName));
            coder = MessageCoder.createMessageCoder(pubRecord);
        }

        nConsumeEvent evt = coder.encode(msg, msgId, pubId, destId,  tag);

        evt.setPersistant(isGuaranteed);
        // If a target destination exists, address the event to that subscriber
        if(deliverToDestId && destId!=null){
            
        	// destId values already containing "##" are taken as already in subscriber-name form
        	// and left unchanged.
        	if(!destId.contains("##")){ 
        		
        		/* default client ids map to the "##*" wildcard */
        		if(destId.endsWith(DEFAULT_CLIENT)){
        			// E.g. "abc_DefaultClient" becomes "abc##*", addressing every subscriber of
        			// that client prefix.
        			destId = destId.replace(DEFAULT_CLIENT, "##*");
        		}else{
        			/* escape "_" by doubling it and mark the first separator with "##" */
            		destId = destId.replaceAll("_", "__");
            		destId = destId.replaceFirst("__", "##");	
        		}
        	}
            
            JournalLogger.logDebugPlus(4, 998, 153, "Delivering Message to destId: "+destId.toLowerCase());
            try {
                // The subscriber name is matched in lower case, and any failure to set it is
                // ignored, so the event is still sent.
                evt.setSubscriberName(destId.toLowerCase().getBytes());
            } catch (Throwable e) {
            }

        }
        if (ttl > 0) {
            // E.g. a ttl of 30 seconds becomes 30000 ms; 0 or less leaves the event without a TTL.
            evt.setTTL(ttl * 1000); //TTL is set in seconds and converted to milliseconds
        }
        if (publishOnSuccess) {
            // Deferred events skip the session and channel lookup; the manager sends them later.
            PublishOnSuccessManager.getInstance().addEvent(evt, alias.getName(), channelName);
        } else {
            nSession session = alias.getProducerSession();
            // The channel is looked up through this producer's alias, while the session comes from
            // the alias argument.
            nChannel channel = _alias.lookupChannel(session, channelName);
            if (isGuaranteed)
                sendGuaranteed(channel, evt);
            else
                sendVolatile(channel, evt);
        }
    }

    /**
     * Performs XML Schema verification on the given message against the PublishedRecord.
     *
     * @param pubRecordName - NSName of the pubdoc to validate the document against
     * @param msg - document to publish
     */
    protected void validate(NSName pubRecordName, IData msg) throws InvalidDocumentException {

        if (null == pubRecordName) {
            // no pub doc to validate against, just give a pass
            return;
        } else if (_validateSetting.equals(Dispatcher.VALIDATION.NEVER)) {
            return;
        }

        Namespace nameSpace = Namespace.current();
        NSRecord pubRecord = (NSRecord)nameSpace.getNode(pubRecordName);
        if (null ==  pubRecord) {
            throw new InvalidDocumentException(DispatchExceptionBundle.class,
                    DispatchExceptionBundle.NO_PUBRECORD, "", pubRecordName.getFullName());
        }

        if (_validateSetting.equals(Dispatcher.VALIDATION.PER_DOC)) {
            // With per-document validation, only documents that request client validation are
            // checked.
            if (! pubRecord.isClientValidation()) return;
        }


        Validator validator = Validator.create(msg, pubRecord);
        validator.setNamespace(nameSpace);
        // Stops at the first error, so the exception reports a single problem.
        validator.setMaximumErrors(1);

        try {
            IData result = validator.validate();
            IDataCursor rdc = result.getCursor();
            if (rdc.first("isValid")) {
                if (! IDataUtil.getBoolean(rdc)) {
                    Object[] args = {pubRecordName, ValidationServiceImpl.formatResults(result)};
                    throw new InvalidDocumentException(DispatchExceptionBundle.class,
                            DispatchExceptionBundle.INVALID_DOCUMENT, "", args);
                }
            }
            // On an invalid document the exception is thrown before this, so the cursor is not
            // destroyed on that path.
            rdc.destroy();
        } catch (WMDocumentException e) {
            JournalLogger.logDebug(8, 98, e);
            throw new InvalidDocumentException(e);
        }
    }

    private void sendVolatile(nChannel channel, nConsumeEvent evt) throws MessagingSubsystemException, ResourceUnavailableException {
        try {
            channel.publish(evt);
        } catch (nSessionNotConnectedException e) {
            throw new ResourceUnavailableException(e);
        }catch (nSessionPausedException e) {
            throw new ResourceUnavailableException(e);
        }catch (nBaseClientException e) {
            throw new MessagingSubsystemException(e);
        }
    }

    private void sendGuaranteed(nChannel myChannel, nConsumeEvent evt) throws MessagingSubsystemException, ResourceUnavailableException {
        nTransaction tx  = null;
        nTransactionAttributes TXAttrib  = null;


        try {
            // Failing to build the transaction is treated as unavailability, so guaranteed callers
            // fall back to the queue.
            TXAttrib = new nTransactionAttributes(myChannel, txTimeout);
        }catch(nTransactionException e) {
            throw new ResourceUnavailableException(e);

        }

        tx = nTransactionFactory.create(TXAttrib);

        try {
            tx.publish(evt);
        }catch(nSessionNotConnectedException e) {
            throw new ResourceUnavailableException(e);
        }catch (nSessionPausedException e) {
            throw new ResourceUnavailableException(e);
        }catch (nBaseClientException e) {
            throw new MessagingSubsystemException(e);
        }

        // Publish alone does not deliver; the event is only stored once the commit succeeds.
        try {
                tx.commit();
        }catch(nSessionNotConnectedException e) {
            // Only disconnects and timeouts are retried; a paused session fails at once as
            // unavailable.
            if(txCommitRetryCount == 0){
               throw new ResourceUnavailableException(e);
            }else {
               commitRetry(tx,e);
            }
        }catch(nRequestTimedOutException e) {
            if(txCommitRetryCount == 0){
               throw new ResourceUnavailableException(e);
            }else {
               commitRetry(tx,e);
            }
        }catch (nSessionPausedException e) {
            throw new ResourceUnavailableException(e);
        }catch (nBaseClientException e) {
            throw new MessagingSubsystemException(e);
        }
    }


    /**
     * Sends all events in one transaction so they are committed together, with a fixed 1000 ms
     * timeout and no commit retry.
     */
    public  void sendBatch(String channelName, Vector<nConsumeEvent> vevents ) throws MessagingSubsystemException, ResourceUnavailableException {

        nSession session = _alias.getProducerSession();
        nChannel myChannel = _alias.lookupChannel(session, channelName);

        nTransaction tx = null;
        nTransactionAttributes TXAttrib = null;

        try {
            TXAttrib = new nTransactionAttributes(myChannel, 1000);
        } catch(nTransactionException e) {
            throw new ResourceUnavailableException(e);
        }

        tx = nTransactionFactory.create(TXAttrib);

        try {
            tx.publish(vevents);
        } catch(nSessionNotConnectedException e) {
            throw new ResourceUnavailableException(e);
        } catch (nSessionPausedException e) {
            throw new ResourceUnavailableException(e);
        } catch (nBaseClientException e) {
            throw new MessagingSubsystemException(e);
        }

        try {
            tx.commit();
        } catch(nSessionNotConnectedException e) {
            throw new ResourceUnavailableException(e);
        } catch(nRequestTimedOutException e) {
            throw new ResourceUnavailableException(e);
        } catch (nSessionPausedException e) {
            throw new ResourceUnavailableException(e);
        } catch (nBaseClientException e) {
            throw new MessagingSubsystemException(e);
        }
    }

    public void close() {

    }

    // Retries the commit once per client timeout until the transaction timeout is used up
    private void commitRetry(nTransaction tx, nBaseClientException bce)
               throws MessagingSubsystemException {

           boolean done = false;
           int timeout = txTimeout;
           // The first commit has already used one client wait, so the retry budget starts at
           // txTimeout minus one wait; e.g. 8000 - 2000 = 6000 allows three retries.
           int elapsedTime = timeout - clientTimeout;

           while (!done) {
               // Stops once less than a full client wait remains; with txCommitRetryCount N this
               // runs N times at most.
               if (elapsedTime >= clientTimeout) {
                   try {
                       // A commit that reported a timeout may still have completed on the server,
                       // so it is not committed a second time.
                       if(!tx.isCommitted()) {
                         tx.commit();
                       }
                       done = true;
                       break;
                   } catch (nSessionNotConnectedException e) {
                       JournalLogger.logDebug(109, 153, tx.getTXID(), e);
                   } catch (nRequestTimedOutException rte) {
                       JournalLogger.logDebug(109, 153, tx.getTXID(), rte);
                   } catch (nBaseClientException bce2) {
                       JournalLogger.logDebug(109, 153, tx.getTXID(), bce2);
                       throw new MessagingSubsystemException(bce2);
                   }
                 } else {
                     break;
                 }

                 elapsedTime -= clientTimeout;
            }
            // Budget used up without a confirmed commit: the original failure is reported as
            // unavailable, which lets callers using the client side queue persist the event.
            if (done == false) {
                throw new ResourceUnavailableException(bce);
            }
        }


    // Values below min become 0, values above max are capped at max
    private static int getIntegerInRange(int value, int min, int max){
        // Anything below min becomes 0 rather than min, so 0 keeps meaning "retries disabled".
        if(min>value) value=0;
        else if(value>max) value = max;
        return value;
    }
}
