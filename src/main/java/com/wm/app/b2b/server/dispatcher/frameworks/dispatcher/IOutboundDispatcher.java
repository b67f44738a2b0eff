/*
 * Declares the outbound side of a dispatcher framework. It has the lifecycle calls init, start and
 * shutdown, plus the ways a document leaves the server: a publish, a reply to a request envelope,
 * or a request whose reply is awaited. The wait happens either in one call or split across
 * publishReq and waitForReply.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * Publishes, delivers and replies documents, and waits for replies.
 */
public interface IOutboundDispatcher {

    void init() throws CommException;

    void start() throws CommException;

    void shutdown() throws CommException;

    void publish(NSName pubRecordName, String msgId, IData msg, String destId, boolean localPublish, boolean publishOnSuccess)
            throws CommException;

    void reply(IData requestDocumentEnvelope, NSName replyDocumentName, IData replyDocument) throws CommException;

    void reply(IData requestDocumentEnvelope, NSName replyDocumentName, IData replyDocument, boolean replyOnSuccess)
            throws CommException;

    IData publishAndWait(NSName pubRecordName, String msgId, IData msg, String destId, NSName replyMsgName, long wait,
            boolean localPublish) throws CommException;

    String publishReq(NSName pubRecordName, String msgId, IData msg, String destId, NSName replyMsgName, long wait,
            boolean localPublish) throws CommException;

    /**
     * Pairs with publishReq, whose String result is the tag passed here.
     */
    IData waitForReply(String tag) throws CommException;

    void publishOnSuccess(InvokeState state) throws CommException;
}
