package com.wm.app.b2b.server.jms;

import javax.jms.IllegalStateException;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * Error resolver for any JMS provider, by the standard exception types: errors in the request
 * (destination, selector, message, rights) are fatal, others may pass.
 */
public class DefaultErrorResolver implements ErrorResolver {

    public boolean isFatal(JMSException exception) {
        return exception instanceof InvalidDestinationException
                || exception instanceof InvalidSelectorException
                || exception instanceof InvalidClientIDException
                || exception instanceof MessageFormatException
                || exception instanceof MessageNotReadableException
                || exception instanceof MessageNotWriteableException
                || exception instanceof JMSSecurityException;
    }

    public boolean isTransientSendOnly(JMSException exception) {
        return exception instanceof IllegalStateException;
    }
}
