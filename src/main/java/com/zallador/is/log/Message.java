package com.zallador.is.log;

import com.wm.util.JournalLogger;

import java.text.MessageFormat;

/**
 * A message of a component's message list: its id, e.g. ISS.0137.0037 (facility 137, number
 * 37), and its text with {0}-style placeholders.
 */
public class Message {

    private final String id;
    private final String text;
    private final int facility;

    public Message(String id, String text) {
        this.id = id;
        this.text = text;
        String[] parts = id.split("\\.");
        int f = 0;
        if (parts.length >= 2) {
            try {
                f = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                f = 0;
            }
        }
        this.facility = f;
    }

    public String getId() {
        return id;
    }

    /** Logs the message as a warning of its facility, with the placeholders filled from args. */
    public void logAsWarn(Object[] args) {
        JournalLogger.logWarning(9998, facility, "[" + id + "] " + MessageFormat.format(text, args));
    }

    public String toString() {
        return id + " " + text;
    }
}
