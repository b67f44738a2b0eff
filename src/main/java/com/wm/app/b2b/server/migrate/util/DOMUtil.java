package com.wm.app.b2b.server.migrate.util;

/**
 * The DOM helpers of the migration tools: those of com.wm.dom.DOMUtil, under the name that the
 * migrators and the dynamic variables processors use.
 */
public class DOMUtil extends com.wm.dom.DOMUtil {

	private DOMUtil() {
	}
}
