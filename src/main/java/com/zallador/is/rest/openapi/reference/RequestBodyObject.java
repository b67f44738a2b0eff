/*
 * Looks up one media type key in an operation's request body content. The MediaType is returned
 * only when that key is the last token; a missing key or any further token gives null.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.parameters.RequestBody;

import java.util.StringTokenizer;

public class RequestBodyObject extends ReferenceObject {

	RequestBody requestBody;

	public RequestBodyObject(RequestBody requestBody, StringTokenizer st) {
		super(st);
		this.requestBody = requestBody;
	}

	@Override
	public Object get() {
		String token = st.nextToken();
		Content content = requestBody.getContent();
		if (content.containsKey(token)) {
			MediaType mediaType = content.get(token);
			if (!st.hasMoreTokens()) {
				return mediaType;
			} else {
				String nextToken = st.nextToken();
				if (ReferenceResolver.SCHEMAS.equals(nextToken)) {
				}
			}
		}
		return null;
	}

}
