package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The handler for a content type that no other handler takes: the body reaches the service
 * unread, as the input stream "contentStream" (DefaultCoder); the output is written as the CGI
 * handler writes it (the service's template, else the values as a page).
 */
public class ContentHandler_Default extends ContentHandler_CGI {

    @Override
    public Values getInputValues(InputStream is, InvokeState state) throws IOException {
        try {
            return new DefaultCoder().decode(is);
        } catch (InvalidDatatypeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
