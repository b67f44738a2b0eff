/*
 * Keeps one process-wide list of health indicators, loaded from healthindicators.cnf in the
 * server's health-indicator directory when the manager is first created and written back there on
 * request. Callers reach the single instance through current(), then add, replace, remove, enable
 * or disable indicators, which are looked up by name. executeHealthIndicators runs every enabled
 * indicator as a task in a thread pool, collects the returned Spring Boot Health builders into a
 * shared list, and getHealthStatus folds them into one overall status plus details, renders JSON
 * and empties that list. Persistence round-trips each indicator through IData: saving stores one
 * entry per indicator name, and loading instantiates the class named under "classname" and lets it
 * restore its own settings.
 */
package com.zallador.is.health;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.is.health.indicators.ClusterHealthIndicator;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Health.Builder;
import org.springframework.boot.actuate.health.Status;

public class SagHealthIndicatorManager implements ISagHealthIndicatorManager {

	/**
	 * The single manager, created lazily by instance() and never replaced afterwards.
	 */
	private static SagHealthIndicatorManager instance;
	/**
	 * Replace, register, unregister and registerNewHealthIndicators find entries through the
	 * indicators' own equals, not by name.
	 */
	private List<SagHealthIndicator> indicators = null;
	/**
	 * Builders from the latest execution; getHealthStatus reads them and then clears the list.
	 */
	private List<Builder> builders = new ArrayList<Builder>();
	
	/**
	 * Any failure reading the stored config is swallowed, and indicators starts as an empty list.
	 */
	private SagHealthIndicatorManager() {
		try {
			// Returns null when the config file does not exist, which is turned into an empty list
			// here.
			indicators = getHealthIndicatorClasses();
			if(indicators == null)
				indicators = new ArrayList<SagHealthIndicator>();
		}
		catch(Exception e) {
			indicators = new ArrayList<SagHealthIndicator>();
		};
	}
	
	/**
	 * Double-checked creation: the outer test skips the lock once the instance exists, and the
	 * inner test stops two racing threads from both constructing it.
	 */
	private static SagHealthIndicatorManager instance() {
		if (instance == null) 
		    synchronized (SagHealthIndicatorManager.class) { 
			      if (instance == null) {
			    	  instance = new SagHealthIndicatorManager();
			    	  // Runs inside the lock, so the holder receives the instance exactly once.
			    	  SagHealthIndicatorManagerHolder.setSagHealthIndicatorManager(instance);
			      }
		    }
		return instance;
	}

	public static SagHealthIndicatorManager current() {
		return instance();
	}

	public void updateHealthIndicator(SagHealthIndicator healthIndicator, boolean save) throws SagHealthIndicatorException
	{
		// A name is required because lookups and the saved file both key indicators by name.
		if(healthIndicator == null || healthIndicator.getName() == null) {
			JournalLogger.logError(8, 67);
			throw new SagHealthIndicatorException(
					SagHealthIndicatorHelper.getMessage(8, null));
		}			
		// Remove-then-add replaces an equal entry and moves it to the end of the list; if none
		// exists it simply appends.
		indicators.remove(healthIndicator);
		indicators.add(healthIndicator);
		
		if(save) {
			saveHealthIndicators();
		}
	}
	
	public void registerHealthIndicator(SagHealthIndicator healthIndicator, boolean save) throws SagHealthIndicatorException
	{
		if(healthIndicator == null || healthIndicator.getName() == null) {
			JournalLogger.logError(8, 67);
			throw new SagHealthIndicatorException(
					SagHealthIndicatorHelper.getMessage(8, null));
		}
		
		// An indicator already present is ignored silently and nothing is saved.
		if (indicators.contains(healthIndicator)) {
			return;
		}
		else {
			indicators.add(healthIndicator);	
			if(save) {
				saveHealthIndicators();
			}
		}
	}

	public void unRegisterHealthIndicator(SagHealthIndicator healthIndicator, boolean save) throws SagHealthIndicatorException {
		// Removes the last equal entry; an indicator not in the list is a no-op and skips the
		// save.
		int index = indicators.lastIndexOf(healthIndicator);
		if(index > -1) {
			indicators.remove(index);
			if(save) {
				saveHealthIndicators();
			}
		}
	}

	/**
	 * Changes only the in-memory state; nothing is saved, and an unknown name is ignored.
	 */
	public void enableHealthIndicator(String healthIndicatorClassName) throws SagHealthIndicatorException {
		SagHealthIndicator ind = getHealthIndicator(healthIndicatorClassName);
		if(ind != null) {
			ind.enable();
		}
	}

	public void disableHealthIndicator(String healthIndicatorClassName) throws SagHealthIndicatorException {
		SagHealthIndicator ind = getHealthIndicator(healthIndicatorClassName);
		if(ind != null) {
			ind.disable();
		}
	}

	public boolean isHealthIndicatorEnabled(String healthIndicatorClassName) throws SagHealthIndicatorException {
		SagHealthIndicator ind = getHealthIndicator(healthIndicatorClassName);
		if(ind != null) {
			return ind.isEnabled();
		}
		return false;
	}

	/**
	 * Linear scan returning the first indicator whose name matches, or null; a null name never
	 * matches.
	 */
	public SagHealthIndicator getHealthIndicator(String healthIndicatorName) throws SagHealthIndicatorException {
		for(SagHealthIndicator ind: indicators) {
			if(ind.getName().equals(healthIndicatorName))
				return ind;
		}
		return null;
	}

	/**
	 * Returns the live list, so callers' changes affect the manager directly.
	 */
	public List<SagHealthIndicator> getAllIndicators()throws SagHealthIndicatorException {
		return indicators;
	}
	public void clearAllStatuses() throws SagHealthIndicatorException {
		builders.clear(); 
	}

	public void disableAllHealthIndicators() throws SagHealthIndicatorException {
	
		for(SagHealthIndicator ind: indicators) {
			ind.disable();
		}
	}

	public String executeHealthIndicators() throws SagHealthIndicatorException {

		Health.Builder builder;
        ExecutorService executor;
        
        // The pool is sized by all indicators, disabled ones included, so each enabled task gets
        // its own thread. With no indicators the pool is skipped and the empty builder list
        // reports UP.
        int nthreads = indicators.size();
        if (nthreads > 0) {
	        executor = Executors.newFixedThreadPool(nthreads);
	        ArrayList<Callable<Builder>> healthindicators = new ArrayList<Callable<Builder>>(nthreads);
	
			for(SagHealthIndicator ind: indicators) {
				if(ind.isEnabled()){
					// Each task starts from an UNKNOWN builder that the executor fills in.
					builder = Health.unknown();
					healthindicators.add(
							new SagHealthIndicatorExecutor(ind,builder));
				}
			}
			List<Future<Builder>> results = null;
			try {        		
				// invokeAll blocks until every task has finished and returns futures in task
				// order.
				results = executor.invokeAll(healthindicators);
			} 
			catch (InterruptedException ie) {
			      // Restore the interrupted status
			      Thread.currentThread().interrupt();
			} 
			catch(Exception e) {
				JournalLogger.logError(
						7,
                    	67, 
                    	new Object[] {e.toString()});
				throw new SagHealthIndicatorException(e);
			}
			for (Future<Builder> result : results) {
				try {
					// get rethrows a task failure, which is wrapped and ends the loop; builders
					// added before that stay until the list is next cleared.
					Builder bldr = result.get();
	        		builders.add(bldr);
				} 
				catch (Exception e) {
					throw new SagHealthIndicatorException(e);
				}
	        }
	        // Every task is already done here, so the wait loop normally ends on its first check.
	        executor.shutdown();
	        while(!executor.isTerminated()) { 
	            try {
	            	executor.awaitTermination(60, TimeUnit.SECONDS);
				} 
				catch (InterruptedException e) {}
	        }
        }
		return getHealthStatus();
	}

	public void saveHealthIndicators() throws SagHealthIndicatorException {
		saveHealthIndicators(indicators);
	}
	/**
	 * Merges every collected builder into one Health, turns it into JSON and clears the builders
	 * so the next run starts empty.
	 */
	private String getHealthStatus() throws SagHealthIndicatorException {
	
		String jsonString = "";		 
		Builder builder = Health.unknown();
		
		// overall status is UP only if every collected status is UP or UNKNOWN
		boolean statusUP = true;
		for(Builder bldr: builders) {
			Status builderStatus = bldr.build().getStatus(); 
			// UNKNOWN counts as healthy: statuses UP and UNKNOWN give UP overall, while UP and
			// DOWN give DOWN, as would any other code such as OUT_OF_SERVICE.
			boolean builderUP = (builderStatus.equals(Status.UP) || builderStatus.equals(Status.UNKNOWN));
			statusUP = statusUP && builderUP;
			
			// A nested map detail with no "status" key gets its builder's status code added to
			// that nested map itself.
			Map<String, Object> details = bldr.build().getDetails();
			Set<String> keys = details.keySet();
			for(String k: keys) {
				Object o = details.get(k);
				if(o instanceof Map){
					Map<String, Object> dtl = (Map<String, Object>)o;
					if(!dtl.containsKey("status")){
						dtl.put("status", bldr.build().getStatus().toString());
					}
				}
				
				// Details from all builders share one namespace, so a key seen again from a later
				// builder overwrites the earlier value.
				builder.withDetail(k, o);
			}
		}
		if(statusUP) {
			builder.up();
		}
		else {
			builder.down();
		}
		try {
			jsonString = getJsonString(builder);
		} 
		catch (JsonProcessingException e) {
			
			JournalLogger.logCritical(
					5, 
					67, 
					new Object[] {e.toString()});
			throw new SagHealthIndicatorException(e);
		}
		// Not reached when serialization fails, so the builders then remain for the next call.
		clearAllStatuses();
		return jsonString;
	}
	
	/**
	 * Produces a flat JSON object: a top-level "status" code plus each detail as its own top-level
	 * key.
	 */
	private String getJsonString(Builder builder) throws JsonProcessingException {
		
		 ObjectMapper mapper = new ObjectMapper();
		 mapper.enable(SerializationFeature.INDENT_OUTPUT);
		 // Sorting by key gives stable output even though the map built below is a HashMap.
		 mapper.enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
		 mapper.enable(SerializationFeature.CLOSE_CLOSEABLE);
		
		Map<String, Object> details = builder.build().getDetails();
		Map<String, Object> health = new java.util.HashMap<String, Object>();
		String status = builder.build().getStatus().getCode();
		health.put("status", status);
		
		Set<String> keys = details.keySet();
		for(String k: keys) {
			Object o1 = details.get(k);
			health.put(k, o1);
		}
		
		return mapper.writeValueAsString(health);
	}
	
	@SuppressWarnings("rawtypes")
	public List<SagHealthIndicator> getHealthIndicatorClasses() throws SagHealthIndicatorException {
		// The same file name and directory are used by saveHealthIndicators, so save and load
		// round-trip.
		File indFile = new File(Server.getResources().getHealthIndicatorsDir(), "healthindicators.cnf");
		if(indFile.exists()) {
			IData data = loadIndicators(indFile);
			List<SagHealthIndicator> indicators = 
					initHealthIndicators(data);
			return indicators;
		}
		return null;
	}
	
	private IData loadIndicators(File indFile) throws SagHealthIndicatorException {
		IDataXMLCoder coder = new IDataXMLCoder();
		IData data = null;
		try {
			// Any read or parse failure is logged and rethrown wrapped.
			data = (IData) coder.readFromFile(indFile);
		} 
		catch (Exception ex) {
			JournalLogger.logCritical(
					5, 
					67, 
					new Object[] {ex.toString()});
			throw new SagHealthIndicatorException(ex);
		}
		return data;
	}

	/**
	 * Overwrites the whole file from the given list, one entry per indicator keyed by its name, in
	 * list order.
	 */
	public void saveHealthIndicators(List<SagHealthIndicator> indicators) throws SagHealthIndicatorException{
		IDataXMLCoder coder = new IDataXMLCoder();
		IData data =  IDataFactory.create();
    	IDataCursor cursor = data.getCursor();
    	for(SagHealthIndicator ind: indicators) {
    		cursor.insertAfter(ind.getName(), ind.getAsIData());
    	}
    	cursor.destroy();
    	try {
    		coder.writeToFile(new File(Server.getResources().getHealthIndicatorsDir(), 
    				"healthindicators.cnf"), data);
    	} 
    	catch (Exception ex) {
			JournalLogger.logCritical(
					4, 
					67, 
					new Object[] {ex.toString()});
			throw new SagHealthIndicatorException(ex);
    	}
	}
	
	public List<SagHealthIndicator> initHealthIndicators(IData data) throws SagHealthIndicatorException {
    	IDataCursor cursor = data.getCursor();
    	SagHealthIndicator indicator;
    	List<SagHealthIndicator> indicators = new ArrayList<SagHealthIndicator>();
    	// Each top-level value is cast to IData, and entries whose class cannot be loaded are left
    	// out.
    	while(cursor.next()) {
    		IData ind = (IData)cursor.getValue();
    		indicator = initHealthIndicator(ind);
    		if(indicator !=null) {
    			indicators.add(indicator);
    		}
    	}
    	cursor.destroy();
    	return indicators;
	}
	
	@SuppressWarnings({ "rawtypes"})
	public SagHealthIndicator initHealthIndicator(IData data) throws SagHealthIndicatorException {

    	IDataCursor cursor = data.getCursor();
    	SagHealthIndicator indicator = null;
    	
    	String className = null;
    	// An entry without "classname" yields null. The named class needs a public no-argument
    	// constructor; load or instantiation failures are only logged at info level and give null.
    	if(cursor.first("classname")) {
    		try {
    			className = (String)cursor.getValue();
				Class clazz = Class.forName(className);
				indicator = (SagHealthIndicator)clazz.newInstance();
    		} 
    		catch (ClassNotFoundException ex) {
    			JournalLogger.logInfo(
    					1, 
                    	67, 
                    	new Object[] {className, ex.toString()});
			} 
    		catch (InstantiationException ex) {
    			JournalLogger.logInfo(
    					2, 
                    	67, 
                    	new Object[] {className, ex.toString()});
    		} 
    		catch (IllegalAccessException ex) {
    			JournalLogger.logInfo(
    					1, 
                    	67, 
                    	new Object[] {className, ex.toString()});
			}
    	}
    	if(indicator != null)
    		indicator.setFromIData(data);
    	return indicator;
	}
	
	/**
	 * Makes sure the built-in cluster indicator is present, registering and saving it when
	 * missing; registration failures are logged instead of thrown.
	 */
	public void registerNewHealthIndicators() {
		int length = 1;
		List<SagHealthIndicator> indicatorsToBeRegistered = new ArrayList<SagHealthIndicator>(length);
		indicatorsToBeRegistered.add(new ClusterHealthIndicator());
		for(SagHealthIndicator ind : indicatorsToBeRegistered) {
			if(!indicators.contains(ind)) {
				try {
					registerHealthIndicator(ind, true);
				} 
				catch (SagHealthIndicatorException e) {
					JournalLogger.logError(
							7,
							67, 
							new Object[] {e.toString()});
				}
			}
		}
	}
}
