/*
 * Compares licensed sessions in use against a percentage of the licensed session count, and
 * reports DOWN once usage goes above that limit. In-use, peak, licence and limit figures are added
 * as detail. Unlike the free-resource indicators, the threshold here caps usage; it defaults to 85
 * percent.
 */
package com.zallador.is.health.indicators;

import com.zallador.is.health.SagHealthIndicator;
import com.zallador.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.LicenseManager;
import com.wm.app.b2b.server.lic.KeyInfo;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;

public class SessionHealthIndicator extends SagHealthIndicator {
	/**
	 * The default threshold value for user sessions.
	 */
	private static int threshold = 85;

	/**
	 * Default constructor.
	 */
	public SessionHealthIndicator() {
		super("sessions");

		setProperty("threshold", Integer.toString(threshold));
	}

	/**
	 * @see SagHealthIndicator#validateProperty(String, String).
	 */
	public boolean validateProperty(String propertyName, String propertyValue)
			throws SagHealthIndicatorException {
		return validatePercentPropertyValue(propertyValue);
	}

	/**
	 * @see SagHealthIndicator#doHealthCheck(Health.Builder).
	 */
	@Override
	public void doHealthCheck(Health.Builder builder)
			throws SagHealthIndicatorException {

		int used = LicenseManager.getUsed();
		int peak = LicenseManager.getPeak();
		int max = KeyInfo.getLicenses();
		Double thrshold;
		try {
			thrshold = new Double(getProperty("threshold")) / 100;
		} catch (NumberFormatException e) {
			// A non-numeric threshold property comes out as the indicator's own exception type
			// rather than as a NumberFormatException.
			throw new SagHealthIndicatorException(e);
		}
		int limit = (int) (max * thrshold);

		// Example: 200 licences and threshold 85 give a limit of 170. 170 sessions in use stays
		// UP, and 171 turns DOWN.
		Status status = used > limit ? Status.DOWN : Status.UP;

		Map<String, Object> sessions = new HashMap<String, Object>();
		sessions.put("inUse", Integer.toString(used));
		sessions.put("peakInUse", Integer.toString(peak));
		sessions.put("maxAllowed", Integer.toString(max));
		// The limit is stored as an Integer, while the other entries are strings.
		sessions.put("threshold", limit);
		builder.status(status).withDetail(getName(), sessions);
	}
}
