/*
 * Looks up a named schema in the components schemas map and returns it when it is the last token.
 * A following "properties" token passes the rest to PropertiesObject for a property path. Any
 * other token, or an unknown name, gives null.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;
import java.util.StringTokenizer;

public class SchemaObject extends ReferenceObject {

	Map<String, Schema> schemas;

	public SchemaObject(Map<String, Schema> schemas, StringTokenizer st) {
		super(st);
		this.schemas = schemas;
	}

	@Override
	public Object get() {
		String token = st.nextToken();

		if (schemas.containsKey(token)) {
			Schema schema = schemas.get(token);
			if (!st.hasMoreTokens()) {
				return schema;
			}

			String nextToken = st.nextToken();
			if (ReferenceResolver.PROPERTIES.equals(nextToken)) {
				PropertiesObject propertiesObject = new PropertiesObject(schema.getProperties(), st);
				return propertiesObject.get();
			}
		}
		return null;
	}

}
