package com.zallador.is.health;

/**
 * Holds the health indicator manager once it has been created.
 */
public class SagHealthIndicatorManagerHolder {

	private static volatile ISagHealthIndicatorManager manager;

	private SagHealthIndicatorManagerHolder() {
	}

	public static void setSagHealthIndicatorManager(ISagHealthIndicatorManager healthIndicatorManager) {
		manager = healthIndicatorManager;
	}

	/** The manager, or null before it has been created. */
	public static ISagHealthIndicatorManager getSagHealthIndicatorManager() {
		return manager;
	}
}
