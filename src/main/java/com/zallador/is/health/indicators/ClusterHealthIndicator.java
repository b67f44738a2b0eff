/*
 * Reports the Integration Server cluster as up when it has at least a configured number of nodes.
 * Each check adds the cluster name, the threshold and, for every node, its host address, start
 * time and uptime as detail. The threshold is a string property that defaults to two; it is set in
 * the constructor and parsed on each check. When the server is not clustered, the builder is left
 * untouched, so this indicator gives no status or detail.
 */
package com.zallador.is.health.indicators;

import com.zallador.is.health.SagHealthIndicator;
import com.zallador.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;

public class ClusterHealthIndicator extends SagHealthIndicator {
	/**
	 * The default threshold value for number of nodes in the cluster.
	 */
	private static String threshold = "2";

	/**
	 * Default constructor.
	 */
	public ClusterHealthIndicator() {
		super("Cluster");

		setProperty("threshold", threshold, "clusterNodesThreshold");
	}

	/**
	 * @see SagHealthIndicator#validateProperty(String, String).
	 */
	public boolean validateProperty(String propertyName, String propertyValue)
			throws SagHealthIndicatorException {
		return validateIntegerPropertyValue(propertyValue);
	}

	/**
	 * @see SagHealthIndicator#doHealthCheck(Health.Builder).
	 */
	@Override
	public void doHealthCheck(Health.Builder builder)
			throws SagHealthIndicatorException {

		boolean clusterStatus = true;
		boolean report = false;

		boolean isClustered = ClusterManager.isCurrentlyClustered();

		Map<String, Object> clusterDetail = new HashMap<String, Object>();

		if (isClustered) {
			report = true;

			int threshold = new Integer(getProperty("threshold"));

			clusterDetail.put("name", ClusterManager.getName());
			clusterDetail.put("threshold", threshold);

			Values hostVals = ClusterManager.getClusterHosts();
			Values[] hosts = (Values[]) hostVals.get("hosts");

			if (hosts != null) {
				int numberOfNodes = hosts.length;

				// Example: with threshold 2, one host gives 1 < 2 and DOWN, while two or more
				// hosts stay UP. If the hosts entry is null, the status stays UP and the detail
				// holds only the name and threshold.
				if (numberOfNodes < threshold)
					clusterStatus = false;

				for (int i = 0; i < hosts.length; i++) {
					Map<String, Object> nodeDetails = new HashMap<String, Object>();

					Values nodeValue = hosts[i];
					String serverName = nodeValue.getString("server");
					String hostAddress = nodeValue.getString("hostAddress");
					String startTime = nodeValue.getString("startTime");
					String upTime = nodeValue.getString("uptime");
					nodeDetails.put("hostAddress", hostAddress);
					nodeDetails.put("startTime", startTime);
					nodeDetails.put("upTimeInSeconds", upTime);

					// Each node's map is keyed by its server name, in the same map that holds the
					// name and threshold entries.
					clusterDetail.put(serverName, nodeDetails);
				}
			}

		}
		if (report) {
			if (clusterStatus)
				builder.up();
			else
				builder.down();

			builder.withDetail(getName(), clusterDetail);
		}
	}

}
