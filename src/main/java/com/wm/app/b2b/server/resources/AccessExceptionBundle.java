/*
 * Supplies the English text for access errors, keyed by numeric strings from "9001" to "9017".
 * Each public constant is a key, and the contents table pairs each key with its message. The
 * product component and facility methods return fixed identifiers for this bundle. Some messages
 * hold positional placeholders such as {0} and {1}, which the caller fills in. Adding a message
 * needs both a new constant and a matching row in the table.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Provides the messages for AccessException.
 */
public class AccessExceptionBundle extends B2BListResourceBundle {

	// Keys into the resource bundle
	public static final String INVALID_CREDENTIALS  			= String.valueOf(9001);

	/**
	 * Each key is the decimal string of its code; String.valueOf(9002) gives "9002". The codes run
	 * one apart with no gaps.
	 */
	public static final String INVALID_SECURE_CREDENTIALS		= String.valueOf(9002); 

	public static final String NON_TRUSTED_CERT   			    = String.valueOf(9003); 

	public static final String ACCESS_DENY   					= String.valueOf(9004); 

	public static final String INVALID_SESSION_ID				= String.valueOf(9005); 

	/**
	 * Callers pass these constants rather than literal numbers, so changing a value here changes
	 * which row is found.
	 */
	public static final String NOT_ACCEPT_REQS			   		= String.valueOf(9006); 

	public static final String SERVER_REACH_LIMIT  			    = String.valueOf(9007);

	public static final String INTERNAL_SERVER_ERROR            = String.valueOf(9008);

	public static final String INVALID_CSRF_TOKEN_REDIRECT      = String.valueOf(9009);

	public static final String INVALID_CSRF_TOKEN_ERROR         = String.valueOf(9010);
	
	/**
	 * This message takes two arguments in order, the port as {0} and the provider name as {1}.
	 */
	public static final String BAD_IDPROVIDER_NAME               = String.valueOf(9011);
	
	/**
	 * Only {0}, the port, is filled into this message.
	 */
	public static final String IDPROVIDER_MISSING                = String.valueOf(9012);

	public static final String BAD_SESSION_ID                   = String.valueOf(9013);

	public static final String SESSION_EXPIRED                  = String.valueOf(9014);

	public static final String PASSWORD_EXPIRED	                = String.valueOf(9015);

	/**
	 * {0} is filled with the user name.
	 */
	public static final String ACCOUNT_LOCKED	                = String.valueOf(9016);

	public static final String CHANGE_PASSWORD_FOR_ADMINISTRATOR = String.valueOf(9017);

	public String getProdComponent() 
	{
			// Return "S" as this Bundle is related to Server
			return "S";
	}

	public int getFacility() 
	{
			// Return 'T' (84) as this Bundle is related to Access
			return 84;
	} 

	/**
	 * Returns the shared static array, not a copy, so a caller that writes into it changes the
	 * table for every lookup.
	 */
	public Object[][] getContents() { return contents; } 
	
	/**
	 * Each row is {key, text}, with the key constant first. A constant that has no row here has no
	 * message to look up.
	 */
	static final Object[][] contents = 	{	
											{ INVALID_CREDENTIALS               , "Invalid credentials"},
	   										{ INVALID_SECURE_CREDENTIALS        , "Invalid SSL credentials"}, 
	   										{ NON_TRUSTED_CERT	                , "Certificate not signed by trusted Certificate Authority"},
	   										{ ACCESS_DENY     	                , "Access Denied"},
	   										{ INVALID_SESSION_ID       	        , "Invalid Session ID or Session Expired"},
	   										{ NOT_ACCEPT_REQS                   , "Server is not accepting new requests at this time"},
	   										{ SERVER_REACH_LIMIT	            , "Server has reached client limit"},
	   										{ INTERNAL_SERVER_ERROR             , "Internal Server Error"},
	   										{ INVALID_CSRF_TOKEN_REDIRECT       , "Warning: CSRF secure token is not present in the request. If you still want to complete this request, click Continue."},
	   										{ INVALID_CSRF_TOKEN_ERROR          , "CSRF secure token is not present in the request."},
	   										{ BAD_IDPROVIDER_NAME               , "Port {0} is configured to used identity provider {1} but no provider by that name was found."},
	   										{ IDPROVIDER_MISSING                , "Third party authentication is required but no identity provider is configured for port {0}."},
	   										{ BAD_SESSION_ID                    , "Invalid or expired session identifier."},
	   										{ SESSION_EXPIRED                   , "Session has expired."},
											{ PASSWORD_EXPIRED                  , "Password expired."},
											{ ACCOUNT_LOCKED                    , "User {0} is locked."},
	   										{ CHANGE_PASSWORD_FOR_ADMINISTRATOR , "Administrator password must be changed before Designer can connect to server. During installation, Integration Server was configured to require the Administrator user to change password upon initial log in."}
									   };
	
}
