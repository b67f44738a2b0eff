package com.wm.app.b2b.server.migrate.cmd;

/**
 * A server property that is new or whose default changed: its allowed values and its defaults
 * before and after. Setters return this so that they chain. Equal by name.
 */
public class PropertySettings {

	private final String name;
	private String[] values;
	private String oldDefault;
	private String newDefault;

	public PropertySettings(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String[] getValues() {
		return values;
	}

	public PropertySettings setValues(String[] values) {
		this.values = values;
		return this;
	}

	public String getOldDefault() {
		return oldDefault;
	}

	public PropertySettings setOldDefault(String oldDefault) {
		this.oldDefault = oldDefault;
		return this;
	}

	public String getNewDefault() {
		return newDefault;
	}

	public PropertySettings setNewDefault(String newDefault) {
		this.newDefault = newDefault;
		return this;
	}

	/** A property without an old default did not exist before. */
	public boolean isNew() {
		return oldDefault == null;
	}

	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	public boolean equals(Object o) {
		if (!(o instanceof PropertySettings)) {
			return false;
		}
		String other = ((PropertySettings) o).name;
		return name == null ? other == null : name.equals(other);
	}
}
