package com.wm.app.b2b.server.jms;

import com.wm.util.JournalLogger;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * static utility functions.
 */
public class JMSUtil {
    /**
     * Extract the useful information in the specified JMSException.
     * The linked exception is found and appended if present.
     * A null linked exception is ignored.
     */
    public static String jmsExceptionToString(JMSException jmse) {
        String msg = jmse.toString();
        Exception linkedEx = jmse.getLinkedException();
        // Providers often put the real cause in the linked exception, e.g. a socket error under a
        // generic "connection failed".
        if (linkedEx != null)
            msg += " [Linked Exception] " + linkedEx.toString();
        return msg;
    }

    /**
     * Extract the useful information in the specified JMSException.
     * The linked exception is found and appended if present.
     * A null linked exception is ignored.
     */
    public static String jmsExceptionGetMessage(JMSException jmse) {
        // Unlike jmsExceptionToString this omits the exception class name; if the message is null
        // the result starts with "null".
        String msg = jmse.getLocalizedMessage();
        Exception linkedEx = jmse.getLinkedException();
        if (linkedEx != null)
            msg += " [Linked Exception] " + linkedEx.toString();
        return msg;
    }

    /**
     * Extract the useful information in the specified Throwable (subclasses
     * of JMSException are handled as a special case).
     */
    public static String exceptionToString(Throwable t) {
        String msg;
        // Only JMSException gets its linked cause appended; other throwables use plain toString().
        if (t instanceof JMSException)
            msg = jmsExceptionToString((JMSException) t);
        else
            msg = t.toString();
        return msg;
    }
    /**
     * Gets the message's priority
     * @param message the message to read the priority from
     * @return the message priority
     * @throws JMSException if the priority cannot be read
     */
    public static int getMessagePriority(Message message) throws JMSException {

        // Default priority is 4, returned if the provider's value cannot be parsed.
        int priority = Message.DEFAULT_PRIORITY;
        try {
            // getJMSPriority already returns an int, so this boxing cannot raise
            // NumberFormatException itself; the catch only covers a provider implementation that
            // throws it.
            priority = Integer.valueOf(message.getJMSPriority());
        } catch (NumberFormatException ex) {
            JournalLogger.logDebugPlus(5, 998, 134, "java.lang.NumberFormatException occurred while extracting the message priority " + message);
        }
        return priority;
    }
}
