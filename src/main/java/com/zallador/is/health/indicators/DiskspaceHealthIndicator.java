/*
 * Checks free space on the file system that holds the root path against a percentage of its total
 * size. It reports the byte counts and the derived limit as string detail. The percentage is a
 * property that defaults to ten and is validated as a percent value when set.
 */
package com.zallador.is.health.indicators;

import com.zallador.is.health.SagHealthIndicator;
import com.zallador.is.health.SagHealthIndicatorException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;

/**
 * SagHealthIndicator able to check disk space availability.
 */
public class DiskspaceHealthIndicator extends SagHealthIndicator {
	/**
	 * The default threshold value for disk space availability.
	 */
	private static String threshold = "10";

	/**
	 * Default constructor.
	 */
	public DiskspaceHealthIndicator() {
		super("Diskspace");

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
		File f = new File("/");

		long free = f.getFreeSpace();
		long total = f.getTotalSpace();
		long used = total - free;

		Double thrshold = new Double(getProperty("threshold")) / 100;
		// Example: total 200,000 bytes and threshold 10 give a 0.1 fraction and a limit of 20,000.
		// Free space must be strictly above 20,000 for UP, so exactly 20,000 free reports DOWN.
		long limit = (long) (thrshold * total);

		if (free > limit)
			builder.up();
		else
			builder.down();

		Map<String, Object> diskspace = new HashMap<String, Object>();
		diskspace.put("inUse", Long.toString(used));
		diskspace.put("free", Long.toString(free));
		diskspace.put("threshold", Long.toString(limit));
		diskspace.put("total", Long.toString(total));

		builder.withDetail(getName(), diskspace);
	}

}
