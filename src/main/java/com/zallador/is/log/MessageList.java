package com.zallador.is.log;

import java.util.LinkedHashMap;
import java.util.Map;

/** The messages of a component, by id. */
public class MessageList {

    private final Map<String, Message> messages = new LinkedHashMap<String, Message>();

    /** Adds the message; an id added again replaces the earlier text. */
    public synchronized Message addMessage(String id, String text) {
        Message m = new Message(id, text);
        messages.put(id, m);
        return m;
    }
}
