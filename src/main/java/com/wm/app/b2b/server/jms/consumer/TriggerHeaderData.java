/*
 * Mutable holder that pairs a name and a group-header flag with a map of TriggerMetadata keyed by
 * String and a single TriggerMetadata; the constructor and setters store each value as given, with
 * no null or consistency checks.
 */
package com.wm.app.b2b.server.jms.consumer;

import java.util.Map;

public class TriggerHeaderData {

	private String name;
	private boolean isGroupHeader;
	private Map<String, TriggerMetadata> group;
	private TriggerMetadata metadata;

	public TriggerHeaderData(String name, boolean isGroupHeader,
			Map<String, TriggerMetadata> group, TriggerMetadata metadata) {
		this.name = name;
		this.isGroupHeader = isGroupHeader;
		this.group = group;
		this.metadata = metadata;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isGroupHeader() {
		return isGroupHeader;
	}

	public void setGroupHeader(boolean isGroupHeader) {
		this.isGroupHeader = isGroupHeader;
	}

	/**
	 * Returns the stored map itself, so changes made through it are seen by every holder of this
	 * object.
	 */
	public Map<String, TriggerMetadata> getGroup() {
		return group;
	}

	public void setGroup(Map<String, TriggerMetadata> group) {
		this.group = group;
	}

	public TriggerMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(TriggerMetadata metadata) {
		this.metadata = metadata;
	}
}
