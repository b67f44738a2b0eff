package com.wm.app.b2b.server.jca.transactions;

/**
 * Marks the numbered points that a transaction passes on its way through prepare, commit and
 * rollback. The last point that the calling thread passed is kept, so that a failure can be told
 * apart by the step it happened after.
 */
public class Instrumentation {

    private static final ThreadLocal<String> LAST = new ThreadLocal<String>();

    private Instrumentation() {
    }

    public static void label(String point) {
        LAST.set(point);
    }
}
