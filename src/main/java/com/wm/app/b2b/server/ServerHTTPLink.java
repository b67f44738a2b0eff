package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.driver.comm.b2b.DocumentMessage;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.IMessage;
import com.wm.util.Streams;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The message link of one HTTP request to the wm-message directive. The request carries one
 * message: its command is the rest of the path (or the "Command" field), its id the
 * "Message-ID" field; a body of type application/x-wmidatabin is a pipeline, any other body a
 * document. The reply goes back as the response, a coded pipeline.
 */
public class ServerHTTPLink implements WmLink {

    public static final String IDATA_TYPE = "application/x-wmidatabin";

    private final ProtocolState state;
    private boolean received = false;

    public ServerHTTPLink(ProtocolState state) {
        this.state = state;
    }

    /** The session id the client presented (or the session that the request runs in). */
    public String getSessionId() {
        if (state.gPresentedSsnID != null) {
            return state.gPresentedSsnID;
        }
        Session s = state.getInvokeState() == null ? null : state.getInvokeState().getSession();
        return s == null ? null : s.getSessionID();
    }

    /** The request's message; null once it has been taken. */
    public IMessage receive(boolean block) throws IOException {
        if (received) {
            return null;
        }
        received = true;
        String url = state.getHttpRequestUrl();
        int slash = url == null ? -1 : url.indexOf('/');
        String command = slash < 0 ? state.getRequestHeader().getFieldValue("Command") : url.substring(slash + 1);
        String msgID = state.getRequestHeader().getFieldValue("Message-ID");
        String ct = state.getContentType();
        byte[] body = state.getInStream() == null ? new byte[0] : Streams.readFully(state.getInStream());
        if (ct != null && ct.startsWith(IDATA_TYPE)) {
            IData data = body.length == 0 ? null : new IDataBinCoder().decode(new ByteArrayInputStream(body));
            return WmMessage.createMessage(msgID, command, getSessionId(), data, WmMessage.TYPE_VALUES, ct);
        }
        DocumentMessage doc = (DocumentMessage) WmMessage.createMessage(msgID, command, getSessionId(), null,
                WmMessage.TYPE_DOCUMENT, ct);
        doc.setDocBody(body);
        return doc;
    }

    /** Answers the request with the message's pipeline. */
    public void send(WmMessage message) throws IOException {
        if (message.getMsgID() != null) {
            state.setResponseFieldValue("Message-ID", message.getMsgID());
        }
        state.setResponseFieldValue("Content-Type", IDATA_TYPE);
        OutputStream os = state.getResponseOutputStream();
        if (os != null && message.getData() != null) {
            new IDataBinCoder().encode(os, message.getData());
        }
    }

    /** The connection belongs to the HTTP dispatch, which closes it. */
    public void send(IMessage message) throws IOException {
        if (!(message instanceof WmMessage)) {
            throw new IOException("Only WmMessage can be sent on this link");
        }
        send((WmMessage) message);
    }

    public void close() {
        received = true;
    }
}
