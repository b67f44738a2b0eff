package com.zallador.is.metadata.types;

/**
 * Category of an asset. The value is the path segment that asset URIs carry.
 */
public enum AssetCategoryType {
	PACKAGE(".package"),
	FOLDER(".folder"),
	SERVICE(".service"),
	SPEC(".spec"),
	DOCTYPE(".doctype"),
	WSD(".wsd"),
	WSDL(".wsdl"),
	REST(".rest"),
	JMS(".jms"),
	BROKER(".broker"),
	PROFILE(".profile"),
	OTHER(".other");

	private final String _value;

	private AssetCategoryType(String value) {
		_value = value;
	}

	public String getValue() {
		return _value;
	}

	@Override
	public String toString() {
		return _value;
	}
}
