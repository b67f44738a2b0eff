/*
 * Resolves the part of a reference below one HTTP operation. get reads one section token and
 * passes the shared tokenizer to the step for the operation's responses, parameters, request body
 * or callbacks. An unknown section yields null.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.Operation;

import java.util.StringTokenizer;

public class OperationObject extends ReferenceObject {

	Operation operation;

	public OperationObject(Operation opr, StringTokenizer st) {
		super(st);
		this.operation = opr;
	}

	@Override
	public Object get() {
		String token = st.nextToken();
		if (ReferenceResolver.RESPONSES.equals(token)) {
			ResponseObject responseObject = new ResponseObject(operation.getResponses(), st);
			return responseObject.get();
		} else if (ReferenceResolver.PARAMETERS.equals(token)) {
			ParameterObject parameterObject = new ParameterObject(operation.getParameters(), st);
			return parameterObject.get();
		} else if (ReferenceResolver.REQUEST_BODIES.equals(token)) {
			// Here the requestBodies token leads into the operation's single request body, not
			// into a named map.
			RequestBodyObject requestBodyObject = new RequestBodyObject(operation.getRequestBody(), st);
			return requestBodyObject.get();
		} else if (ReferenceResolver.CALLBACKS.equals(token)) {
			CallbackObject callbackObject = new CallbackObject(operation.getCallbacks(), st);
			return callbackObject.get();
		}
		return null;
	}

}
