/*
 * Serializes query parameters in form style, in both exploded and non-exploded variants. An
 * exploded document gives key=value pairs joined by &. An exploded array repeats name=item once
 * per item. The non-exploded forms put everything after a single name=, with commas between keys,
 * values and items. A simple value becomes name=value. Every value goes through the encode method
 * before it is joined.
 */
package com.zallador.is.rest.openapi.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Arrays;
import java.util.Optional;

public class FormStyle implements StyleSerializer {

	private String parameterName;

	public FormStyle(final String parameterName) {
		this.parameterName = parameterName;
	}

	public Optional<String> serializeExplodedForDocument(final Optional<IData> value) {
		StringBuilder serializedParam = null;

		if (value.isPresent()) {
			serializedParam = new StringBuilder();
			final IDataCursor cursor = value.get().getCursor();
			while (cursor.next()) {
				serializedParam.append(cursor.getKey());
				serializedParam.append("=");
				serializedParam.append(encode(cursor.getValue()));
				if (cursor.hasMoreData()) {
					serializedParam.append("&");
				}
			}
		}

		return Optional.ofNullable((serializedParam != null && serializedParam.length() > 0) ?
				serializedParam.toString() :
				null);
	}

	@Override
	public Optional<String> serializeDocumentType(final Optional<IData> value) {
		StringBuilder serializedParam = null;

		if (value.isPresent()) {
			serializedParam = new StringBuilder();
			serializedParam.append(parameterName);
			serializedParam.append("=");
			final IDataCursor cursor = value.get().getCursor();
			while (cursor.next()) {
				serializedParam.append(cursor.getKey());
				// For parameter "p" with keys x and y, this yields p=x,<encoded x>,y,<encoded y>.
				serializedParam.append(",");
				serializedParam.append(encode(cursor.getValue()));
				if (cursor.hasMoreData()) {
					serializedParam.append(",");
				}
			}
		}

		// Unlike the exploded form, this does not check for emptiness, so a present document with
		// no keys still returns "name=".
		return Optional.ofNullable(serializedParam != null ? serializedParam.toString() :
				null);
	}

	@Override
	public Optional<String> serializeArrayType(final Optional<Object[]> value) {
		StringBuilder serializedParam = null;

		if (value.isPresent()) {
			serializedParam = new StringBuilder();
			serializedParam.append(parameterName);
			serializedParam.append("=");
			serializedParam.append(
					String.join(",", Arrays.stream(value.get())
							.map(this::encode)
							.toArray(String[]::new)));
		}

		// An empty array likewise yields "name=".
		return Optional.ofNullable(serializedParam != null ? serializedParam.toString() : null);
	}

	@Override
	public Optional<String> serializeExplodedForArray(final Optional<Object[]> value) {
		String serializedValue = null;

		if (value.isPresent()) {
			final String[] serializedArray = Arrays.stream(value.get())
					.map(this::encode)
					.map(v -> parameterName + "=" + v)
					.toArray(String[]::new);
			// For name "id" with items 1 and 2, this yields id=<encoded 1>&id=<encoded 2>. An
			// empty array gives a present empty string.
			serializedValue = String.join("&", serializedArray);
		}

		return Optional.ofNullable(serializedValue);
	}

	@Override
	public Optional<String> serializeSimpleObject(final Optional<Object> value) {
		return value.map(val -> parameterName + "=" + encode(value.get()));
	}

}
