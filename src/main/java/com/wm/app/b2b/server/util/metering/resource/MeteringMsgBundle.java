/*
 * Supplies two message templates for ResourceBundle lookup by string key: one that prefixes its
 * argument with an exception label, and one that outputs its single argument unchanged.
 */
package com.wm.app.b2b.server.util.metering.resource;

import java.util.ListResourceBundle;

/**
 * Bundle of messages for the metering framework. 
 */
public class MeteringMsgBundle extends ListResourceBundle {

	public static final String EXCEPTION = "176.9998"; 
	public static final String MESSAGE   = "176.9999"; 
	
	static final Object[][] contents = { 
		{ EXCEPTION, "Exception --> {0}" },
		{ MESSAGE,   "{0}" }
	};
	
	protected Object[][] getContents() {
		return (contents);
	}

}
