package com.zallador.is.health;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;

/**
 * A health check of one part of the server, known by its name. It can be enabled or disabled and
 * has string properties (such as a threshold), each with an optional label; its settings are
 * saved as an IData with its class name. Two indicators are equal when they have the same class
 * and name.
 */
public abstract class SagHealthIndicator {

	/** The status a check reports for one item. */
	public enum STATUS {
		UP, DOWN, UNKNOWN
	}

	public static final String KEY_CLASSNAME = "classname";
	public static final String KEY_NAME = "name";
	public static final String KEY_ENABLED = "enabled";
	public static final String KEY_PROPERTIES = "properties";
	public static final String KEY_LABELS = "labels";
	public static final String KEY_VALUE = "value";

	private final String name;
	private boolean enabled = true;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	private final Map<String, String> labels = new LinkedHashMap<String, String>();

	protected SagHealthIndicator(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** Whether the value is allowed for the property. */
	public abstract boolean validateProperty(String propertyName, String propertyValue)
			throws SagHealthIndicatorException;

	/** Runs the check and puts its status and details into the builder. */
	public abstract void doHealthCheck(Health.Builder builder) throws SagHealthIndicatorException;

	public String getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public void setProperty(String propertyName, String propertyValue) {
		properties.put(propertyName, propertyValue);
	}

	/** Sets the property with the label under which it is shown. */
	public void setProperty(String propertyName, String propertyValue, String label) {
		setProperty(propertyName, propertyValue);
		labels.put(propertyName, label);
	}

	/** Whether the value is a whole number from 0 to 100. */
	protected boolean validatePercentPropertyValue(String propertyValue) throws SagHealthIndicatorException {
		Integer i = parseInteger(propertyValue);
		return i != null && i.intValue() >= 0 && i.intValue() <= 100;
	}

	/** Whether the value is a whole number of 0 or more. */
	protected boolean validateIntegerPropertyValue(String propertyValue) throws SagHealthIndicatorException {
		Integer i = parseInteger(propertyValue);
		return i != null && i.intValue() >= 0;
	}

	private static Integer parseInteger(String value) {
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value.trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/** Puts the failure into the details, marking them DOWN. */
	protected void reportException(Map<String, Object> detail, Throwable t) {
		detail.put("status", STATUS.DOWN.toString());
		detail.put("exception", t.getClass().getName());
		if (t.getMessage() != null) {
			detail.put("message", t.getMessage());
		}
	}

	/** The settings of the indicator, as saved: class name, name, enabled and properties. */
	public IData getAsIData() {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		IDataUtil.put(c, KEY_CLASSNAME, getClass().getName());
		IDataUtil.put(c, KEY_NAME, name);
		IDataUtil.put(c, KEY_ENABLED, Boolean.toString(enabled));
		IData props = IDataFactory.create();
		IDataCursor pc = props.getCursor();
		// each property is a record of its value, as application.properties sets properties.<name>.value
		for (Map.Entry<String, String> e : properties.entrySet()) {
			pc.insertAfter(e.getKey(), IDataFactory.create(new Object[][] {{KEY_VALUE, e.getValue()}}));
		}
		pc.destroy();
		IDataUtil.put(c, KEY_PROPERTIES, props);
		if (!labels.isEmpty()) {
			IDataUtil.put(c, KEY_LABELS, toIData(labels));
		}
		c.destroy();
		return data;
	}

	/** Takes the saved settings: enabled and the properties whose values are valid. */
	public void setFromIData(IData data) throws SagHealthIndicatorException {
		if (data == null) {
			return;
		}
		IDataCursor c = data.getCursor();
		String en = IDataUtil.getString(c, KEY_ENABLED);
		if (en != null) {
			enabled = Boolean.parseBoolean(en);
		}
		IData props = IDataUtil.getIData(c, KEY_PROPERTIES);
		IData labs = IDataUtil.getIData(c, KEY_LABELS);
		c.destroy();
		if (props != null) {
			IDataCursor pc = props.getCursor();
			while (pc.next()) {
				Object v = pc.getValue();
				String value = (v instanceof IData) ? IDataUtil.getString(((IData) v).getCursor(), KEY_VALUE) : null;
				if (validateProperty(pc.getKey(), value)) {
					properties.put(pc.getKey(), value);
				}
			}
			pc.destroy();
		}
		if (labs != null) {
			IDataCursor lc = labs.getCursor();
			while (lc.next()) {
				if (lc.getValue() != null) {
					labels.put(lc.getKey(), lc.getValue().toString());
				}
			}
			lc.destroy();
		}
	}

	private static IData toIData(Map<String, String> map) {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		for (Map.Entry<String, String> e : map.entrySet()) {
			c.insertAfter(e.getKey(), e.getValue());
		}
		c.destroy();
		return data;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		String other = ((SagHealthIndicator) o).name;
		return (name == null) ? other == null : name.equals(other);
	}

	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}
}
