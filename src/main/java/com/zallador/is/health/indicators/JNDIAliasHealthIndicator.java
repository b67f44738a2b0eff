package com.zallador.is.health.indicators;

import com.zallador.is.health.SagHealthIndicator;
import com.zallador.is.health.SagHealthIndicatorException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;

/**
 * HealthIndicator for monitoring the jndi aliases.
 */
public class JNDIAliasHealthIndicator extends SagHealthIndicator {
	/**
	 * Default constructor.
	 */
	public JNDIAliasHealthIndicator() {
		// The overall status is DOWN if any single alias lookup is not successful. With no aliases
		// the status is UP with an empty detail.
		super("JNDIAliases");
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

		Status status = Status.UP;

		Map<String, Object> aliases = new HashMap<String, Object>();
		JNDIConfigurationManager jndiConfig = JNDIConfigurationManager.getInstance();

		String[] aliasNames = jndiConfig.getJNDIAliasNames();
		for (String aliasName : aliasNames) {
			Map<String, Object> oneAlias = checkJNDIAlias(aliasName, builder);
			// A result map holding an exception also has a DOWN status entry, so it turns this
			// DOWN as well.
			if (STATUS.DOWN.toString().equals(oneAlias.get("status"))) {
				status = Status.DOWN;
			}
			aliases.put(aliasName, oneAlias);
		}
		// This overwrites the status and detail set inside checkJNDIAlias. A lookup whose service
		// call threw carries a DOWN status in its result map, so it stays DOWN here.
		builder.status(status).withDetail(getName(), aliases);

	}

	/**
	 * Checks if jndi lookup is successful.
	 * @param aliasName The alias name.
	 * @param builder The healthcheck builder.
	 * @return The status or error message for the jndi alias lookup.
	 */
	private Map<String, Object> checkJNDIAlias(String aliasName, Health.Builder builder) {
		Map<String, Object> oneAlias = new HashMap<String, Object>();
		try {
			IData svcIn = IDataFactory.create(new Object[][] { { "jndiAliasName", aliasName }});

			IData svcOut = Service.doInvoke("wm.server.jndi", "testJNDILookup", svcIn);
			IDataMap out = new IDataMap(svcOut);
			String testResult = out.getAsString("test");
			// Any test result other than "success", including a missing one, marks the alias DOWN.
			if ("success".equals(testResult)) {
				oneAlias.put("status", STATUS.UP.toString());
			}
			else {
				oneAlias.put("status", STATUS.DOWN.toString());
			}
			String[] messages = (String[]) out.get("messages");
			// Only mention messages in healthcheck result if there are any
			if (messages != null && messages.length > 0) {
				oneAlias.put("messages", messages);
			}
		} catch (Throwable t) {
			reportException(oneAlias, t);
			oneAlias.put("status", STATUS.DOWN.toString());
			// The lookup service itself failed
			builder.status(Status.DOWN).withDetail(getName(), oneAlias);
		}
		return oneAlias;
	}
}
