/*
 * Path step for a response's headers map; get returns null and leaves the shared tokenizer
 * untouched.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.headers.Header;

import java.util.Map;
import java.util.StringTokenizer;

public class HeaderObject extends ReferenceObject {

	Map<String, Header> headers;

	public HeaderObject(Map<String, Header> headers, StringTokenizer st) {
		super(st);
		this.headers = headers;
	}

	@Override
	public Object get() {
		return null;
	}

}
