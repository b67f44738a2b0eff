/*
 * Reports the health of the enabled UM connection aliases. If the server is not licensed for
 * pub/sub, nothing is reported. Otherwise doHealthCheck asks the messaging service for its UM
 * connection alias report and builds a small report for each enabled UM alias with
 * checkConnectionAlias. If any alias is DOWN, the overall status is DOWN. If the service call
 * fails, the exception is put into the detail map and the status is DOWN.
 */
package com.zallador.is.health.indicators;

import com.zallador.is.health.SagHealthIndicator;
import com.zallador.is.health.SagHealthIndicatorException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;

public class UMAliasHealthIndicator extends SagHealthIndicator {

	public UMAliasHealthIndicator() {
		super("UMAliases");
	}

	@Override
	public boolean validateProperty(String name, String value) throws SagHealthIndicatorException {
		// No properties defined
		return true;
	}

	@Override
	public void doHealthCheck(Health.Builder builder) throws SagHealthIndicatorException {
		
		// UM licensed ?
		if(!KeyInfo.getISComponentInfo().isPubSubLicensed()) {
			// Returns without setting any status or detail on the builder.
			return;
		}
		
		Status status = Status.UP;
		Map<String, Object> aliases = new HashMap<>();
		
		IData svcIn = IDataFactory.create(new Object[][] { {"type", "UM"}});
        IDataMap out = null;
        
		try {
	        // The catch below takes any Throwable, so any failure of this call or of wrapping its
	        // result ends the check as DOWN.
	        IData svcOut = Service.doInvoke("wm.server.messaging", "getConnectionAliasReport", svcIn);
	        out = new IDataMap(svcOut);
		} catch(Throwable r) {
			reportException(aliases, r);
			builder.status(Status.DOWN).withDetail(getName(), aliases);
			return;
		}
		
		boolean report = false;
		
        IData[] aliasList = (IData[]) out.get("aliasDataList");
        for(IData alias : aliasList) {
        	IDataMap aliasMap = new IDataMap(alias);
        	
        	// Check status only for enabled UM alias
        	if("UM".equals(aliasMap.getAsString("type")) && "true".equals(aliasMap.getAsString("enabled"))) {
        		Map<String, Object> aliasReport = checkConnectionAlias(aliasMap);
        		// Once any alias is DOWN, status stays DOWN. For example, aliases reporting UP,
        		// DOWN, UP give an overall DOWN.
        		if("DOWN".equals(aliasReport.get("status"))) {
        			status = Status.DOWN;
        		}
        		aliases.put(aliasMap.getAsString("aliasName"), aliasReport);
        		report = true;
        	} 
        }
		
        // If no enabled UM alias was found, the builder is left untouched.
        if(report) {
        	builder.status(status).withDetail(getName(), aliases);
        }
		
	}

	/**
	 * Builds the status report of a single UM alias.
	 * @param aliasMap alias data from the connection alias report
	 * @return alias report
	 */
	private Map<String, Object> checkConnectionAlias(IDataMap aliasMap) {
		Map<String, Object> aliasReport = new HashMap<>();
		
		String aliasStatus = "UP";
		// Only an explicit "false" marks the alias DOWN, so a missing connected value leaves it
		// UP.
		if("false".equals(aliasMap.getAsString("connected"))) {
			aliasStatus = "DOWN";
		}
		aliasReport.put("status", aliasStatus);
		
		return aliasReport;
	}
	
}
