/*
 * Turns JSON given as a string, a stream or an IData document into one JSON string held by a
 * payload that only the builder can create. Callers chain the builder's setters and then call
 * build. It takes the string if one is set, else the stream, else the document, and throws a
 * ServiceException when none was supplied.
 */
package com.zallador.is.json.validator;

import com.talrero.sc.StringUtils;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.coder.IDataJSONCoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

public class JSONPayload {
	private String jsonString;
	
	private JSONPayload() {
	}

	public String getJSONString() {
		return jsonString;
	}

	
	public static class PayloadBuilder {

		private String jsonStr;
		private InputStream jsonStream;
		private IData jsonDoc;
		private String encoding;

		/**
		 * Blank input is ignored, which leaves any earlier string in place. Non-blank input is
		 * stored trimmed.
		 */
		public PayloadBuilder setJson(String jsonString) {
			if (StringUtils.isNotBlank(jsonString)) {
				this.jsonStr = jsonString.trim();
			}
			return this;
		}

		public PayloadBuilder setJson(InputStream jsonStream) {
			this.jsonStream = jsonStream;
			return this;
		}

		public PayloadBuilder setJson(IData jsonDoc) {
			this.jsonDoc = jsonDoc;
			return this;
		}

		public PayloadBuilder setEncoding(String encoding) {
			this.encoding = encoding;
			return this;
		}

		public JSONPayload build() throws ServiceException, IOException {
			JSONPayload payload = new JSONPayload();
			if (StringUtils.isEmpty(jsonStr) && jsonStream == null && jsonDoc == null) {
				throw new ServiceException("Specify one of these inputs : jsonString, jsonStream, or jsonDocument");
			} else if (!StringUtils.isEmpty(jsonStr)) { // precedence to string
				payload.jsonString = jsonStr;
			} else if (jsonStream != null) {
				// Read the stream using the configured encoding.
				payload.jsonString = new BufferedReader(new InputStreamReader(jsonStream, encoding != null ? encoding : "UTF-8")).lines()
						.collect(Collectors.joining("\n"));
			} else {
				// Else we have an IData, convert it into json string.
				String internalEnc = "UTF8";
				IDataJSONCoder jsonCoder = new IDataJSONCoder();
				// The same name is used here as the coder's encoding constant and below as the
				// charset for decoding the bytes, so encoding and decoding agree.
				jsonCoder.setEncoding(IDataJSONCoder.JSON_ENCODING.valueOf(internalEnc));
				ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
				jsonCoder.encode(encodedStream, jsonDoc);
				// we now have encoded jsonDoc, convert it back to a String.
				payload.jsonString = new String(encodedStream.toByteArray(), internalEnc);
			}
			return payload;
		}
	}

}
