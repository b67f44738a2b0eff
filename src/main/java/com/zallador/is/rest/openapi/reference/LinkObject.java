/*
 * Path step for a response's links map; get returns null and leaves the shared tokenizer
 * untouched.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.links.Link;

import java.util.Map;
import java.util.StringTokenizer;

public class LinkObject extends ReferenceObject {

	Map<String, Link> links;

	public LinkObject(Map<String, Link> links, StringTokenizer st) {
		super(st);
		this.links = links;
	}

	@Override
	public Object get() {
		return null;
	}

}
