/*
 * Base of every path step: it holds the tokenizer that all steps of one resolution share and
 * consume in turn.
 */
package com.zallador.is.rest.openapi.reference;

import java.util.StringTokenizer;

public abstract class ReferenceObject {

	StringTokenizer st;

	protected ReferenceObject(StringTokenizer st) {
		this.st = st;
	}

	public abstract Object get();
}
