/*
 * Serializes OpenAPI values in label style, where every result starts with a dot and values pass
 * through the inherited encode. Exploded documents render key=value pairs, unexploded documents
 * alternate keys and values, and arrays join their elements. An absent value yields just "."
 * instead of an empty Optional.
 */
package com.zallador.is.rest.openapi.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Arrays;
import java.util.Optional;

public class LabelStyle implements StyleSerializer {

	/**
	 * For example, {a:1, b:2} gives ".a=1.b=2", with values shown before encoding; hasMoreData
	 * keeps a dot off the end.
	 */
	@Override
	public Optional<String> serializeExplodedForDocument(Optional<IData> value) {

		StringBuilder serializedParam = new StringBuilder(".");
		if (value.isPresent()) {
			IDataCursor cursor = value.get().getCursor();
			while (cursor.next()) {
				serializedParam.append(cursor.getKey());
				serializedParam.append("=");
				serializedParam.append(encode(cursor.getValue()));
				if (cursor.hasMoreData()) {
					serializedParam.append(".");
				}
			}
		}

		return Optional.of(serializedParam.toString());
	}

	/**
	 * Keys and values share the dot separator, so {a:1, b:2} gives ".a.1.b.2".
	 */
	@Override
	public Optional<String> serializeDocumentType(Optional<IData> value) {
		StringBuilder serializedParam = new StringBuilder(".");
		if (value.isPresent()) {
			IDataCursor cursor = value.get().getCursor();
			while (cursor.next()) {
				serializedParam.append(cursor.getKey());
				serializedParam.append(".");
				serializedParam.append(encode(cursor.getValue()));
				if (cursor.hasMoreData()) {
					serializedParam.append(".");
				}
			}
		}

		return Optional.of(serializedParam.toString());
	}

	@Override
	public Optional<String> serializeArrayType(Optional<Object[]> value) {
		StringBuilder serializedParam = new StringBuilder(".");

		if (value.isPresent()) {
			// Exploded and unexploded arrays render alike, e.g. [x, y] gives ".x.y".
			serializedParam.append(String.join(".", Arrays.stream(value.get()).map(this::encode).toArray(String[]::new)));
		}

		return Optional.of(serializedParam.toString());
	}

	@Override
	public Optional<String> serializeExplodedForArray(Optional<Object[]> value) {
		return serializeArrayType(value);
	}

	@Override
	public Optional<String> serializeSimpleObject(Optional<Object> value) {

		StringBuilder serializedParam = new StringBuilder(".");
		if (value.isPresent()) {
			serializedParam = new StringBuilder(".");
			serializedParam.append(encode(value.get()));
		}

		return Optional.of(serializedParam.toString());
	}
}
