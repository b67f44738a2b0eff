/*
 * Supplies the message templates for SFTP client errors. Each public constant is a message key,
 * the decimal text of a number from 9001 to 9020, and contents pairs each of those twenty keys
 * with exactly one template. Callers build an SFTPClientException from this class, a key and an
 * argument array, as SFTPTempHostVerifierV2 does with ERROR_CANNOT_WRITE_PUBLIC_KEY_FILE and the
 * file path. The numbered placeholders {0} and {1} in a template take those arguments in order.
 * The remaining methods return fixed values to the inherited bundle logic.
 */
package com.wm.app.b2b.server.sftp.client.resources;

import com.wm.util.B2BListResourceBundle;

public class SFTPClientExceptionBundle extends B2BListResourceBundle 
{
	/**
	 * String.valueOf(9001) yields the key "9001". A new key needs a number not yet used here and a
	 * matching row in contents.
	 */
	public static final String ERROR_SERVER_ALIAS_ALREADY_EXISTS=String.valueOf(9001);
	public static final String ERROR_SERVER_ALIAS_DOES_NOT_EXIST=String.valueOf(9002);
	public static final String ERROR_UNKNOWN_PUBLIC_KEY_FILE_FORMAT=String.valueOf(9003);
	public static final String ERROR_PRIVATE_KEY_FILE_NOT_FOUND=String.valueOf(9004);
	public static final String ERROR_PRIVATE_KEY_ALREADY_EXISTS = String.valueOf(9005);
	public static final String ERROR_USER_ALIAS_DOES_NOT_EXIST=String.valueOf(9006);
	public static final String ERROR_USER_ALIAS_ALREADY_EXISTS=String.valueOf(9007);
	public static final String ERROR_CANNOT_READ_PUBLIC_KEY_FILE=String.valueOf(9008);
	public static final String ERROR_CANNOT_WRITE_PUBLIC_KEY_FILE=String.valueOf(9009);
	public static final String ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER=String.valueOf(9010);
	public static final String ERROR_TEST_CONN_FAILED=String.valueOf(9011);
	public static final String ERROR_SERVER_ALIAS_IN_USE=String.valueOf(9012);
	public static final String ERROR_CREATE_TENANT=String.valueOf(9013);
	public static final String ERROR_UNKNOWN_PUBLIC_KEY_FORMAT=String.valueOf(9014);
	public static final String ERROR_CONNECT_USING_PROXY=String.valueOf(9015);
	public static final String ERROR_CONNECT_USING_PROXIES=String.valueOf(9016);
	public static final String ERROR_AUTH_FAIL = String.valueOf(9017);
	public static final String ERROR_INVALID_PRIVATE_KEY = String.valueOf(9018);
	public static final String ERROR_SERVER_ALIAS_VERSION_DOES_NOT_EXIST = String.valueOf(9019);	
	public static final String ERROR_INVALID_SERVER_ALIAS_CONFIGURATION = String.valueOf(9020);

	/**
	 * Each row pairs a key with its template, and rows need not follow key order: the 9014 row
	 * sits right after the 9003 row. ERROR_TEST_CONN_FAILED, for example, uses two placeholders,
	 * so its callers supply two arguments.
	 */
	static final Object[][] contents = 
	{
		{ERROR_SERVER_ALIAS_ALREADY_EXISTS, "SFTP server alias {0} already exists."},
		{ERROR_SERVER_ALIAS_DOES_NOT_EXIST, "SFTP server alias {0} does not exist."},
		{ERROR_UNKNOWN_PUBLIC_KEY_FILE_FORMAT, "Cannot retrieve the host key from location {0}. Details: Corrupt or unknown public key file format."},
		{ERROR_UNKNOWN_PUBLIC_KEY_FORMAT, "Cannot retrieve the host public key. Details: Corrupt or unknown public key format."},
		{ERROR_CANNOT_READ_PUBLIC_KEY_FILE, "Cannot read host key from location {0}."},
		{ERROR_CANNOT_WRITE_PUBLIC_KEY_FILE, "Cannot write the public key to file {0}."},
		{ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER, "Cannot get host key from server {0}. Details: {1}"},
		{ERROR_PRIVATE_KEY_FILE_NOT_FOUND, "Cannot find the private key file {0}."},
		{ERROR_PRIVATE_KEY_ALREADY_EXISTS, "Private key file {0} already exists in Integration Server."},
		{ERROR_USER_ALIAS_DOES_NOT_EXIST, "SFTP user alias {0} does not exist."},
		{ERROR_USER_ALIAS_ALREADY_EXISTS, "SFTP user alias {0} already exists."},
		{ERROR_TEST_CONN_FAILED, "Test of SFTP user alias {0} failed. Details: {1}"},
		{ERROR_SERVER_ALIAS_IN_USE, "Cannot delete SFTP server alias {0} because the following SFTP user alias(es) are using it :  {1}."},
		{ERROR_CREATE_TENANT, "Error in initilizing tenant {0}. Details: {1}"},
		{ERROR_CONNECT_USING_PROXY, "Cannot connect to SFTP server using proxy alias ''{0}''."},
		{ERROR_CONNECT_USING_PROXIES, "Cannot connect to SFTP server using configured proxy aliases."},
		{ERROR_AUTH_FAIL, "Authentication Failed. Authentication status {0}."},
		{ERROR_INVALID_PRIVATE_KEY, "Invalid private key."},
		{ERROR_SERVER_ALIAS_VERSION_DOES_NOT_EXIST, "SFTP server alias {0} with version {1} does not exist."}, 
		{ERROR_INVALID_SERVER_ALIAS_CONFIGURATION,"Invaild Configuration for server {0}. Details: {1}"}		

	};
	
	/**
	 * Default constructor
	 */
	public SFTPClientExceptionBundle()
	{
	}
	
	/**
	 * Fixed code returned on every call; it does not vary with the message key.
	 */
	public String getProdComponent()
	{
		return "S";
	}
	
	public int getFacility()
	{
		return 147;
	}
	
	/**
	 * Hands back the shared static array itself, not a copy, so a caller that changes an element
	 * changes that message for every instance of this bundle.
	 */
	public Object[][] getContents() 
	{
		return contents;
	}

}
