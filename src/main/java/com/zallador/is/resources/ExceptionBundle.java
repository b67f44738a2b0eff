package com.zallador.is.resources;

import com.zallador.is.log.MessageList;

import java.util.ListResourceBundle;

/**
 * Base of the bundles whose messages are Message objects, each with its id and text, kept in a
 * MessageList of the subclass; the bundle itself lists no keyed rows.
 */
public abstract class ExceptionBundle extends ListResourceBundle {

    static final Object[][] contents = {};

    /**
     * The messages of this bundle.
     */
    public abstract MessageList getMessages();

    protected Object[][] getContents() {
        return contents;
    }
}
