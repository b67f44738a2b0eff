/*
 * Path step for an operation's parameter list; get returns null and reads no further tokens from
 * the shared tokenizer.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.parameters.Parameter;

import java.util.List;
import java.util.StringTokenizer;

public class ParameterObject extends ReferenceObject {

	List<Parameter> parameters;

	public ParameterObject(List<Parameter> parameters, StringTokenizer st) {
		super(st);
		this.parameters = parameters;
	}

	@Override
	public Object get() {
		return null;
	}

}
