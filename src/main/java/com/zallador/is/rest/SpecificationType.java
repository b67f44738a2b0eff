/*
 * Maps the two specification kinds to their lowercase names; getRADType finds a constant by exact,
 * case-sensitive name and returns null when none matches.
 */
package com.zallador.is.rest;

public enum SpecificationType {

	SWAGGER("swagger"), OPENAPI("openapi");

	private final String value;

	private SpecificationType(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	public static SpecificationType getRADType(String value) {
		SpecificationType[] values = SpecificationType.values();
		for (SpecificationType eachValue : values) {
			if (eachValue.getValue().equals(value)) {
				return eachValue;
			}
		}

		return null;
	}
}
