package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.consumer.StyleSerializer;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Header;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.util.Values;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

/**
 * @description This class contains the code to create and populate openapi response and headers
 *
 */
public abstract class APIResponse {
	/**
	 * Abstract method for building responses in different ways
	 * @param state
	 * @param input
	 * @param resp
	 * @param respFld
	 * @return
	 * @throws ServiceException
	 */
	protected abstract IData buildResponse(ProtocolState state, Values input, Response resp, NSField respFld) throws ServiceException;

	/**
	 * Method to add headers to the response
	 * @param state
	 * @param respFld
	 * @param respPV
	 * @param resp
	 * @throws ServiceException
	 */
	protected void addResponseHeaders(ProtocolState state, NSRecord respFld, Values respPV, Response resp) throws ServiceException {
		Map<String, Header> response_headers = resp.getHeaders();
		// A response with no declared headers adds nothing.
		if (response_headers != null) {
			for (Entry<String, Header> e : response_headers.entrySet()) {
				
				String header = e.getKey();
				Header h = e.getValue();
				NSField f = respFld.getFieldByName(header);
				Optional<Object> header_value = Optional.ofNullable(IDataUtil.get(respPV.getCursor(), header));
				// A missing header value falls back to the field's default before serialization.
				header_value = ContentMapper.getDefaultValueIfEmpty(header_value, f);
				
				if (h.getSchema() != null) {
					// Literal schema
					Optional<String> hv = StyleSerializer.createSerializer(h.getStyle()).serialize(header_value, Optional.ofNullable(h), header);
					
					// When the serializer returns empty, no header is set.
					hv.ifPresent(v -> {
						state.setResponseFieldValue(header, v);
					});
				} else {
					// Headers without a schema are serialized from their content map. The whole
					// response record and values are passed, not just this header's field.
					String serializedHeader = serialzeContent(h, respPV, respFld);
					
					//removing all the space and newline for serialized string
					if (serializedHeader != null) {
						// Strips every newline, tab and space, including spaces inside string
						// values, so the header is a single line. For example, {"a": 1} becomes
						// {"a":1}.
						state.setResponseFieldValue(header, serializedHeader.replaceAll("[\\n\\t ]", ""));
					}
				}
			}
		}
	}

	private String serialzeContent(Header h, Values respPV, NSField f) throws ServiceException {
		Map<String, Content> c = h.getContent();
		String serializedString = null;
		if (c != null) {

			for (Entry<String, Content> ce : c.entrySet()) {
				String type = ce.getKey();
				Content content = ce.getValue();
				Schema s = content.getSchema();
				ContentMapper cMapper = ContentMapper.getContentMapper(type);
				// Each media type overwrites the previous result, so only the last entry in the
				// content map decides the header value. Null or empty response values leave it
				// null.
				if (respPV != null && !respPV.isEmpty()) serializedString = cMapper.mapFieldToStringContent(s, f, respPV);
			}
		}
		return serializedString;
	}

}
