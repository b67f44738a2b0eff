/*
 * Runs a service call through the circuit breaker state that the manager keeps for that service.
 * invoke first asks the manager whether execution may proceed, then dispatches on the current
 * state. Closed runs the service under a timeout and counts failures within a failure-period
 * window, opening the circuit at the threshold. Open either rethrows the last recorded exception
 * or calls a configured fallback service, and moves to half-open once the reset period has passed.
 * Half-open makes one trial call, closing on success and reopening on failure. Each thrown failure
 * is stored on the statistics so that the open state can replay it.
 */
package com.zallador.is.circuitbreaker;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.CircuitBreakerConfig;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.time.Instant;

public class CircuitBreakerExecutor {
	
	private CircuitBreakerManager cbManager = CircuitBreakerManager.getInstance();
	private CircuitBreakerThreadManager cbThreadManager = CircuitBreakerThreadManager.getInstance();
	
	
	/**
	 * Created lazily by getInstance. A second null check under the class lock ensures that
	 * concurrent first calls build only one instance.
	 */
	private static CircuitBreakerExecutor circuitBreakerExecutor;
	
	private CircuitBreakerExecutor() {
		
	}
	
	
	public static CircuitBreakerExecutor getInstance() {
		
		if(circuitBreakerExecutor == null) {
		
			synchronized(CircuitBreakerExecutor.class) {
				
				if(circuitBreakerExecutor == null) {
					circuitBreakerExecutor = new CircuitBreakerExecutor();
				}
			}
		}
		
		return circuitBreakerExecutor;
	}
	
	/**
	 * Determines whether the circuit breaker should be opened based on the current settings
	 * 
	 * @param config - The config settings of the circuit breaker
	 * @param stats - The statistics of the wrapped service to calculate the check
	 * 
	 * @return - True if the circuit breaker should be opened, false otherwise
	 */
	private boolean triggerCircuitOpen(CircuitBreakerConfig config, CircuitBreakerStatistics stats) {
		
		// Opens only when the error count has reached the threshold and now lies in [error start
		// time, error threshold time). Example: threshold 3 with a 60s window starting at t=0; a
		// third error at t=10 opens the circuit, while one at t=70 does not.
		boolean openCircuit = false;
		
		// The threshold opens the circuit only while the failure period that the first error
		// started is still running.
		if(stats.getErrorCount() >= config.getFailureThreshold() && 
			(!Instant.now().isBefore(stats.getErrorStartTime()) && Instant.now().isBefore(stats.getErrorThresholdTime()) )) {
			openCircuit = true;
		}
	
		return openCircuit;
	}
	
	/**
	 * Determines whether the circuit breaker should be half opened based on the current settings
	 * 
	 * @param config - The config settings of the circuit breaker
	 * @param stats - The statistics of the wrapped service to calculate the check
	 * 
	 * @return - True if the circuit breaker should be half opened, false otherwise
	 */
	private boolean triggerCircuitHalfOpen(CircuitBreakerConfig config, CircuitBreakerStatistics stats) {
		
		boolean openCircuit = false;
		
		// The comparison is strict. Example: opened at t=100s with a reset period of 30 gives true
		// only for a check made after t=130s.
		if(Instant.now().isAfter(stats.getOpenTime().plusSeconds(config.getResetPeriod()))) {
			openCircuit = true;
		}
	
		return openCircuit;
	}
	
	/**
	 * Runs the service through the thread manager and folds every outcome into a result. error is
	 * set only when that kind of outcome is configured as a failure event, so a timeout that is
	 * not configured as one yields timeout=true and error=false.
	 */
	private CircuitBreakerExecutionResult invokeService(BaseService se, IData input) {
		
		String serviceName = se.getNSName().getFullName();
		
		CircuitBreakerConfig cbConfig = cbManager.getCircuitBreakerConfig(serviceName);
		
		
		Exception thrownException = null;
		
		boolean failureTimeoutEvent = false;
		boolean failureExceptionEvent = false;
		boolean error = false;
		boolean timeout = false;
		
		CircuitBreakerThread st = new CircuitBreakerThread(true);
		String serviceThreadId = null;
		
		// Stays 0 unless timeouts count as failures; this value is what the thread manager gets.
		long timeoutPeriod = 0;
		
		if(cbConfig.isFailureEventTimeout()) {
			timeoutPeriod = cbConfig.getTimeoutPeriod();
			failureTimeoutEvent = true;
		}
		
		if(cbConfig.isFailureEventException()) {
			failureExceptionEvent = true;
		}
		
		JournalLogger.logDebugPlus(7012, 20, new Object[] {serviceName, String.valueOf(failureTimeoutEvent).toString(), 
				                             String.valueOf(failureExceptionEvent).toString(), String.valueOf(timeoutPeriod)});
		try {
			serviceThreadId = cbThreadManager.executeService(se.getNSName(), input, timeoutPeriod, st);
			
		 } catch(ISRuntimeException ex) {
			 thrownException = ex;
			 if(ex.isTimedOut()) {
				 error = failureTimeoutEvent;
				 timeout = true;
				 JournalLogger.logDebugPlus(7013, 20, new Object[] {serviceName, ex.getLocalizedMessage()});
			 } else {
				 error = failureExceptionEvent;
				 JournalLogger.logDebugPlus(7014, 20, new Object[] {serviceName, ex.getLocalizedMessage()});
			 }
		}
		
		if(thrownException == null) {
			
			try  {
				
				// The wait uses the configured timeout period in every case, even when
				// timeoutPeriod above stayed 0.
				IData result = st.getIData(cbConfig.getTimeoutPeriod());
			
				if(result != null) {
					JournalLogger.logDebugPlus(7016, 20, serviceName);
					return new CircuitBreakerExecutionResult(result, false, false, null);
				} else {
					// A null output after the wait is treated as a timeout.
					error = failureTimeoutEvent;
					timeout = true;
					JournalLogger.logDebugPlus(7015, 20, serviceName);
				}
			} catch(Exception ex) {
				error = failureExceptionEvent;
				thrownException = ex;
				JournalLogger.logDebugPlus(7014, 20, new Object[] {serviceName, ex.getLocalizedMessage()});
		    }
			
		}
		
		// Cancelling is requested only for timeouts and only when the config asks for it, using
		// the thread id returned by executeService.
		if(timeout && cbConfig.isCancelThreadOnTimeout()) {
			JournalLogger.logDebugPlus(7030, 20, serviceName);
			cbManager.cancelService(serviceThreadId);
		}
		
		return new CircuitBreakerExecutionResult(null, timeout, error, thrownException);		
			
	}
	
	/**
	 * An existing ServiceException is reused unchanged; anything else is wrapped.
	 */
	private ServiceException formServiceException(Throwable ex) {
		if (ex instanceof ServiceException) {
			return (ServiceException)ex;
		} else {
			return new ServiceException(ex);
		}
	}
	
	/**
	 * Closed state: the service is invoked and, on a counted failure, the error count is raised,
	 * with the circuit opening once the threshold is reached within the failure period.
	 */
	private IData processClosedCircuit(BaseService se, IData input) throws ISRuntimeException, ServiceException {
		boolean error = false;
		boolean timeout = false;
		Exception thrownException = null;
		String serviceName = se.getNSName().getFullName();
		CircuitBreakerStatistics stats = cbManager.getStatistics(serviceName);
		CircuitBreakerConfig cbConfig = cbManager.getCircuitBreakerConfig(serviceName);
		
		JournalLogger.logDebugPlus(7017, 20, serviceName);
		
		CircuitBreakerExecutionResult result = invokeService(se, input);
		
		error = result.isError;
		timeout = result.isTimedOut;
		thrownException = result.exception;
		
		if(!error && !timeout) {
			
			JournalLogger.logDebugPlus(7018, 20, serviceName);
			//Check if the error time has been reached, then reset the counters
			if(stats.getErrorThresholdTime() != null && Instant.now().isAfter(stats.getErrorThresholdTime())) { 
				stats.reset();
			}
			
			return result.output;
		} else if(error) {
			
			// The first error of a run starts the failure period window; an error after the window
			// has passed starts a new run.
			if(stats.getErrorThresholdTime() != null && Instant.now().isAfter(stats.getErrorThresholdTime())) {
				stats.resetErrorCount();
			}
			if (stats.incrementErrorCount() == 1) {
				stats.setErrorStartTime(Instant.now(), cbConfig.getFailurePeriod());
			}
			
			// The check runs after the increment, so the error that reaches the threshold is the
			// one that opens the circuit.
			if (triggerCircuitOpen(cbConfig, stats)) {
				cbManager.openCircuit(serviceName);
			} 
			
			
			// ISRuntimeException is rethrown as is; other exceptions are wrapped; a timeout
			// without an exception uses message 7020, and anything else uses 7021. Each is stored
			// for replay while the circuit is open.
			if(thrownException != null && thrownException instanceof ISRuntimeException) {
				
				stats.setException(thrownException);
				throw (ISRuntimeException)thrownException;
				
			} else if(thrownException != null) {
				ServiceException serviceException = formServiceException(thrownException);
				stats.setException(serviceException);
				throw serviceException;
				
			} else if(timeout) {
				ServiceException serviceException = new ServiceException(com.zallador.is.resources.CircuitBreakerResourceBundle.class, String.valueOf(7020), "", serviceName);
			    stats.setException(serviceException);
			    throw serviceException;
			} else {
				ServiceException serviceException = new ServiceException(com.zallador.is.resources.CircuitBreakerResourceBundle.class, String.valueOf(7021), "", serviceName);
			    stats.setException(serviceException);
			    throw serviceException;
				
			}
		} else {
		
			// Outcomes not configured as failures still reach the caller as exceptions, but they
			// leave the error count and window unchanged.
			if(thrownException != null) {
				ServiceException serviceException = formServiceException(thrownException);
			    stats.setException(serviceException);
			    throw serviceException;
				
				
			} else if(timeout) {
				ServiceException serviceException = new ServiceException(com.zallador.is.resources.CircuitBreakerResourceBundle.class, String.valueOf(7020), "", serviceName);
			    stats.setException(serviceException);
			    throw serviceException;
			}
		}
		
		return null;
		
	}
	

	private IData processOpenCircuit(BaseService se, IData input) throws ISRuntimeException, ServiceException {
		IData iData;
		String serviceName = se.getNSName().getFullName();
		CircuitBreakerStatistics stats = cbManager.getStatistics(serviceName);
		CircuitBreakerConfig cbConfig = cbManager.getCircuitBreakerConfig(serviceName);
		JournalLogger.logDebugPlus(7022, 20, new Object[] {serviceName, cbConfig.isOpenActionException()});
		// The returned count decides the event passed to the fallback: 1 gives CIRCUIT_OPENED, any
		// other count gives CIRCUIT_OPEN.
		long serviceCount = stats.incrementRequestCount();
		
		try {
			// A fallback that names this same service is handled like the exception action, so the
			// service is not invoked again while open.
			if(cbConfig.isOpenActionException() || (cbConfig.isOpenActionInvokeService() && cbConfig.getServiceToInvoke().equals(serviceName))) {
				
				Exception ex = stats.getException();
				
				if(cbConfig.isOpenActionInvokeService() && cbConfig.getServiceToInvoke().equals(serviceName)) {
					JournalLogger.logInfo(7040, 20, new Object[] { serviceName, cbConfig.getServiceToInvoke()});
				}
				
				if(ex != null && ex instanceof ISRuntimeException) {
					throw (ISRuntimeException)ex;
				} else if(ex != null && ex instanceof ServiceException) {
					throw (ServiceException)ex;
				} else {
					// No failure has been recorded yet, so a generic 7028 exception is created and
					// stored for later replays.
					ServiceException serviceException = new ServiceException(com.zallador.is.resources.CircuitBreakerResourceBundle.class, String.valueOf(7028), "", serviceName);
				    stats.setException(serviceException);
				    throw serviceException;
				}
				
			} else {
				
				try  {				
					
					// These keys are written into the caller's input document, which is then
					// passed to the fallback.
					IDataUtil.put(input.getCursor(), "$circuitBreakerService", serviceName);
					
					if(serviceCount == 1) {
						IDataUtil.put(input.getCursor(), "$circuitBreakerEvent", "CIRCUIT_OPENED");
					} else {
						IDataUtil.put(input.getCursor(), "$circuitBreakerEvent", "CIRCUIT_OPEN");
					}
				    NSName serviceToInvoke = NSName.create(cbConfig.getServiceToInvoke());
				    JournalLogger.logDebugPlus(7023, 20, new Object[] {serviceName, serviceToInvoke.getFullName()});
				    // The fallback runs on its own service thread, and getIData waits for its
				    // result; any failure becomes a ServiceException.
				    ServiceThread st = Service.doThreadInvoke(serviceToInvoke, input);
				    iData = st.getIData();				    
				} catch(Exception ex) {
					throw new ServiceException(ex);
				}
				
			}
		} finally {
			// Runs after both the replay and the fallback paths, so the request that finds the
			// reset period elapsed still gets open-state handling and only moves the circuit to
			// half-open for later requests.
			if(triggerCircuitHalfOpen(cbConfig, stats)) {
				cbManager.halfOpenCircuit(serviceName);
			}
		}
		
		return iData;
	}
	
	
	private IData processHalfOpenCircuit(BaseService se, IData input) throws ISRuntimeException, ServiceException {
        
		boolean error = false;
		boolean timeout = false;
		Exception thrownException = null;
		
		String serviceName = se.getNSName().getFullName();
		CircuitBreakerStatistics stats = cbManager.getStatistics(serviceName);
		CircuitBreakerConfig cbConfig = cbManager.getCircuitBreakerConfig(serviceName);
		JournalLogger.logDebugPlus(7024, 20, serviceName);
		
		try { 
			
			CircuitBreakerExecutionResult result = invokeService(se, input);
			
			error = result.isError;
			timeout = result.isTimedOut;
			thrownException = result.exception;
			
			if(error) {
				 // The reset followed by the increment always leaves the count at 1, so each
				 // failed trial starts a new failure window.
				 stats.resetErrorCount();
				 if (stats.incrementErrorCount() == 1) {
					stats.setErrorStartTime(Instant.now(), cbConfig.getFailurePeriod());
				 }
				 
				 // Each failure branch reopens the circuit before rethrowing.
				 if(thrownException != null && thrownException instanceof ISRuntimeException) {
						
						stats.setException(thrownException);
						cbManager.openCircuit(serviceName);
						throw (ISRuntimeException) thrownException;
						
				 } else if(thrownException != null) {
					
					ServiceException serviceException = formServiceException(thrownException);
				    stats.setException(serviceException);
				    cbManager.openCircuit(serviceName);
				    
				    throw serviceException;
					
					
				} else if(timeout) {
					
					ServiceException serviceException = new ServiceException(com.zallador.is.resources.CircuitBreakerResourceBundle.class, String.valueOf(7020), "", serviceName);
				    stats.setException(serviceException);
				    cbManager.openCircuit(serviceName);
				    
				    throw serviceException;
					
					
				} else {
					
					ServiceException serviceException = new ServiceException(com.zallador.is.resources.CircuitBreakerResourceBundle.class, String.valueOf(7021), "", serviceName);
				    stats.setException(serviceException);
				    cbManager.openCircuit(serviceName);
				    
				    throw serviceException;
					
				}
		
				
			}  else {
				// A trial that is not counted as failed closes the circuit and returns its output.
				cbManager.closeCircuit(serviceName);
				return result.output;
			 }
			
		} finally {
			// Runs on every path, including throws, so the half-open slot is always released after
			// the trial.
			cbManager.exitHalfOpenState(serviceName);
		}
		
	}
	
	public IData invoke(BaseService se, IData input) throws ISRuntimeException, ServiceException {
		
		String serviceName = se.getNSName().getFullName();
		
		// When the manager refuses execution, the call fails with message 7025 without touching
		// the service.
		if(cbManager.proceedWithExecution(serviceName)) {
			
				// States are checked in the order closed, open, half-open; if none matches, the
				// result is null.
				if(cbManager.isCircuitClosed(serviceName)) {
					return processClosedCircuit(se, input);
				} else if(cbManager.isCircuitOpen(serviceName)) {
					return processOpenCircuit(se, input);
				} else if(cbManager.isCircuitHalfOpen(serviceName)){ 
					return processHalfOpenCircuit(se, input);
				} else {
					return null;
				}
						
		} else {
			ServiceException serviceException = new ServiceException(com.zallador.is.resources.CircuitBreakerResourceBundle.class, String.valueOf(7025), "", serviceName);
			throw serviceException;
			
		}
		
	}

}
