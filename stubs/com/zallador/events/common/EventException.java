// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.common;

/**
 * Raised by the Digital Event Services API when an event or an event type cannot be built or
 * read.
 */
public class EventException extends Exception {

    private static final long serialVersionUID = 1L;

    public EventException(String msg) {
        super(msg);
    }

    public EventException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
