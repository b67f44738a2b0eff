package com.wm.app.b2b.server.dispatcher;

/**
 * The bounded queue between a messaging listener and its dispatcher; the same queue that the
 * common messaging listeners use.
 */
public class MessageListenerQueue<E> extends com.wm.app.b2b.server.cm.consumer.MessageListenerQueue<E> {

    public MessageListenerQueue(int capacity) {
        super(capacity);
    }
}
