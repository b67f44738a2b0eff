/*
 * Measures a service call's wall-clock time on each thread and turns it into a count of
 * transactions, one for each started transaction period. start records the current time in a
 * thread-local value, and complete, which must run on the same thread, subtracts that time and
 * divides the result by the period in seconds, rounding up.
 */
package com.wm.app.b2b.server.util.metering;

import com.zallador.metering.agent.Measure;
import com.zallador.metering.agent.logger.Logger;

/**
 * Implementation of Measure that
 * counts Webmethods Integration Server Transaction execution time.
 */
public class ISTransactionMeasure implements Measure {

    private static final Logger LOG = new Logger(ISTransactionMeasure.class);

    /**
     * The start time is kept per thread, so concurrent calls do not overwrite each other; it
     * begins at 0, so complete without an earlier start on this thread measures from the epoch.
     */
    private final ThreadLocal<Long> startTimeInMs = ThreadLocal.withInitial(() -> 0L);
    private final long transactionPeriodInSeconds;

    public ISTransactionMeasure(int txnTimer) {
        super();
        this.transactionPeriodInSeconds = txnTimer;
    }

    public String getName() {
        return "ISTransactionMeasure";
    }

    @Override
    public void start(final String tenant, final String... context) {
        LOG.debug("Starting '" + getName() + "' measurement for tenant: " + tenant);
        final long currentTime = System.currentTimeMillis();
        startTimeInMs.set(currentTime);
        LOG.debug("Started '" + getName() + "' measurement with current value: '" + currentTime + "' for tenant: " + tenant);
    }

    @Override
    public long complete(final String tenant, final String... context) {
        LOG.debug("Completing '" + getName() + "' measurement for tenant: " + tenant);
        final long currentTimeInMs = System.currentTimeMillis();
        final long finalTimeInMs = currentTimeInMs - startTimeInMs.get();
        LOG.debug("Completed '" + getName() + "' measurement with final value: '" + finalTimeInMs + "' for tenant: " + tenant);
        // Zero elapsed time would give ceil(0) = 0 transactions, so it is counted as one.
        if (0 == finalTimeInMs) {
            return 1;
        }
        return countNumberOfTransactions(finalTimeInMs, transactionPeriodInSeconds);
    }

    private static long countNumberOfTransactions(long timeInMs, long transactionPeriodInSeconds) {
        // With a 3-second period, 7500 ms gives 7.5 / 3 = 2.5, which rounds up to 3 transactions,
        // while 3000 ms gives exactly 1.
        return (long) Math.ceil(timeInMs / 1000.0 / transactionPeriodInSeconds);
    }
}
