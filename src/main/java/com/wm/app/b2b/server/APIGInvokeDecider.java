/*
 * Strategy that decides, from a request's HTTPState, whether isAPIGInvoke holds.
 */
package com.wm.app.b2b.server;

public interface APIGInvokeDecider {
	public boolean isAPIGInvoke(HTTPState httpState);
}
