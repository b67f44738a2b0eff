package com.wm.driver.comm.b2b;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.io.comm.IMessage;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * A message of the client-server protocol: its id, the command (the service to run), its type,
 * the session it belongs to and its data. Type 3 carries its data as an IData; type 4 is a
 * DocumentMessage, whose data is an encoded document.
 */
public class WmMessage implements IMessage {

    /** A message whose data is an IData. */
    public static final int TYPE_VALUES = 3;
    /** A message whose data is a document body. */
    public static final int TYPE_DOCUMENT = 4;

    private final String msgID;
    private final String command;
    private final int msgType;
    private String sessionID;
    private String contentType;
    private IData data;
    private IData outOfBand;
    private IData header;

    protected WmMessage(String msgID, String command, String sessionID, IData data, int msgType, String contentType) {
        this.msgID = msgID;
        this.command = command;
        this.sessionID = sessionID;
        this.data = data;
        this.msgType = msgType;
        this.contentType = contentType;
    }

    /** A new message; type 4 makes a DocumentMessage. */
    public static WmMessage createMessage(String msgID, String command, String sessionID, IData data, int msgType,
            String contentType) {
        if (msgType == TYPE_DOCUMENT) {
            return new DocumentMessage(msgID, command, sessionID, data, contentType);
        }
        return new WmMessage(msgID, command, sessionID, data, msgType, contentType);
    }

    /** The reply to request: same id, command, type, session and content type, with data. */
    public static WmMessage createCorelatedMessage(WmMessage request, IData data) {
        return createMessage(request.getMsgID(), request.getCommand(), request.getSessionID(), data,
                request.getMsgType(), request.getContentType());
    }

    public String getMsgID() {
        return msgID;
    }

    public String getCommand() {
        return command;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public IData getData() {
        return data;
    }

    public void setData(IData data) {
        this.data = data;
    }

    /** Data sent beside the message body, or null. */
    public IData getOutOfBand() {
        return outOfBand;
    }

    public void setOutOfBand(IData outOfBand) {
        this.outOfBand = outOfBand;
    }

    /** The request headers (Cookie, Authorization, SSL-Authorization, User-Agent, ...), or null. */
    public IData getHeader() {
        return header;
    }

    public void setHeader(IData header) {
        this.header = header;
    }

    /** The User-Agent header, or null. */
    public String getUserAgent() {
        return headerValue("User-Agent");
    }

    /** The Accept-Language header (the caller's locale name), or null. */
    public String getLocale() {
        return headerValue("Accept-Language");
    }

    private String headerValue(String name) {
        if (header == null) {
            return null;
        }
        IDataCursor c = header.getCursor();
        try {
            Object v = c.first(name) ? c.getValue() : null;
            return v == null ? null : v.toString();
        } finally {
            c.destroy();
        }
    }

    /** The certificate chain sent as a Vector of DER-encoded certificates (byte[]). */
    public static X509Certificate[] deSerializeCertificates(Vector certs) throws CertificateException {
        if (certs == null) {
            return null;
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate[] chain = new X509Certificate[certs.size()];
        for (int i = 0; i < chain.length; i++) {
            chain[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream((byte[]) certs.elementAt(i)));
        }
        return chain;
    }
}
