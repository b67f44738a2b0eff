package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.InvokeState;
import com.wm.lang.ns.NSName;

/**
 * Collects the documents published or replied "on success" in the invoke state of the service
 * that publishes them; the dispatcher sends them when the service has succeeded.
 */
public class ControlledPublishOnSuccess {

    private static final ControlledPublishOnSuccess _instance = new ControlledPublishOnSuccess();

    private ControlledPublishOnSuccess() {
    }

    public static ControlledPublishOnSuccess getInstance() {
        return _instance;
    }

    public void addDocument(InvokeState state, DispatcherMessage msg, boolean localPublish, boolean reply, NSName replyDocumentName) {
        state.addDocument(new PublishOnSuccessMessage(msg, localPublish, reply, replyDocumentName));
    }
}
