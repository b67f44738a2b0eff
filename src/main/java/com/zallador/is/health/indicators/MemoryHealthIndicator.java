/*
 * Compares the JVM's free heap with a percentage of the heap currently allocated, and reports UP
 * when free memory is above that limit. The byte counts are added as string detail. The percentage
 * is a property that defaults to ten.
 */
package com.zallador.is.health.indicators;

import com.zallador.is.health.SagHealthIndicator;
import com.zallador.is.health.SagHealthIndicatorException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;

/**
 * SagHealthIndicator able to check the memory availability.
 */
public class MemoryHealthIndicator extends SagHealthIndicator {
	/**
	 * The default threshold value for memory availability.
	 */
	private static String threshold = "10";

	/**
	 * Default constructor.
	 */
	public MemoryHealthIndicator() {
		super("Memory");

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

		long freemem = Runtime.getRuntime().freeMemory();
		long maxmem = Runtime.getRuntime().maxMemory();
		long totalmem = Runtime.getRuntime().totalMemory();

		double thrshold = new Double(getProperty("threshold")) / 100;
		// The limit comes from totalMemory, not maxMemory, so it scales with the allocated heap.
		// Example: 536,870,912 bytes allocated and threshold 10 give a limit of 53,687,091 after
		// truncation. maxmem is only reported.
		long limit = (long) (totalmem * thrshold);

		if (freemem > limit)
			builder.up();
		else
			builder.down();

		Map<String, Object> memory = new HashMap<String, Object>();
		memory.put("freemem", Long.toString(freemem));
		memory.put("maxmem", Long.toString(maxmem));
		memory.put("threshold", Long.toString(limit));
		memory.put("totalmem", Long.toString(totalmem));

		builder.withDetail(getName(), memory);
	}

}
