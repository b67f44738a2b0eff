/*
 * Sends JMS messages on behalf of service callers, taking connection alias names, destinations and
 * header, properties and body data, and reporting back a header built from what was actually sent.
 * The public entry points check their parameters and reject unsupported combinations, such as the
 * client-side queue (CSQ) with a transacted alias. They then either store the message in the
 * alias's outbound CSQ or hand it to one of three send paths. A transacted send enlists a session
 * that is cached per alias in the current invoke state. An XA multisend runs in its own named
 * transaction, which is started and committed through the pub.art.transaction services and retried
 * on failure. A non-transacted send uses a pooled or new session and retries while the resource is
 * unavailable. Request/reply calls correlate the request and then wait for the reply through a
 * selector consumer or a handler exchange, or keep a reply context in the invoke state so a later
 * waitForReply call can collect it.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.jca.transactions.ISARTTransactionBridge;
import com.wm.app.b2b.server.jca.transactions.TransactionImpl;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JMSUtil;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.MultisendResourceUnavailableException;
import com.wm.app.b2b.server.jms.RequestReplyHandler;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.ServiceCompletionJMSListener;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.app.b2b.server.jms.TransactedSessionMap;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumer;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Every member is static, and the only shared state is the static fields below, which are used by
 * all threads that send through this class.
 */
public class ProducerFacade {

    /**
     * Selects a single test pause point for debugDelay. PRE_PREPARE is checked just before the
     * producer sends in the transacted and self-transacted paths. PRE_COMMIT is checked after the
     * send and before the commit. NONE means no pause.
     */
    public static enum DelayType {
        NONE, PRE_COMMIT, PRE_PREPARE;
    };

    
    /**
     * Is true unless watt.server.jms.guaranteedMultisend.alwaysUseTxLogging is set to true. While
     * it is true, a multisend transaction whose alias transaction type is not 2 has XA logging
     * turned off in createtAndEnlistTransactedSession.
     */
    private static final boolean _decideLoggingRequired =
        !Config.getBooleanProperty(false, "watt.server.jms.guaranteedMultisend.alwaysUseTxLogging");
    /**
     * Read once when the class loads. The clock value keeps multisend transaction names from one
     * run apart from the names of another run, because the counter txid starts again at zero each
     * time. A name looks like "multisend-<millis>-<alias>-tx1".
     */
    private static final String txPrefix = "multisend-"+System.currentTimeMillis()+"-";
    /**
     * Fetched once when the class initialises. Every lookup of an alias by name goes through it,
     * so the JMS subsystem must already exist when this class is first used.
     */
    private static final RuntimeConfiguration _rt = JMSSubsystem.getInstance().getRuntimeConfiguration();
    private static final ISARTTransactionBridge _isArtBridge = ISARTTransactionBridge.getInstance();
    /**
     * Converts reply messages to IData in sendAndWait and waitForReply. The false flag is passed
     * the same way in both places.
     */
    private static final DefaultMessageCoder _decoder = new DefaultMessageCoder();

    /**
     * Changed only inside the synchronized getTxid, which pre-increments it, so the first
     * transaction name ends in "-tx1" and no two names in one run share a number.
     */
    private static long txid = 0;
    /**
     * Source of the "wm_tag" correlation values for reply-handler exchanges. getAndIncrement makes
     * the first tag 0, then 1, and so on across all aliases.
     */
    private static AtomicLong _tag = new AtomicLong();
    /**
     * Set by setDebugDelay and cleared by debugDelay after one pause. It is shared by all threads.
     */
    private static DelayType _delayType = DelayType.NONE;

    
    /**
     * getSession returns the invoke state's transacted session for the alias if there is one, and
     * otherwise a new CLIENT_ACKNOWLEDGE session. Only a session created here is closed. The
     * transacted one stays open because it belongs to the session map and to the running
     * transaction.
     */
    public static TextMessage createTextMessage(String aliasName) throws JMSException, JMSSubsystemException {
        Session session = getSession(aliasName);
        TextMessage textMessage = session.createTextMessage();
        if (!(session instanceof TransactedSession))
            session.close();
        return textMessage;
    }

    /**
     * Same session handling as createTextMessage, producing an ObjectMessage.
     */
    public static ObjectMessage createObjectMessage(String aliasName) throws JMSException, JMSSubsystemException {
        Session session = getSession(aliasName);
        ObjectMessage objectMessage = session.createObjectMessage();
        if (!(session instanceof TransactedSession))
            session.close();
        return objectMessage;
    }

    /**
     * Same session handling as createTextMessage, producing a StreamMessage.
     */
    public static StreamMessage createStreamMessage(String aliasName) throws JMSException, JMSSubsystemException, ResourceUnavailableException{
        Session session = getSession(aliasName);
        StreamMessage streamMessage = session.createStreamMessage();
        if (!(session instanceof TransactedSession))
            session.close();
        return streamMessage;
    }

    /**
     * Same session handling as createTextMessage, producing a MapMessage.
     */
    public static MapMessage createMapMessage(String aliasName) throws JMSException, JMSSubsystemException {
        Session session = getSession(aliasName);
        MapMessage mapMessage = session.createMapMessage();
        if (!(session instanceof TransactedSession))
            session.close();
        return mapMessage;
    }

    /**
     * Same session handling as createTextMessage, producing a BytesMessage.
     */
    public static BytesMessage createBytesMessage(String aliasName) throws JMSException, JMSSubsystemException {
        Session session = getSession(aliasName);
        BytesMessage byteMessage = session.createBytesMessage();
        if (!(session instanceof TransactedSession))
            session.close();
        return byteMessage;
    }


    /**
     * Sends several messages in one call. Nothing is returned; each entry of messages has its
     * "header" replaced and its "properties" written back in place after the send or the CSQ
     * store.
     */
    public static void sendBatch(
        String aliasName,
        String destinationName,
        int destinationType,
        IData[] messages,
        int deliveryMode,
        int priority,
        long timeToLive,
        boolean useCSQ )
    throws JMSSubsystemException {

        // Validate parameters
        if(aliasName == null || aliasName.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionAlias");

        if(destinationName == null || destinationName.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");

        // Stays null whenever the batch is stored in the CSQ instead of being sent. The header
        // loop below then falls back to header defaults.
        Message output[] = null;
        ConnectionAlias alias = ProducerFacade._rt.getConnectionAlias(aliasName);
        
        // The checks run in this order. CSQ with a transacted alias is rejected first. Next, any
        // XA or BE multisend alias is rejected for batches whether or not the CSQ is requested.
        if(useCSQ && alias.isTransacted()) {
            throw new JMSSubsystemException(JMSBundle.TRANSACTIONS_UNSUPPORTED_WITH_CSQ);
        }
        else if(alias.isXAMultisend() || alias.isBEMultisend()){
            throw new JMSSubsystemException(JMSBundle.SEND_BATCH_NOT_SUPPORTED_WITH_MULTISEND);
        }
        else if(useCSQ) {
            ClientSideQueue csq = alias.getOutboundCSQ();
            if (csq == null) {
                throw new JMSSubsystemException(JMSBundle.NO_CSQ_FOUND, aliasName);
            }

            // While earlier messages are still waiting in the store, the new batch is stored
            // behind them instead of being sent ahead of them. A direct send is tried only once
            // the store reports it is drained.
            if (!csq.storeIsDrained()) {
                try {
                    csq.persistBatch(
                        destinationName,
                        destinationType,
                        messages,
                        deliveryMode,
                        priority,
                        timeToLive,
                        null,
                        0);
                } catch (Exception ex) {
                    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                }
            } else {
                try {
                    output = sendBatch(
                        alias,
                        destinationName,
                        destinationType,
                        messages,
                        deliveryMode,
                        priority,
                        timeToLive);
                } catch (SendingUnavailableException sue){
                    try {
                        csq.persistBatch(
                            destinationName,
                            destinationType,
                            messages,
                            deliveryMode,
                            priority,
                            timeToLive,
                            null,
                            0);
                    } catch (Exception ex) {
                        throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                    }
                } catch (ResourceUnavailableException rue){
                    try {
                        csq.persistBatch(
                            destinationName,
                            destinationType,
                            messages,
                            deliveryMode,
                            priority,
                            timeToLive,
                            null,
                            0);
                    } catch (Exception ex) {
                        throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                    }
                } catch (Exception ex) {
                    throw new JMSSubsystemException(
                        JMSBundle.UNABLE_TO_SEND, new String[] {alias.getName(), ex.toString()});
                }
            }
        }
        else {
            // Without the CSQ there is no fallback. ResourceUnavailableException is rethrown as is
            // so callers can tell unavailability apart, and every other exception is wrapped as
            // UNABLE_TO_SEND.
            try {
                output = sendBatch(
                    alias,
                    destinationName,
                    destinationType,
                    messages,
                    deliveryMode,
                    priority,
                    timeToLive);
            } catch ( ResourceUnavailableException rue ) {
                throw rue;
            } catch (Exception ex) {
                throw new JMSSubsystemException(
                    JMSBundle.UNABLE_TO_SEND, new String[] {alias.getName(), ex.toString()});
            }
        }
        
        // Each returned Message is paired with its request only when output has exactly one entry
        // per request. Otherwise, for example when three messages went to the CSQ and output is
        // null, every entry gets a default header with a null JMSMessageID and a JMSTimestamp of
        // 0.
        for (int i = 0; i < messages.length; i++) {
            IData header = null;
            IData properties = null;
            if (messages[i] != null) {
                IDataCursor msgCr = messages[i].getCursor();
                header = IDataUtil.getIData(msgCr, "header");
                properties = IDataUtil.getIData(msgCr, "properties");
                msgCr.destroy();
            }
            // Use properties to pass in WMClusterNodes to producer
            if (properties == null) {
                // Creating an empty map here gives updateHeader somewhere to copy
                // JMS_WMClusterNodes into. The map is then written back even if the caller
                // supplied none.
                properties = IDataFactory.create();
            }
            Message tempOut = null;
            if (output != null && output.length == messages.length) {
                tempOut = output[i];
            }
            IData newHeader = updateHeader(header, properties, tempOut);
            // A null entry in messages still passes through updateHeader, but nothing is written
            // back for it.
            if (messages[i] != null) {
                IDataCursor msgCr = messages[i].getCursor();
                IDataUtil.put(msgCr, "header", newHeader);
                IDataUtil.put(msgCr, "properties", properties);
                msgCr.destroy();
            }
        }
    }


    /**
     * Single-message counterpart of the public sendBatch. It returns the header that updateHeader
     * builds from the sent message, or from the request header when the message was stored in the
     * CSQ.
     */
    public static IData send(
        String aliasName,
        String destinationName,
        int destinationType,
        IData header,
        IData properties,
        IData body,
        boolean useCSQ ) 
    throws JMSSubsystemException {

        // Validate parameters
        if(aliasName == null || aliasName.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionAlias");

        if(destinationName == null || destinationName.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");
        
        Message message = null;
        
        // Lookup connectionAlias
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);
        // The CSQ is refused for transacted aliases and for XA multisend aliases. Unlike the batch
        // method, a BE multisend alias with the CSQ passes this check.
        if(useCSQ) {
            if (alias.isTransacted()) {
                throw new JMSSubsystemException(JMSBundle.TRANSACTIONS_UNSUPPORTED_WITH_CSQ);
            }
            else if(alias.isXAMultisend()){
                throw new JMSSubsystemException(JMSBundle.GUARANTEED_MULTISEND_UNSUPPORTED_WITH_CSQ);
            }
        }
        
        // For an alias where isNirvana holds and the static flag _generateJMSMessageIDByClient is
        // set, a client-generated ID goes into the header before the send or the store. A message
        // stored in the CSQ therefore carries it too. Because header is reassigned here, a header
        // created for a null input flows on to every step below.
        if (alias.isNirvana()) {
            if (ConnectionAlias._generateJMSMessageIDByClient) {
                String jmsMessageID = UUID.generateFormattedMessage();
                if (header == null) {
                    header = IDataFactory.create();
                }
                IDataUtil.put(header.getCursor(), "JMSMessageID", jmsMessageID);
            }
        }

        if(useCSQ){
            ClientSideQueue csq = alias.getOutboundCSQ();
            if(csq==null){
                throw new JMSSubsystemException(JMSBundle.NO_CSQ_FOUND, aliasName);
            }

            // Same store-first rule as in sendBatch: a direct send is tried only once the CSQ
            // reports it is drained.
            if(!csq.storeIsDrained()){
                try{
                    csq.persist(
                        destinationName,
                        destinationType,
                        header,
                        properties,
                        body);
                } catch (Exception ex) {
                    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                }
            }
            else {
                try {
                    message = send(
                                    alias,
                                    destinationName,
                                    destinationType,
                                    header,
                                    properties,
                                    body);
                } catch (SendingUnavailableException sue){
                    try{
                        csq.persist(
                            destinationName,
                            destinationType,
                            header,
                            properties,
                            body);
                    } catch (Exception ex) {
                        throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                    }
                } catch (ResourceUnavailableException rue){
                    try{
                        csq.persist(
                            destinationName,
                            destinationType,
                            header,
                            properties,
                            body);
                    } catch (Exception ex) {
                        throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                    }
                } catch (Exception ex) {
                    throw new JMSSubsystemException(
                        JMSBundle.UNABLE_TO_SEND,
                        new String[] {alias.getName(), ex.toString()});
                }
            }
        }
        else {
            try {
                // Without the CSQ, ResourceUnavailableException passes through unchanged and every
                // other failure becomes UNABLE_TO_SEND.
                message = send(
                    alias,
                    destinationName,
                    destinationType,
                    header,
                    properties,
                    body);
            } catch ( ResourceUnavailableException rue ) {
                throw rue;
            } catch (Exception ex) {
                throw new JMSSubsystemException(
                    JMSBundle.UNABLE_TO_SEND,
                    new String[] {alias.getName(), ex.toString()});
            }
        }

        IData newHeader = updateHeader(header, properties, message);

        return newHeader;
    }


    /**
     * Streams a large message from inputStream using a WmProducer. Transacted aliases are refused.
     * The stream belongs to this method once called: it is closed on success and on failure, so
     * the caller must not reuse it.
     */
    public static void sendLargeMessageStream(
        String aliasName,
        String destinationName,
        int destinationType,
        String durableSubscriberName,
        boolean noLocal,
        InputStream inputStream ) 
    throws JMSSubsystemException {

        // Validate parameters
        if(aliasName == null || aliasName.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionAlias");

        if(destinationName == null || destinationName.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");

        if (inputStream == null) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "inputStream");
        }

        // Lookup connectionAlias
        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);
        
        // large message streaming is not supported with transactions
        if (alias.isTransacted()) {
            throw new JMSSubsystemException(JMSBundle.WM_NO_TX_FOR_LMS);
        }

        // Declared outside the try so the finally block can close it. A fresh CLIENT_ACKNOWLEDGE
        // session is used for every stream, and pooled sessions are never used here.
        Session session = null;
        try {

            // create non-transacted session
            session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.CLIENT_ACKNOWLEDGE);

            // get destination
            Destination destination = alias.getDestination(destinationName, destinationType);

            // construct a WmProducer
            WmProducer producer = new WmProducer(alias, destination, session);

            // send inputstream
            producer.send(inputStream, destination);

        } catch (JMSSubsystemException jmsse) {
            // JMSSubsystemException is rethrown unchanged. Anything else, including JMSException
            // from the session or producer, is wrapped in a new JMSSubsystemException.
            throw jmsse;
        }  catch (Exception ex) {
            throw new JMSSubsystemException(ex);
        } finally {
            // Errors while closing are swallowed, so a close failure never hides the outcome of
            // the send.
            if (session != null) {
                try {
                    session.close();
                }
                catch (JMSException e) {}
            }
            try {
                inputStream.close();
            }
            catch (IOException e) {}
        }

    }


    /**
     * The tag is unique within the JVM, not per alias. Its string form is used as the correlation
     * ID of a reply-handler exchange.
     */
    private static long getTag() {
        return _tag.getAndIncrement();
    }


    /**
     * Sends a request and optionally waits for its reply. A positive waitTime is refused with the
     * CSQ or with a transacted alias. With waitTime at or below zero, nothing is received and a
     * reply context is saved for a later waitForReply.
     */
    public static IData sendAndWait(String aliasName,
        String destinationName,
        int destinationType,
        String destinationNameReplyTo,
        int destinationTypeReplyTo,
        long waitTime,
        IData header,
        IData properties,
        IData body,
        boolean useCSQ)
        throws JMSSubsystemException {

        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);
        IData replyData = null;
        String correlationID = null;
        Destination replyTo = null;
        RequestReplyHandler.RequestReplyExchange exchange = null;
        Message replyMessage = null;

        if (useCSQ && waitTime > 0) {
            throw new JMSSubsystemException(JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ);
        }

        if (alias.isTransacted() && waitTime > 0) {
            throw new JMSSubsystemException(JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_TRANSACTION);
        }

        // Without a reply destination, tag the request and register an exchange with the alias' reply handler
        if ((destinationNameReplyTo == null || destinationNameReplyTo.length() < 1)
            && alias.isEnabled() && waitTime > 0
            && alias.getAllowReplyToConsumer()
            && alias.isTempQueueCreateAllowed()) { 
            // Properties are created if missing so the wm_tag travels with the request. The
            // exchange is registered before sending, so the handler already knows the tag by the
            // time any reply can arrive.
            if (properties == null) {
                properties = IDataFactory.create();
            }
            IDataCursor ic = properties.getCursor();
            // The first such call uses correlation ID "0", the next one "1".
            correlationID = String.valueOf(getTag());
            IDataUtil.put(ic, "wm_tag", correlationID);
            RequestReplyHandler requestReplyHandler = alias.getRequestReplyHandler();
            exchange = requestReplyHandler.createRequestReplyExchange(correlationID, waitTime);
        }
        // Returns null when the request was stored in the CSQ. In that case no reply is awaited
        // and no reply context is saved.
        Message requestMessage = sendRequest(
            alias,
            destinationName,
            destinationType,
            destinationNameReplyTo,
            destinationTypeReplyTo,
            header,
            properties,
            body,
            useCSQ);

        if (requestMessage != null) {
            if (exchange != null) {
                // The handler exchange does the waiting, so no selector consumer is created on
                // this path.
                replyMessage = exchange.waitForReply();
            }
            else {
                // The reply destination is taken from the sent message. The correlation value
                // prefers the "uuid" string property and falls back to the JMSMessageID.
                // receiveReply later selects the reply whose JMSCorrelationID equals this value.
                try {
                    replyTo = requestMessage.getJMSReplyTo();
                    correlationID = requestMessage.getStringProperty("uuid");
                    if (correlationID == null || correlationID.length() < 1) {
                        correlationID = requestMessage.getJMSMessageID();
                    }
                } catch (JMSException jmse) {
                    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RECEIVE_REPLY_NO_ID, jmse.toString());
                }

                if (waitTime > 0) {
                    try{
                        replyMessage = receiveReply(alias, replyTo, waitTime, correlationID);
                    }catch(JMSException jmse){
                        throw new JMSSubsystemException(
                            JMSBundle.UNABLE_TO_RECEIVE_REPLY,
                            JMSUtil.jmsExceptionToString(jmse));
                    }
                }
            }
        }

        // A reply is decoded into IData. If none arrives within a positive waitTime, nothing is
        // saved and the result simply lacks JMSReplyMessage.
        if (replyMessage != null){
            replyData = _decoder.fromMessage(replyMessage, false).getIData();

        } else if (requestMessage != null && waitTime <= 0 ) {
            // keep the reply context for a later waitForReply call
            Session session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
            // A new AUTO_ACKNOWLEDGE session is kept open inside the context, keyed by correlation
            // ID in the invoke state's map. waitForReply in the same invocation finds it there by
            // that ID.
            ReplyContext waitForReplyContex = new ReplyContext(alias, session, replyTo, correlationID);
            JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
            WaitForReplyContextMap waitForReplyContextMap = jmsState.getWaitForReplyContextMap();
            waitForReplyContextMap.put(correlationID, waitForReplyContex);
        }

        // "returnedHeader" is always present. "JMSReplyMessage" is added only when a reply was
        // received and decoded.
        IData data = IDataFactory.create();
        IDataCursor dataCr = data.getCursor();
        IDataUtil.put(dataCr, "returnedHeader", updateHeader(header, properties, requestMessage));
        if(replyData != null){
            IDataUtil.put(dataCr, "JMSReplyMessage", replyData);
        }
        dataCr.destroy();
        return data;
    }



    /**
     * SOAP variant of sendAndWait. There is no reply-handler exchange. Correlation prefers the
     * request's JMSCorrelationID over its JMSMessageID, and the reply is returned as the raw
     * Message under "replyMessage", without decoding. No reply context is saved when waitTime is
     * at or below zero.
     */
    public static IData sendAndWaitSOAP(String aliasName,
        String destinationName,
        int destinationType,
        String destinationNameReplyTo,
        int destinationTypeReplyTo,
        long waitTime,
        IData header,
        IData properties,
        IData body,
        boolean useCSQ)
        throws JMSSubsystemException {

        ConnectionAlias alias = _rt.getConnectionAlias(aliasName);
        
        if (useCSQ && waitTime > 0) {
            throw new JMSSubsystemException(JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ);
        }

        if (alias.isTransacted() && waitTime > 0) {
            throw new JMSSubsystemException(JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_TRANSACTION);
        }
        
        Message requestMessage = sendRequest(
            alias,
            destinationName,
            destinationType,
            destinationNameReplyTo,
            destinationTypeReplyTo,
            header,
            properties,
            body,
            useCSQ);

        String correlationID = null;
        Destination replyTo = null;
        if (requestMessage != null) {
            try {
                replyTo = requestMessage.getJMSReplyTo();
                correlationID = requestMessage.getJMSCorrelationID();
                if (correlationID == null || correlationID.length() < 1) {
                    correlationID = requestMessage.getJMSMessageID();
                }
            } catch(JMSException jmse) {
                throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RECEIVE_REPLY_NO_ID, jmse.toString());
            }
        }
        
        // Receive response from JMS Provider
        Message replyMessage = null;
        // Receiving happens only for a positive waitTime, using a short-lived session created by
        // receiveReply.
        if (waitTime > 0) {
            try{
                replyMessage = receiveReply(alias, replyTo, waitTime, correlationID);
            }catch(JMSException jmse){
                throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RECEIVE_REPLY, JMSUtil.jmsExceptionToString(jmse));
            }
        }
   
        // Update output
        IData data = IDataFactory.create();
        IDataCursor dataCr = data.getCursor();
        IDataUtil.put(dataCr, "returnedHeader", updateHeader(header, properties, requestMessage));
        if(replyMessage != null){
            IDataUtil.put(dataCr, "replyMessage", replyMessage);
        }
        dataCr.destroy();
        return data;

    }


    /**
     * Common send step for both request/reply entry points. It adds the reply destination to the
     * header and sends, or stores the request with its reply destination name and type in the CSQ.
     */
    private static Message sendRequest(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        String destinationNameReplyTo,
        int destinationTypeReplyTo,
        IData header,
        IData properties,
        IData body,
        boolean useCSQ)
        throws JMSSubsystemException {

        Message message = null;
        // Validate parameters
        if(destinationName == null || destinationName.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");

        if(useCSQ){
            if (alias.isTransacted()) {
                throw new JMSSubsystemException(JMSBundle.TRANSACTIONS_UNSUPPORTED_WITH_CSQ);
            }
            // If using the CSQ, the JMSReplyTo Destination must be user-supplied, not the temp Queue.
            if (destinationNameReplyTo == null || destinationNameReplyTo.length() < 1)
                throw new JMSSubsystemException(JMSBundle.TEMP_QUEUE_UNSUPPORTED_WITH_CSQ);
        }

        // The header must exist before addReplyToDestinationToHeader runs. That method would
        // otherwise put replyTo into a map of its own, and the send below would go out without it.
        if(header == null) {
            header = IDataFactory.create();
        }

        // Send request to JMS Provider
        if(useCSQ){
            ClientSideQueue csq = alias.getOutboundCSQ();
            if(csq==null){
                throw new JMSSubsystemException(JMSBundle.NO_CSQ_FOUND, alias.getName());
            }

            // When the store is not drained, the reply destination name and type are stored with
            // the message, and no Destination object is added to the header.
            if(!csq.storeIsDrained()){
                try {
                    csq.persist(
                        destinationName,
                        destinationType,
                        header,
                        properties,
                        body,
                        destinationNameReplyTo,
                        destinationTypeReplyTo);
                } catch (Exception ex) {
                    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                }
            }
            else {
                try {
                    // Resolving the reply destination inside the try means that its
                    // JMSSubsystemException, such as TEMP_Q_CREATE_OPT_RESET, is reported through
                    // the generic UNABLE_TO_SEND wrapper. If the send then falls back to the
                    // store, the stored header already contains replyTo.
                    addReplyToDestinationToHeader(alias, header, destinationNameReplyTo, destinationTypeReplyTo);

                    message = send(
                        alias,
                        destinationName,
                        destinationType,
                        header,
                        properties,
                        body);
                } catch (SendingUnavailableException sue){
                    try {
                        csq.persist(
                            destinationName,
                            destinationType,
                            header,
                            properties,
                            body,
                            destinationNameReplyTo,
                            destinationTypeReplyTo);
                    } catch (Exception ex) {
                        throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                    }
                } catch (ResourceUnavailableException rue) {
                    try {
                        csq.persist(
                            destinationName,
                            destinationType,
                            header,
                            properties,
                            body,
                            destinationNameReplyTo,
                            destinationTypeReplyTo);
                    } catch (Exception ex) {
                        throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                    }
                }catch (Exception ex) {
                    throw new JMSSubsystemException(
                            JMSBundle.UNABLE_TO_SEND,
                            new String[] {alias.getName(), ex.toString()});
                }
            }
        }
        else {
            try {
                // Same header preparation as the CSQ path. Apart from
                // ResourceUnavailableException, every failure, including one from resolving the
                // reply destination, is wrapped as UNABLE_TO_SEND.
                addReplyToDestinationToHeader(alias, header, destinationNameReplyTo, destinationTypeReplyTo);

                message = send(
                     alias,
                     destinationName,
                     destinationType,
                     header,
                     properties,
                     body);
            } catch ( ResourceUnavailableException rue ) {
                throw rue;
            } catch (Exception ex) {
                throw new JMSSubsystemException(
                    JMSBundle.UNABLE_TO_SEND,
                    new String[] {alias.getName(), ex.toString()});
            }
        }
        return message;
    }


    /**
     * Chooses the reply destination in this order: a named destination resolved through the alias,
     * then the alias's temporary queue if temporary queue creation is allowed, otherwise an error.
     * The Destination object is stored under "replyTo".
     */
    private static void addReplyToDestinationToHeader(
            ConnectionAlias alias,
            IData header,
            String destinationNameReplyTo,
            int destinationTypeReplyTo)
            throws JMSSubsystemException {

            Destination replyTo = null;
            if (destinationNameReplyTo != null && destinationNameReplyTo.length() > 0) {
                replyTo = alias.getDestination(destinationNameReplyTo, destinationTypeReplyTo);
            } else if (!alias.isTempQueueCreateAllowed()) {
                throw new JMSSubsystemException(JMSBundle.TEMP_Q_CREATE_OPT_RESET);
            } else {
                replyTo = alias.getTemporaryQueue();
                if (replyTo == null) {
                    throw new JMSSubsystemException(JMSBundle.CANNOT_USE_TEMP_QUEUE);
                }
            }
            // The only caller, sendRequest, always passes a non-null header, so the put below
            // reaches the caller's map.
            if (header == null) {
                header = IDataFactory.create();
            }
            IDataCursor headerCr = header.getCursor();
            IDataUtil.put(headerCr, "replyTo", replyTo);
            headerCr.destroy();
    }


    /**
     * Replies to a message received by a trigger, using the ReplyContext held in the current
     * invoke state. Any "correlationID" already in the header is overwritten with the context's
     * value. The context's session is borrowed, and only the message producer is closed
     * afterwards.
     */
    public static IData sendReplyFromTrigger(IData header, IData properties, IData body)
        throws JMSException, JMSSubsystemException {
        JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
        ReplyContext replyContext = jmsState.getReplyContext();
        if (replyContext == null) {
            throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR,
                "[ProducerFacade#sendReply] No ReplyContext found.");
        }

        if (header == null) {
            header = IDataFactory.create();
        }
        IDataCursor headerCr = header.getCursor();
        IDataUtil.put(headerCr, "correlationID", replyContext.getCorrelationID());
        headerCr.destroy();

        ConnectionAlias alias = replyContext.getConnectionAlias();
        Producer producer = new Producer(alias, replyContext.getDestination(), replyContext.getSession());
        InitialContext context = null;
        try {
            // The JNDI context is opened only for aliases where isWeblogicJNDISecured holds. It
            // stays open during the send and is closed in the finally block.
            if (alias.isWeblogicJNDISecured()) {
                context = ((JNDIConnectionAlias)alias).initJNDIContext();
            }
            Message message = producer.send(header, properties, body);
            return updateHeader(header, properties, message);
        } finally {
            closeJNDIContext(context);
            if (producer != null) {
                producer.closeMessageProducerOnly();
            }
        }
    }


    /**
     * Replies from an on-demand consumer. The correlation ID is the original message's
     * JMSMessageID, and the reply goes to that message's JMSReplyTo. The consumer's session is
     * reused and left open; only the message producer is closed.
     */
    public static IData sendReplyFromOnDemandConsumer(IData header, IData properties, IData body,
        OnDemandConsumer consumer, Message originalMessage) throws JMSException, JMSSubsystemException {

        if (header == null) {
            header = IDataFactory.create();
        }
        IDataCursor headerCr = header.getCursor();
        IDataUtil.put(headerCr, "correlationID", originalMessage.getJMSMessageID());
        headerCr.destroy();

        ConnectionAlias alias = consumer.getConnectionAlias();
        Producer producer = new Producer(alias, originalMessage.getJMSReplyTo(), consumer.getSession());
        InitialContext context = null;
        try {
            if (alias.isWeblogicJNDISecured()) {
                context = ((JNDIConnectionAlias)alias).initJNDIContext();
            }
            Message message = producer.send(header, properties, body);
            return updateHeader(header, properties, message);
        } finally {
            closeJNDIContext(context);
            if (producer != null) {
                producer.closeMessageProducerOnly();
            }
        }
    }


    /**
     * Collects a reply for a request that sendAndWait sent earlier in this invocation with
     * waitTime at or below zero. It uses that request's saved session and reply destination. A
     * waitTime of 0 blocks until a reply arrives, because JMS receive(0) has no timeout.
     */
    public static IData waitForReply(String correlationID, long waitTime)
        throws JMSSubsystemException {

        // Validate parameters
        if (correlationID == null || correlationID.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "correlationID");
        }

        IData replyData = null;
        try{
            JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
            WaitForReplyContextMap waitForReplyContextMap = jmsState.getWaitForReplyContextMap();

            ReplyContext waitForReplyContex = null;
            if (waitForReplyContextMap != null) {
                waitForReplyContex = waitForReplyContextMap.get(correlationID);
            }
            // Covers both a missing map and an unknown correlation ID.
            if (waitForReplyContex == null) {
                throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR,
                    "[ProducerFacade#waitForReply] No WaitForReplyContext found.");
            }
            Message replyMessage = receiveReply(
                waitForReplyContex.getSession(),
                waitForReplyContex.getDestination(),
                waitTime,
                correlationID,
                waitForReplyContex.getConnectionAlias());
            if (replyMessage != null){
                replyData = _decoder.fromMessage(replyMessage, false).getIData();
            }
        } catch(JMSSubsystemException jmse){
            throw jmse;
        } catch (Exception ex) {
            throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RECEIVE_REPLY, ex.toString());
        }

        // A timeout returns null, not an empty IData, so callers must check for null before
        // reading JMSReplyMessage.
        if (replyData == null) {
            return null;
        }
        IData data = IDataFactory.create();
        IDataCursor dataCr = data.getCursor();
        IDataUtil.put(dataCr, "JMSReplyMessage", replyData);
        dataCr.destroy();
        return data;
    }


    /**
     * Chooses between the two batch paths based on the alias alone. Multisend aliases never reach
     * this method, because the public sendBatch refuses them.
     */
    private static Message[] sendBatch(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData[] messages,
        int deliveryMode,
        int priority,
        long timeToLive)
    throws Exception {
        Message output[];
        if (alias.isTransacted()){
            output = sendBatchTransacted(
                alias,
                destinationName,
                destinationType,
                messages,
                deliveryMode,
                priority,
                timeToLive);
        } else {
            output = sendBatchNonTransacted(
                alias,
                destinationName,
                destinationType,
                messages,
                deliveryMode,
                priority,
                timeToLive);
        }
        return output;
    }

    
    /**
     * The session comes from createtAndEnlistTransactedSession in shared mode, so it is enlisted
     * in the current transaction and cached in the invoke state. Neither the session nor the
     * producer is closed here. wmClusterNodes is always null and no destination is passed, so
     * neither a policy-override session nor a pooled context is used.
     */
    private static Message[] sendBatchTransacted(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData[] messages,
        int deliveryMode,
        int priority,
        long timeToLive)
    throws Exception {
        Message output[] = null;
        String wmClusterNodes=null;
        TransactedSession txSession = createtAndEnlistTransactedSession(alias, false, wmClusterNodes, null);

        // The alias is looked up again by name in the runtime configuration to resolve the
        // destination.
        Destination destination = _rt.getConnectionAlias(alias.getName()).getDestination(destinationName, destinationType);
        
        Producer producer = new Producer(alias, destination, txSession);
        output = producer.sendBatch(messages, deliveryMode, priority, timeToLive);
        return output;
    }
    
    
    /**
     * Sends one message by one of three paths: a transacted alias enlists in the running
     * transaction, an XA multisend alias runs its own committed transaction, and any other alias
     * sends directly with producer retries.
     */
    private static Message send(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData header,
        IData properties,
        IData body) 
    throws Exception {
        Message output = null;
        if (alias.isTransacted()) {
            output = sendTransacted(
                alias,
                destinationName,
                destinationType,
                header,
                properties,
                body);
        } else if (alias.isXAMultisend()){
            // When multisend is configured but not available, the call fails at once with no retry
            // and no fallback.
            if (!alias.isXAMultisendAvailable()) {
                throw new MultisendResourceUnavailableException(JMSBundle.GUARANTEED_MULTISEND_UNAVAILABLE);
            }
            else {
                output = sendSelfTransacted(
                    alias,
                    destinationName,
                    destinationType,
                    header,
                    properties,
                    body,
                    null,
                    0);
                // Any Throwable from logging, including a failure to read the message ID, is
                // swallowed, so debug logging never fails a send that already committed.
                try {
                    JournalLogger.logDebugPlus(
                        4,
                        998,
                        134,
                        "guaranteed multisend message sent with JMSMessageID: " +
                            output.getJMSMessageID());
                } catch (Throwable ignore) {}
            }
        } else {
            try{
                output = sendNonTransacted(
                    alias,
                    destinationName,
                    destinationType,
                    header,
                    properties,
                    body);
            } catch (ResourceUnavailableException rue){
                // lastError starts as the first failure and is set to null only after a successful
                // retry. If it is still set afterwards, it is rethrown, so with zero retries the
                // original exception is thrown at once.
                Exception lastError = rue;
                long retryCount = alias.getProducerMaxRetryAttempts();
                long retryInterval = alias.getProducerRetryInterval();
                
                // Retries happen only when the count is positive, the alias is enabled and the
                // server is not shutting down. In the other two cases the condition is logged and
                // the original error is rethrown.
                if (retryCount > 0) {
                    if (!alias.isEnabled()) {
                        JournalLogger.logDebugPlus(
                            2,
                            118,
                            134,
                            new String[]{destinationName,
                                        alias.getName(),
                                        rue.toString()});
                    } else if (!Server.isShuttingDown()) {
                        JournalLogger.logDebugPlus(
                            2,
                            121,
                            134,
                            new String[]{destinationName,
                                         alias.getName(),
                                         String.valueOf(retryCount),
                                         String.valueOf(retryInterval),
                                         rue.toString()});
                        // Each round sleeps first and then checks the alias state again. Example:
                        // with retryCount 3 and an interval of 2000, there are at most three
                        // pauses of about 2 s, each followed by one attempt. If the second attempt
                        // succeeds, attempt 2 is logged and the loop ends.
                        for (int i = 0; i < retryCount; i++) {
                            sleepForProducerRetry(retryInterval, alias);
                            if (!alias.isEnabled()) {
                                JournalLogger.logDebugPlus(
                                    2,
                                    122,
                                    134,
                                    new String[]{destinationName,
                                                alias.getName()});
                                break;
                            } else if (Server.isShuttingDown()) {
                                JournalLogger.logDebugPlus(
                                    2,
                                    123,
                                    134,
                                    new String[]{destinationName,
                                                 alias.getName()});
                                break;
                            } else if (alias.isConnected()) {
                                try {
                                    output = sendNonTransacted(
                                        alias,
                                        destinationName,
                                        destinationType,
                                        header,
                                        properties,
                                        body);
                                    JournalLogger.logInfo(
                                        127, 
                                        134,
                                        new String[]{destinationName,
                                                     alias.getName(),
                                                     String.valueOf(i + 1)});
                                    lastError = null;
                                    break;
                                } catch (ResourceUnavailableException rue2) {
                                    JournalLogger.logDebugPlus(
                                        4,
                                        125,
                                        134,
                                        new String[]{destinationName,
                                                     alias.getName(),
                                                     String.valueOf(i + 1),
                                                     rue2.toString()});
                                    if (i + 1 == retryCount) {
                                        JournalLogger.logDebug(
                                            2,
                                            126,
                                            134,
                                            new String[]{destinationName,
                                                         alias.getName(),
                                                         String.valueOf(i + 1),
                                                         lastError.toString()});
                                    }
                                } catch (Throwable t) {
                                    JournalLogger.logDebugPlus(
                                        4,
                                        125,
                                        134,
                                        new String[]{destinationName,
                                                     alias.getName(),
                                                     String.valueOf(i + 1),
                                                     t.toString()});
                                    JournalLogger.logDebug(
                                        2,
                                        126,
                                        134,
                                        new String[]{destinationName,
                                                     alias.getName(),
                                                     String.valueOf(i + 1),
                                                     lastError.toString()});
                                    break;
                                }
                            } else {
                                JournalLogger.logDebugPlus(
                                    4,
                                    125,
                                    134,
                                    new String[]{destinationName,
                                                 alias.getName(),
                                                 String.valueOf(i + 1),
                                                 "alias disabled"});
                                if (i + 1 == retryCount) {
                                    JournalLogger.logDebug(
                                        2,
                                        126,
                                        134,
                                        new String[]{destinationName,
                                                     alias.getName(),
                                                     String.valueOf(i + 1),
                                                     lastError.toString()});
                                }
                            }
                        }
                    } else {
                        JournalLogger.logDebugPlus(
                            2,
                            119,
                            134,
                            new String[]{destinationName,
                                        alias.getName(),
                                        rue.toString()});
                    }
                }
                if (lastError != null) {
                    throw lastError;
                }
            }
        }
        return output;
    }


    /**
     * Intervals under 1000 ms become a single sleep, and none at all for zero or less. Longer
     * intervals are split into one-second sleeps so that a disabled alias or a shutdown cuts the
     * wait short. The remainder is added to the first sleep, so 2500 ms becomes 1500 ms followed
     * by 1000 ms.
     */
    private static void sleepForProducerRetry(long retryInterval, ConnectionAlias alias) {
        if (retryInterval < 1000) {
            if (retryInterval > 0) {
                try {
                    Thread.sleep(retryInterval);
                } catch(InterruptedException ignore) {}
            }
        } else {
            long oneSecondSleeps = retryInterval/1000;
            long extraMilliseconds = retryInterval % 1000;

            // InterruptedException is swallowed, so an interrupt ends only the current sleep and
            // not the whole wait.
            for (int i = 0; (i < oneSecondSleeps) && alias.isEnabled() && !Server.isShuttingDown(); i++) {
                try {
                    if (i == 0) {
                        Thread.sleep(1000 + extraMilliseconds);
                    } else {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException ignore) {}
            }
        }
    }
    
    
    /**
     * Batch send without a transaction. A pooled session for the destination is used when pooling
     * is on and one is available, otherwise a new session is created. release records whether the
     * pooled context must be discarded rather than returned.
     */
    private static Message[] sendBatchNonTransacted(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData[] messages,
        int deliveryMode,
        int priority,
        long timeToLive) 
    throws Exception {

        Producer producer = null;
        Session session = null;
        PooledSessionContext sessionContext = null;
        boolean release = false;
        boolean isMessageProducerCached = false;
        Message output[];
        
        try {
            Destination destination = alias.getDestination(destinationName, destinationType);
            
            if(alias.isProducerSessionPoolingEnabled()){
                sessionContext = alias.getPooledSessionContext(destination);
                if(sessionContext != null){
                    session = sessionContext.getSession();
                    // A producer cached in the pool is wrapped and reused. When none is cached, a
                    // new producer is built on the pooled session and closed afterwards.
                    isMessageProducerCached = sessionContext.getProducer() != null;
                    if (isMessageProducerCached) {
                        producer = new Producer(alias, destination, session, sessionContext.getProducer());
                    }
                }
            }
            if (session == null) {
                session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
                producer = new Producer(alias, destination, session);
            } else if (producer == null) {
                producer = new Producer(alias, destination, session);
            }

            output = producer.sendBatch(messages, deliveryMode, priority, timeToLive);
        } catch(Exception e) {
            release = true;
            throw e;
        } catch(Throwable t) {
            release = true;
            throw new Exception(t);
        } finally {
            // A producer that is not cached is closed without its session, so the pooled session
            // stays usable. A cached producer is left open for the pool. The context is then
            // released after a failure or returned to the pool after success.
            if (sessionContext != null) {
                try {
                    if (!isMessageProducerCached && producer != null) {
                        producer.closeMessageProducerOnly();
                    }
                } catch (Throwable t) { Server.logError(t);}
                if (release) {
                    sessionContext.poolRelease();
                } else {
                    sessionContext.poolReturn();
                }
            } else {
                // The session is closed directly only when no producer was ever built around it.
                if (producer != null) {
                    try {
                        producer.close();
                    } catch (Exception e) {}
                } else if (session != null) {
                    try {
                        session.close();
                    } catch (Exception e) {}
                }
            }
        }
        return output;
    }
    
    
    /**
     * Single-message send without a transaction, with the same pooling rules as
     * sendBatchNonTransacted. When isWeblogicJNDISecured holds, the destination is resolved
     * through a freshly opened InitialContext that is closed in the finally block. Failures are
     * logged as warnings before being rethrown.
     */
    private static Message sendNonTransacted(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData header,
        IData properties,
        IData body) 
    throws Exception {

        Producer producer = null;
        Session session = null;
        PooledSessionContext sessionContext = null;
        boolean release = false;
        boolean isMessageProducerCached = false;
        Message output;
        InitialContext context = null;
        try {
            Destination destination;
            if (alias.isWeblogicJNDISecured()) {
                context = ((JNDIConnectionAlias)alias).initJNDIContext();
                destination = ((JNDIConnectionAlias)alias).getDestination(destinationName, destinationType, context);
            } else {
                destination = alias.getDestination(destinationName, destinationType);
            }
            
            if(alias.isProducerSessionPoolingEnabled()){
               sessionContext = alias.getPooledSessionContext(destination);
               if(sessionContext != null){
                  session = sessionContext.getSession();
                  isMessageProducerCached = sessionContext.getProducer() != null;
                  if (isMessageProducerCached) {
                      producer = new Producer(alias, destination, session, sessionContext.getProducer());
                  }
               }
            }
            if (session == null) {
                session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
                producer = new Producer(alias, destination, session);
            } else if (producer == null) {
                producer = new Producer(alias, destination, session);
            }
            // When the caller's header carries a "replyTo" or JMSMessageID set earlier, it reaches
            // the producer here unchanged.
            output = producer.send(header, properties, body);
        } catch(Exception e) {
            release = true;
            String msg = "JMS send failed for alias " + alias.getName() + ": " + e;
            JournalLogger.logWarning(
                998,
                134,
                msg);
            throw e;
        } catch(Throwable t) {
            release = true; 
            String msg = "JMS send failed for alias " + alias.getName() + ": " + t;
            JournalLogger.logWarning(
                998,
                134,
                msg);
            throw new Exception(t);
        } finally {
            // The JNDI context is closed first, before any session or producer cleanup.
            closeJNDIContext(context);
            if (sessionContext != null) {
                try {
                    if (!isMessageProducerCached && producer != null) {
                        if (!isMessageProducerCached) {
                            producer.closeMessageProducerOnly();
                        } else {
                            producer.close();
                        }
                    }
                } catch (Throwable t) { Server.logError(t);}
                if (release) {
                    // After a failure the pooled context is released with the flag true, and after
                    // success it is returned to the pool.
                    sessionContext.poolRelease(true);
                } else {
                    sessionContext.poolReturn();
                }
            } else {
                // Without pooling, the producer and the session are each closed, and close errors
                // are ignored.
                if (producer != null) {
                    try {
                        producer.close();
                    } catch (Exception e) {}
                }
                if (session != null) {
                    try {
                        session.close();
                    } catch (Exception e) {}
                }
            }
        }
        return output;
    }
    

    // Retries up to two times when the resource becomes unavailable.
    private static Message sendSelfTransacted(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData header,
        IData properties,
        IData body,
        String lastJmsMessageID,
        int attempt)
    throws Exception {

        // output and wmClusterNodes live outside the inner try so the catch below can read them. A
        // non-null wmClusterNodes turns retrying off.
        Message output = null;
        String wmClusterNodes = null;
        InitialContext context = null;
        try {
            try {
                String txName = null;
                try {
                    // Starts a named transaction through the service.
                    // createtAndEnlistTransactedSession then joins the manager's current
                    // transaction, or begins one, and enlists a session that is not cached.
                    txName = startTransaction(alias);
                    // Cluster nodes are read only for cluster-policy-override aliases with
                    // properties present. A value here switches to a policy-override session.
                    if (alias.isClusterPolicyOverride()) {
                        if (properties != null) {
                            IDataCursor ic = properties.getCursor();
                            wmClusterNodes = IDataUtil.getString(ic, "JMS_WMClusterNodes");
                        }
                    }
                    
                    Destination destination = null; 
                    if (alias.isWeblogicJNDISecured()) {
                        context = ((JNDIConnectionAlias)alias).initJNDIContext();
                        destination = ((JNDIConnectionAlias)alias).getDestination(destinationName, destinationType, context);
                    } else {
                        destination = alias.getDestination(destinationName, destinationType);
                    }

                    TransactedSession txSession = createtAndEnlistTransactedSession(alias, true, wmClusterNodes, null);

                    Producer producer = new Producer(alias, destination, txSession);
                    debugDelay(DelayType.PRE_PREPARE);

                    // On a retry, the JMSMessageID of the previous attempt's message, when known,
                    // goes into the header as a hint for the producer.
                    if (lastJmsMessageID != null) {
                        addJMSMessageIDHint(header, lastJmsMessageID);
                    }

                    output = producer.send(header, properties, body);

                } catch (Exception ex) {
                    // Rollback is attempted only if the transaction was started. Rollback errors
                    // are ignored so that the original failure is the one rethrown.
                    if (txName != null) {
                        try {
                            rollbackTransaction(txName);
                        } catch (Exception ignore) {}
                    }
                    throw ex;
                }
                debugDelay(DelayType.PRE_COMMIT);
                // A commit failure reported as ISRuntimeException arrives as
                // ResourceUnavailableException and enters the retry branch below, even though the
                // message was already sent inside the transaction.
                commitTransaction(txName);
                return output;
            } finally {
                // The JNDI context is closed and the top transaction cleared before the catch
                // below decides whether to retry, so every attempt starts with a new transaction.
                closeJNDIContext(context);
                cleanupTransaction();
            }
        }
        catch (MultisendResourceUnavailableException e){
            throw e;
        }
        catch(ResourceUnavailableException e) {
            // no retry when using clusterPolicy override,
            // or more than two attempts have been made
            if ((attempt > 1) || (wmClusterNodes != null)) {
                throw e;
            }
            // otherwise, if still enabled, try again
            if (alias.isXAMultisendAvailable()){
                // Example: attempt 0 fails and retries as attempt 1, which fails and retries as
                // attempt 2. If that also fails, attempt > 1 rethrows, so at most three sends are
                // made.
                JournalLogger.logInfo(109, 134);
                // output is non-null only when the send worked and the commit failed. That
                // message's ID then becomes the hint for the next attempt.
                String id = (output != null) ? output.getJMSMessageID() : null;
                output = sendSelfTransacted(alias, destinationName, destinationType, header, properties, body, id, ++attempt);
                return output;
            }
            else
            {
                // The cause's text is preferred over the wrapper's text when building the
                // unavailable error.
                String msg = e.getCause() != null ? e.getCause().toString() : e.toString();
                throw new MultisendResourceUnavailableException(JMSBundle.GUARANTEED_MULTISEND_FAILED_AND_UNAVAILABLE, new String[] {msg});
            }
        }
    }
    
    
    /**
     * Sends inside the caller's running transaction. The session is shared through the invoke
     * state's session map, so several sends over one alias in a service join the same session.
     * There is no commit here, and only the message producer is closed.
     */
    private static Message sendTransacted(
        ConnectionAlias alias,
        String destinationName,
        int destinationType,
        IData header,
        IData properties,
        IData body) 
    throws Exception {

        Message output = null;
        String wmClusterNodes = null;
        // Cluster nodes are taken from properties for XA multisend or cluster-policy-override
        // aliases. A non-null value yields a policy-override session.
        if (alias.isXAMultisend() || alias.isClusterPolicyOverride()) {
            if (properties != null) {
                IDataCursor ic = properties.getCursor();
                wmClusterNodes = IDataUtil.getString(ic, "JMS_WMClusterNodes");
                ic.destroy();
            }
        }
        
        Destination destination = null; 
        InitialContext context = null;
        if (alias.isWeblogicJNDISecured()) {
            // The alias is looked up again by name and cast to JNDIConnectionAlias, so this branch
            // relies on that lookup returning a JNDI alias.
            context = ((JNDIConnectionAlias)_rt.getConnectionAlias(alias.getName())).initJNDIContext();
            destination = ((JNDIConnectionAlias)_rt.getConnectionAlias(alias.getName())).
                                 getDestination(destinationName, destinationType, context);
        } else {
            destination = _rt.getConnectionAlias(alias.getName()).getDestination(destinationName, destinationType);
        }
        
        // The destination is passed so that a new transacted session can draw on the pooled
        // context for that destination.
        TransactedSession txSession = createtAndEnlistTransactedSession(alias, false, wmClusterNodes, destination);

        Producer producer = new Producer(alias, destination, txSession);
        try {
            debugDelay(DelayType.PRE_PREPARE);
            output = producer.send(header, properties, body);
            debugDelay(DelayType.PRE_COMMIT);
            // The JNDI context is closed right after the send inside the try block.
            closeJNDIContext(context);
        } finally {
            producer.closeMessageProducerOnly();
        }
        
        return output;
    }
    
    
    /**
     * Joins the current transaction, or begins one, and enlists a transacted session in it. In
     * shared mode, isMultiSendOnly false, the session is cached per alias name in the invoke
     * state. In multisend mode a fresh session is created on every call.
     */
    private static TransactedSession createtAndEnlistTransactedSession(
        ConnectionAlias alias,
        boolean isMultiSendOnly,
        String wmClusterNodes,
        Destination destination)
    throws Exception {
            
        TransactedSession txSession = null;
        PooledSessionContext sessionContext = null;

        TransactionManager tm = _isArtBridge.getARTTransactionManager();

        // The XRID is set to the alias name only when the manager is a WmTransactionManager.
        if (tm instanceof WmTransactionManager) {
            ((WmTransactionManager) tm).setXRID(alias.getName());
        }

        Transaction transaction = tm.getTransaction();
        if(transaction == null){
            tm.begin();
            transaction = tm.getTransaction();
        }

        if(!isMultiSendOnly){
            JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
            // The listener is registered once per invoke state. Later calls find it already there.
            if(!jmsState.isListenerRegistered()){
                jmsState.setListener(new ServiceCompletionJMSListener());
            }
            TransactedSessionMap sessionMap = jmsState.getTransactedSessionMap();
            // Two sends over the same alias in one invocation reuse one session, while a second
            // alias gets a session of its own.
            if (!sessionMap.isEmpty()){
                txSession = sessionMap.get(alias.getName()); //use the same txSession for multiple send in the same service
            }

            if(txSession == null){
                if(alias.isProducerSessionPoolingEnabled() && destination != null){
                    sessionContext = alias.getPooledSessionContext(destination);
                }
                // With cluster nodes set, a policy-override session is created and any pooled
                // context is ignored.
                if(wmClusterNodes == null) {
                    txSession = alias.createTransactedSession("DEFAULT_PRODUCER_ASSET", sessionContext);
                } else {
                    txSession = alias.createPolicyOverrideTransactedSession("DEFAULT_PRODUCER_ASSET", wmClusterNodes);
                }
                // Storing the session here lets later sends, and getSession in the create*Message
                // methods, find it.
                sessionMap.put(alias.getName(), txSession);
            }
        } else {
            // In this branch sessionContext is never assigned, so it stays null and the session is
            // not drawn from a pool. The session is also not stored in any map.
            if(wmClusterNodes == null) {
                txSession = alias.createTransactedSession("DEFAULT_PRODUCER_ASSET", sessionContext);
            } else {
                txSession = alias.createPolicyOverrideTransactedSession("DEFAULT_PRODUCER_ASSET", wmClusterNodes);
            }
            // XA logging is turned off only when the alias transaction type is not 2 and
            // _decideLoggingRequired is true. The cast assumes the transaction is a
            // TransactionImpl.
            if ((alias.getTransactionType() != 2) && _decideLoggingRequired) {
                ((TransactionImpl)transaction).getTran().disableXALogging();
            }
        }
            
        // Runs in both modes, so a session reused from the map is enlisted again on every send.
        txSession.enlist(transaction);
        
        return txSession;
    }

    
    /**
     * Being synchronized, two concurrent multisends always receive different numbers.
     */
    private synchronized static long getTxid() {
        return ++txid;
    }
    
    
    /**
     * Builds the input {startTransactionInput: {transactionName}} and invokes
     * pub.art.transaction:startTransaction. It returns the name so the caller can commit or roll
     * back the same transaction. Any failure is wrapped.
     */
    private static String startTransaction(ConnectionAlias alias)
    throws JMSSubsystemException {
        String txName = txPrefix+alias.getName()+"-tx"+getTxid();
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();

        IData startTransactionInput = IDataFactory.create();
        IDataCursor startTransactionInputCursor = startTransactionInput.getCursor();
        IDataUtil.put(startTransactionInputCursor, "transactionName", txName);
        startTransactionInputCursor.destroy();

        IDataUtil.put(inputCursor, "startTransactionInput", startTransactionInput);
        inputCursor.destroy();

        try {
            Service.doInvoke(NSName.create("pub.art.transaction", "startTransaction"), input);
        } catch (Exception ex) {
            throw new JMSSubsystemException(ex);
        }
        return txName;
    }
    
    
    /**
     * Commits the named transaction through the service. An ISRuntimeException becomes
     * ResourceUnavailableException, so sendSelfTransacted treats it as retryable. Other failures
     * are wrapped.
     */
    private static void commitTransaction(String txName)
    throws JMSSubsystemException {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();

        IData commitTransactionInput = IDataFactory.create();
        IDataCursor commitTransactionInputCursor = commitTransactionInput.getCursor();
        IDataUtil.put(commitTransactionInputCursor, "transactionName", txName);
        commitTransactionInputCursor.destroy();

        IDataUtil.put(inputCursor, "commitTransactionInput", commitTransactionInput);
        inputCursor.destroy();

        try {
            Service.doInvoke(NSName.create("pub.art.transaction", "commitTransaction"), input);
        } catch (ISRuntimeException rte) {
            throw new ResourceUnavailableException(rte);
        } catch (Exception ex) {
            throw new JMSSubsystemException(ex);
        }
    }
    

    /**
     * Rolls back the named transaction, using the same exception mapping as commitTransaction.
     * sendSelfTransacted ignores anything this throws.
     */
    private static void rollbackTransaction(String txName)
    throws JMSSubsystemException {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();

        IData rollbackTransactionInput = IDataFactory.create();
        IDataCursor rollbackTransactionInputCursor = rollbackTransactionInput.getCursor();
        IDataUtil.put(rollbackTransactionInputCursor, "transactionName", txName);
        rollbackTransactionInputCursor.destroy();

        IDataUtil.put(inputCursor, "rollbackTransactionInput", rollbackTransactionInput);
        inputCursor.destroy();
        
        try {
            Service.doInvoke(NSName.create("pub.art.transaction", "rollbackTransaction"), input);
        } catch (ISRuntimeException rte) {
            throw new ResourceUnavailableException(rte);
        } catch (Exception ex) {
            throw new JMSSubsystemException(ex);
        }
    }
    
        
    /**
     * Clears the top transaction from the ART manager after each multisend attempt. The cast
     * assumes the manager is a WmTransactionManager.
     */
    private static void cleanupTransaction() 
    throws Exception {
        WmTransactionManager tm = (WmTransactionManager) _isArtBridge.getARTTransactionManager();
        tm.cleanTopTransaction();
    }
    

    /**
     * Opens an AUTO_ACKNOWLEDGE session just for this wait and always closes it. If session
     * creation fails, that exception propagates before the try block.
     */
    private static Message receiveReply(ConnectionAlias alias, Destination destination, long waitTime, String correlationID)
        throws JMSException, JMSSubsystemException{
        Session session = null;
        session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
        try {
            return receiveReply(session, destination, waitTime, correlationID, alias);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (JMSException ignore) {}
            }
        }
    }
    

    private static Message receiveReply( Session session, Destination destination, long waitTime, String correlationID, ConnectionAlias alias)
        throws JMSException, JMSSubsystemException{

        MessageConsumer messageConsumer = null;
        InitialContext context = null;
        try {
            String JMSCorrelationID = "JMSCorrelationID";
            // quotes inside the selector string literal are escaped by doubling them
            String selectorValue = correlationID == null ? null : correlationID.replace("'", "''");
            // Example: correlation ID ab'c gives the selector JMSCorrelationID = 'ab''c'.
            String messageSelector = JMSCorrelationID+" = '"+selectorValue+"'";
            // For aliases where isWeblogicJNDISecured holds, a JNDI context stays open while the
            // consumer is created and receives.
            if (alias.isWeblogicJNDISecured()) {
                context = ((JNDIConnectionAlias)alias).initJNDIContext();
            }
            //Create and start consumer
            messageConsumer = session.createConsumer(destination, messageSelector);
            // Blocks for up to waitTime ms and returns null on timeout, while 0 waits with no
            // limit. The consumer is closed in the finally block, so every wait uses a new
            // consumer.
            return messageConsumer.receive(waitTime);
        } finally {
            closeJNDIContext(context);
            if (messageConsumer != null) {
                try {
                    messageConsumer.close();
                } catch (JMSException ignore) {}
            }
        }
    }
    
    
    /**
     * Prefers the transacted session for this alias name from the invoke state. Otherwise it
     * creates a CLIENT_ACKNOWLEDGE session, which the caller must close, as the create*Message
     * methods do.
     */
    private static Session getSession(String aliasName) 
    throws JMSSubsystemException, ResourceUnavailableException {
        Session session = null;
        JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
        TransactedSessionMap sessionMap = jmsState.getTransactedSessionMap();
        if(sessionMap != null){
            session = sessionMap.get(aliasName);
        }
        if (session == null) {
            session = _rt.getConnectionAlias(aliasName).createSession("DEFAULT_PRODUCER_ASSET", Session.CLIENT_ACKNOWLEDGE);
        }
        return session;
    }
    
    
    /**
     * Builds a new header map and never changes the request header. With no message, for example
     * after a CSQ store, the fields come from the request header or from JMS defaults. With a
     * message, the fields are read from the sent message.
     */
    private static IData updateHeader(IData header, IData properties, Message message) {
        IData newHeader = IDataFactory.create();
        IDataCursor newHeaderCr = newHeader.getCursor();
        if(message == null) {
            int deliveryMode = Message.DEFAULT_DELIVERY_MODE;
            int priority = Message.DEFAULT_PRIORITY;
            String type = null;
            String correlationID = null;
            if(header != null) {
                IDataCursor headerCr = header.getCursor();
                String deliveryModeString = IDataUtil.getString(headerCr, "deliveryMode");
                // Only "NON_PERSISTENT" or "1" switch to non-persistent. Any other value keeps the
                // default persistent mode. Example: {deliveryMode:"1", priority:"7"} gives
                // JMSDeliveryMode 1 and JMSPriority 7.
                if(deliveryModeString != null &&
                         (deliveryModeString.equals("NON_PERSISTENT") || deliveryModeString.equals("1")) ) {
                    deliveryMode = DeliveryMode.NON_PERSISTENT;
                }
 
                priority = IDataUtil.getInt(headerCr, "priority", Message.DEFAULT_PRIORITY);
                type = IDataUtil.getString(headerCr, "JMSType");
                correlationID = IDataUtil.getString(headerCr, "JMSCorrelationID");
                headerCr.destroy();
            }
            IDataUtil.put(newHeaderCr, "JMSCorrelationID", correlationID);
            IDataUtil.put(newHeaderCr, "JMSDeliveryMode", deliveryMode);
            IDataUtil.put(newHeaderCr, "JMSDestination", null);
            IDataUtil.put(newHeaderCr, "JMSExpiration", 0);
            IDataUtil.put(newHeaderCr, "JMSMessageID", null);
            IDataUtil.put(newHeaderCr, "JMSPriority", priority);
            IDataUtil.put(newHeaderCr, "JMSReplyTo", null);
            IDataUtil.put(newHeaderCr, "JMSTimestamp", 0);
            IDataUtil.put(newHeaderCr, "JMSType", type);
        } else {
            // The destination and reply-to are stored as strings. A JMSException stops filling the
            // header, so fields after the one that failed are left out.
            try {
                IDataUtil.put(newHeaderCr, "JMSCorrelationID", message.getJMSCorrelationID());
                IDataUtil.put(newHeaderCr, "JMSDeliveryMode", message.getJMSDeliveryMode());
                IDataUtil.put(newHeaderCr, "JMSDestination", String.valueOf(message.getJMSDestination()));
                IDataUtil.put(newHeaderCr, "JMSExpiration", message.getJMSExpiration());
                IDataUtil.put(newHeaderCr, "JMSMessageID", message.getJMSMessageID());
                IDataUtil.put(newHeaderCr, "JMSPriority", message.getJMSPriority());
                IDataUtil.put(newHeaderCr, "JMSReplyTo", message.getJMSReplyTo() == null ? null : String.valueOf(message.getJMSReplyTo()));
                IDataUtil.put(newHeaderCr, "JMSTimestamp", message.getJMSTimestamp());
                IDataUtil.put(newHeaderCr, "JMSType", message.getJMSType());
            } catch (JMSException ignore) {}
            try {
                // Cluster nodes chosen by the provider are copied into properties. The caller sees
                // the update only in a properties map it passed in, because a map created here
                // stays local.
                String clusterNodes = message.getStringProperty("JMS_WMClusterNodes");
                if (clusterNodes != null && clusterNodes.length() > 0) {
                    if(properties == null){
                       properties = IDataFactory.create();
                    }
                   IDataCursor propCursor = properties.getCursor();
                   IDataUtil.put(propCursor, "JMS_WMClusterNodes", clusterNodes);
                   propCursor.destroy();
                }
            } catch (JMSException ignore) {}
        }
        newHeaderCr.destroy();
        return newHeader;
    }

    // If header is defined, it should be sent to the Producer.send()
    private static void addJMSMessageIDHint(IData header, String jmsMessageIDHint) {
        if(header == null){
            header = IDataFactory.create();
        }
        // The hint is stored under "JMSMessageIDHint" in the same header that producer.send
        // receives next.
        IDataCursor ic = header.getCursor();
        IDataUtil.put(ic, "JMSMessageIDHint", jmsMessageIDHint);
        ic.destroy();
    }

    
    /**
     * Arms one pause at the given point for the next matching debugDelay call in any thread.
     */
    public static void setDebugDelay(DelayType delayType) {
        _delayType = delayType;
    }
    
    
    /**
     * Pauses for 5 s when the armed point matches and then disarms, so only the first matching
     * call across all threads waits.
     */
    private static void debugDelay(DelayType delayType) {
        if (_delayType == delayType) {
            System.out.println("DEBUG: ProducerFacade Delay ++++++++++++++++++++++++" );
            try {
                Thread.sleep(5000);
            } catch (Exception ex) {}
            _delayType = DelayType.NONE;
        }
    }
    

    /**
     * Null-tolerant and silent: close errors are ignored, so calling it from finally blocks never
     * replaces the exception in flight.
     */
    public static void closeJNDIContext(InitialContext context) {
        if (context != null) {
            try {
                context.close();
            } catch (Exception ignore) {}
        }
    }    

}
