package com.wm.app.b2b.server.jca.transactions;

/** Something with a deadline that the transaction manager's timeout checks watch. */
public interface Timeout {

    /** @param timeoutTime absolute time in milliseconds after which it has expired */
    void setTimeoutTime(long timeoutTime);

    boolean isExpired();

    /** Called once it has expired. */
    void timeout();
}
