package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.um.producer.Producer;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class provides the facade services for the request/reply services that 
 * are part of the Messaging Subsystem PSR.
 */
public class RequestReplyFacade {
    
    /**
     * Process-wide counter shared by every alias. Its string form is both the tag sent with the
     * request and the key of the reply queue, so no two calls running at once share a key.
     */
    private static AtomicLong _tag = new AtomicLong();

    /**
     * Returns each value once, even under concurrent callers. It starts at 0 and goes up by one
     * per request.
     */
    private static long getTag() {
        return _tag.getAndIncrement();
    }

    /** 
     * Request/reply service. This method publishes the specified document to the specified
     * publishable document type and waits for a reply, returning the reply document. 
     * The document may be null or containing any data. A negative {@code wait} waits one
     * millisecond, zero waits without limit.
     * @param alias The connection alias to deliver from.
     * @param pdt The name of the publishable document type to publish.
     * @param ed An EventDescription object used for customizing the delivery.
     * @param msg The IData document to publish.
     * @param msgId An optional message ID.
     * @param wait The maximum time to wait for a reply, in milli seconds.
     * @return The reply document.
     * @exception ResourceUnavailableException If the connection alias is in a disabled state.
     * @exception MessagingSubsystemException For other errors.
     * @exception InvalidDocumentException If the document is invalid.
     */
    public static IData publishAndWait(UMConnectionAlias alias, NSName pdt, EventDescription ed, IData msg, String msgId, long wait) throws ResourceUnavailableException, MessagingSubsystemException, InvalidDocumentException {
        // Ensure the alias is enabled.
        if (!alias.isEnabled()) {
            throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_DISABLED, alias.getName());
        }
        // The handler of this alias holds the map that the reply listener uses to route replies
        // back by tag.
        RequestReplyHandler requestReplyHandler = alias.getRequestReplyHandler();
        String tag = String.valueOf(getTag());
        // The exchange is created, and so registered by tag, before the message goes out. A reply
        // that arrives before the publish call returns therefore finds a queue waiting for it. It
        // is not dropped.
        RequestReplyHandler.RequestReplyExchange exchange = requestReplyHandler.createRequestReplyExchange(tag, wait);
        // Publish the message.
        Producer producer = new Producer(alias, pdt, ed);
        try {
            // The request carries the alias's request/reply client ID and the tag. The responder
            // uses these to address its reply back to this exchange.
            producer.publishMessage(ed, msg, msgId, alias.getRequestReplyClientID(), tag, false, alias.useCSQ());
        } finally {
            // The producer is closed whether or not the publish succeeds. The exchange stays
            // registered until waitForReply removes it.
            producer.close();
        }
        // Blocks this thread for up to the normalized wait. Returns null on timeout. The exchange
        // is unregistered afterwards either way.
        return exchange.waitForReply();
    }

    /** 
     * Request/reply service. This method delivers the specified document to the specified
     * publishable document type and waits for a reply, returning the reply document. 
     * The document may be null or containing any data. A negative {@code wait} waits one
     * millisecond, zero waits without limit.
     * @param alias The connection alias to deliver from.
     * @param pdt The name of the publishable document type to publish.
     * @param ed An EventDescription object used for customizing the delivery.
     * @param msg The IData document to publish.
     * @param msgId An optional message ID.
     * @param destId The destination (client ID) to which to send the document
     * @param wait The maximum time to wait for a reply, in milli seconds.
     * @return The reply document.
     * @exception ResourceUnavailableException If the connection alias is in a disabled state.
     * @exception MessagingSubsystemException For other errors.
     * @exception InvalidDocumentException If the document is invalid.
     */
    public static IData deliverAndWait(UMConnectionAlias alias, NSName pdt, EventDescription ed, IData msg, String msgId, String destId, long wait) throws ResourceUnavailableException, MessagingSubsystemException, InvalidDocumentException {
        // Ensure the alias is enabled.
        if (!alias.isEnabled()) {
            throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_DISABLED, alias.getName());
        }
        if (destId == null || destId .length() < 1) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "deliverAndWait: destId");
        }
        // Same ordering as publishAndWait: the reply queue must be registered before delivery so
        // that an early reply is not lost.
        RequestReplyHandler requestReplyHandler = alias.getRequestReplyHandler();
        String tag = String.valueOf(getTag());
        RequestReplyHandler.RequestReplyExchange exchange = requestReplyHandler.createRequestReplyExchange(tag, wait);
        Producer producer = new Producer(alias, pdt, ed);
        try {
            // Deliver the message.
            producer.deliverMessage(destId, ed, msg, msgId, alias.getRequestReplyClientID(), tag, false, alias.useCSQ());
        } finally {
            producer.close();
        }
        // Returns the decoded reply, or null on timeout or on a decode failure.
        return exchange.waitForReply();
    }

    /** 
     * Request/reply service. This method publishes the specified document to the specified
     * publishable document type for delayed pickup. The document may be null or containing 
     * any data. A negative {@code wait} waits one millisecond, zero waits without limit.
     * @param alias The connection alias to deliver from.
     * @param pdt The name of the publishable document type to publish.
     * @param ed An EventDescription object used for customizing the delivery.
     * @param msg The IData document to publish.
     * @param msgId An optional message ID.
     * @param wait The maximum time to wait for a reply, in milli seconds.
     * @return The tag of the delivered message.
     * @exception ResourceUnavailableException If the connection alias is in a disabled state.
     * @exception MessagingSubsystemException For other errors.
     * @exception InvalidDocumentException If the document is invalid.
     */
    public static String publishRequest(UMConnectionAlias alias, NSName pdt, EventDescription ed, IData msg, String msgId, long wait) throws ResourceUnavailableException, MessagingSubsystemException, InvalidDocumentException {
        // Ensure the alias is enabled.
        if (!alias.isEnabled()) {
            throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_DISABLED, alias.getName());
        }
        RequestReplyHandler requestReplyHandler = alias.getRequestReplyHandler();
        // The returned tag is what the caller later uses to find this exchange in the invoke
        // state.
        String tag = String.valueOf(getTag());
        RequestReplyHandler.RequestReplyExchange exchange = requestReplyHandler.createRequestReplyExchange(tag, wait);
        // The exchange is kept in the current invoke state, not on this thread's stack. A later
        // call in the same invocation can then wait for the reply.
        InvokeState is = InvokeState.getCurrentState();
        if (is == null) {
            MessagingSubsystemException e = new MessagingSubsystemException(MessagingBundle.UNEXPECTED_ERROR, "RequestReplyFacade.publishRequest: No invoke state found");
            Server.logError(e);
            throw e;
        }
        // Registered under the same tag that goes out in the message and that keys the handler's
        // map.
        is.addRequestReplyExchange(tag, exchange);
        // Publish the document.
        Producer producer = new Producer(alias, pdt, ed);
        try {
            producer.publishMessage(ed, msg, msgId, alias.getRequestReplyClientID(), tag, false, alias.useCSQ());
        } finally {
            producer.close();
        }
        // The timer starts only after sending. A later waitForReply then counts the time already
        // spent against the wait. For example, with a wait of 5000 ms and 3000 ms gone, only 2000
        // ms remain.
        exchange.startTimer();
        // The caller needs this tag to collect the reply later.
        return tag;
    }

    /** 
     * Request/reply service. This method delivers the specified document to the specified
     * publishable document type for delayed pickup. The document may be null or containing 
     * any data. A negative {@code wait} waits one millisecond, zero waits without limit.
     * @param alias The connection alias to deliver from.
     * @param pdt The name of the publishable document type to publish.
     * @param ed An EventDescription object used for customizing the delivery.
     * @param msg The IData document to publish.
     * @param msgId An optional message ID.
     * @param destId The destination (client ID) to which to send the document
     * @param wait The maximum time to wait for a reply, in milli seconds.
     * @return The tag of the delivered message, for use with the waitForReply method.
     * @exception ResourceUnavailableException If the connection alias is in a disabled state.
     * @exception MessagingSubsystemException For other errors.
     * @exception InvalidDocumentException If the document is invalid.
     */
    public static String deliverRequest(UMConnectionAlias alias, NSName pdt, EventDescription ed, IData msg, String msgId, String destId, long wait) throws ResourceUnavailableException, MessagingSubsystemException, InvalidDocumentException {
        // Ensure the alias is enabled.
        if (!alias.isEnabled()) {
            throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_DISABLED, alias.getName());
        }
        if (destId == null || destId .length() < 1) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "deliverRequest: destId");
        }
        RequestReplyHandler requestReplyHandler = alias.getRequestReplyHandler();
        String tag = String.valueOf(getTag());
        RequestReplyHandler.RequestReplyExchange exchange = requestReplyHandler.createRequestReplyExchange(tag, wait);
        // The pending exchange must be attached to the current invocation so that it can be
        // retrieved later by its tag.
        InvokeState is = InvokeState.getCurrentState();
        if (is == null) {
            MessagingSubsystemException e = new MessagingSubsystemException(MessagingBundle.UNEXPECTED_ERROR, "RequestReplyFacade.desliverRequest: No invoke state found");
            Server.logError(e);
            throw e;
        }
        is.addRequestReplyExchange(tag, exchange);
        Producer producer = new Producer(alias, pdt, ed);
        try {
            // Deliver the document.
            producer.deliverMessage(destId, ed, msg, msgId, alias.getRequestReplyClientID(), tag, false, alias.useCSQ());
        } finally {
            producer.close();
        }
        // The wait budget is measured from after delivery, not from when the exchange was created.
        exchange.startTimer();
        return tag;
    }

    /**
     * Method that waits for a response.
     * @param exchange The exchange of the request message.
     * @return The document of the response, or null.
     * @exception MessagingSubsystemException For all errors.
     */
     public static IData waitForReply(RequestReplyHandler.RequestReplyExchange exchange) throws MessagingSubsystemException {
         // A null exchange yields null, the same result as a timeout.
         IData reply = null;
         if (exchange != null) {
             reply = exchange.waitForReply();
         }
         return reply;
     }

    /**
     * Sends a reply to a request.
     * @param alias The alias to send this reply on.
     * @param requestDocumentEnvelope The _env document associated with the request.
     * @param replyDocumentName The name of the document that is expected in the reply queue.
     * @param ed The EventDescription object.
     * @param replyDocument The reply document.
     * @param replyOnSuccess Whether or not to send a reply in case of success.
     * @exception CommException CommException If there are communications problems or if the
     * envelope does not provide enough information to send a reply.
     */
    public static void reply(UMConnectionAlias alias, IData requestDocumentEnvelope, NSName replyDocumentName, EventDescription ed, IData replyDocument, boolean replyOnSuccess) throws CommException {
        // The reply is addressed by the request's tag, plus either replyTo (direct delivery) or
        // pubId (the request/reply channel).
        String requestTag, requestActivation, replyToName = null;
        String pubIdName = null;
        if (requestDocumentEnvelope == null) {
            // No envelope available.
            throw new CommException(new MessagingSubsystemException(MessagingBundle.REQ_REP_FAILED_NO_ENV));
        }
        IDataCursor incomingEnvelopeCr = requestDocumentEnvelope.getCursor();
        // Without a tag, the requester cannot match the reply to its waiting exchange.
        requestTag = IDataUtil.getString(incomingEnvelopeCr, "tag");
        requestActivation = IDataUtil.getString(incomingEnvelopeCr, "activation");
        // Ensure we can reply...
        // We need tag at the very least...
        if (requestTag == null) {
            incomingEnvelopeCr.destroy();
            throw new CommException(new MessagingSubsystemException(MessagingBundle.REQ_REP_FAILED_NO_TAG));
        }
        // Either replyTo or pubId must be specified.
        replyToName = IDataUtil.getString(incomingEnvelopeCr, "replyTo");
        // replyTo takes precedence. pubId is read only when replyTo is null or empty.
        if (replyToName == null || replyToName.length() < 1) {
            pubIdName = IDataUtil.getString(incomingEnvelopeCr, "pubId");
            if (pubIdName == null || pubIdName.length() < 1) {
                incomingEnvelopeCr.destroy();
                throw new CommException(new MessagingSubsystemException(MessagingBundle.REQ_REP_FAILED_NO_REPLY));
            }
        }
        // Cursors are destroyed on every exit path, including both early throws above.
        incomingEnvelopeCr.destroy();
        // Put the activation from the original request in the envelope.
        IDataCursor cr = replyDocument.getCursor();
        // The activation is copied from the request into the reply's _env, so the reply stays in
        // the same activation as the request.
        IData envelope = (IData)IDataUtil.get(cr, "_env");
        if (envelope == null) {
            // Create one:
            envelope = IDataFactory.create();
            // A new _env is added to the reply document only when it has none. The cursor then
            // moves into that new envelope.
            cr.insertAfter("_env", envelope);
            cr = envelope.getCursor();
        } else {
            cr = envelope.getCursor();
            // An activation already present in the reply's envelope is kept and is not overwritten
            // by the request's.
            if (cr.first("activation")) {
                requestActivation = null;
            }
        }
        if (requestActivation != null) {
            IDataUtil.put(cr, "activation", requestActivation);
        }
        cr.destroy();
        Producer producer = null;
        producer = new Producer(alias);
        try {
            // Same precedence as above: a non-empty replyTo means direct delivery to that client;
            // otherwise the reply goes through the request/reply channel using pubId.
            if (replyToName != null && !replyToName.equals("")) {
                producer.deliverMessage(replyToName, ed, replyDocument, null, alias.getDefaultClientID(), requestTag, replyOnSuccess, alias.useCSQ());
                JournalLogger.logDebugPlus(2, 998, 153, "Sent *reply to : " + replyToName + " with tag: " + requestTag + " wtih ttl: " + ed.getTimeToLive());
            } else {
                producer.deliverMessageToRequestReplyChannel(pubIdName, replyDocument, null, requestTag, replyOnSuccess, replyDocumentName);
                JournalLogger.logDebugPlus(2, 998, 153, "Sent reply to : " + pubIdName + " with tag: " + requestTag + " wtih ttl: " + ed.getTimeToLive());
            }
        } finally {
            // Closed even if sending fails. The CommException from the send then reaches the
            // caller.
            producer.close();
        }
    }
}
