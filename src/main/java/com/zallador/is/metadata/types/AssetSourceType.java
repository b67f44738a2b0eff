package com.zallador.is.metadata.types;

/**
 * Product that holds an asset. The value is the path segment that asset URIs carry.
 */
public enum AssetSourceType {
	IS("is");

	private final String _value;

	private AssetSourceType(String value) {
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
