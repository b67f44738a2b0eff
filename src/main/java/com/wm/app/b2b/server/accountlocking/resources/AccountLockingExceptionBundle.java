package com.wm.app.b2b.server.accountlocking.resources;

import com.wm.util.B2BListResourceBundle;

/**
* AccountLockingExceptionBundle
*
* Range 9000 - Error Codes for Account Locking
* Component code - 0169
*/

public class AccountLockingExceptionBundle extends B2BListResourceBundle {

	/**
	 * Keys follow ISS.<component>.<code>, with codes in the 9000 range for component 0169.
	 */
	static final Object[][] contents = {
    	{"ISS.0169.9001", "The ISInternal functional alias is not configured properly on the JDBC Pools page. Assign a valid database pool and restart the Integration Server."},
    	{"ISS.0169.9002", "The cache manager required for Account Locking operations is unavailable. Ensure that the cache manager is initialized successfully and restart the Integration Server."}
  	};

    /**
     * This defines the contents of the resources bundle in
     * the static array contents[][]. (#override)
     */
  	public Object[][] getContents() {
  		return contents;
  	}
}
