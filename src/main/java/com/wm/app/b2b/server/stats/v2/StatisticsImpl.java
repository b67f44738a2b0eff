/*
 * Collects per-service invocation metrics in memory and sends them regularly, together with JVM,
 * disk and host figures, to the monitoring API. Invocation hooks such as startInvoke, endInvoke
 * and the error and retry counters do work only while API.get().isEnabled(). Each hook builds a
 * StatsMonKey from the service, sets a numeric code and a status character, turns it into a string
 * key and updates the MetricHolder that getMetric finds or creates for that key. The polling
 * thread calls run, which starts the engine once system packages are loaded. It then drains and
 * removes every holder, subtracts detailed rows from their code 1 or -1 summaries, and sends
 * service and server rows. destroy sends a stop event and stops the engine.
 */
package com.wm.app.b2b.server.stats.v2;

import com.zallador.is.monitor.api.API;
import com.zallador.is.monitor.api.IMonitorAPI;
import com.zallador.is.monitor.api.IMonitorEventList;
import com.zallador.is.monitor.api.StorageException;
import com.sun.management.UnixOperatingSystemMXBean;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.LicenseManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.stats.IServiceStatus;
import com.wm.app.b2b.server.stats.IStatisticsCollector;
import com.wm.app.b2b.server.stats.Metric;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single shared instance: the metrics map is written by invoking threads and drained by the
 * polling thread, so all counters live in the one object that get returns.
 */
public final class StatisticsImpl implements IStatisticsCollector {

	/**
	 * Index of the stateful session count in the two-element array returned by sendServiceMetrics.
	 */
	private static int STATEFUL = 0;

	private static int STATELESS = 1;

	/**
	 * Singleton created on demand by get and cleared by reset.
	 */
	private static StatisticsImpl me = null;

	/**
	 * Holders keyed by StatsMonKey strings, created on demand by getMetrics; checkpointStats
	 * removes every entry it drains, so each poll reports only what was recorded since the
	 * previous one.
	 */
	private ConcurrentHashMap<String, MetricHolder> metrics = null;

	/**
	 * Most recent exception caught by run, checkpointStats, sendServiceMetrics or sendServerStats;
	 * it is only written in this class.
	 */
	private Throwable lastExc = null;

	/**
	 * Nonzero while the server start event is still waiting for the engine to open; holds the time
	 * the engine was started so that a later poll can still report it.
	 */
	private long startupTS = 0;

	/**
	 * Makes checkpointStats set the server id and call startEngine only once per instance.
	 */
	private boolean isDataEngineStartedAfterWmRootLoaded = false;

	private StatisticsImpl() {
	}

	public boolean init() {
		// Nothing to prepare; the engine is started later by the polling thread.
		return true;
	}

	public boolean destroy() {
		// Sends a stop event (type 1) stamped with the current time, then stops the engine; any
		// Throwable from either call is logged and turns the result into false.
		boolean flag = true;

		try {
			/* send server stop details */
			sendServerDetails(System.currentTimeMillis(), 1);
			/* stop the data engine */
			API.getAdmin().stopEngine(false);
		} catch (Throwable t) {
			flag = false;
			JournalLogger.logDebugPlus(4, 9998, 109, t.getLocalizedMessage());
		}

		return flag;
	}

	public static synchronized StatisticsImpl get() {

		// Synchronized so that concurrent first callers all receive the same instance.
		if (me == null)
			me = new StatisticsImpl();

		return me;
	}

	static synchronized void reset() {
		// The next get builds a fresh instance with an empty map and the engine-start flag
		// cleared.
		me = null;
	}

	Map<String, MetricHolder> getMetrics() {
		// Double-checked creation locked on StatsMonKey.class, so only one map is ever installed
		// per instance.
		if (metrics == null) {
			synchronized (StatsMonKey.class) {
				if (metrics == null) {
					metrics = new ConcurrentHashMap<String, MetricHolder>();
				}
			}
		}

		return metrics;
	}

	/**
	 * get the MetricHolder for a key, create a new one if there is none
	 * 
	 * @param key Service key
	 * @return the holder registered for the key
	 */
	public MetricHolder getMetric(String key) {
		MetricHolder holder = getMetrics().get(key);
		// A missing key is filled with a new holder whose monKey is parsed back from the key, so
		// later filters can read its code and name.
		if (holder == null) {
			holder = getMetrics().get(key);
			if (holder == null) {
				holder = new MetricHolder();
				holder.monKey = StatsMonKey.valueOf(key);
				// putIfAbsent settles races: when two threads build a holder for the same key, the
				// one already in the map is kept and used, so all increments for a key go to one
				// object. The field is set here because getMetrics has already run above.
				MetricHolder curr = metrics.putIfAbsent(key, holder);
				if (curr != null) {
					// another thread must have created a new one - not the end
					// of the world, use the one that's there
					holder = curr;
				}
			}
		}

		return holder;
	}

	String[] getKeys() {
		// this will copy the keys into the array...
		return getMetrics().keySet().toArray(new String[0]);
	}

	String[] getKeysForStatus(char status) {
		Set<String> matches = new HashSet<String>();
		String[] keys = getKeys();
		// Each key is parsed back into a StatsMonKey, so every filter costs one parse per map
		// entry.
		for (String key : keys) {
			if (status == StatsMonKey.valueOf(key).getStatus())
				matches.add(key);
		}

		return matches.toArray(new String[0]);
	}

	String[] getKeysForService(NSService svc) {
		Set<String> matches = new HashSet<String>();
		String fullName = null;

		// pre-calculate the fullName
		if (svc != null && svc.getNSName() != null)
			fullName = svc.getNSName().getFullName();
		else
			fullName = "Unknown";

		String[] keys = getKeys();
		for (String key : keys)
			if (fullName.equals(StatsMonKey.valueOf(key).getNsName()))
				matches.add(key);

		return matches.toArray(new String[0]);
	}

	String[] getKeysForNsName(NSName nsName) {
		Set<String> matches = new HashSet<String>();

		String fullName = null;
		// Same "Unknown" fallback as getKeysForService, but it starts from a bare NSName.
		if (nsName != null && nsName.getFullName() != null)
			fullName = nsName.getFullName();
		else
			fullName = "Unknown";

		String[] keys = getKeys();
		for (String key : keys)
			if (fullName.equals(StatsMonKey.valueOf(key).getNsName()))
				matches.add(key);

		return matches.toArray(new String[0]);
	}

	String[] getKeysForNsName(NSName nsName, int code) {
		Set<String> matches = new HashSet<String>();

		String fullName = null;
		if (nsName != null && nsName.getFullName() != null)
			fullName = nsName.getFullName();
		else
			fullName = "Unknown";

		String[] keys = getKeys();
		// Both the code and the full name must match; the error, transient and retry getters call
		// this with -1, -111 and -112.
		for (String key : keys) {
			StatsMonKey monKey = StatsMonKey.valueOf(key);
			if (monKey.getCode() == code && fullName.equals(monKey.getNsName()))
				matches.add(key);
		}

		return matches.toArray(new String[0]);
	}

	String[] getKeysForCode(int code) {
		Set<String> matches = new HashSet<String>();

		String[] keys = getKeys();
		// Called with -113 to find the entries that startInvoke and endInvoke use as in-flight
		// counters.
		for (String key : keys)
			if (code == StatsMonKey.valueOf(key).getCode())
				matches.add(key);

		return matches.toArray(new String[0]);
	}

	String[] getKeysForApi(String apiCat) {
		// A null category is looked up as "Unknown", matching how keys without a category are
		// named.
		if (apiCat == null)
			apiCat = "Unknown";

		Set<String> matches = new HashSet<String>();
		if (apiCat != null) {
			String[] keys = getKeys();
			for (String key : keys)
				if (apiCat.equals(StatsMonKey.valueOf(key).getApiCat()))
					matches.add(key);
		}

		return matches.toArray(new String[0]);
	}

	MetricHolder getHolder(String key) {
		// Goes through getMetric, so asking for a key that is not present creates and stores an
		// empty holder for it.
		return getMetric(key);
	}

	MetricHolder tallyHolders(String keys[]) {
		// Sums count, sizes and duration over the given keys; for example, holders with counts 3
		// and 2 and durations 30 and 50 give count 5 and duration 80. A null or empty array
		// returns an all-default holder.
		MetricHolder holder = new MetricHolder();
		if (keys != null && keys.length > 0) {
			long duration = 0;
			long reqSize = 0;
			long respSize = 0;
			long count = 0;

			for (String key : keys) {
				MetricHolder mh = getHolder(key);
				if (mh != null) {
					duration += mh.getDuration();
					reqSize += mh.getRequestSize();
					respSize += mh.getResponseSize();
					count += mh.getCount();
				}
			}

			holder.setCount(count);
			holder.setRequestSize(reqSize);
			holder.setResponseSize(respSize);
			holder.setDuration(duration);
		}

		return holder;
	}

	public void addServiceError(NSService svc) {
		IMonitorAPI api = API.get();
		if (api.isEnabled()) {
			// Records one error per call under the service's key with code -1 and status 'N'; no
			// duration or sizes are added.
			StatsMonKey monKey = StatsMonKey.valueOf(svc);
			String key = monKey.setCode(-1).setStatus('N').toKey();
			MetricHolder holder = getMetric(key);
			holder.incrementCount();
		}
	}

	public long getNumServiceErrors(NSName se) {
		// Adds the counts of every code -1 key for this name; plain map lookups are used so no
		// empty holders are created, and the total covers only the time since the last poll
		// drained the map.
		long total = 0;

		IMonitorAPI api = API.get();
		if (api.isEnabled()) {
			// get just those keys that have the nsName embedded in them
			String[] keys = getKeysForNsName(se, -1);
			for (String key : keys) {
				MetricHolder holder = getMetrics().get(key);
				if (holder != null) {
					total += holder.getCount();
				}
			}
		}

		return total;
	}

	public void addTransientError(NSService svc) {
		// Same as addServiceError but under code -111, so transient errors are counted apart from
		// the other errors.
		IMonitorAPI api = API.get();
		if (api.isEnabled()) {
			StatsMonKey monKey = StatsMonKey.valueOf(svc);
			String key = monKey.setCode(-111).setStatus('N').toKey();
			MetricHolder holder = getMetric(key);
			holder.incrementCount();
		}
	}

	public long getNumTransientErrors(NSName se) {
		// Sums the code -111 counts for the name since the last poll; it returns 0 when monitoring
		// is disabled.
		long total = 0;

		IMonitorAPI api = API.get();
		if (api.isEnabled()) {
			// get just those keys that have the nsName embedded in them
			String[] keys = getKeysForNsName(se, -111);
			for (String key : keys) {
				MetricHolder holder = getMetrics().get(key);
				if (holder != null) {
					total += holder.getCount();
				}
			}
		}

		return total;
	}

	public void addServiceRetries(NSService svc) {
		// Retries go under code -112 with status 'U' and are counted one per call.
		IMonitorAPI api = API.get();
		if (api.isEnabled()) {
			StatsMonKey monKey = StatsMonKey.valueOf(svc);
			String key = monKey.setCode(-112).setStatus('U').toKey();
			MetricHolder holder = getMetric(key);
			holder.incrementCount(1L);
		}
	}

	public long getNumServiceRetries(NSName se) {
		// Sums the code -112 counts for the name since the last poll.
		long total = 0;

		IMonitorAPI api = API.get();
		if (api.isEnabled()) {
			// get just those keys that have the nsName embedded in them
			String[] keys = getKeysForNsName(se, -112);
			for (String key : keys) {
				MetricHolder holder = getMetrics().get(key);
				if (holder != null) {
					total += holder.getCount();
				}
			}
		}

		return total;
	}

	public long startInvoke(NSService svc) {
		IMonitorAPI api = API.get();
		if (api.isEnabled()) {
			// The key includes the current InvokeState, so endInvoke must run in the same
			// invocation state to decrement the same -113 holder.
			StatsMonKey monKey = StatsMonKey.valueOf(svc, InvokeState.getCurrentState());
			String key = monKey.setCode(-113).setStatus('U').toKey();
			MetricHolder holder = getMetric(key);
			holder.incrementCount();
		}

		// The start time is returned even when monitoring is disabled, so callers can always pass
		// it back to endInvoke.
		return System.currentTimeMillis();
	}

	public long endInvoke(NSService svc, long start, IServiceStatus status) {
		IMonitorAPI api = API.get();
		if (api.isEnabled()) {
			// Elapsed milliseconds since the value returned by startInvoke.
			long duration = System.currentTimeMillis() - start;

			// case when an exception is thrown - the endInvoke will be called
			// as well
			// - we need to decrement the 'in-flight' count

			// first, decrement the 'in-flight' count
			StatsMonKey monKey = StatsMonKey.valueOf(svc, InvokeState.getCurrentState());
			String key = monKey.setCode(-113).setStatus('U').toKey();
			MetricHolder holder = getMetric(key);
			if (holder != null) {
				long cnt = holder.decrementCount();
				// A decrement that has no matching startInvoke, for example when a new holder was
				// just created, drops below zero; the count is then put back at 0 and a message is
				// logged.
				if (cnt < 0) {
					JournalLogger.logDebugPlus(4, 5, 109);
					holder.setCount(0L);
				}
				if (-113 != holder.monKey.getCode()) {
					long durationCnt = holder.incrementDuration(-duration);
					if (durationCnt < 0)
						holder.setDuration(0L);
				}
			}

			// second get the status of the execution
			char chStatus = 'U';
			// Code and status are derived from the outcome: no status gives -110 and 'U'; status 0
			// becomes 1; a thrown exception forces -1 and 'N'; any other value keeps its code with
			// 'Y', so 200 without an exception is recorded as 200 and 'Y'.
			int code = -110;
			if (status != null) {
				code = status.getStatus();
				if (code == 0)
					code = 1;
				if (status.getThrownException() != null)
					code = -1;
				chStatus = -1 == code ? 'N' : 'Y';
			}
			// update stats with new data values
			key = monKey.setCode(code).setStatus(chStatus).toKey();
			holder = getMetric(key);
			if (holder != null) {
				holder.incrementCount();
				holder.incrementDuration(duration);
			}
		}

		return System.currentTimeMillis();
	}

	public long endInvoke(NSService svc, long start, int code, char status, long reqSize, long respSize) {
		// Wraps the raw values in a Metric whose duration is measured at this moment; method,
		// execPath and stateful keep whatever defaults Metric has.
		Metric metric = new Metric();
		metric.svc = svc;
		metric.start = start;
		metric.code = code;
		metric.status = status;
		metric.reqSize = reqSize;
		metric.respSize = respSize;
		metric.duration = (System.currentTimeMillis() - metric.start);
		return endInvoke(svc, metric);
	}

	public long endInvoke(NSService svc, Metric metric) {
		IMonitorAPI api = API.get();
		if (api.isEnabled()) {
			// case when an exception is thrown - the endInvoke will be called
			// as well
			// - we need to decrement the 'in-flight' count

			// first, decrement the 'in-flight' count
			StatsMonKey monKey = StatsMonKey.valueOf(svc, InvokeState.getCurrentState());
			String key = monKey.setCode(-113).setStatus('U').toKey();
			MetricHolder holder = getMetric(key);
			// Here a negative in-flight count clears the whole holder. Otherwise the call's sizes
			// and duration are taken off and each is clamped at zero. For example, reqSize 500
			// taken from a holder that holds 0 gives -500, which is then set to 0.
			if (holder != null) {
				long cnt = holder.decrementCount();
				if (cnt < 0) {
					holder.reset();
				} else {
					// decrement the 'in-flight' performance metrics
					if (metric.reqSize > 0) {
						long reqSizeCnt = holder.incrementRequestSize(-metric.reqSize);
						if (reqSizeCnt < 0)
							holder.setRequestSize(0L);
					}
					if (metric.respSize > 0) {
						long respSizeCnt = holder.incrementResponseSize(-metric.respSize);
						if (respSizeCnt < 0)
							holder.setResponseSize(0L);
					}
					if (metric.duration > 0) {
						long durationCnt = holder.incrementDuration(-metric.duration);
						if (durationCnt < 0)
							holder.setDuration(0L);
					}
				}
			}

			// 2nd: update stats with new data values
			key = monKey.setCode(metric.code).setStatus(metric.status).setMethod(metric.method)
					.setExecPath(metric.execPath).setStateful(metric.stateful).toKey();
			holder = getMetric(key);
			if (holder != null) {
				holder.incrementCount();
				holder.incrementDuration(metric.duration);
				holder.incrementRequestSize(metric.reqSize);
				holder.incrementResponseSize(metric.respSize);
			}
		}

		return System.currentTimeMillis();
	}

	public void updateInvokeStatus(StatsMonKey monKey, int code, char status, long duration, boolean stateful,
			long reqSize, long respSize) {
		// Builds a Metric from the arguments and records it with the given key; method and
		// execPath keep Metric's defaults.
		Metric metric = new Metric();
		metric.code = code;
		metric.status = status;
		metric.reqSize = reqSize;
		metric.respSize = respSize;
		metric.duration = duration;
		metric.stateful = stateful;
		updateInvokeStatus(monKey, metric);
	}

	public void updateInvokeStatus(StatsMonKey monKey, Metric metric) {
		IMonitorAPI api = API.get();
		if (api.isEnabled()) {
			String key = null;
			MetricHolder holder = null;

			// Without a key one is built from no service and the current invoke state.
			if (monKey == null) // polling thread call
				monKey = StatsMonKey.valueOf(null, InvokeState.getCurrentState());

			// Records a finished result only; unlike endInvoke, no in-flight count is decremented
			// here.
			key = monKey.setCode(metric.code).setStatus(metric.status).setMethod(metric.method)
					.setExecPath(metric.execPath).setStateful(metric.stateful).toKey();
			holder = getMetric(key);
			if (holder != null) {
				holder.incrementCount();
				holder.incrementRequestSize(metric.reqSize);
				holder.incrementResponseSize(metric.respSize);
				holder.incrementDuration(metric.duration);
			}
		}
	}

	public void startServiceThreadCount(NSService svc) {
		// do nothing: this will be calculated in the polling thread
	}

	public void endServiceThreadCount(NSService svc, long start) {
		// do nothing: this will be calculated in the polling thread
	}

	public void addInFlightServiceCount(NSName svcName) {
		// do nothing: this will be calculated in the polling thread
	}

	public void decrementInFlightServiceCount(NSName svcName) {
		// do nothing: this will be calculated in the polling thread
	}

	public List<NSName> getInFlightServices() {
		List<NSName> serviceList = new ArrayList<NSName>();

		IMonitorAPI api = API.get();
		if (api.isEnabled()) {
			Set<String> serviceSet = new HashSet<String>();
			// Any -113 key marks a service as in flight, even when its count has fallen back to 0.
			// Such a key stays in the map until the next poll drains it, and names that
			// NSName.create rejects are skipped.
			String[] keys = getKeysForCode(-113);
			for (String key : keys) {
				StatsMonKey monKey = StatsMonKey.valueOf(key);
				serviceSet.add(monKey.getNsName());
			}
			for (String nsKey : serviceSet) {
				NSName nsName = NSName.create(nsKey);
				if (nsName != null)
					serviceList.add(nsName);
			}
		}

		return serviceList;
	}

	public boolean isServiceInFlight(NSName svcName) {
		boolean inflight = false;

		IMonitorAPI api = API.get();
		if (api.isEnabled() && svcName != null) {
			String fullName = svcName.getFullName();
			if (fullName != null) {
				// Returns true at the first -113 key carrying this name; like getInFlightServices,
				// it still reports true after the count has fallen to 0 until the next poll.
				String[] keys = getKeysForCode(-113);
				for (String key : keys) {
					StatsMonKey monKey = StatsMonKey.valueOf(key);
					if (fullName.equals(monKey.getNsName())) {
						inflight = true;
						break;
					}
				}
			}
		}

		return inflight;
	}

	public long getFreeMem() {
		// Values are in bytes, straight from the JVM Runtime; sendServerStats turns them into MiB.
		return Runtime.getRuntime().freeMemory();
	}

	public long getTotalMem() {
		return Runtime.getRuntime().totalMemory();
	}

	public long getMaxMem() {
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * the run method for the polling thread
	 */
	public void run() {
		// Catches every Throwable, including the one checkpointStats rethrows, records it in
		// lastExc and logs it, so none reaches the polling thread.
		try {
			checkpointStats();
		} catch (Throwable t) {
			lastExc = t;
			JournalLogger.logDebugPlus(4, 9998, 109, t.getLocalizedMessage());
		}
	}

	/**
	 * Drains the collected metrics and sends service and server statistics.
	 */
	private void checkpointStats() {
		IMonitorAPI api = API.get();
		if (api.isEnabled()) {
			// The engine is started on the first poll after at least one system package is
			// counted, and the server id is set before the start call.
			if (!this.isDataEngineStartedAfterWmRootLoaded
					&& Statistics.getSystemPackageCount() > 0) {
				// Set the serverId
				API.get().setServerId(AuditLogManager.getAuditServerId());
				// call Data Engine's API to start
				API.getAdmin().startEngine();
				this.startupTS = System.currentTimeMillis();
				this.isDataEngineStartedAfterWmRootLoaded = true;
			}

			long now = 0;

			/* send the server start details once the engine is open */
			if (this.startupTS > 0) {
				// The start event waits until the engine reports an open time. startupTS is
				// cleared only once the event is sent, so a later poll can still send it with the
				// original start time.
				if (API.getAdmin().getOpenedSince() > 0) {
					sendServerDetails(this.startupTS, 0);
					this.startupTS = 0;
				}
			}

			boolean refresh = false;
			long start = System.currentTimeMillis();
			try {
				List<MetricHolder> holders = null;

				// With an empty map nothing is drained and no server stats are sent in this poll.
				int sz = getMetrics().size();
				if (sz > 0) {
					holders = new ArrayList<MetricHolder>();

					// now cycle over the metrics map and add the values
					synchronized (metrics) {
						MetricHolder holder;
						Iterator<String> it = getMetrics().keySet().iterator();
						while (it.hasNext()) {
							String key = it.next();
							holder = getMetrics().get(key);
							// The holder's monKey is rebuilt from the stored key before copying,
							// so the summary lookups below read each key as it was stored.
							holder.monKey = StatsMonKey.valueOf(key);
							synchronized (holder) {
								holders.add(holder.copy());
								it.remove(); // get it ASAP
							}
						}
					}

					int idx;
					// first see if we have summaries for code -1 or 1
					Map<String, Integer> keyedStats = new HashMap<String, Integer>();
					// Indexes every code 1 or -1 row by a summary form of its key, with apiCat,
					// method and origin cleared and stateful set to false, so detailed rows can
					// find the summary they belong to.
					for (idx = 0; idx < holders.size(); idx++) {
						MetricHolder mh = holders.get(idx);
						if (mh.monKey.getCode() == 1
								|| mh.monKey.getCode() == -1) {
							String key = mh.monKey.toKey();
							StatsMonKey copy = StatsMonKey.valueOf(key);
							copy.setApiCat(null).setMethod(null).setOrigin(null); // will
																					// create
																					// a
																					// summary
							copy.setStateful(false); // this is not used in code
														// 1 or -1, so set
														// stateful to false
														// even if it's true
							keyedStats.put(copy.toKey(), idx);
						}
					}

					for (idx = 0; idx < holders.size(); idx++) {
						MetricHolder mh = holders.get(idx);
						MetricHolder duplicate = null;

						int code = mh.monKey.getCode();
						if (code == 1 || code == -1) {
							continue; // these are already summaries and already
										// re-set for stateful...
						}

						String key = mh.monKey.toKey();
						StatsMonKey copy = StatsMonKey.valueOf(key);
						copy.setApiCat(null).setMethod(null).setOrigin(null); // will
																				// create
																				// a
																				// summary
						copy.setStateful(false); // this is not used in code 1
													// or -1, so set stateful to
													// false even if it's true
						int dupIndex = -1;
						Object dupObj = null;

						// Codes 100 to 399 are matched to the code 1 summary and codes of 400 and
						// above to the code -1 summary. Other codes, such as -110 to -113, have no
						// summary and are sent unchanged.
						if (code > 99 && code < 400) {
							// success status
							key = copy.setCode(1).toKey();
							dupObj = keyedStats.get(key);
							if (dupObj != null)
								dupIndex = (Integer) dupObj;
						} else if (code > 399) {
							// error status
							key = copy.setCode(-1).toKey();
							dupObj = keyedStats.get(key);
							if (dupObj != null)
								dupIndex = (Integer) dupObj;
						}
						if (dupIndex >= 0) {
							duplicate = holders.get(dupIndex);
						}
						// Takes the detailed row's figures off its summary, so the summary keeps
						// only what no detailed row covers. For example, a summary with count 10
						// and duration 500 and a code 200 row with count 4 and duration 200 leaves
						// the summary at count 6 and duration 300.
						if (duplicate != null) {
							duplicate.incrementCount(-mh.getCount());
							duplicate.incrementRequestSize(-mh.getRequestSize());
							duplicate.incrementResponseSize(-mh.getResponseSize());
							duplicate.incrementDuration(-mh.getDuration());
							// retain the stateful flag from the original
							mh.monKey.setStateful(duplicate.monKey.getStateful());
						}
					}

					// One timestamp is shared by the service rows and the server row of this poll.
					now = System.currentTimeMillis();

					// send service metrics to server & use the returned
					// stateCounts array to compute the server metrics
					int[] stateCounts = sendServiceMetrics(now, holders.toArray(new MetricHolder[0]));
					// Session counts come back from sendServiceMetrics, so server stats are sent
					// only after the service rows.
					sendServerStats(now, stateCounts[STATEFUL], stateCounts[STATELESS]);
				}
			} catch (Throwable e) {
				/* log if it was too long to calculate the stats */
				{
					// On failure the timing check still runs and logs a slow poll before the error
					// is rethrown to run.
					long delta = System.currentTimeMillis() - start;
					try {
						if (delta > API.get().getSettings().getMonitorTimeDelta()) {
							JournalLogger.logDebugPlus(4, 2, 109, "checkpointStats()");
						}
					} catch (Exception e2) {
						lastExc = e2;
						JournalLogger.logDebugPlus(4, 9998, 109, e2.getLocalizedMessage());
					} finally {
						if (refresh)
							API.getAdmin().refreshIndex();
					}
				}
				throw e;
			}

			/* log if it was too long to calculate the stats */
			{
				// Logs when the drain and send took longer than the monitor time delta from the
				// API settings.
				long delta = System.currentTimeMillis() - start;
				try {
					if (delta > API.get().getSettings().getMonitorTimeDelta()) {
						JournalLogger.logDebugPlus(4, 2, 109, "checkpointStats()");
					}
				} catch (Exception e) {
					lastExc = e;
					JournalLogger.logDebugPlus(4, 9998, 109, e.getLocalizedMessage());
				} finally {
					if (refresh)
						API.getAdmin().refreshIndex();
				}
			}
		}
	}

	/**
	 * Sends the service statistics rows.
	 * 
	 * @param now
	 * @param metrics
	 * @return the stateful and stateless session counts
	 */
	private int[] sendServiceMetrics(long now, MetricHolder[] metrics) {
		// Indexed by STATEFUL and STATELESS.
		int stateCounts[] = new int[2];

		/* set IS service statistics */
		try {
			if (metrics != null && metrics.length > 0) {
				JournalLogger.logDebugPlus(8, 6, 109,
						new Object[] { metrics.length + " rows services statistics", "IS_SERVICE_STATS", "" });
				for (MetricHolder mh : metrics) {
					// Rows with a count of zero or less are skipped, including summaries that the
					// subtraction in checkpointStats brought down to zero. Negative sizes or
					// durations left by that subtraction are clamped to zero before averaging.
					if (mh.getCount() > 0) {
						if (mh.getRequestSize() < 0)
							mh.setRequestSize(0L);
						if (mh.getResponseSize() < 0)
							mh.setResponseSize(0L);
						if (mh.getDuration() < 0)
							mh.setDuration(0L);
						try {
							IMonitorEventList monEvent = API.get().createEventList(now, "servicestats");
							monEvent.setStringValue("nsName", mh.monKey.getNsName());
							// Codes -110 and below, which include the in-flight, retry and
							// transient rows, are sent without a code field.
							if (mh.monKey.getCode() > -110)
								monEvent.setIntValue("code", mh.monKey.getCode());
							if (mh.monKey.getApiCat() != null)
								monEvent.setStringValue("apiCat", mh.monKey.getApiCat());
							monEvent.setStringValue("origin", mh.monKey.getOrigin());
							monEvent.setStringValue("execStat", String.valueOf(mh.monKey.getStatus()));
							monEvent.setLongValue("totCount", mh.getCount());
							// Per-call averages use integer division; for example, count 4 with
							// duration 1000 gives 250 ms, and a request size total of 10 gives 2.
							monEvent.setLongValue("execMs", mh.getDuration() / mh.getCount());

							Map<String, Serializable> customFields = new HashMap<String, Serializable>();
							customFields.put("reqSize", mh.getRequestSize() / mh.getCount());
							customFields.put("respSize", mh.getResponseSize() / mh.getCount());
							customFields.put("execPath", mh.monKey.getExecPath());
							String val = mh.monKey.getPackage();
							if (val != null)
								customFields.put("pkg", val);
							val = mh.monKey.getMethod();
							if (val != null)
								customFields.put("method", val);
							monEvent.addEvent(customFields);
							API.get().insertData(monEvent);
							JournalLogger.logDebugPlus(8, 7, 109,
									new Object[] { metrics.length + " rows services statistics", "IS_SERVICE_STATS", "" });
						} catch (StorageException se) {
							lastExc = se;
							JournalLogger.logDebugPlus(4, 3, 109, new Object[] { new Date(), this, mh });
						}
					}
				}
			}
		} catch (Exception e) {
			lastExc = e;
			JournalLogger.logDebugPlus(4, 9998, 109, e.getLocalizedMessage(), e);
		}

		/* get the counts of stateful/stateless sessions and return them */
		int stateful = Math.toIntExact(com.wm.app.b2b.server.stats.v1.StatisticsImpl.getStatefulSessStarted());
		int totalSession = Math.toIntExact(com.wm.app.b2b.server.stats.v1.StatisticsImpl.getConnsStarted());
		stateCounts[STATEFUL] = stateful;
		// Stateless sessions are the connections started minus the stateful sessions started.
		stateCounts[STATELESS] = totalSession - stateful;

		return stateCounts;
	}

	/**
	 * sendServerStats
	 * 
	 * @param now
	 * @param stateful
	 * @param stateless
	 */
	private void sendServerStats(long now, int stateful, int stateless) {

		IMonitorEventList monEvent = API.get().createEventList(now, "serverstats");

		JournalLogger.logDebugPlus(8, 6, 109, new Object[] { "server statistics", "IS_SERVER_STATS", "" });

		long total = getTotalMem();
		long free = getFreeMem();
		// Used memory is clamped at zero. Both values are sent in MiB through integer division, so
		// 1,572,864 bytes are reported as 1.
		long used = Math.max(total - free, 0L);
		monEvent.setLongValue("usedMem", used / 1048576L);
		monEvent.setLongValue("totMem", total / 1048576L);

		File homeDir = Server.getHomeDir();
		// Disk figures come from the volume holding the server home directory and are left out
		// when that directory does not exist.
		if (homeDir.exists()) {
			total = homeDir.getTotalSpace();
			free = homeDir.getFreeSpace();
			monEvent.setLongValue("usedDisk", (total - free) / 1048576L);
			monEvent.setLongValue("totDisk", total / 1048576L);
		}

		try {
			OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
			if (osBean == null) {
				JournalLogger.logDebugPlus(4, 4, 109, "OperatingSystemMXBean");
			} else {
				double sysLoadAvg = osBean.getSystemLoadAverage();
				monEvent.setDoubleValue("sysLoadAvg", sysLoadAvg);
				int sysLoad = -1;
				int jvmLoad = -1;
				long openFiles = 0;
				try {
					if (osBean instanceof UnixOperatingSystemMXBean) {
						UnixOperatingSystemMXBean uxBean = ((UnixOperatingSystemMXBean) osBean);
						double dVal;
						long lVal;

						// CPU loads are fractions, scaled to whole percent and truncated, so 0.437
						// becomes 43; negative values mean not available and leave the field out.
						dVal = uxBean.getProcessCpuLoad();
						if (dVal >= 0.0)
							jvmLoad = (int) (100.0 * dVal);
						dVal = uxBean.getSystemCpuLoad();
						if (dVal >= 0.0)
							sysLoad = (int) (100.0 * dVal);
						lVal = uxBean.getOpenFileDescriptorCount();
						if (lVal > 0)
							openFiles = lVal;
					} else if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
						com.sun.management.OperatingSystemMXBean sunBean = (com.sun.management.OperatingSystemMXBean) osBean;
						double val = sunBean.getProcessCpuLoad();
						if (val >= 0.0)
							jvmLoad = (int) (100.0 * val);
						val = sunBean.getSystemCpuLoad();
						if (val >= 0.0)
							sysLoad = (int) (100.0 * val);
					}
				} catch (Exception ue) {
					lastExc = ue;
					JournalLogger.logDebugPlus(4, 9998, 109, ue.getLocalizedMessage(), ue);
				}
				if (jvmLoad >= 0)
					monEvent.setIntValue("procCpu", jvmLoad);
				if (sysLoad >= 0)
					monEvent.setIntValue("sysCpu", sysLoad);
				if (openFiles > 0)
					monEvent.setLongValue("openFile", openFiles);
			}
			// Following will always be monitored
			monEvent.setIntValue("statefulSess", stateful);
			monEvent.setIntValue("statelessSess", stateless);

			try {
				Map<String, Serializable> customFields = new HashMap<String, Serializable>();
				customFields.put("licSess", LicenseManager.getTotalUsedInterval());
				monEvent.addEvent(customFields);
			} catch (Exception e) {
				lastExc = e;
				JournalLogger.logDebugPlus(4, 9998, 109, e.getLocalizedMessage(), e);
			}

			monEvent.setIntValue("actThread", Statistics.countThreads());

			monEvent.setStringValue("clusterState", getClusterState());
			monEvent.setIntValue("maxSess", stateful + stateless);

			/* send server statistics into DataEngine */
			API.get().insertData(monEvent);

			JournalLogger.logDebugPlus(8, 7, 109,
					new Object[] { "server statistics", "IS_SERVER_STATS", "Details: " + monEvent.getStoredProps() });

		} catch (Exception e) {
			lastExc = e;
			JournalLogger.logDebugPlus(4, 9998, 109, e.getLocalizedMessage(), e);
		}
	}

	public void sendServerDetails(long now, int eventType) {

		/* send Server Details */
		try {
			JournalLogger.logDebugPlus(3, 6, 109,
					new Object[] { "server details", "IS_SERVER_DETAILS",
							eventType == 0 ? ". Server started." : ". Server shut down." });

			// The event itself is stamped with the current time, while the start or stop field
			// carries now, which for the start event can be an earlier poll's startupTS.
			IMonitorEventList monEvent = API.get().createEventList(System.currentTimeMillis(), "serverdetails");

			int totMemory = 0;

			OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
			if (osBean == null) {
				JournalLogger.logDebugPlus(8, 4, 109, "OperatingSystemMXBean");
			} else {
				int coresCount = osBean.getAvailableProcessors();
				monEvent.setIntValue("coreCount", coresCount);
				monEvent.setStringValue("osVer", String.format("%s/%s", osBean.getVersion(), osBean.getArch()));
				if (osBean instanceof UnixOperatingSystemMXBean) {
					UnixOperatingSystemMXBean unixBean = (UnixOperatingSystemMXBean) osBean;
					long openFileCount = unixBean.getOpenFileDescriptorCount();
					if (openFileCount > 0L)
						monEvent.setIntValue("openFile", (int) openFileCount);
					// Physical memory is reported in MiB and narrowed to int.
					totMemory = (int) (((UnixOperatingSystemMXBean) osBean).getTotalPhysicalMemorySize() / (1024 * 1024));
				} else if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
					com.sun.management.OperatingSystemMXBean sunBean = (com.sun.management.OperatingSystemMXBean) osBean;
					totMemory = (int) (sunBean.getTotalPhysicalMemorySize() / (1024 * 1024));
				}
			}

			// Type 0 records start and type 1 records stop; any other value sends the details
			// without either field.
			switch (eventType) {
			case 0:
				// start
				monEvent.setLongValue("start", now);
				break;
			case 1:
				// stop
				monEvent.setLongValue("stop", now);
				break;
			default:
				break;
			}

			String clusterName = "";
			// The member name stays empty when clustering is off; when it is on, the cluster name
			// is also passed to the API.
			if (ClusterManager.isEnabled()) {
				clusterName = ClusterManager.getName();
				API.get().setClusterName(clusterName);
			}
			monEvent.setStringValue("memberName", clusterName);

			monEvent.setStringValue("isProdVer", String.format("%s/%s", Build.getVersion(), Build.getBuild()));

			String versionInfo = System.getProperty("wm.server.updates", "");
			monEvent.setStringValue("fixCoreVer", versionInfo);

			/* send serverOS details into DataEngine */
			// CPU type information is OS specific and may not always be
			// available
			try {
				Map<String, Serializable> serverOS = new HashMap<String, Serializable>();

				String osName = System.getProperty("os.name");
				String cpuType = null;

				// The CPU type comes from an environment variable on Windows and from a tool's
				// output on Linux, Solaris and AIX; on any other OS it stays null.
				if (osName.startsWith("Windows")) {
					cpuType = System.getenv("PROCESSOR_IDENTIFIER");
				} else if (osName.startsWith("Linux")) {
					cpuType = getCpuModelNo("cat /proc/cpuinfo", "model name");
				} else if (osName.startsWith("SunOS")) {
					cpuType = getCpuModelNo("prtpicl -v", ":ProcessorType");
				} else if (osName.startsWith("AIX")) {
					cpuType = getCpuModelNo("prtconf", "Processor Type");
				}

				serverOS.put("hdwArch", System.getProperty("os.arch"));
				serverOS.put("osRel", System.getProperty("os.version"));
				serverOS.put("hdwCpuType", cpuType);
				serverOS.put("osServPack", System.getProperty("sun.os.patch.level"));
				serverOS.put("hdwTotMem", String.valueOf(totMemory));
				serverOS.put("osName", osName);
				monEvent.addEvent(serverOS);

			} catch (Exception e) {
				JournalLogger.logDebugPlus(4, 9998, 109, e.getLocalizedMessage(), e);
			}

			// insert the event
			API.get().insertData(monEvent);

			JournalLogger.logDebugPlus(8, 7, 109,
					new Object[] { "server details", "IS_SERVER_DETAILS", "Details: " + monEvent.getStoredProps() });

		} catch (StorageException se) {
			JournalLogger.logDebugPlus(4, 9998, 109, se.getLocalizedMessage(), se);
		}
	}

	private static String getCpuModelNo(String cmd, String prefix) {
		// Returns the text after the prefix on the first matching output line, trimmed, or an
		// empty string when no line matches or the command fails. For example, "model name : X"
		// gives ": X", and the colon is then stripped to leave "X".
		String modelNo = "";

		try {
			// Query various tools for CPU information and parse output:
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) {
				// fully-qualify line matching on model name
				if (line.trim().startsWith(prefix)) {
					modelNo = line.trim().substring(prefix.length()).trim();
					break;
				}
			}
			// for Solaris remove the : from output
			if (modelNo.startsWith(":"))
				modelNo = modelNo.substring(1).trim();
		} catch (Exception e) {
			JournalLogger.logDebugPlus(4, 9998, 109, e.getLocalizedMessage(), e);
		}

		return modelNo;
	}

	private String getClusterState() {
		String state = "standalone";
		// Checked in order: an error beats a pending restart, then cluster-aware servers report up
		// or down; an enabled but not cluster-aware server stays "enabled", and clustering off
		// gives "standalone".
		if (ClusterManager.isEnabled()) {
			state = "enabled";
			if (ClusterManager.clusterError()) {
				state = "error";
			} else if (ClusterManager.isPendingRestart()) {
				state = "pendingRestart";
			} else {
				if (ClusterManager.isClusterAware()) {
					state = "down";
					if (ClusterManager.isCurrentlyClustered()) {
						state = "up";
					}
				}
			}
		}
		return state;
	}
}
