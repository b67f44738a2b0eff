package com.zallador.eventstreaming.api.exceptions;

/** Ends a receive that another thread interrupted through Consumer.wakeup(). */
public class WakeupException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WakeupException() {
        super("Consumer woken up");
    }
}
