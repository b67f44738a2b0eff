package com.wm.app.b2b.server;

/**
 * Creates the content handler for one request; registered with ContentManager by content type.
 */
public abstract class ContentHandlerFactory {

    public abstract ContentHandler create();
}
