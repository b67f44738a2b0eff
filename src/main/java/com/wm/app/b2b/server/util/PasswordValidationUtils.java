package com.wm.app.b2b.server.util;

/**
 * Holds only the names of the password policy system properties and the mode values; it has no
 * logic and cannot be instantiated.
 */
public class PasswordValidationUtils {

    /**
     * Password mode values
     */
	public static final String STRICT = "strict";
	/**
	 * Mode values expected in the watt.server.password.mode property; the other keys tune length,
	 * character mix, repeats, history and login failures.
	 */
	public static final String LAX = "lax";
    /**
     * System Property to define password mode whether it is strict or lax
     */
	public static final String WATT_PSW_MODE = "watt.server.password.mode";
    /**
     * System Property to enable password change
     */
	public static final String WATT_ENABLE_PSW_CHANGE = "watt.server.enablePasswordChange";
    /**
     * System Property to define maximum password length
     */
	public static final String WATT_PSW_MAX_LENGTH = "watt.server.password.maxLength";
    /**
     * System Property to define minimum password length
     */
	public static final String WATT_PSW_MIN_LENGTH = "watt.server.password.minLength";
    /**
     * System Property to define minimum upper case letters in password
     */
	public static final String WATT_PSW_MIN_UPPER_CHARS = "watt.server.password.minUpperChars";
    /**
     * System Property to define minimum lower case letters in password
     */
	public static final String WATT_PSW_MIN_LOWER_CHARS = "watt.server.password.minLowerChars";
    /**
     * System Property to define minimum digits in password
     */
	public static final String WATT_PSW_MIN_DIGITS = "watt.server.password.minDigits";
    /**
     * System Property to define minimum special characters in password
     */
	public static final String WATT_PSW_MIN_SPECIAL_CHARS = "watt.server.password.minSpecialChars";
    /**
     * System Property to define maximum identical characters in a row
     */
	public static final String WATT_PSW_MAX_IDENTICAL_CHARS = "watt.server.password.maxIdenticalCharsInARow"; 
    /**
     * System Property to define history for unique passwords
     */
	public static final String WATT_PSW_HISTORY_LENGTH = "watt.server.password.historyLength";
    /**
     * System Property to define maximum login failure attempts
     */
	public static final String WATT_MAX_LOGIN_FAILURES = "watt.server.maxLoginFailures";
		
    /**
     * Default Constructor
     */
    private PasswordValidationUtils(){
		
    }
}
