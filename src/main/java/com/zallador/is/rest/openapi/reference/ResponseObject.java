/*
 * Looks up a response by key, such as "200", and returns it when no tokens follow. A following
 * headers or links token hands the rest to a HeaderObject or LinkObject, both of which return
 * null. Any other token, or an unknown key, also gives null.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Map;
import java.util.StringTokenizer;

public class ResponseObject extends ReferenceObject {

	Map<String, ApiResponse> responses;

	public ResponseObject(Map<String, ApiResponse> responses, StringTokenizer st) {
		super(st);
		this.responses = responses;
	}

	@Override
	public Object get() {
		String token = st.nextToken();
		if (responses.containsKey(token)) {
			ApiResponse apiResponse = responses.get(token);
			if (!st.hasMoreTokens()) {
				return apiResponse;
			}
			String nextToken = st.nextToken();
			if (ReferenceResolver.HEADERS.equals(nextToken)) {
				HeaderObject headerObject = new HeaderObject(apiResponse.getHeaders(), st);
				return headerObject.get();
			} else if (ReferenceResolver.LINKS.equals(nextToken)) {
				LinkObject linkObject = new LinkObject(apiResponse.getLinks(), st);
				return linkObject.get();
			}
		}
		return null;
	}

}
