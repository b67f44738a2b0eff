/*
 * Pings each remote server alias in remote.cnf, except the one named local, by invoking
 * wm.server:ping through pub.remote:invoke. It reports UP with per-alias detail when every ping
 * returns. The check runs only when remote invoke or guaranteed delivery is licensed. Without
 * either licence, or when there is no non-local alias, nothing is added to the builder. The first
 * ping that throws ends the loop and marks the indicator DOWN with the exception.
 */
package com.zallador.is.health.indicators;

import com.zallador.is.health.SagHealthIndicator;
import com.zallador.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.ValuesRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;

public class RemoteServerHealthIndicator extends SagHealthIndicator {
	/**
	 * Default constructor.
	 */
	public RemoteServerHealthIndicator() {
		super("RemoteServers");
	}

	/**
	 * @see SagHealthIndicator#validateProperty(String, String).
	 */
	public boolean validateProperty(String propertyName, String propertyValue)
			throws SagHealthIndicatorException {
		return true;
	}

	/**
	 * @see SagHealthIndicator#doHealthCheck(Health.Builder).
	 */
	@Override
	public void doHealthCheck(Health.Builder builder)
			throws SagHealthIndicatorException {

		// The empty then-branch lets execution continue only when at least one of the two licences
		// is present.
		if (KeyInfo.getISComponentInfo().isRemoteInvokeLicensed()			|| KeyInfo.getISComponentInfo().isGuaranteedDeliveryLicensed()) {
			} else {
				return;
		}

		Status status = Status.UP;

		Map<String, Object> servers = new HashMap<String, Object>();
		ValuesRegistry rservers = new ValuesRegistry(new File(Server.getConfDir(), "remote.cnf"));
		String[] aliases = rservers.getValueKeys();
		boolean found = false;
		if (aliases == null || aliases.length <= 0) {
			return;
		}
		try
		{
			for (String alias : aliases) {
				if (!alias.equals("local")) {
					Map<String, Object> aliasMap = checkRemoteServer(alias);
					if (STATUS.DOWN.toString().equals(aliasMap.get("status"))) {
						status = Status.DOWN;
					}
					found = true;
					servers.put(alias, aliasMap);
				}
			}
			if (found) {
				builder.status(status).withDetail(getName(), servers);
			}
		}
		catch (Throwable t) {
			// The servers map keeps the aliases that were checked before the failure; later
			// aliases are not pinged.
			reportException(servers, t);
			builder.status(Status.DOWN).withDetail(getName(), servers);
		}

	}

	private Map<String, Object> checkRemoteServer(String alias) throws Exception {
		Map<String, Object> aliasMap = new HashMap<String, Object>();
		IData svcIn = IDataFactory.create(new String[][] { { "$alias",  alias }, { "$service", "wm.server:ping" }, { "$scope", "GLOBAL" } });
		// The service output is discarded: the alias counts as UP because the call returns without
		// an exception, and any failure propagates to the caller's catch.
		Service.doInvoke("pub.remote", "invoke", svcIn);
		aliasMap.put("status", STATUS.UP.toString());
		return aliasMap;
	}
}
