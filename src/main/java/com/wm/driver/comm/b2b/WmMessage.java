package com.wm.driver.comm.b2b;

import com.wm.data.IData;
import com.wm.io.comm.IMessage;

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
}
