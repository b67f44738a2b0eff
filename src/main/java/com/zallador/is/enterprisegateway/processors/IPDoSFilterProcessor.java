package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class handles IPDoS filtering.
 *
 */

public class IPDoSFilterProcessor implements EnterpriseGatewayFilterProcessor {

	public static IPDoSFilterProcessor instance;

	private IPDoSFilterProcessor() {
	}

	/**
	 * Lazily creates the one shared instance; synchronized so that two first callers cannot each
	 * build a separate set of counters.
	 */
	public static synchronized IPDoSFilterProcessor getInstance() {
		if (null == instance) {
			instance = new IPDoSFilterProcessor();
		}
		return instance;
	}

	/** This map is keyed by ip address and local port joined with "_"
	 
	 *  Value of map is the queue which stores the request time stamps
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> requestCountForInterval = new ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>>();
	
	/** This map will store number of in progress requests, keyed by ip address and local port joined with "_"
	 */
	
	private ConcurrentHashMap<String, Integer> inProgressRequest = new ConcurrentHashMap<String, Integer>();
	
	/**
	 * A single write lock serializes every check-and-update on both maps, so an increment and a
	 * decrement for the same client never interleave.
	 */
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock writeLock = readWriteLock.writeLock();

	/**
	 * Starts at zero, so the first request processed always triggers a cleanup pass.
	 */
	private long lastTimeCleaned;

	/**
	 * Method to add the ip address to the deny or block list
	 * 
	 * @throws IOException
	 */
	private void handleDenyOrBlock(String remoteAddress, DenialOfServiceFilter dosIPFilter) throws IOException {
		// "Block" (any case) passes false to the deny list call; every other action passes true.
		if (dosIPFilter.getAction().equalsIgnoreCase("Block")) {
			DoSHandler.getInstance().addIPAddressToDenyList(dosIPFilter, remoteAddress, false);
		} else {
			DoSHandler.getInstance().addIPAddressToDenyList(dosIPFilter, remoteAddress, true);
		}
		EnterpriseGatewayUtil.doSecurityLogging("329", "SUCCESS", new Object[] { remoteAddress });

	}

	/**
	 * Method to decrement requests inprogress for ip address after completion of
	 * request
	 * 
	 * @param httpState
	 */
	public void decrementInprogressRequestForIP(HTTPState httpState) {
		try {
			writeLock.lock();
			// The key must be built exactly as in processFilter (host address, "_", local port),
			// or the decrement reaches a different counter.
			String requestClient = EnterpriseGatewayUtil.getHostAddr(httpState) + "_" + httpState.getLocalPort();

			Integer inProgressCount = inProgressRequest.get(requestClient);
			// A missing or zero count is left unchanged, so the in-progress count never goes below
			// zero.
			if (null != inProgressCount && inProgressCount > 0) {
				inProgressRequest.put(requestClient, inProgressCount - 1);
			}
		} finally {
			writeLock.unlock();
		}

	}

	/**
	 * Implementation of process filter method which validates the IP address
	 * 
	 */

	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
			HttpHeader internalRequestHeader) throws EnterpriseGatewayException {
		DenialOfServiceFilter dosIPFilter = (DenialOfServiceFilter) filter;
		if (JournalLogger.isLogEnabled(149, 5)) {
			JournalLogger.logDebugPlus(4, 149, new Object[] { dosIPFilter.getName() });
		}
		long currentTime = System.currentTimeMillis();
		try {
			/** Acquire write lock because count for a particular ip is getting incremented. */
			writeLock.lock();
			String hostAddr = EnterpriseGatewayUtil.getHostAddr(httpState);
			// Trusted addresses return before any counting, so they are never tracked, limited or
			// denied.
			if (DoSHandler.getInstance().isIPTrusted(hostAddr, dosIPFilter.clone())) {
				return;
			}
			// A disallowed address is reported through processError; if that returns, the request
			// is still counted below.
			if (!DoSHandler.getInstance().isIPAllowed(hostAddr)) {
				String failureMessage = MessageFormatter
						.format(BundleUtil.getString(bundle, "149.506"), new Object[] { hostAddr });
				EnterpriseGatewayUtil.processError(dosIPFilter, failureMessage, alertConfig);
			}
			String requestClient = hostAddr + "_" + httpState.getLocalPort();
			
			ConcurrentLinkedQueue<Long> ipQueue = requestCountForInterval.get(requestClient);
			
			// Maps already exist for the IP address
			if (null != ipQueue) {
				// iterate and remove the all the old requests which are not in interval
				// maxRequestInterval
				while (!ipQueue.isEmpty()) {
					Long d = ipQueue.peek();
					// Age in whole seconds, truncated: a stamp 2999 ms old counts as 2 s and stays
					// in a 2 s window.
					long timeDiff = (currentTime - d) / 1000;
					// Only stamps older than the interval leave the queue; the loop stops at the
					// first recent one because stamps are added in time order.
					if (timeDiff > dosIPFilter.getMaxRequestInterval()) {
						ipQueue.poll();
					} else {
						break;
					}
				}
				
				// The current request is counted before the limit check, so with a limit of 5 the
				// sixth request in the window fails.
				ipQueue.offer(currentTime);
				// put updated queue in map
				requestCountForInterval.put(requestClient, ipQueue);
				Integer inProgressCount = inProgressRequest.get(requestClient);
				// check if maxRequests and maxRequestsInprogress are greater than its
				// configured value
				if (ipQueue.size() <= dosIPFilter.getMaxRequestsInInterval() && null != inProgressCount
						&& inProgressCount <= dosIPFilter.getMaxRequestInProgress()) {
					// A request that passes is counted as in progress;
					// decrementInprogressRequestForIP must run once it completes.
					inProgressRequest.put(requestClient, inProgressCount + 1);
					return;
				} else {
					// check for the reason of limit exceeded error
					String reason = "";
					// Unboxes inProgressCount; if the queue exists but the in-progress entry does
					// not, this line throws a NullPointerException.
					if (inProgressCount > dosIPFilter.getMaxRequestInProgress()) {
						reason = MessageFormatter.format(BundleUtil.getString(bundle, "149.11"),
								new Object[] { hostAddr, dosIPFilter.getMaxRequestInProgress() });
					} else if (ipQueue.size() > dosIPFilter.getMaxRequestsInInterval()) {
						reason = MessageFormatter.format(BundleUtil.getString(bundle, "149.14"), new Object[] { hostAddr,
								dosIPFilter.getMaxRequestsInInterval(), dosIPFilter.getMaxRequestInterval() });
					}
					String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.7"),
							new Object[] { reason });
					// Added to the deny or block list
					handleDenyOrBlock(hostAddr, dosIPFilter);
					// Filter processor flow continues to decide whether the request to be
					// resumed or stopped
					EnterpriseGatewayUtil.processError(dosIPFilter, failureMessage, alertConfig);
					// Log that the IP address is blocked
					if (dosIPFilter.getAction().equalsIgnoreCase("Block")) {
						JournalLogger.logWarning(9, 149,
								new Object[] { hostAddr, dosIPFilter.getBlockInterval() });
					}
					// exception which should be handled by caller
					throw new EnterpriseGatewayException(filter.getParentRule().getErrorMessage());
				}
			} else {
				// First request from a client: it is counted and passed without checking any
				// limit.
				ipQueue = new ConcurrentLinkedQueue<Long>();
				if (ipQueue.offer(currentTime)) {
					requestCountForInterval.put(requestClient, ipQueue);
					inProgressRequest.put(requestClient, 1);
				}
			}
		} catch (IOException e) {
			throw new EnterpriseGatewayException(e);
		} catch (CloneNotSupportedException e) {
			throw new EnterpriseGatewayException(e);
		} finally {
			// Cleanup runs on every exit path, including early returns and thrown errors, while
			// the write lock is still held.
			initDosCleaner(dosIPFilter, currentTime);
			writeLock.unlock();
		}
	}

	/**
	 * Method to initialize DoS Cleaner
	 */
	private void initDosCleaner(DenialOfServiceFilter dosFilter, long currentTime) {
		// Runs a full cleanup at most once every 600000 ms (10 minutes); the caller holds the
		// write lock.
		if (currentTime - lastTimeCleaned > 600000) {
			clearMaps(dosFilter);
			lastTimeCleaned = currentTime;
		}
	}

	/**
	 * Drops expired stamps from every client using this filter's interval, then removes clients
	 * whose queue is empty together with their in-progress count.
	 */
	public void clearMaps(DenialOfServiceFilter dosFilter) {
		JournalLogger.logDebugPlus(12, 149, new Object[] {});
		if (null == requestCountForInterval || null == inProgressRequest) {
			return;
		}
		long currentTime = System.currentTimeMillis();

		Iterator<Map.Entry<String, ConcurrentLinkedQueue<Long>>> RequestCountForIntervalEntries = requestCountForInterval
				.entrySet().iterator();

		while (RequestCountForIntervalEntries.hasNext()) {
			Map.Entry<String, ConcurrentLinkedQueue<Long>> entry = RequestCountForIntervalEntries.next();
			ConcurrentLinkedQueue<Long> ipQueue = entry.getValue();
			while (!ipQueue.isEmpty()) {
				Long d = ipQueue.peek();
				long timeDiff = (currentTime - d) / 1000;
				if (timeDiff > dosFilter.getMaxRequestInterval()) {
					ipQueue.poll();
				} else {
					break;
				}
			}
			// If it is empty remove from request count for interval
			// and inprogress request map
			if (ipQueue.isEmpty()) {
				String ipAddress = entry.getKey();

				RequestCountForIntervalEntries.remove();
				// The in-progress entry is removed with its queue, so a client's next request
				// starts again as a first request.
				inProgressRequest.remove(ipAddress);
			}

		}
	}

}
