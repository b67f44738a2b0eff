/*
 * Checks every JDBC function alias by taking a connection from its pool, testing it and returning
 * it. The indicator reports UP only when at least one function exists and each alias whose pool is
 * found passes. Per-alias detail holds the pool alias, size, available count and UP or DOWN
 * status, keyed by function alias. An exception while listing or looking up aliases marks the
 * whole indicator DOWN and adds the exception to the detail. Status and detail are set on every
 * call.
 */
package com.zallador.is.health.indicators;

import com.zallador.is.health.SagHealthIndicator;
import com.zallador.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCFunctionConfig;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;

public class JDBCHealthIndicator extends SagHealthIndicator {
	/**
	 * Default constructor.
	 */
	public JDBCHealthIndicator() {
		super("JDBC");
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

		boolean jdbcStatus = true;

		Map<String, Object> jdbcdetail = new HashMap<String, Object>();

		try {
			IJDBCFunctionConfig[] configs = JDBCConnectionManager
					.getConnPoolAdmin().getAllFunctionConfig();
			// Having no function configs at all counts as DOWN, even though the detail map stays
			// empty.
			if (configs.length == 0)
				jdbcStatus = false;

			for (IJDBCFunctionConfig cfg : configs) {
				String funcalias = cfg.getName();
				String poolalias = null;

				IJDBCConnPool pool = JDBCConnectionManager
						.getConnPool(funcalias);
				// A function whose pool lookup returns null is skipped: it adds no detail and does
				// not change the status.
				if (pool != null) {
					poolalias = pool.getPoolName();

					Map<String, Object> aliasDetail = new HashMap<String, Object>();

					aliasDetail.put("poolAlias", poolalias);
					aliasDetail.put("size", Integer.toString(pool.size()));
					aliasDetail.put("avail", Integer.toString(pool.avail()));

					boolean status = true;
					Connection conn = null;
					try {
						// Try to get a connection
						conn = pool.getConnection(200);
						if (conn == null) { // Get Connection failed
							status = false;
						} else if (pool.testConnection(conn) == false) { // Not a valid connection
							status = false;
							// A connection that fails its test is removed from the pool rather
							// than released back to it.
							pool.removeConnection(conn);
						} else {
							// got the connection
							pool.releaseConnection(conn);
						}
					} catch (Throwable t) {
						// The failure is recorded in this alias's own detail rather than the
						// top-level map, and the loop goes on to check the remaining aliases.
						status = false;
						reportException(aliasDetail, t);
						if (conn != null) {
							pool.removeConnection(conn); // This has to be a bad
															// conn
							conn = null;
						}
					}

					if (status == true) {
						aliasDetail.put("status", STATUS.UP.toString());
					} else {
						aliasDetail.put("status", STATUS.DOWN.toString());
					}

					// One failing alias turns the overall result DOWN, while later aliases are
					// still checked and reported.
					jdbcStatus = jdbcStatus && status;

					jdbcdetail.put(funcalias, aliasDetail);
				}
			}
		} catch (Exception e) {
			jdbcStatus = false;
			reportException(jdbcdetail, e);

		}

		if (jdbcStatus == true) {
			builder.up();
		} else {
			builder.down();
		}
		builder.withDetail(getName(), jdbcdetail);

	}

}
