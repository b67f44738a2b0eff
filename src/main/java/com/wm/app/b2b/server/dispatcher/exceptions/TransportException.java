/*
 * Defines a transport failure whose message comes either from a resource bundle key with
 * substitutions, handled by CommException, or from a ready-made string kept here. Both message
 * getters return that string when one was given, and otherwise fall back to the superclass.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.DispatchExceptionBundle;

/**
 * A failure of the transport that carries documents to and from a messaging server. The
 * one-string constructor takes a message that is already localized.
 */
public class TransportException extends CommException {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the one-string constructor. Every other constructor leaves it null, so both
     * getters then defer to CommException.
     */
    private final String _text;

    public TransportException() {
        super();
        _text = null;
    }

    public TransportException(Throwable t) {
        super(t);
        _text = null;
    }

    /**
     * Calls the no-argument super constructor, so the exception has no cause and no bundle key.
     * The text lives only in _text.
     */
    public TransportException(String message) {
        super();
        _text = message;
    }

    public TransportException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
        _text = null;
    }

    public TransportException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
        _text = null;
    }

    public TransportException(Class bundleClass, String bundleKey, String sourceId, Object[] substitutions) {
        super(bundleClass, bundleKey, sourceId, substitutions);
        _text = null;
    }

    public String getMessage() {
        return _text != null ? _text : super.getMessage();
    }

    public String getLocalizedMessage() {
        return _text != null ? _text : super.getLocalizedMessage();
    }
}
