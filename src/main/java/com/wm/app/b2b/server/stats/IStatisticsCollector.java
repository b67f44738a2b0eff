package com.wm.app.b2b.server.stats;

import com.wm.app.b2b.server.stats.v2.StatsMonKey;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;

import java.util.List;

/**
 * Collector behind the v2 statistics path; Statistics holds one instance and calls run on it from
 * its own run, while the statistics lock is held.
 */
public interface IStatisticsCollector extends Runnable {

	public static final int STARTUP = 0;
	public static final int SHUTDOWN = 1;

	/**
	 * The result of init decides whether v2 collection stays on: Statistics.init stores it
	 * straight into the v2 flag.
	 */
	public abstract boolean init();

	public abstract boolean destroy();

	/**
	 * Increment the service errors
	 */
	public abstract void addServiceError(NSService nss);

	/**
	 * Get the num service errors
	 */
	public abstract long getNumServiceErrors(NSName ns);

	/*
	 * 
	 * Transient errors
	 */
	public abstract void addTransientError(NSService nss);

	public abstract long getNumTransientErrors(NSName ns);

	/**
	 * Service Retries
	 */

	public abstract void addServiceRetries(NSService nss);

	public abstract long getNumServiceRetries(NSName ns);

	/**
	 * 
	 * @param nss
	 * @return
	 */
	public abstract long startInvoke(NSService nss);

	/**
	 * 
	 * @param nss
	 * @param start
	 * @param invStatus
	 * @return
	 */
	public abstract long endInvoke(NSService nss, long start, IServiceStatus invStatus);

	/**
	 * 
	 * @param nss
	 * @param start
	 * @param code
	 * @param status
	 * @param reqsize
	 * @param respsize
	 * @return
	 */
	public abstract long endInvoke(NSService nss, long start, int code, char status, long reqsize, long respsize);

	/**
	 * 
	 * @param nss
	 * @param metric
	 * @return
	 */
	public abstract long endInvoke(NSService nss, Metric metric);

	/**
	 * 
	 * @param key
	 * @param code
	 * @param status
	 *            Y for success N for Fail or U for Unknown
	 * @param duration
	 * @param stateful
	 * @param reqsize
	 * @param respsize
	 */
	public void updateInvokeStatus(StatsMonKey key, int code, char status,
			long duration, boolean stateful, long reqsize, long respsize);

	/**
	 * 
	 * @param key
	 * @param data
	 */
	public void updateInvokeStatus(StatsMonKey key, Metric data);

	/**
	 * Statistics routes thread counts to the v1 implementation only; this pair is kept for
	 * collectors that track them.
	 */
	public abstract void startServiceThreadCount(NSService nss);

	public abstract void endServiceThreadCount(NSService nss, long start);

	/**
	 * free mem
	 * 
	 * @return
	 */
	public abstract long getFreeMem();

	/**
	 * total mem
	 * 
	 * @return
	 */
	public abstract long getTotalMem();

	/**
	 * max mem
	 * 
	 * @return
	 */
	public abstract long getMaxMem();

	/**
	 * In-flight counts are expected to pair: each add should be matched by one decrement for the
	 * same name.
	 */
	public abstract void addInFlightServiceCount(NSName ns);

	public abstract void decrementInFlightServiceCount(NSName ns);

	public abstract List<NSName> getInFlightServices();

	public abstract boolean isServiceInFlight(NSName svcName);
}
