package com.wm.app.b2b.server.jms;

import javax.jms.JMSException;

import java.util.Arrays;
import java.util.List;

/**
 * Error resolver for WebSphere MQ, which gives an MQ reason code with its exceptions (in the
 * error code or the text of the exception or its cause): a broken connection, a full queue or a
 * queue manager that is stopping are transient for sending.
 */
public class WebSphereMQErrorResolver extends DefaultErrorResolver {

    /** connection broken, queue manager not available, queue full, queue manager stopping */
    private static final List<String> TRANSIENT_REASONS = Arrays.asList("2009", "2059", "2053", "2161", "2162", "2202");

    public boolean isTransientSendOnly(JMSException exception) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            String code = t instanceof JMSException ? ((JMSException) t).getErrorCode() : null;
            String text = t.getMessage();
            for (String reason : TRANSIENT_REASONS) {
                if ((code != null && code.contains(reason)) || (text != null && text.contains(reason))) {
                    return true;
                }
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return super.isTransientSendOnly(exception);
    }
}
