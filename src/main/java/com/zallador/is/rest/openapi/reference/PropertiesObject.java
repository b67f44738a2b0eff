/*
 * Resolves a property name inside a schema's properties map and can recurse. A following
 * "properties" token starts a new PropertiesObject on that property's own properties, so
 * "address/properties/city" walks two levels.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;
import java.util.StringTokenizer;

public class PropertiesObject extends ReferenceObject {

	Map<String, Schema> properties;

	public PropertiesObject(Map<String, Schema> properties, StringTokenizer st) {
		super(st);
		this.properties = properties;
	}

	@Override
	public Object get() {
		String token = st.nextToken();
		if (properties.containsKey(token)) {
			Schema schema = properties.get(token);
			if (!st.hasMoreTokens()) {
				return schema;
			} else {
				String nextToken = st.nextToken();
				// Any next token other than "properties", or a name missing from the map, gives
				// null.
				if (ReferenceResolver.PROPERTIES.equals(nextToken)) {
					PropertiesObject propertiesObject = new PropertiesObject(schema.getProperties(), st);
					return propertiesObject.get();
				}
			}
		}
		return null;
	}

}
