package com.zallador.is.circuitbreaker;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 *The class CircuitBreakerStatistics maintains and report the statistics of the circuit breaker.
 * Encapsulates the Statistics for the specified Service related to a circuit breaker.
 */
public class CircuitBreakerStatistics {

    private String serviceName;
    /**
     * Starts CLOSED, and getAndSet makes each transition atomic, so one caller alone sees the old
     * state.
     */
    private AtomicReference<CircuitBreakerState> state = new AtomicReference<CircuitBreakerState>(CircuitBreakerState.CLOSED);
    /**
     * The Instant and exception fields are plain fields with no synchronization, unlike the atomic
     * counters.
     */
    private Instant openTime = null;
    private Instant halfOpenTime = null;
    private Instant closeTime = null; 
    private AtomicLong openCount = new AtomicLong(0);
    private AtomicLong requestCount = new AtomicLong(0);
    private AtomicLong totalRequestCount = new AtomicLong(0);
    private Exception exception;
    private AtomicLong errorCount = new AtomicLong(0);
    private Instant errorStartTime;
    private Instant errorThresholdTime;

    /**
     * 
     * Constructor takes the service name as a parameter
     * 
     * 
     * @param serviceName
     */
    public CircuitBreakerStatistics(String serviceName) {
        this.serviceName=serviceName;
    }
    
    /** Getter for service name. 
      */
    public String getServiceName() {
        return serviceName;
    }

    /** Setter for service name. 
     * @param serviceName
      */
    public void setServiceName(String serviceName) {
        this.serviceName=serviceName;
    }
       
    /** Return current state of circuit breaker. 
      */
    public CircuitBreakerState getState() {
        return state.get();
    }

    /** Set state of circuit breaker. 
      */
    public CircuitBreakerState setState(CircuitBreakerState state) {
        CircuitBreakerState oldState = this.state.getAndSet(state);
        // Repeating the current state leaves timestamps and counters unchanged; each real
        // transition into OPEN adds exactly one to the open count.
        if (!oldState.equals(state)) {
            if (CircuitBreakerState.OPEN.equals(state)) {
                setOpenTime(Instant.now());
                incrementOpenCount();
            } else if (CircuitBreakerState.CLOSED.equals(state)) {
                // Entering CLOSED clears the errors, the request count and the error window first,
                // then stamps the close time; the open count and total request count are kept.
                reset();
                setCloseTime(Instant.now());
            } else if (CircuitBreakerState.HALF_OPEN.equals(state)) {
                setHalfOpenTime(Instant.now());
            }
        }
        return oldState;
    }
    
    /** Get the time at which circuit breaker opened. 
      * @return openTime
      */
    public Instant getOpenTime() {
        return openTime;
    }
    
    /** Set openTime. 
     * @param openTime
      */
    public void setOpenTime(Instant openTime) {
        this.openTime = openTime;
    }

    /** Gets the time at which the circuit breaker entered Half Open state. 
      */
    public Instant getHalfOpenTime() {
        return halfOpenTime;
    }
    /** Set halfOpenTime. 
     * @param halfOpenTime
      */
    public void setHalfOpenTime(Instant halfOpenTime) {
        this.halfOpenTime = halfOpenTime;
    }
    
    /** Get the time at which circuit breaker closed. 
      */
    public Instant getCloseTime() {
        return closeTime;
    }
    
    /** Set closeTime. 
     * @param closeTime
      */
    public void setCloseTime(Instant closeTime) {
        this.closeTime = closeTime;
    }
    
    /** Get number of times the circuit breaker opened. 
      */
    public long getOpenCount() {
        return openCount.get();
    }
    
    /** Set openCount. 
     * @param openCount
      */
    public void setOpenCount(long openCount) {
        this.openCount.set(openCount);
    }
    
    /** Increments open count of circuit breaker.
      * @return openCount
     */
    public long incrementOpenCount() {
        return openCount.incrementAndGet();
    }
    
    /** Gets the request count since the last reset. 
      */
    public long getRequestCount() {
        return requestCount.get();
    }
    
  
    
    /** Set requestCount. 
     * @param requestCount
      */
    public void setRequestCount(long requestCount) {
        this.requestCount.set(requestCount);
    }
    
  /** Increments the request count and the total request count.
    * 
    */
   public long incrementRequestCount() {    	
       // The total count is never cleared by reset, so it covers the statistics object's whole
       // life, while requestCount restarts on every close.
       totalRequestCount.incrementAndGet();
       return requestCount.incrementAndGet();
   }
    
   /** Increment error count.
     * @return errorCount
     */
     public long incrementErrorCount() {
         return errorCount.incrementAndGet();
     }
       
     /** Gets error count.Number of errors occurred as tracked by the circuit breaker. 
      */
     public long getErrorCount() {
         return errorCount.get();
     }
     
     /** Sets error start time and the threshold time for error windows. 
     * @param startTime
     * @param threshold
     */
    public void setErrorStartTime(Instant startTime, long threshold) {
         this.errorStartTime = startTime;
         // Example: a start of 10:00:00 with a threshold of 30 gives a threshold time of 10:00:30;
         // a null start throws NullPointerException.
         this.errorThresholdTime = errorStartTime.plusSeconds(threshold);
     }
       
     /** Gets error start time.
     * @return errorStartTime
      */
     public Instant getErrorStartTime() {

         return this.errorStartTime;
     }
     
     public Instant getErrorThresholdTime() {
         return this.errorThresholdTime;
     }
     
     /** Get the stored exception.
      * @return exception
     */
    public Exception getException() {
         return this.exception;
     }
     
     /** Store an exception
     * @param ex
     */
    public void setException(Exception ex) {
         this.exception = ex;        
     }
    
    /** Resets the error and request counts, the error window and the exception */
     public void reset() {
         errorCount.set(0);
         requestCount.set(0);
         errorStartTime = null;
         errorThresholdTime = null;
         exception = null;
     }
     
     /*Resets error count  */
     public void resetErrorCount (){
         errorCount.set(0);
         errorStartTime = null;
         errorThresholdTime = null;
     }
    
    /**
     * This method returns this object as IData via a conversion to an IDataMap.
     * @return IData
     */
    public IData getAsIData() {
        // create the return IData
        IDataMap dataMap = new IDataMap();

        dataMap.put("serviceName", serviceName);
        // A missing state is reported as Closed; a time that was never set is reported as an empty
        // date and epoch 0.
        dataMap.put("state", (state.get() != null ? state.get().getStateTypeAsString() : CircuitBreakerState.CLOSED.getStateTypeAsString()));
        dataMap.put("circuitOpenTime", (openTime != null ? Statistics.toDate(openTime.toEpochMilli()) : ""));
        dataMap.put("circuitOpenTimeEpoch", (openTime != null ? openTime.toEpochMilli() : 0));
        dataMap.put("circuitHalfOpenTime", (halfOpenTime != null? Statistics.toDate(halfOpenTime.toEpochMilli()) : ""));
        dataMap.put("circuitHalfOpenTimeEpoch", (halfOpenTime != null? halfOpenTime.toEpochMilli() : 0));
        dataMap.put("circuitClosedTime", (closeTime != null ? Statistics.toDate(closeTime.toEpochMilli()) : ""));
        dataMap.put("circuitClosedTimeEpoch", (closeTime != null? closeTime.toEpochMilli() : 0));
        dataMap.put("circuitOpenCount", (openCount != null? Statistics.toLong(openCount.get()) : ""));
        dataMap.put("requestCount", (requestCount != null? Statistics.toLong(requestCount.get()) : ""));
        return dataMap.getIData();
    }
}
