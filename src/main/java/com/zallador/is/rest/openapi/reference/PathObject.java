/*
 * Resolves references under "paths". The first token names a path item, an optional second token
 * names an HTTP method, and the remaining tokens go to an OperationObject for that method. An
 * unknown path key yields null.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;

import java.util.StringTokenizer;

public class PathObject extends ReferenceObject {

	Paths paths;

	public PathObject(Paths paths, StringTokenizer st) {
		super(st);
		this.paths = paths;
	}

	@Override
	public Object get() {
		// Path keys contain "/", so a reference writes "/pets" as "~1pets"; splitting on "/"
		// leaves that token whole until it is unescaped below.
		String token = st.nextToken();
		// unescape JSON pointer sequences
		token = token.replace("~1", "/");
		// Running this after the "~1" step keeps "~01" as the literal text "~1"; in the other
		// order it would end up as "/".
		token = token.replace("~0", "~");
		if (paths.containsKey(token)) {
			PathItem pathItem = paths.get(token);
			// With no method token the whole PathItem is returned.
			if (st.hasMoreTokens()) {
				String nextToken = st.nextToken();
				Operation opr = null;
				if ("get".equals(nextToken)) {
					opr = pathItem.getGet();
				} else if ("post".equals(nextToken)) {
					opr = pathItem.getPost();
				} else if ("put".equals(nextToken)) {
					opr = pathItem.getPut();
				} else if ("patch".equals(nextToken)) {
					opr = pathItem.getPatch();
				} else if ("delete".equals(nextToken)) {
					opr = pathItem.getDelete();
				} else if ("head".equals(nextToken)) {
					opr = pathItem.getHead();
				} else if ("options".equals(nextToken)) {
					opr = pathItem.getOptions();
				} else if ("trace".equals(nextToken)) {
					opr = pathItem.getTrace();
				}
				// A method word outside these eight leaves opr null, and it is still handed to
				// OperationObject.
				OperationObject operationObject = new OperationObject(opr, st);
				return operationObject.get();
			}
			return pathItem;
		}
		return null;
	}

}
