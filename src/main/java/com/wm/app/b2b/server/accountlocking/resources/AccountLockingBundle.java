/*
 * Maps the five account locking setting keys, the strings "0" through "4", to English display
 * labels; callers pass one of the public constants to getString to fetch its label.
 */
package com.wm.app.b2b.server.accountlocking.resources;

import java.util.ListResourceBundle;

public class AccountLockingBundle extends ListResourceBundle {

	public static final String MAXIMUM_LOGIN_ATTEMPTS = "0";
	public static final String TIME_INTERVAL = "1";
	public static final String TIME_INTERVAL_UNIT = "2";
	public static final String BLOCK_DURATION = "3";
	public static final String BLOCK_DURATION_UNIT = "4";

	/**
	 * Every key constant needs a row here, or looking it up finds no label.
	 */
	static final Object[][] contents = {
		{ MAXIMUM_LOGIN_ATTEMPTS, 		"Maximum Login Attempts" },
		{ TIME_INTERVAL,        		"Time Interval" },
		{ TIME_INTERVAL_UNIT,           "Time Interval Unit" },
		{ BLOCK_DURATION,        		"Lockout Duration" },
		{ BLOCK_DURATION_UNIT,          "Lockout Duration Unit" }
	};

	/**
	 * This defines the contents of the resources bundle in
	 * the static array contents[][]. (#override)
	 */
	protected Object[][] getContents() {
		return contents;
	}
}
