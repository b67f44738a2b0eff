/*
 * Looks up a named request body in the components map; an unknown name gives null. If another
 * token follows the name it is read and dropped, so the RequestBody itself is still returned.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.parameters.RequestBody;

import java.util.Map;
import java.util.StringTokenizer;

public class RequestBodiesObject extends ReferenceObject {

	Map<String, RequestBody> requestBodies;

	public RequestBodiesObject(Map<String, RequestBody> requestBodies, StringTokenizer st) {
		super(st);
		this.requestBodies = requestBodies;
	}

	@Override
	public Object get() {
		String token = st.nextToken();
		if (requestBodies.containsKey(token)) {
			RequestBody requestBody = requestBodies.get(token);
			if (st.hasMoreTokens()) {
				st.nextToken();
			}
			return requestBody;
		}
		return null;
	}

}
