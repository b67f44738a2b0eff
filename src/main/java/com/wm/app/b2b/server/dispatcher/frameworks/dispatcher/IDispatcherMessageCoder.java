package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.data.IData;

/**
 * Decodes the body of a dispatcher message (kept in its transport's form) into a document.
 */
public interface IDispatcherMessageCoder {

    IData decodeToIData(DispatcherMessage message, boolean changeBodyToIData) throws InvalidDocumentException, CommException;

    /** The id that messages decoded by this coder carry, so they find their coder again. */
    String getCoderId();
}
