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
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class validates if the maximum requests in progress is exceeding the maximum limit.
 * If exceeding the limit then all requests are denied for the period specified as Block Interval and an error is returned. 
 *
 */
public class GlobalDoSFilterProcessor implements EnterpriseGatewayFilterProcessor {

	/** Instance of the GlobalDoSFilterProcessor */
	public static GlobalDoSFilterProcessor instance;
	
	/** Holds the number of requests currently in progress */
	private int globalInprogressCount;

	/** Holds the history of global requests for Interval configured by DoS filter */
	private ConcurrentLinkedQueue<Long> globalRequestCountForInterval = new ConcurrentLinkedQueue<Long>();

	/** {@link java.util.concurrent.locks.ReentrantReadWriteLock} object to access the instance of globalRequestCountForInterval. */
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	/** {@link java.util.concurrent.locks.Lock} object for accessing a write lock. */
	private final Lock writeLock = readWriteLock.writeLock();

	/** Private constructor */
	private GlobalDoSFilterProcessor() {
	}

	/** 
	 * Returns the instance of GlobalDoSFilterProcessor
	 * @return returns the instance of GlobalDoSFilterProcessor
	 */
	public static GlobalDoSFilterProcessor getInstance() {
		// The lazy creation is not synchronized, so two first calls at the same time can each
		// build an instance.
		if (null == instance) {
			instance = new GlobalDoSFilterProcessor();
		}
		return instance;
	}
	
	/**
	 * Temporarily blocks all IP addresses and logs the block as a security event.
	 * 
	 * @param dosFilter The DoS filter supplying the blocking parameters
	 * @throws IOException, if unable to write into ip list.
	 */
	private void handleDenyOrBlock(DenialOfServiceFilter dosFilter) throws IOException {
		// "*" is a wildcard that makes isIPAllowed reject every address until the unblock worker
		// removes it after the block interval.
		String remoteAddress = "*";
		DoSHandler.getInstance().addIPAddressToDenyList(dosFilter, remoteAddress, false);
		EnterpriseGatewayUtil.doSecurityLogging("329", "SUCCESS", new Object[] { remoteAddress });
	}
	
	/**
	 * Decrements the in-memory globalInprogressCount if it is greater than zero.
	 */
	public void decrementInprogressRequestForIP()  {
		try {
			writeLock.lock();
			String dMsg = "decrementInprogressRequestForIP() invoked, the value of globalInprogressCount:" + globalInprogressCount;
			JournalLogger.logDebugPlus(9999,149, new Object[] { dMsg });
			// The check keeps the count from going negative when decrements outnumber counted
			// requests, for example for trusted addresses that were never counted.
			if(globalInprogressCount > 0) {
				globalInprogressCount--;
				JournalLogger.logDebugPlus(601, 149, new String[] { String.valueOf(globalInprogressCount) });
			}
		} finally {
			writeLock.unlock();
		}
	}

	/** 
	 * Invokes service execution steps
	 * @param httpState current http state 
	 * @param filter A filter to be applied
	 * @param alertConfig Alert configuration to handle alerts when denial of service has been detected.
	 * @throws EnterpriseGatewayException
	 */
	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
			HttpHeader internalRequestHeader) throws EnterpriseGatewayException {

		DenialOfServiceFilter dosGlobalFilter = (DenialOfServiceFilter) filter;
		
		if (JournalLogger.isLogEnabled(149, 5)) {
			JournalLogger.logDebugPlus(4, 149, new Object[] { dosGlobalFilter.getName() });
			String dMsg = "Before Execution : Dos Filter: " + dosGlobalFilter.getName() + 
						  ", globalRequestCountForInterval.size() :" + globalRequestCountForInterval.size() + 
						  ", globalInprogressCount :" + globalInprogressCount +
						  ", dosGlobalFilter.getMaxRequestsInInterval() :" + dosGlobalFilter.getMaxRequestsInInterval() +
						  ", dosGlobalFilter.getMaxRequestInProgress() :" + dosGlobalFilter.getMaxRequestInProgress();
			JournalLogger.logDebugPlus(9999,149, new Object[] { dMsg });
		}
		
		/**
		 * as globalRequestCountForInterval, globalInprogressCount and calls to handleDenyOrBlock()
		 * should be updated atomically, acquire write lock
		 * and release it in finally block. 
		 */ 
		try {	
			writeLock.lock();
			String hostAddr = EnterpriseGatewayUtil.getHostAddr(httpState);
			// Trusted addresses bypass all counting, and their requests never increase
			// globalInprogressCount.
			if (DoSHandler.getInstance().isIPTrusted(hostAddr, dosGlobalFilter.clone())) {
				return;
			}
			// processError is expected to end the request for a blocked address; if it returns,
			// the request is still counted below.
			if (!DoSHandler.getInstance().isIPAllowed(hostAddr)) {
				String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.506"), new Object[] { hostAddr });
				EnterpriseGatewayUtil.processError(dosGlobalFilter, failureMessage, alertConfig);
			}
			long timeDiff = 0;
			long requestTime = 0;
			long currentTime = System.currentTimeMillis();

			// Timestamps are queued in arrival order, so expired entries are removed from the head
			// until the first one still in the window. For example, with a 60 s interval, an entry
			// 61 s old is removed and an entry 60 s old is kept, since the comparison is strict
			// and uses whole seconds.
			while (!globalRequestCountForInterval.isEmpty()) {
				requestTime = globalRequestCountForInterval.peek();
				timeDiff = (currentTime - requestTime) / 1000;
				if (timeDiff > dosGlobalFilter.getMaxRequestInterval()) { // remove it from queue
					globalRequestCountForInterval.poll();
					continue;
				}
				break;
			}
			// The current request is added before the limit check, so the window count includes
			// this request.
			globalRequestCountForInterval.offer(currentTime);
			String dMsg = "After Execution : Dos Filter: " + dosGlobalFilter.getName() + 
					", globalRequestCountForInterval.size() :" + globalRequestCountForInterval.size() +
					", globalInprogressCount :" + globalInprogressCount ;
			JournalLogger.logDebugPlus(9999,149, new Object[] { dMsg });
			
			// The interval limit is exceeded only when the count goes above it, while the
			// in-progress limit applies once the count reaches it.
			if (globalRequestCountForInterval.size() > dosGlobalFilter.getMaxRequestsInInterval() 
					|| (globalInprogressCount >= dosGlobalFilter.getMaxRequestInProgress())) {
				
				String reason = "";
				// When both limits are exceeded, the in-progress reason takes priority.
				if(globalInprogressCount >= dosGlobalFilter.getMaxRequestInProgress()) {
					reason =  MessageFormatter.format(BundleUtil.getString(bundle, "149.17"), 
								new Object[] {dosGlobalFilter.getMaxRequestInProgress()});
				} else if(globalRequestCountForInterval.size() > dosGlobalFilter.getMaxRequestsInInterval()) {
					reason =  MessageFormatter.format(BundleUtil.getString(bundle, "149.18"), 
								new Object[] {dosGlobalFilter.getMaxRequestsInInterval(), dosGlobalFilter.getMaxRequestInterval()});
				}	
				String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.13"), new Object[] { reason });
				JournalLogger.logCritical(15, 149, new Object[]{dosGlobalFilter.getBlockInterval()});
				//Global IP blocking
				handleDenyOrBlock(dosGlobalFilter);
				EnterpriseGatewayUtil.processError(dosGlobalFilter, failureMessage, alertConfig);
				// A rejected request is not counted as in progress, so the caller must not
				// decrement for it.
				throw new EnterpriseGatewayException(filter.getParentRule().getErrorMessage());
			}
			// Each request that passes here must later be matched by one call to
			// decrementInprogressRequestForIP, or the count keeps rising until all requests are
			// blocked.
			globalInprogressCount++;
			JournalLogger.logDebugPlus(600, 149, new String[] { String.valueOf(globalInprogressCount) });
		} catch (IOException e) {
			throw new EnterpriseGatewayException(e);
		} catch (CloneNotSupportedException e) {
			throw new EnterpriseGatewayException(e);
		} finally {
			writeLock.unlock();
		}
	}
}
