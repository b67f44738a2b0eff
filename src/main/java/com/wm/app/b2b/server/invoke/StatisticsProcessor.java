/*
 * Records per-service invocation statistics as one link in an invoke chain, wrapping the call to
 * the next processor. Outside a circuit breaker it stamps a start time, counts threads and
 * in-flight requests for top services, and logs a warning when the share of free concurrent slots
 * falls to the configured threshold. The finally block closes each counter under the same
 * conditions, so counts stay balanced whether the downstream call returns or throws.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.lifecycle.LifecycleHandler;

import java.util.Iterator;

/**
 * @exclude This class excluded from javadoc.
 */
public class StatisticsProcessor implements InvokeChainProcessor {

    /**
     * Shared by all instances, so the startup log entry in init is written once per class, not
     * once per processor.
     */
    static boolean running;

    /**
     * Constructor
     */
    public StatisticsProcessor() {
        init(); // handles multiple calls
    }

    /**
     * Synchronized so two constructors running at once cannot both see running as false and log
     * twice.
     */
    static synchronized void init() {
        if (running) {
            return;
        }
        JournalLogger.logInfo(22, 25);
        running = true;
    }

    @Override
    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) 
        throws ServerException {

        Thread t ;
        NSName svcName = se.getNSName(); 
        boolean inCircuitBreaker = status.isInCircuitBreaker();
        t = Thread.currentThread();
        if(!inCircuitBreaker) {
            // The start time is kept in status so the finally block hands the same value to
            // endInvoke and endServiceThreadCount.
            status.setStartTime(Statistics.startInvoke(svcName));
            if (status.isTopService() && 
                t instanceof LifecycleHandler) {
                // Only cancellable lifecycle threads are counted; the finally block tests the same
                // condition before ending the count.
                if( ((LifecycleHandler) t).canCancel() ) {
                    Statistics.startServiceThreadCount(svcName);
                }	
            }
            
        }
        try {
        // In-flight counting is done for every top service outside a circuit breaker, the same
        // condition under which the finally block decrements it.
        if (!inCircuitBreaker && status.isTopService()) {
        	Statistics.addInFlightServiceCount(svcName);
        	if (!se.isSystemService() && se.isConcurrentRequestLimitEnabled() ) {
            	long runningCount = Statistics.getInFlightServiceCount(svcName);
            	Integer thresholdSet = Integer.parseInt(Config.getProperty("watt.server.control.serverThreadThreshold"));
            	long maxConcurrentRequests = se.getConcurrentRequestLimitSettings().getMaxConcurrentRequests();
            	// A limit of zero or less skips the check and also avoids dividing by zero.
            	if (maxConcurrentRequests > 0) {
            		long availableRequests = maxConcurrentRequests - runningCount;
            		// Example: limit 10 with 8 in flight, this request included, gives 2/10, or 20
            		// percent, which is logged when the threshold is 20.
            		long availPercentage = Math.round(((float)availableRequests/maxConcurrentRequests) * 100);
	                if (availPercentage <= (long)thresholdSet) {
	                	JournalLogger.logInfo( 19, 26, new Object[]{availPercentage, se.getNSName().getFullName()} );    		
	                }
            	}
        	}
        }
            // The same iterator is passed on, so the next processor continues from the following
            // chain position.
            if(chain.hasNext()){
                ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
            }
        }
        catch(ISRuntimeException isre) {
            // The error is only tallied here; rethrowing keeps the original exception for the
            // caller.
            if (!inCircuitBreaker) {
                Statistics.addTransientError(se.getNSName());
            }
            throw isre;
        }
        finally {
            if (!inCircuitBreaker) {
                Statistics.endInvoke(svcName, status.getStartTime(), status);
                if (status.isTopService() && 
                    t instanceof LifecycleHandler) {
                    if( ((LifecycleHandler) t).canCancel()) {
                        Statistics.endServiceThreadCount(svcName, status.getStartTime());
                    }
                }
                if (status.isTopService()) {
                    Statistics.decrementInFlightServiceCount(svcName);
                }
            }
        }
    }
}
