/*
 * Mutable record of named values (type, state, status, alias name, destinations, processing mode,
 * thread counts, last error and an IData payload), read and written through plain getters and
 * setters with no validation or synchronization.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.data.IData;

public class TriggerMetadata {

	/**
	 * Fields are package-private, so code in this package can read or change them directly,
	 * bypassing the setters.
	 */
	String name;
	int jmsTriggerType;
	int state;
	int status;
	String aliasName;
	String destinations;
	String processingMode;
	int maxThreads;
	int currentThreads;
	Throwable lastError;
	IData data;

	/**
	 * Sets only the name; the int fields stay 0 and the other reference fields stay null until
	 * set.
	 */
	public TriggerMetadata(String name) {
		this.name = name;
	}

	/**
	 * Stores each argument as given, with no null or range checks; maxThreads and currentThreads
	 * are not compared against each other.
	 */
	public TriggerMetadata(String name, int jmsTriggerType, int state,
			int status, String aliasName, String destinations,
			String processingMode, int maxThreads, int currentThreads,
			Throwable lastError, IData data) {
		this.name = name;
		this.jmsTriggerType = jmsTriggerType;
		this.state = state;
		this.status = status;
		this.aliasName = aliasName;
		this.destinations = destinations;
		this.processingMode = processingMode;
		this.maxThreads = maxThreads;
		this.currentThreads = currentThreads;
		this.lastError = lastError;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getJmsTriggerType() {
		return jmsTriggerType;
	}

	public void setJmsTriggerType(int jmsTriggerType) {
		this.jmsTriggerType = jmsTriggerType;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getDestinations() {
		return destinations;
	}

	public void setDestinations(String destinations) {
		this.destinations = destinations;
	}

	public String getProcessingMode() {
		return processingMode;
	}

	public void setProcessingMode(String processingMode) {
		this.processingMode = processingMode;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public int getCurrentThreads() {
		return currentThreads;
	}

	public void setCurrentThreads(int currentThreads) {
		this.currentThreads = currentThreads;
	}

	/**
	 * Returns the stored Throwable itself, or null if none was set.
	 */
	public Throwable getLastError() {
		return lastError;
	}

	public void setLastError(Throwable lastError) {
		this.lastError = lastError;
	}

	public IData getData() {
		return data;
	}

	public void setData(IData data) {
		this.data = data;
	}
}
