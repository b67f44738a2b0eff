package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes a request body of one content type into a service's input and encodes the
 * service's output in the answer. ContentManager picks the handler by the request's
 * Content-Type.
 */
public interface ContentHandler {

    /** The content type of the encoded output. */
    String getContentType();

    Values getInputValues(InputStream is, InvokeState state) throws IOException;

    void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException;
}
