/*
 * Turns service dispatch events into statistics. Each ServiceDispatchEvent yields a StatsMonKey
 * from its category, origin and name, plus a Metric with the remaining details, and StatisticsImpl
 * records the pair. Other event types, and every event while the monitor API is disabled, are left
 * unprocessed and return false.
 */
package com.wm.app.b2b.server.stats.v2;

import com.zallador.is.monitor.api.API;
import com.wm.app.b2b.server.event.ServiceDispatchEvent;
import com.wm.app.b2b.server.stats.Metric;
import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

public class StatisticsSubscriber extends EventSubscriber {
	
	public StatisticsSubscriber() {
		//Initialise the statistics implementation eagerly
		StatisticsImpl.get();
	}

	@Override
	public boolean processEvent(Event event) {
		boolean processed = false;
		
    /** If API Disabled, do nothing **/
    if (! API.get().isEnabled()) {
    	return processed;
    }
    
    if (event instanceof ServiceDispatchEvent) {
    	ServiceDispatchEvent sde = (ServiceDispatchEvent) event;

    	//Create key for this event
    	StatsMonKey monKey = new StatsMonKey(
    							/**apiCat**/ sde.getApiCat().name()
    							, /**origin**/ sde.getOrigin()
    							, /**nsName**/ sde.getName()
    						);

    	//Construct metric
    	Metric metric = new Metric();
    	// Status code, status, sizes, statefulness, path, method and duration travel in the
    	// metric, not in the key built above.
    	metric.svc = sde.getNssService();
    	metric.code = sde.getStatus();
    	metric.status = sde.getStatusChar();
    	metric.reqSize = sde.getRequestSize();
    	metric.respSize = sde.getResponseSize();
    	metric.stateful = sde.isStatefulSession();
    	metric.execPath = sde.getExecPath();
    	metric.method = sde.getMethod();
    	metric.duration = sde.getDuration();
    	//Record the metric for this key
    	StatisticsImpl.get().updateInvokeStatus(monKey, metric);
    	processed = true;
    	// Marks the event itself as handled, matching the true return value.
    	sde.setProcessed(processed);
    }

		return processed;
	}

}
