/*
 * Serializes document and array parameters by joining their parts with a delimiter chosen by the
 * caller. A document becomes alternating key and encoded value pieces with no parameter name. An
 * array becomes name= followed by its encoded items. The exploded forms and simple values are not
 * supported and throw UnsupportedOperationException.
 */
package com.zallador.is.rest.openapi.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Arrays;
import java.util.Optional;

public class DelimiterStyle implements StyleSerializer {

	/**
	 * Appended as it is, with no escaping, between every key, value and array item.
	 */
	String delimiter;

	private String parameterName;

	public DelimiterStyle(final String parameterName, final String delimiter) {
		this.parameterName = parameterName;
		this.delimiter = delimiter;
	}

	@Override
	public Optional<String> serializeExplodedForDocument(final Optional<IData> value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<String> serializeDocumentType(final Optional<IData> value) {
		StringBuilder serializedParam = null;

		if (value.isPresent()) {
			serializedParam = new StringBuilder();
			final IDataCursor cursor = value.get().getCursor();
			while (cursor.next()) {
				serializedParam.append(cursor.getKey());
				serializedParam.append(this.delimiter);
				serializedParam.append(encode(cursor.getValue()));
				// With delimiter "|" and keys a and b, this yields a|<encoded a>|b|<encoded b>,
				// with no trailing delimiter.
				if (cursor.hasMoreData()) {
					serializedParam.append(this.delimiter);
				}
			}
		}

		return Optional.ofNullable(
				(serializedParam != null && serializedParam.length() > 0) ?
						serializedParam.toString() :
						null);
	}

	@Override
	public Optional<String> serializeArrayType(final Optional<Object[]> value) {
		StringBuilder serializedParam = null;

		if (value.isPresent()) {
			serializedParam = new StringBuilder();
			serializedParam.append(parameterName);
			serializedParam.append("=");
			serializedParam.append(String.join(
					this.delimiter,
					Arrays.stream(value.get())
							.map(this::encode)
							.toArray(String[]::new)));
		}

		// The name= prefix keeps the builder non-empty for any present array, so an empty array
		// gives "name=" rather than an empty Optional.
		return Optional.ofNullable((serializedParam != null && serializedParam.length() > 0) ?
				serializedParam.toString() :
				null);
	}

	@Override
	public Optional<String> serializeExplodedForArray(final Optional<Object[]> value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<String> serializeSimpleObject(final Optional<Object> value) {
		throw new UnsupportedOperationException();
	}
}
