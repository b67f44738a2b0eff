/*
 * Serializes an IData document into deep-object pairs, writing each top-level key as
 * name[key]=encoded value and joining the pairs with &. For parameter "filter" with keys color and
 * size, the result is filter[color]=…&filter[size]=…. Only the exploded-document method is
 * implemented; every other StyleSerializer method throws UnsupportedOperationException.
 */
package com.zallador.is.rest.openapi.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Optional;

public class DeepObjectStyle implements StyleSerializer {

	private String parameterName;

	public DeepObjectStyle(final String parameterName) {
		this.parameterName = parameterName;
	}

	public Optional<String> serializeExplodedForDocument(final Optional<IData> value) {
		StringBuilder serializedParam = null;

		if (value.isPresent()) {
			serializedParam = new StringBuilder();
			final IDataCursor cursor = value.get().getCursor();
			while (cursor.next()) {
				serializedParam.append(parameterName);
				serializedParam.append("[");
				serializedParam.append(cursor.getKey());
				serializedParam.append("]");
				serializedParam.append("=");
				serializedParam.append(encode(cursor.getValue()));
				// Appending & only while more entries follow keeps a trailing separator off the
				// string.
				if (cursor.hasMoreData()) {
					serializedParam.append("&");
				}
			}
		}

		// An absent document, or one with no keys, leaves the builder empty, so the caller gets an
		// empty Optional instead of an empty string.
		return Optional.ofNullable((serializedParam != null && serializedParam.length() > 0) ?
				serializedParam.toString() :
				null);
	}

	public Optional<String> serializeSimpleObject(final Optional<Object> value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<String> serializeDocumentType(final Optional<IData> value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<String> serializeArrayType(final Optional<Object[]> value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Optional<String> serializeExplodedForArray(final Optional<Object[]> value) {
		throw new UnsupportedOperationException();
	}

}
