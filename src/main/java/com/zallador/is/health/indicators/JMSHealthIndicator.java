/*
 * Reports on the enabled JMS connection aliases. An alias is UP only when it is connected and its
 * keepAlive check is true, and the indicator is UP only when every enabled alias is. Aliases that
 * are disabled or resolve to null are ignored. When no alias is enabled, the builder gets no
 * status and no alias detail.
 */
package com.zallador.is.health.indicators;

import com.zallador.is.health.SagHealthIndicator;
import com.zallador.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;

public class JMSHealthIndicator extends SagHealthIndicator {
	/**
	 * Default constructor.
	 */
	public JMSHealthIndicator() {
		super("JMS");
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

		boolean jmsStatus = true;
		boolean report = false;

		Map<String, Object> jmsdetail = new HashMap<String, Object>();

		try {
			String[] connAliases = JMSSubsystem.getInstance()
					.getRuntimeConfiguration().getConnectionAliasList();

			for (String alias : connAliases) {
				ConnectionAlias conn = JMSSubsystem.getInstance()
						.getRuntimeConfiguration().getConnectionAlias(alias);
				boolean status = true;

				if (conn != null) {
					if (conn.isEnabled()) {
						// Only an enabled alias switches reporting on; if every alias is disabled,
						// report stays false.
						report = true;
						if (conn.isConnected() == false)
							status = false;
						if (conn.keepAlive() == false)
							status = false;

						Map<String, Object> aliasDetail = new HashMap<String, Object>();

						aliasDetail.put("name", conn.getName());

						if (status == true) {
							aliasDetail.put("status", STATUS.UP.toString());
						} else {
							aliasDetail.put("status", STATUS.DOWN.toString());
						}

						jmsStatus = jmsStatus && status;
						jmsdetail.put(alias, aliasDetail);
					}
				}
			}
		} catch (Exception e) {
			jmsStatus = false;
			// The exception is attached, but a status is set only if an enabled alias was seen
			// before the failure, because report gates the status step below.
			builder.withException(e);
		}

		if (report) {
			if (jmsStatus == true) {
				builder.up();
			} else {
				builder.down();
			}
			builder.withDetail(getName(), jmsdetail);
		}
	}

}
