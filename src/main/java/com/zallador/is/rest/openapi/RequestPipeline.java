/*
 * Holds a build method that takes an IData and returns null.
 */
package com.zallador.is.rest.openapi;

import com.wm.data.IData;

public class RequestPipeline {

	public IData build(IData iData) {
		return null;
	}

	
}
