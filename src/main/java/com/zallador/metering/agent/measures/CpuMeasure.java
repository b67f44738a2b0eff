package com.zallador.metering.agent.measures;

import com.zallador.metering.agent.Measure;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * CPU time that the invoking thread spent on an invocation, in nanoseconds (0 where the JVM does
 * not measure thread CPU time).
 */
public class CpuMeasure implements Measure {

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    private final ThreadLocal<Long> start = ThreadLocal.withInitial(() -> cpuTime());

    public String getName() {
        return "CpuTime";
    }

    public void start(String tenant, String... context) {
        start.set(cpuTime());
    }

    public long complete(String tenant, String... context) {
        return Math.max(0, cpuTime() - start.get());
    }

    private static long cpuTime() {
        return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : 0;
    }
}
