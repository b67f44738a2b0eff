/*
 * Resolves the segment after "components". It reads one token and hands the shared tokenizer to a
 * SchemaObject, RequestBodiesObject or ResponseObject built on the matching components map,
 * returning whatever that step yields.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.Components;

import java.util.StringTokenizer;

public class ComponentObject extends ReferenceObject {

	Components components;

	public ComponentObject(Components components, StringTokenizer st) {
		super(st);
		this.components = components;
	}

	@Override
	public Object get() {
		// Consumes the section name; any section other than schemas, requestBodies or responses
		// resolves to null.
		String token = st.nextToken();
		if (ReferenceResolver.SCHEMAS.equals(token)) {
			SchemaObject schemaObject = new SchemaObject(components.getSchemas(), st);
			return schemaObject.get();
		} else if (ReferenceResolver.REQUEST_BODIES.equals(token)) {
			RequestBodiesObject requestBodiesObject = new RequestBodiesObject(components.getRequestBodies(), st);
			return requestBodiesObject.get();
		} else if (ReferenceResolver.RESPONSES.equals(token)) {
			ResponseObject responseObject = new ResponseObject(components.getResponses(), st);
			return responseObject.get();
		}

		return null;
	}

}
