// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.routing;

import com.zallador.events.common.EventException;

/** Raised when an event cannot be emitted or a subscription cannot be made or ended. */
public class EventRoutingException extends EventException {

    private static final long serialVersionUID = 1L;

    public EventRoutingException(String msg) {
        super(msg);
    }

    public EventRoutingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
