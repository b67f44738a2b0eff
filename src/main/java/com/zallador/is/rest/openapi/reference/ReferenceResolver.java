/*
 * Resolves a local reference string to an object in a parsed OpenAPI model. It walks the
 * "/"-separated segments through a chain of ReferenceObject steps that share one tokenizer.
 */
package com.zallador.is.rest.openapi.reference;

import com.wm.util.Strings;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.StringTokenizer;

public class ReferenceResolver {

	public static final String COMPONENT = "components";
	public static final String SCHEMAS = "schemas";
	public static final String RESPONSES = "responses";
	public static final String PARAMETERS = "parameters";
	public static final String REQUEST_BODIES = "requestBodies";
	public static final String HEADERS = "headers";
	public static final String LINKS = "links";
	public static final String SECURITY_SCHEMES = "securitySchemes";
	public static final String CALLBACKS = "callbacks";
	public static final String PROPERTIES = "properties";
	public static final String PATHS = "paths";

	public static Object resolve(OpenAPI openAPI, String ref) {
		if (Strings.isEmpty(ref))
			return null;

		// Drops the first character, the "#". For "#/components/schemas/Pet" the tokenizer skips
		// the empty text before the first "/" and yields components, schemas and Pet, ending at
		// the Pet Schema.
		ref = ref.substring(1);

		StringTokenizer st = new StringTokenizer(ref, "/");
		ReferenceObject refObj = getReferenceObject(openAPI, st);
		if (refObj != null) {
			return refObj.get();
		}
		return null;
	}

	private static ReferenceObject getReferenceObject(OpenAPI openAPI, StringTokenizer st) {
		// Only the components and paths roots are handled; anything else returns null. A ref with
		// no segments, such as "#", makes nextToken throw NoSuchElementException.
		String token = st.nextToken();
		if (COMPONENT.equals(token)) {
			return new ComponentObject(openAPI.getComponents(), st);
		} else if (PATHS.equals(token)) {
			return new PathObject(openAPI.getPaths(), st);
		}
		return null;
	}

}
