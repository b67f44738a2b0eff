/*
 * Serializes OpenAPI values in matrix style, where every result starts with ";" and most forms
 * name the parameter. Unexploded forms give ";name=" followed by comma-joined values. Exploded
 * forms repeat keys or the name with ";" between entries. Absent values still yield ";name" rather
 * than an empty Optional.
 */
package com.zallador.is.rest.openapi.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Arrays;
import java.util.Optional;

public class MatrixStyle implements StyleSerializer {

	/**
	 * The parameter name placed in front of values, and emitted alone when a value is absent.
	 */
	String parameterName;

	public MatrixStyle(String parameterName) {
		this.parameterName = parameterName;
	}

	/**
	 * Present documents use their own keys rather than parameterName, e.g. {x:1, y:2} gives
	 * ";x=1;y=2".
	 */
	@Override
	public Optional<String> serializeExplodedForDocument(Optional<IData> value) {
		StringBuilder serializedParam = new StringBuilder(";");
		if (value.isPresent()) {
			IDataCursor cursor = value.get().getCursor();
			while (cursor.next()) {
				serializedParam.append(cursor.getKey());
				serializedParam.append("=");
				serializedParam.append(encode(cursor.getValue()));
				if (cursor.hasMoreData()) {
					serializedParam.append(";");
				}
			}
		} else {
			serializedParam.append(parameterName);
		}
		return Optional.of(serializedParam.toString());
	}

	/**
	 * With name "color", {x:1, y:2} gives ";color=x,1,y,2".
	 */
	@Override
	public Optional<String> serializeDocumentType(Optional<IData> value) {
		StringBuilder serializedParam = new StringBuilder(";");
		serializedParam.append(parameterName);
		if (value.isPresent()) {
			serializedParam.append("=");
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

		return Optional.of(serializedParam.toString());
	}

	/**
	 * With name "id", [a, b] gives ";id=a,b".
	 */
	@Override
	public Optional<String> serializeArrayType(Optional<Object[]> value) {
		StringBuilder serializedParam = new StringBuilder(";");
		serializedParam.append(parameterName);
		if (value.isPresent()) {
			serializedParam.append("=");
			serializedParam.append(String.join(",", Arrays.stream(value.get()).map(this::encode).toArray(String[]::new)));
		}

		return Optional.of(serializedParam.toString());
	}

	/**
	 * Repeats the name for each element, e.g. [a, b] with name "id" gives ";id=a;id=b".
	 */
	@Override
	public Optional<String> serializeExplodedForArray(Optional<Object[]> value) {

		StringBuilder serializedParam = new StringBuilder(";");

		if (value.isPresent()) {
			String[] serializedArray = Arrays.stream(value.get())
					.map(this::encode)
					.map(v -> parameterName + "=" + v)
					.toArray(String[]::new);
			serializedParam.append(String.join(";", serializedArray));
		} else {
			serializedParam.append(parameterName);
		}

		return Optional.of(serializedParam.toString());
	}

	@Override
	public Optional<String> serializeSimpleObject(Optional<Object> value) {
		StringBuilder serializedParam = new StringBuilder(";");
		serializedParam.append(parameterName);
		if (value.isPresent()) {
			serializedParam.append("=");
			serializedParam.append(encode(value.get()));
		}

		return Optional.of(serializedParam.toString());
	}

}
