package com.wm.app.b2b.server.jms;

import javax.jms.JMSException;

/**
 * Tells from a JMS provider's exception whether retrying can help.
 */
public interface ErrorResolver {

    /** Whether the error will not go away by retrying (e.g. a bad destination or message). */
    boolean isFatal(JMSException exception);

    /** Whether sending failed for now only (the provider is busy or reconnecting). */
    boolean isTransientSendOnly(JMSException exception);
}
