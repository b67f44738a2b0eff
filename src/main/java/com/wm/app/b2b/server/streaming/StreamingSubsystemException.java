/*
 * Exception for streaming subsystem errors whose message is identified by a key. Most constructors
 * pass the key, with zero, one or several substitution values, to CommException, using
 * StreamingBundle as the bundle class and a null source id.
 */
package com.wm.app.b2b.server.streaming;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.resources.StreamingBundle;

public class StreamingSubsystemException extends CommException {

    private static final long serialVersionUID = 1L;

    public StreamingSubsystemException() {
    }

    public StreamingSubsystemException(String bundleKey) {
        super(StreamingBundle.class, bundleKey, null);
    }

    public StreamingSubsystemException(String bundleKey, String substitution) {
        super(StreamingBundle.class, bundleKey, null, substitution);
    }

    public StreamingSubsystemException(String bundleKey, Object[] substitutions) {
        super(StreamingBundle.class, bundleKey, null, substitutions);
    }

    public StreamingSubsystemException(Throwable t) {
        super(t);
    }

    /**
     * Lets a caller supply a different bundle class and a source id instead of StreamingBundle and
     * null.
     */
    public StreamingSubsystemException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    /**
     * Only delegates to CommException's localized message.
     */
    @Override
    public String getLocalizedMessage() {
        return super.getLocalizedMessage();
    }

}
