package com.zallador.is.metadata.types;

/**
 * Part of the server that holds an asset. The value is the path segment that asset URIs carry.
 */
public enum AssetLocationType {
	NS("ns"),
	TN("tn");

	private final String _value;

	private AssetLocationType(String value) {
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
