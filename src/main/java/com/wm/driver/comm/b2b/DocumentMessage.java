package com.wm.driver.comm.b2b;

import com.wm.data.IData;

/**
 * A message that carries a document: its body bytes in its content type, and for a reply the
 * protocol headers to answer with.
 */
public class DocumentMessage extends WmMessage {

    private byte[] docBody;
    private IData responseHeaders;

    public DocumentMessage(String msgID, String command, String sessionID, IData data, String contentType) {
        super(msgID, command, sessionID, data, TYPE_DOCUMENT, contentType);
    }

    public byte[] getDocBody() {
        return docBody;
    }

    public void setDocBody(byte[] docBody) {
        this.docBody = docBody;
    }

    public IData getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(IData responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
}
