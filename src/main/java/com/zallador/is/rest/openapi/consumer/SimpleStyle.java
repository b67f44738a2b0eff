/*
 * Serializes OpenAPI values in simple style, with no prefix and commas between parts. Unlike the
 * label and matrix styles, it returns an empty Optional when the value is absent or the built text
 * is empty.
 */
package com.zallador.is.rest.openapi.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Arrays;
import java.util.Optional;

public class SimpleStyle implements StyleSerializer {

	/**
	 * For example, {a:1, b:2} gives "a=1,b=2"; an empty document gives an empty Optional.
	 */
	@Override
	public Optional<String> serializeExplodedForDocument(Optional<IData> value) {
		StringBuilder serializedParam = null;
		if (value.isPresent()) {
			serializedParam = new StringBuilder();
			IDataCursor cursor = value.get().getCursor();
			while (cursor.next()) {
				serializedParam.append(cursor.getKey());
				serializedParam.append("=");
				serializedParam.append(encode(cursor.getValue()));
				if (cursor.hasMoreData()) {
					serializedParam.append(",");
				}
			}
		}

		return Optional.ofNullable(serializedParam != null && serializedParam.length() > 0 ? serializedParam.toString() : null);
	}

	/**
	 * Keys and values alternate, so {a:1, b:2} gives "a,1,b,2".
	 */
	@Override
	public Optional<String> serializeDocumentType(Optional<IData> value) {
		StringBuilder serializedParam = null;
		if (value.isPresent()) {
			serializedParam = new StringBuilder();
			IDataCursor cursor = value.get().getCursor();
			while (cursor.next()) {
				serializedParam.append(cursor.getKey());
				serializedParam.append(",");
				serializedParam.append(encode(cursor.getValue()));
				if (cursor.hasMoreData()) {
					serializedParam.append(",");
				}
			}
		}

		return Optional.ofNullable(serializedParam != null && serializedParam.length() > 0 ? serializedParam.toString() : null);
	}

	@Override
	public Optional<String> serializeArrayType(Optional<Object[]> value) {
		return serializeExplodedForArray(value);
	}

	/**
	 * Exploded and unexploded arrays match, e.g. [x, y] gives "x,y"; an empty array joins to ""
	 * and so returns empty.
	 */
	@Override
	public Optional<String> serializeExplodedForArray(Optional<Object[]> value) {
		StringBuilder serializedParam = null;
		if (value.isPresent()) {
			serializedParam = new StringBuilder();
			serializedParam.append(String.join(",", Arrays.stream(value.get()).map(this::encode).toArray(String[]::new)));
		}
		return Optional.ofNullable(serializedParam != null && serializedParam.length() > 0 ? serializedParam.toString() : null);
	}

	@Override
	public Optional<String> serializeSimpleObject(Optional<Object> value) {
		// The value is turned into its String form before encoding, so numbers and booleans are
		// encoded as text.
		return value.map(String::valueOf).map(this::encode);
	}

}
