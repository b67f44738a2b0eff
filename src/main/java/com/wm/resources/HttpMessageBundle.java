/*
 * Maps short numeric string keys to the text of HTTP error and status responses and of URL alias
 * and gRPC update results. Each public constant is itself the lookup key, with no facility prefix,
 * so BAD_REQUEST ("24") looks up "Bad Request". A few patterns carry {0} or {1} slots for an
 * alias, path, port or user name.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * HTTP response message strings
 */
public class HttpMessageBundle extends ListResourceBundle 
{
	/**
	 * Keys are strings, not ints, and are used as they are in contents; the numbers skip 7 and 14,
	 * and no entry defines those keys.
	 */
	public static final String SERVER_ERROR_OCCURRED = "1";
    public static final String INVALID_SESSION_ID = "2";
	public static final String IS_QUIESCED = "3";
	public static final String REACHED_CLIENT_LIMIT = "4";
	public static final String UNKNOWN_SERVICE = "5";
	public static final String SERVICE_ERROR = "6";
	public static final String NOT_IMPLEMENTED = "8";
	public static final String NO_SUCH_OBJECT = "9";
	public static final String OBJECT_NOT_FOUND = "10";
	public static final String DIRECTORY_REDIRECT = "11";
	public static final String ACCESS_FORBIDDEN = "12";
	public static final String ACCESS_DENIED = "13";
    public static final String LENGTH_REQUIRED = "15";
    public static final String CONTINUE = "16";
    public static final String SERVICE_UNAVAILABLE = "17";
    /**
     * Key "18" is the only pattern here with two slots: the alias, wrapped in escaped double
     * quotes that MessageFormat treats as ordinary characters, and the path it is already mapped
     * to.
     */
    public static final String URLALIAS_ALREADY_REGISTERED = "18";
    public static final String URLALIAS_ADD_FAIL = "19";
    /**
     * The add, edit and delete alias texts end in a space and hold no slot, and that trailing
     * space stays in the returned string.
     */
    public static final String URLALIAS_ADD = "20";
    public static final String URLALIAS_EDIT_FAIL = "21";
    public static final String URLALIAS_EDIT = "22";
    public static final String URLALIAS_DELETE = "23";
    public static final String BAD_REQUEST = "24";
    public static final String FORBIDDEN_ON_PORT = "25";
    public static final String EXPECTATION_FAILED = "26";
    public static final String METHOD_NOT_ALLOWED = "27";
	public static final String INTERNAL_SERVER_ERROR = "28";
	public static final String CSRF_ATTACK = "29";
	public static final String INVALID_INPUT = "30";
	public static final String ENTERPRISE_GATEWAY_NOT_FINDING_SOCKET =  "31";
	public static final String PASSWORD_EXPIRED = "32";
	/**
	 * Key "33" puts the user name in {0} between literal double quotes.
	 */
	public static final String ACCOUNT_LOCKED = "33";
	public static final String PAYLOAD_TOO_LARGE = "34";
	public static final String URI_TOO_LONG = "35";
	public static final String UNSUPPORTED_MEDIA_TYPE = "36";
	public static final String GRPC_DESC_ENABLE_FAIL = "37";
	public static final String GRPC_CHANNEL_ERROR = "38";

    /**
     * Each key appears once; the order of entries has no effect on lookup.
     */
    static final Object[][] contents = {
		{ SERVER_ERROR_OCCURRED, 
          "Server error occurred" },
		{ INVALID_SESSION_ID,
		  "Invalid Session ID or Session Expired" }, 
        { IS_QUIESCED, 
          "Server is not accepting new requests at this time" }, 
		{ REACHED_CLIENT_LIMIT, 
		  "Server has reached client limit" }, 
		{ UNKNOWN_SERVICE, 
		  "Unknown Service" },
		{ SERVICE_ERROR,
		  "Service Error" }, 
		{ NOT_IMPLEMENTED,
   		  "Not Implemented" },  
        { NO_SUCH_OBJECT, 
		  "No such object" }, 
		{ OBJECT_NOT_FOUND,
		  "Object Not Found" }, 
        { DIRECTORY_REDIRECT,
		  "Directory Redirect" }, 
	    { ACCESS_FORBIDDEN, "Access Forbidden" },
		{ ACCESS_DENIED, 
		  "Access Denied" },
		{ LENGTH_REQUIRED,
		  "Length Required" },
		{ CONTINUE, 
		  "Continue" },
		{ SERVICE_UNAVAILABLE,
		  "Service Unavailable" },
		 { URLALIAS_ALREADY_REGISTERED,
		  "HTTP URL alias registration failed. \"{0}\" is already registered as an alias for the path: {1}" },
		{ URLALIAS_ADD_FAIL,
		  "Alias add failed. " },
		{ URLALIAS_ADD, "Added URL alias " },
		{ URLALIAS_EDIT_FAIL,
		  "Alias edit failed. " },
		{ URLALIAS_EDIT, "Updated URL alias " },
		{ URLALIAS_DELETE, "Deleted URL alias " },
		{ BAD_REQUEST, "Bad Request" },
		{ FORBIDDEN_ON_PORT, "Forbidden on this port" },
		{ EXPECTATION_FAILED, "Expectation Failed" },
		{ METHOD_NOT_ALLOWED, "Method Not Allowed" },
		{ INTERNAL_SERVER_ERROR, "Internal Server Error" },
		{ CSRF_ATTACK, "Access Denied. Invalid CSRF secure token." },
		{ INVALID_INPUT, "Invalid input." },
		{ ENTERPRISE_GATEWAY_NOT_FINDING_SOCKET, "Enterprise Gateway port {0} is unable to forward the request to Internal Server because there are no Internal Server connections available." },
		{ PASSWORD_EXPIRED, "Password expired." },
		{ ACCOUNT_LOCKED, "User \"{0}\" is locked." },
		{ PAYLOAD_TOO_LARGE, "Payload Too Large" },
		{ URI_TOO_LONG, "URI Too Long" },
		{ UNSUPPORTED_MEDIA_TYPE, "Unsupported Media Type" },
		{ GRPC_DESC_ENABLE_FAIL, "gRPC Descriptor Update failed. " },
		{ GRPC_CHANNEL_ERROR, "gRPC Channel Update error. " }
	 };
	
	/**
	 * Hands ListResourceBundle the shared static array itself rather than a copy.
	 */
	@Override
	protected Object[][] getContents() { return contents; }

}
