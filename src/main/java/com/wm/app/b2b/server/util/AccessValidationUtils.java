/*
 * Static checks on user, group and ACL names. They cover forbidden characters, a length limit on
 * trimmed text, and fixed lists of built-in groups and ACLs that may not be deleted.
 */
package com.wm.app.b2b.server.util;

public class AccessValidationUtils {

	/**
	 * System Property to override illegal characters in user names
	 */
	public static final String WATT_USER_ILLEGAL_CHARS = "watt.server.illegalUserChars";
	
	/**
	 * Default Constructor
	 */
	private AccessValidationUtils(){
		
	}
	
	/**
	 * Validate username	
	 * 
	 * @param username user name to check
	 * @return false if the user name contains an illegal character, true otherwise
	 */
	public static boolean isUsernameValid(final String username){
        if (username != null){
        	// The forbidden characters are read from the system property on every call, so a
        	// changed property applies at once.
        	String illegalUserChars = System.getProperty(WATT_USER_ILLEGAL_CHARS, "\"\\<&");
        	char chars[] = illegalUserChars.toCharArray();
            for (char c: chars) {
                if (username.indexOf(c) > -1) {
                    return false;
                }
            }
        }
        // A null username is valid, and so is any name holding none of the listed characters.
        return true;
	}
	
    public static boolean isValidGroupName(String str){
        if (str != null){
            // This list is fixed and includes the space, so "my group" is rejected.
            final String illegalChars = " /\\'\"<>%&*:;?,#^![]";
            char chars[] = illegalChars.toCharArray();
            for (char c: chars) {
                if (str.indexOf(c) > -1) {
                    return false;
                }
            }
        }
        return true;
    }
    
	public static boolean isMaxLengthExceeded(String str) {
		// Spaces are trimmed before the length is measured, so a 258-character value with one
		// leading and one trailing space counts as 256 and passes.
		return (str != null && str.trim().length() > 256);
	}
    
	public static boolean isGroupDeletable(String aGroupName) {
        // Names must match exactly, including case, and a null name throws NullPointerException.
        return (!(aGroupName.equals("Administrators") || aGroupName.equals("ReadOnlyAdministrators") || aGroupName.equals("Replicators") 
                || aGroupName.equals("Developers") || aGroupName.equals("Anonymous") || aGroupName.equals("Everybody")));
	}

    public static boolean isACLDeletable(String aACLName) {
        return (!(aACLName.equals("Administrators") || aACLName.equals("Anonymous") || aACLName.equals("Default") 
        		|| aACLName.equals("Developers") || aACLName.equals("Internal") || aACLName.equals("Replicators")));
}
}
