/*
 * Measures elapsed wall-clock milliseconds on each thread: start stores the current time in a
 * thread-local, and complete subtracts it from now; the tenant and context arguments are ignored.
 */
package com.zallador.metering.agent.measures;

import com.zallador.metering.agent.Measure;

/**
 * Wall clock time of an invocation in milliseconds, measured on the invoking thread.
 */
public class TimeMeasure implements Measure {

    private final String name;
    /**
     * On a thread that calls complete without start, the initial value is taken at that read, so
     * the result is about 0.
     */
    private final ThreadLocal<Long> start = ThreadLocal.withInitial(() -> System.currentTimeMillis());

    public TimeMeasure() {
        this("Duration");
    }

    public TimeMeasure(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void start(String tenant, String... context) {
        start.set(System.currentTimeMillis());
    }

    public long complete(String tenant, String... context) {
        return System.currentTimeMillis() - start.get();
    }
}
