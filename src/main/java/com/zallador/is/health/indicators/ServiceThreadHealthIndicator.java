/*
 * Reports UP when the number of free threads in the server's service thread pool is above a
 * percentage of the pool's maximum size. Available, maximum, in-use and limit counts are added as
 * string detail. The percentage is a property that defaults to ten.
 */
package com.zallador.is.health.indicators;

import com.zallador.is.health.SagHealthIndicator;
import com.zallador.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.util.pool.ThreadPool;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;

/**
 * SagHealthIndicator able to check the service thread availability.
 */
public class ServiceThreadHealthIndicator extends SagHealthIndicator {
	/**
	 * The default threshold value for service threads availability.
	 */
	private static String threshold = "10";

	/**
	 * Default constructor.
	 */
	public ServiceThreadHealthIndicator() {
		super("ServiceThread");

		setProperty("threshold", threshold);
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

		ThreadPool pool = ThreadManager.getThreadManagerImpl().getThreadPool();
		int max = pool.getMaxSize();
		int used = pool.used();

		Double thrshold = new Double(getProperty("threshold")) / 100;
		// The limit is truncated to an int. Example: max 75 and threshold 10 give 7.5, so the
		// limit is 7 and at least 8 free threads are needed for UP.
		int limit = (int) (thrshold * max);

		int available = max - used;

		if (available > limit)
			builder.up();
		else
			builder.down();

		Map<String, Object> threads = new HashMap<String, Object>();
		threads.put("avail", Integer.toString(available));
		threads.put("max", Integer.toString(max));
		threads.put("threshold", Integer.toString(limit));
		threads.put("inUse", Integer.toString(used));

		builder.withDetail(getName(), threads);

	}

}
