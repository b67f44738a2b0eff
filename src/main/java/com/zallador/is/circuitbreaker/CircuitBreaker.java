/*
 * Holds one service's circuit breaker config and statistics, and lets a single caller at a time
 * run the half-open trial. The state is read from the statistics only while the config is enabled;
 * otherwise it is reported as CLOSED and writes are ignored. enterHalfOpenState and
 * exitHalfOpenState share a latch guarded by this object's monitor, and every enter must be paired
 * with a later exit.
 */
package com.zallador.is.circuitbreaker;

import com.wm.lang.ns.CircuitBreakerConfig;
import com.wm.util.JournalLogger;

import java.util.concurrent.CountDownLatch;

public class CircuitBreaker {
	
	private CircuitBreakerConfig config;
	
	private CircuitBreakerStatistics statistics;
	
	/**
	 * Non-null only while a half-open trial is running; waiting callers block on it until the
	 * trial caller counts it down.
	 */
	private CountDownLatch barrier;
	
	public CircuitBreaker(CircuitBreakerConfig config) {
		// The config must be non-null here, because its service name keys the new statistics.
		this(config, new CircuitBreakerStatistics(config.getServiceName()));
		
		
	}
	
	public CircuitBreaker(CircuitBreakerConfig config, CircuitBreakerStatistics stats) {
		this.config = config;
		this.statistics = stats;
	}

	public CircuitBreakerConfig getConfig() {
		return config;
	}

	public void setConfig(CircuitBreakerConfig config) {
		this.config = config;
	}

	public CircuitBreakerStatistics getStatistics() {
		return statistics;
	}

	public void setStatistics(CircuitBreakerStatistics statistics) {
		this.statistics = statistics;
	}
	
	/**
	 * Check if the circuit breaker is enabled
	 * 
	 * @return - Boolean value to indicate if circuit breaker is enabled or not
	 */
	public boolean isEnabled() {
		
		// A missing config counts as disabled.
		return config != null ? config.isEnabled() : false;
	}
	
	/**
	 * Get the current state of the circuit breaker
	 * 
	 * @return - CircuitBreakerState object
	 */
	public CircuitBreakerState getState() {
		
		if(isEnabled() && statistics != null) 
			return statistics.getState();
		
		// A disabled breaker, or one without statistics, always reports CLOSED, so callers invoke
		// the service normally.
		return CircuitBreakerState.CLOSED;
	}
	
	
	/**
	 * Set the current state of the circuit breaker
	 * 
	 */
	public void setState(CircuitBreakerState state) {
		
		if(isEnabled() && statistics != null) {
			// setState returns the previous state, which is logged with the new one; nothing
			// happens when disabled.
			CircuitBreakerState oldState = statistics.setState(state);
			JournalLogger.logDebugPlus(7006, 20, new Object[] { config.getServiceName(), oldState.getStateTypeAsString(), state.getStateTypeAsString()});
		}
		
	}
	
	public boolean enterHalfOpenState() {
		JournalLogger.logDebugPlus(7007, 20, config.getServiceName());
		
		CountDownLatch current;
		// The read and the create happen under one lock, so exactly one caller sees null, creates
		// the latch and goes on as the trial caller.
		synchronized(this) {
			current = barrier;
			if(current == null)
				barrier = new CountDownLatch(1);
		}
		
		if(current != null) {
			try {
				JournalLogger.logDebugPlus(7008, 20, config.getServiceName());
				// Later callers wait here until the trial caller exits; an interrupt returns false
				// instead of true.
				current.await();
				JournalLogger.logDebugPlus(7010, 20, config.getServiceName());
			} catch(InterruptedException ex) {
				return false;
			}
			
		} else {
			
			JournalLogger.logDebugPlus(7009, 20, config.getServiceName());
		}
		
		return true;
	}
	
	/**
	 * Precondition: enterHalfOpenState created the latch. Clearing it lets the next
	 * enterHalfOpenState start a fresh trial.
	 */
	public synchronized boolean exitHalfOpenState() {
		
		barrier.countDown();
		barrier = null;
		JournalLogger.logDebugPlus(7011, 20, config.getServiceName());
		return true;
	}
}
