/*
 * An immutable, serializable record of one report entry: a message type, a text, an optional asset
 * name and type, and an optional cause. The shorter constructors pass null for the parts they lack
 * to the full one. toString renders the entry as one report line.
 */
package com.talrero.deployer.common.acdl;

import java.io.Serializable;

/**
 * One line of a deployer report: its kind, the text, and the asset (name and type) it concerns,
 * with the exception that caused it when there was one.
 */
public class AcdlReportMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum MessageType {
        ERROR, WARNING, MESSAGE, SUCCESS, DELETE
    }

    private final MessageType messageType;
    private final String message;
    private final String assetName;
    private final String assetType;
    private final Throwable exception;

    public AcdlReportMessage(MessageType messageType, String message) {
        this(messageType, message, null, null, null);
    }

    public AcdlReportMessage(MessageType messageType, String message, Throwable exception) {
        this(messageType, message, null, null, exception);
    }

    public AcdlReportMessage(MessageType messageType, String message, String assetName, String assetType) {
        this(messageType, message, assetName, assetType, null);
    }

    public AcdlReportMessage(MessageType messageType, String message, String assetName, String assetType,
            Throwable exception) {
        this.messageType = messageType;
        this.message = message;
        this.assetName = assetName;
        this.assetType = assetType;
        this.exception = exception;
    }

    public MessageType getMessageType() {
        return messageType;
    }





    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(messageType).append("] ");
        // The asset part is printed when either name or type is set, so the missing one shows as
        // the text null, e.g. "[WARNING] null foo: text".
        if (assetType != null || assetName != null) {
            sb.append(assetType).append(' ').append(assetName).append(": ");
        }
        sb.append(message);
        // The cause is appended only when it has a message that differs from the entry's text, so
        // an entry built from e.getMessage() and e does not repeat it. For example, "[ERROR]
        // failed (java.io.IOException: disk full)".
        if (exception != null && exception.getMessage() != null && !exception.getMessage().equals(message)) {
            sb.append(" (").append(exception).append(')');
        }
        return sb.toString();
    }
}
