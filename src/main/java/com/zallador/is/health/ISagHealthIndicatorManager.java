package com.zallador.is.health;

import java.util.List;

/**
 * Keeps the health indicators of the server, runs their checks and saves their settings.
 */
public interface ISagHealthIndicatorManager {

	void registerHealthIndicator(SagHealthIndicator healthIndicator, boolean save) throws SagHealthIndicatorException;

	void unRegisterHealthIndicator(SagHealthIndicator healthIndicator, boolean save) throws SagHealthIndicatorException;

	void updateHealthIndicator(SagHealthIndicator healthIndicator, boolean save) throws SagHealthIndicatorException;

	SagHealthIndicator getHealthIndicator(String healthIndicatorName) throws SagHealthIndicatorException;

	List<SagHealthIndicator> getAllIndicators() throws SagHealthIndicatorException;

	/** Runs every enabled check and gives the overall health as JSON. */
	String executeHealthIndicators() throws SagHealthIndicatorException;
}
