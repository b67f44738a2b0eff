/*
 * Parses simple-style strings, such as header values, back into pipeline values. It splits on
 * commas, decodes each piece with PipelineTemplate.decodeParameters, and formats it through
 * ContentMapper against the target field. Malformed document input is reported through
 * PipelineTemplate.handlerFormatError.
 */
package com.zallador.is.rest.openapi.consumer;

import com.zallador.is.rest.openapi.ContentMapper;
import com.zallador.is.rest.openapi.PipelineTemplate;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.models.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class SimpleDeserializer implements StyleDeserializer {

	/**
	 * For example, "a=1,b=2" gives {a, b}. A pair with no "=" or a blank key is reported as a
	 * format error. A child whose type code is 1, or that is absent from the record, keeps the
	 * decoded string unformatted. A pair like "a=" yields null for a formatted child and ""
	 * otherwise.
	 */
	@Override
	public Optional<Object> deserializeExplodedForDocument(Schema schema, NSField field, Optional<String> value, String name) {

		IData data = IDataFactory.create();
		if (value.isPresent()) {
			List<String> params = new ArrayList<>(Arrays.asList(value.get().split(",")));

			for (String pair : params) {

				if (pair.indexOf('=') < 0) {
					PipelineTemplate.handlerFormatError(name, value.get());
				}
				String[] val = pair.split("=");
				if (val[0].trim().isEmpty()) {
					PipelineTemplate.handlerFormatError(name, value.get());
				}
				NSField childField = ((NSRecord) field).getFieldByName(val[0]);
				if (childField != null && childField.getType() != 1) {

					IDataUtil.put(data.getCursor(), val[0], val.length == 2 ? ContentMapper.formatData(childField, PipelineTemplate.decodeParameters(val[1])) : null);
				} else {
					IDataUtil.put(data.getCursor(), val[0], val.length == 2 ? PipelineTemplate.decodeParameters(val[1]) : "");
				}
			}
		}
		return Optional.of(data);
	}

	@Override
	public Optional<Object> deserializeDocumentType(Schema schema, NSField field, Optional<String> value, String name) {

		IData data = IDataFactory.create();

		if (value.isPresent()) {
			List<String> params = new ArrayList<>(Arrays.asList(value.get().split(",")));

			// split drops a trailing empty value
			if (value.get().endsWith(",")) {
				// For example, "a,1,b," splits to [a, 1, b], and the added "" gives b an empty
				// value.
				params.add("");
			}

			// Keys and values alternate, so an odd count, as in "a,1,b", cannot pair up.
			if (params.size() % 2 != 0) {
				PipelineTemplate.handlerFormatError(name, value.get());
			}

			// For example, "x,1,y,2" puts x from index 0 to 1 and y from index 2 to 3.
			for (int i = 0; i < params.size() - 1; i += 2) {
				if (params.get(i).trim().isEmpty()) {
					PipelineTemplate.handlerFormatError(name, value.get());
				}

				NSField chieldField = ((NSRecord) field).getFieldByName(params.get(i));
				if (chieldField != null && chieldField.getType() != 1) {
					IDataUtil.put(data.getCursor(), params.get(i), ContentMapper.formatData(chieldField, PipelineTemplate.decodeParameters(params.get(i + 1))));
				} else {
					IDataUtil.put(data.getCursor(), params.get(i), PipelineTemplate.decodeParameters(params.get(i + 1)));
				}

			}

		} else {
			// No value: fall back to the default values of the child fields.

			NSField[] chieldFields = ((NSRecord) field).getFields();
			// Only children that have a default are put; the rest stay absent.
			for (NSField fld : chieldFields) {
				Optional<Object> defValue = ContentMapper.getDefaultValueIfEmpty(null, fld);
				if (defValue.isPresent())
					IDataUtil.put(data.getCursor(), fld.getName(), PipelineTemplate.decodeParameters(defValue));
			}
		}

		return Optional.of(data);
	}

	@Override
	public Optional<Object> deserializeArrayType(Schema schema, NSField field, Optional<String> value, String name) {

		// For example, "1,2,3" becomes three decoded strings that formatDataArr converts for the
		// field. No value gives an empty Optional.
		Optional<String[]> values = value
				.filter(String.class::isInstance)
				.map(String.class::cast)
				.map(val -> val.split(","));

		return values.map(val -> ContentMapper.formatDataArr(field, Arrays.stream(val).map(PipelineTemplate::decodeParameters).toArray(String[]::new)));
	}

	@Override
	public Optional<Object> deserializeExplodedForArray(Schema schema, NSField field, Optional<String> value, String name) {
		return deserializeArrayType(schema, field, value, name);
	}

	@Override
	public Optional<Object> deserializeSimpleObject(Schema schema, NSField field, Optional<String> value, String name) {

		return value.map(val -> ContentMapper.formatData(field, PipelineTemplate.decodeParameters(val)));
	}

}
