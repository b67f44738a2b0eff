/*
 * Path step for an operation's callbacks map: it keeps the map and the shared tokenizer, and get
 * returns null without reading further tokens.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.callbacks.Callback;

import java.util.Map;
import java.util.StringTokenizer;

public class CallbackObject extends ReferenceObject {

	Map<String, Callback> callbacks;

	public CallbackObject(Map<String, Callback> callbacks, StringTokenizer st) {
		super(st);
		this.callbacks = callbacks;
	}

	@Override
	public Object get() {
		return null;
	}

}
