/*
 * A stateless measure: start does nothing and complete always reports 1, so each usage record
 * carries a count of one per invocation.
 */
package com.zallador.metering.agent.measures;

import com.zallador.metering.agent.Measure;

/**
 * Counts invocations: each completed invocation counts one.
 */
public class CountMeasure implements Measure {

    private final String name;

    public CountMeasure(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * There is no per-invocation state to capture, so tenant and context are ignored.
     */
    public void start(String tenant, String... context) {
    }

    public long complete(String tenant, String... context) {
        return 1;
    }
}
