/*
 * Builds the list of PrometheusStats entries that this provider reports, drawing on three server
 * services and a search API. getPrometheusStats first invokes the getStats service and maps each
 * field it reads to one metric. It then invokes the per-service and circuit-breaker stats services
 * and emits a group of labelled metrics for each returned record. Finally it copies the search
 * API's Prometheus metrics, turning their stored properties into labels. The built-in metrics
 * share one timestamp taken before any of them is built, while search API metrics carry each
 * result's own timestamp.
 */
package com.wm.app.b2b.server.stats.prometheus;

import com.zallador.is.monitor.api.API;
import com.zallador.is.monitor.api.ISearchResult;
import com.zallador.is.monitor.api.ISearchResults;
import com.wm.app.b2b.server.Server;
import com.wm.lang.ns.NSName;
import com.wm.stats.prometheus.PrometheusStats;
import com.wm.stats.prometheus.PrometheusStatsProvider;
import com.wm.util.Values;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Supplies metrics for the product "IS" to the PrometheusStatsProvider base class. It holds no
 * instance state, so each getPrometheusStats call rebuilds the whole list from fresh service
 * invocations.
 */
public class PrometheusStatsProviderImpl extends PrometheusStatsProvider { 
    /**
     * Service names turned into an NSName at call time and run with Service.doInvoke. The first
     * one's result is the source of every server-wide key read below.
     */
    private static final String IS_STATS_SERVICE = "wm.server.query:getStats";
    private static final String IS_SERVICE_STATS_SERVICE = "wm.server.query:getServiceStats";
    private static final String IS_CIRCUIT_BREAKER_STATS_SERVICE = "wm.server.query:getCircuitBreakerStats";
    
    /**
     * Fixed product identifier; it does not depend on any state.
     */
    @Override
    public String getProductName() {
    	return "IS";
    }

    /**
     * Builds the metric list in four passes: server-wide stats, per-service stats (with tenant
     * metrics when Server.inILive() is true), circuit-breaker stats, then search API metrics.
     * Failures in the later service invocations and in the search API are logged through
     * Server.logError, and the remaining passes still run.
     */
    @Override
    public List<PrometheusStats> getPrometheusStats () {
        Values in = null;

		// An empty Values is sent, and the returned Values becomes the in object that every
		// server-wide lookup below reads from.
		try {
        	in = com.wm.app.b2b.server.Service.doInvoke(NSName.create(IS_STATS_SERVICE), new Values());
        }catch (Exception e)
        {  
           Server.logError(e);
        }

        // Taken once, so all built-in metrics in one call share the same millisecond timestamp
        // string.
        String timestamp = Long.toString(System.currentTimeMillis());
        
        ArrayList<PrometheusStats> stats = new ArrayList<PrometheusStats>();
        
        // Uptime and the thread and memory figures are read as longs and rendered with
        // Long.toString. The later fields are read as strings and pass through checkStatValue
        // instead.
        long uptime =  in.getLong("uptimeInSeconds");
        // The five-argument constructor passes "counter" as the metric type. Four-argument calls,
        // such as the next one, pass no type and leave that to the PrometheusStats constructor.
        PrometheusStats pStat = new PrometheusStats("sag_is_uptime_seconds", Long.toString(uptime), timestamp, "Uptime for Server", "counter");        
        stats.add(pStat);

        long threads = in.getLong("serverT");
        pStat = new PrometheusStats( "sag_is_server_threads", Long.toString(threads), timestamp, "The number of server threads currently in use." );
        stats.add(pStat);

        long maxthreads = in.getLong("serverTMax");
        pStat = new PrometheusStats( "sag_is_server_maxthreads", Long.toString(maxthreads), timestamp, "The maximum number of server threads defined." );
        stats.add(pStat);

        // Multiplied by 1024 so that the value matches the _bytes suffix of the metric name; a
        // reading of 2048 becomes 2097152. The same scaling applies to totalMem, freeMem and
        // usedMem, and the mem variable is reused for each of them.
        long mem = in.getLong("maxMem") * 1024L;
        pStat = new PrometheusStats( "sag_is_max_memory_bytes", Long.toString(mem), timestamp, "The maximum memory for JVM.", "counter" );        
        stats.add(pStat);

        mem = in.getLong("totalMem") * 1024L;
        pStat = new PrometheusStats("sag_is_total_memory_bytes", Long.toString(mem), timestamp, "The total memory for JVM.", "counter" );
        stats.add(pStat);

        mem = in.getLong("freeMem") * 1024L;
        pStat = new PrometheusStats("sag_is_free_memory_bytes", Long.toString(mem), timestamp, "The total free memory for JVM." );
        stats.add(pStat);

        mem = in.getLong("usedMem") * 1024L;
        pStat = new PrometheusStats( "sag_is_used_memory_bytes", Long.toString(mem), timestamp, "The total used memory for JVM." );
        stats.add(pStat);
        
        // String fields are not parsed here, so no number-format failure can arise from them in
        // this method.
        pStat = new PrometheusStats( "sag_is_services", checkStatValue(in.getString("svrT")), timestamp, "The total number of running services currently active." );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_max_services", checkStatValue(in.getString("svrTMax")), timestamp, "The highest number of running services that have ever been active concurrently on the server.", "counter" );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_service_threads", checkStatValue(in.getString("srvThreadCount")), timestamp, "The total number of service threads currently active." );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_peak_service_threads", checkStatValue(in.getString("srvThreadCountPeak")), timestamp, "The highest number of service threads that have ever been active concurrently.", "counter" );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_system_threads", checkStatValue(in.getString("sysT")), timestamp, "The total number of system threads currently active." );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_max_system_threads", checkStatValue(in.getString("sysTMax")), timestamp, "The highest number of system threads that have ever been active concurrently on the server.", "counter" );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_number_current_connections", checkStatValue(in.getString("conn")), timestamp, "The total number of sessions currently active." );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_max_connections", checkStatValue(in.getString("connMax")), timestamp, "The highest number of sessions that have ever run concurrently on the server.", "counter" );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_average_connection_time", checkStatValue(in.getString("connAvg")), timestamp, "The average time per connection." );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_http_requests", checkStatValue(in.getString("reqTotal")), timestamp, "The total number of requests that were completed during the polling interval." );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_total_http_requests", checkStatValue(in.getString("reqLifetime")), timestamp, "The total number of requests that were completed since the server was started.", "counter" );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_avg_time_per_http_requests", checkStatValue(in.getString("reqAvg")), timestamp, "The average time per HTTP request." );
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_service_starts_per_minute", checkStatValue(in.getString("newSvcPM")), timestamp, "The number of Service starts per minute." );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_service_completions_per_minute", checkStatValue(in.getString("endSvcPM")), timestamp, "The number of Service completions per minute." );
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_request_starts_per_minute", checkStatValue(in.getString("newReqPM")), timestamp, "The number of Request starts per minute." );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_request_completions_per_minute", checkStatValue(in.getString("endReqPM")), timestamp, "The number of Request completions per minute." );
        stats.add(pStat);

        
        pStat = new PrometheusStats( "sag_is_number_nonservice_errors", checkStatValue(in.getString("errSys")), timestamp, "The number of non-Service errors.", "counter" );
        stats.add(pStat);

        pStat = new PrometheusStats( "sag_is_number_service_errors", checkStatValue(in.getString("errSvc")), timestamp, "The number of Service errors.", "counter" );
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_number_service_invokes", checkStatValue(in.getString("svcInvokeMetric")), timestamp, "The number of Service invokes and errors.", "counter" );
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_server_startup_Time", checkStatValue(in.getString("startTimeEpoch")), timestamp, "The Service startup time (epoch time).", "counter" );
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_number_service_errors_per_minute", checkStatValue(in.getString("errSvcPM")), timestamp, "The number of Service errors in the last minute." , "counter");
        stats.add(pStat);
        
        
        pStat = new PrometheusStats( "sag_is_number_service_errors_excluding_internal_svc_per_minute", checkStatValue(in.getString("errSvcPMwoISInternalSvc")), timestamp, "The number of Service errors excluding IS Internal services in the last minute." , "counter");
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_number_sessions_used", checkStatValue(in.getString("ssnUsed")), timestamp, "The number of sessions currently active." );
        stats.add(pStat);
        
        
        pStat = new PrometheusStats( "sag_is_peak_number_sessions", checkStatValue(in.getString("ssnPeak")), timestamp, "The highest number of sessions that have ever run concurrently on the server." , "counter");
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_max_number_sessions_allowed", checkStatValue(in.getString("ssnMax")), timestamp, "The maximum number of HTTP Sessions allowed.");
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_current_stateful_sessions", checkStatValue(in.getString("connStatefulSessionsCurrent")), timestamp, "The number of current stateful HTTP Sessions." );
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_peak_stateful_sessions", checkStatValue(in.getString("connStatefulSessionsPeak")), timestamp, "The peak number of stateful HTTP Sessions." , "counter");
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_stateful_sessions_limit", checkStatValue(in.getString("connStatefulSessionsLimit")), timestamp, "The maximum number of stateful HTTP Sessions allowed." , "counter");
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_request_duration", checkStatValue(in.getString("reqDur")), timestamp, "The total service request time duration for this interval." );
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_total_request_durations", checkStatValue(in.getString("reqTotDur")), timestamp, "The total server duration time since last server restart." , "counter");
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_service_count", checkStatValue(in.getString("svcCount")), timestamp, "The number of services of custom packages loaded." );
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_adapter_count", checkStatValue(in.getString("adapterCount")), timestamp, "The number of adapters loaded." );
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_custom_package_count", checkStatValue(in.getString("packageCount")), timestamp, "The number of custom packages loaded." );
        stats.add(pStat);
        
        pStat = new PrometheusStats( "sag_is_system_package_count", checkStatValue(in.getString("systemPackageCount")), timestamp, "The number of system packages loaded." );
        stats.add(pStat);
        
        
        pStat = new PrometheusStats( "sag_is_cloudstream_count", checkStatValue(in.getString("cloudStreamCount")), timestamp, "The number of cloud stream connectors loaded." );
        stats.add(pStat);
        
        // The two git connection metrics are emitted only when Server.inILive() returns true.
        // Their keys are read from the same getStats result as the figures above.
        if(Server.inILive()){
            pStat = new PrometheusStats( "sag_wmic_git_connection_count", checkStatValue(in.getString("gitConnectionCount")), timestamp, "The number of git connections loaded." );
            stats.add(pStat);
        }
        if(Server.inILive()){
            pStat = new PrometheusStats( "sag_wmic_git_connection_error_count", checkStatValue(in.getString("gitConnectionErrorCount")), timestamp, "The number of git connections errors." );
            stats.add(pStat);
        }
        
        
		// cbStats starts as an empty Values, and svcStats carries only the prometheus flag. If an
		// invoke below throws, any variable not yet reassigned keeps this request Values and is
		// read below as though it were the result.
		Values svcStats = new Values();
		Values cbStats = new Values();
		// The flag is passed to getServiceStats; its effect is decided by that service, not by
		// this method.
		svcStats.put("prometheus", "Y"); 
        // Both calls share one try block, so a failure in getServiceStats also skips the
        // circuit-breaker call.
        try {
        	svcStats = com.wm.app.b2b.server.Service.doInvoke(NSName.create(IS_SERVICE_STATS_SERVICE), svcStats);
        	cbStats = com.wm.app.b2b.server.Service.doInvoke(NSName.create(IS_CIRCUIT_BREAKER_STATS_SERVICE), cbStats);
        }catch (Exception e)
        {
           Server.logError(e);
        }
        
        // Each element of SvcStats is one service's record. Nine metrics labelled with its name
        // are added per record, so n records add 9n entries before any tenant metrics.
        Values[] svcs = svcStats.getValuesArray("SvcStats");
        if (svcs != null) {
        	for (Values v:  svcs) {
        		String serviceName = v.getString("name");
        		
        		pStat  = new PrometheusStats( "sag_is_service_number_access", checkStatValue(v.getString("sAccessTotal")), timestamp, "The number of times that the service has executed since the server was last started." );
        		pStat.addLabels("service", serviceName);
                stats.add(pStat);
                
                pStat = new PrometheusStats( "sag_is_service_number_running", checkStatValue(v.getString("sRunning")), timestamp, "The number of service is executing on the server at this instance." );
                pStat.addLabels("service", serviceName);
                stats.add(pStat);
                
                pStat = new PrometheusStats( "sag_is_service_number_cache_hit", checkStatValue(v.getString("cHitTotal")), timestamp, "The total number of times that a cached result for this service has been accessed (hit)." );
                pStat.addLabels("service", serviceName);
                stats.add(pStat);
                
                pStat = new PrometheusStats( "sag_is_service_cache_hit_ratio", checkStatValue(v.getString("cHitRatio")), timestamp, "The percentage of service requests that have been fulfilled by retrieving the results from cache." );
                pStat.addLabels("service", serviceName);
                stats.add(pStat);
                
                pStat = new PrometheusStats( "sag_is_service_cache_entries", checkStatValue(v.getString("cEntries")), timestamp, "The number of active cache entries for the service." );
                pStat.addLabels("service", serviceName);
                stats.add(pStat);
                
                pStat = new PrometheusStats( "sag_is_service_cache_expires", checkStatValue(v.getString("cExpires")), timestamp, "The number of expired cache entries for the service." );
                pStat.addLabels("service", serviceName);
                stats.add(pStat);
                
                pStat = new PrometheusStats( "sag_is_service_number_prefetch", checkStatValue(v.getString("cPrefetchTotal")), timestamp, "The total number of times the server has prefetched and cached the results for the service." );
                pStat.addLabels("service", serviceName);
                stats.add(pStat);
                
                pStat = new PrometheusStats( "sag_is_service_number_recent_prefetch", checkStatValue(v.getString("cPrefetched")), timestamp,  "The total number of times the server has prefetched and cached the results for the service in the last poll interval (10 mins default)");
                pStat.addLabels("service", serviceName);
                stats.add(pStat);
                
                pStat = new PrometheusStats( "sag_is_service_number_errors", checkStatValue(v.getString("cSvcErrors")), timestamp, "The total number of errors for the service." );
                pStat.addLabels("service", serviceName);
                stats.add(pStat);
                
                // Tenant metrics are built only when Server.inILive() is true, and the local host
                // name is looked up again for every record.
                if (Server.inILive()){
                	String host;
                	try {
						// Any Throwable from the lookup, not only an UnknownHostException, falls
						// back to "localhost", so host is always set before env is resolved.
						InetAddress address = InetAddress.getLocalHost();
						host = address.getHostName();
					}catch(Throwable e) {
						host="localhost";
					}
         			// An env that is null or empty is replaced by the host name. A record without
         			// an env value therefore still yields tenant metrics, labelled with this
         			// machine's name.
         			String env = v.getString("env");
         			if (env == null || env.isEmpty()) {
         				// fall back to the local host name
             			env = host;
         			}
        			String stage = v.getString("stage");
        			// Only records that carry a stage value produce the three tenant metrics. Each
        			// metric gets env and stage labels, and the error metric also adds type=error.
        			if (env != null && stage != null) {
        				pStat = new PrometheusStats( "sag_wmic_integrations_total", checkStatValue(v.getString("tAccessTotal")), timestamp, "The total number of service executed for tenant and stage." );
                        pStat.addLabels("env", env);
                        pStat.addLabels("stage", stage);
                        stats.add(pStat);  
                        
                        pStat = new PrometheusStats( "sag_wmic_integrations_inprogress_total", checkStatValue(v.getString("tRunning")), timestamp, "The total number of service inprogress for tenant and stage." );
                        pStat.addLabels("env", env);
                        pStat.addLabels("stage", stage);
                        stats.add(pStat);
                        
                        pStat = new PrometheusStats( "sag_wmic_integrations_error_total", checkStatValue(v.getString("tSvcErrors")), timestamp, "The total number of service completed with errors for tenant and stage." );
                        pStat.addLabels("env", env);
                        pStat.addLabels("stage", stage);
                        // The extra type label sets the error series apart from the other two
                        // tenant series, which share the same env and stage labels.
                        pStat.addLabels("type", "error");
                        stats.add(pStat); 
        			}
                }
        	}
        }
        
        // Circuit-breaker records also sit under SvcStats, but they name the service under
        // serviceName rather than name. Each record adds two entries labelled service.
        svcs = cbStats.getValuesArray("SvcStats");
        if (svcs != null) {
        	for (Values v:  svcs) {
        		String serviceName = v.getString("serviceName");

        		pStat=  new PrometheusStats( "sag_is_service_number_circuit_open", checkStatValue(v.getString("circuitOpenCount")), timestamp, "The number of times circuit was opened since Server start." );
        		pStat.addLabels("service", serviceName);
                stats.add(pStat);
                
                pStat = new PrometheusStats( "sag_is_service_number_circuit_open_request", checkStatValue(v.getString("requestCount")), timestamp, "The number of requests received when circuit was in Open state." );
                pStat.addLabels("service", serviceName);
                stats.add(pStat);
            }
        }
        
        
 
		//Register the search API metrics
        ISearchResults searchResults = null;
		// Search API pass: each result becomes one metric whose name and value location come from
		// the result itself, and whose other stored properties become labels. The try covers the
		// whole pass, so an exception mid-iteration drops the remaining search metrics but keeps
		// those already added to stats.
		try {
			//The following fields are metadata and are not set as prometheus labels
			Set<String> skipFields = new HashSet<String>();
			// key, metricName and desc describe the metric rather than label it, so they are never
			// added as labels.
			skipFields.add("key"); skipFields.add("metricName"); skipFields.add("desc");
			searchResults = API.get().getPrometheusMetrics();
			// Results are read only when the status is 1. Any other status adds nothing, but the
			// results object still reaches the finally block that closes it.
			if (null != searchResults && 1 == searchResults.getStatus()) {
		    	Iterator<ISearchResult> iter = searchResults.iterator();
		    	while(iter.hasNext()) {
		    		ISearchResult sr = iter.next();
		    		// key holds the name of the stored property that carries the value, so the
		    		// value lookup is indirect. Results missing either key or metricName are
		    		// skipped entirely.
		    		String fieldName = sr.getStringValue("key");
		    		String metricName = sr.getStringValue("metricName");
		    		
		    		if (StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(metricName)) {
			    		// Unlike the built-in metrics, these use the result's own timestamp and
			    		// the four-argument constructor, so no counter type is passed.
			    		pStat = new PrometheusStats(metricName, checkStatValue(sr.getStringValue(fieldName)), Long.toString(sr.getTimestamp()), sr.getStringValue("desc"));
			    		
			    		// Worked example: stored props key=count, metricName=m, desc=d, count=5
			    		// and nsName=a:b give metric m with value 5 and the single label
			    		// service=a:b. count is skipped as the value field, and nsName is renamed
			    		// to service.
			    		Iterator<String> sapropNamesIter = sr.getStoredProps().keySet().iterator();
						while (sapropNamesIter.hasNext()) {
						    String name = sapropNamesIter.next();
						    
						    if (!fieldName.equals(name) && !skipFields.contains(name)) {
							    String labelName = name;
							    // The value is fetched before the check below. Empty strings and
							    // the literal text "null" produce no label, so a property never
							    // yields an empty label value.
							    String value = sr.getStringValue(name);
							    if ("nsName".equals(name)) {
							    	labelName = "service";
							   	}
							   	//if the value field is null or empty, skip this property
							   	if (StringUtils.isNotEmpty(value) && !"null".equals(value)) {
							   		pStat.addLabels(labelName, value);
							   	}
						   }
						}
						
						// The metric is added even when none of its properties survived the label
						// filtering.
						stats.add(pStat);
		    		}
		    	}
		    }
		} catch (Exception e) {
        	Server.logError(e);
        } finally {
        	// Closing runs whether the loop finished or threw, and only when the API returned a
        	// non-null results object.
        	if (searchResults != null) {
        		searchResults.close();
        	}
        }
		
        // The list is newly built on each call, with entries in the order the passes ran:
        // server-wide, per-service with interleaved tenant metrics, circuit-breaker, then search
        // API.
        return stats;
	}
    
                     
	/**
	 * Turns a missing or placeholder stat into "0", so that every metric line carries a numeric
	 * value. A null (key absent from the result) and the literal "&nbsp;" (a blank table cell from
	 * the stats service) both become "0". Any other string passes through unchanged, so a
	 * non-numeric value would still reach the output.
	 */
	private static final String checkStatValue(String stat) {
		return (stat != null && !stat.equals("&nbsp;")) ? stat : "0"; 
	}
}
