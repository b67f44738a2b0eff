package com.wm.app.b2b.server.dispatcher;

import com.wm.lang.ns.NSName;

/**
 * A document kept in the invoke state to be published (or replied) once the service that
 * published it has succeeded.
 */
public class PublishOnSuccessMessage {

    private final DispatcherMessage _msg;
    private final boolean _localPublish;
    private final boolean _reply;
    private final NSName _replyDocumentName;

    public PublishOnSuccessMessage(DispatcherMessage msg, boolean localPublish, boolean reply, NSName replyDocumentName) {
        _msg = msg;
        _localPublish = localPublish;
        _reply = reply;
        _replyDocumentName = replyDocumentName;
    }

    public DispatcherMessage getDispatcherMessage() {
        return _msg;
    }

    public boolean isLocalPublish() {
        return _localPublish;
    }

    public boolean isReply() {
        return _reply;
    }

    public NSName getReplyDocumentName() {
        return _replyDocumentName;
    }
}
