package com.wm.app.b2b.server;

import com.wm.util.Config;

/**
 * Needed for the Boolean constructor used in enablePasswordChange.
 */
@SuppressWarnings("deprecation")
public class Password 
{
	/*
	 * These values can be configured by the user
	 */
	public static int MINIMUM_PASSWD_LENGTH ;
	public static int MINIMUM_UPPER_CHARS ;
	public static int MINIMUM_LOWER_CHARS ;
	public static int MINIMUM_DIGITS ;
	public static int MINIMUM_SPECIAL_CHARS ;
	public static int MAXIMUM_PASSWORD_LENGTH ;
	public static int MAXIMUM_IDENTICAL_CHARS_IN_ROW ;

	/** Message code for successful password quality check. */
	static int QUALITY_CHECK_SUCCESS = 0;
	
	/** Message code for error pertaining to password length. */
	static int LENGTH_FAILS = 1;
	
	/** Message code for error pertaining to upper case characters. */
	static int UPPER_CHARS_CHECK_FAILS = 2;
	
	/** Message code for error pertaining to digits count. */
	static int DIGITS_CHECK_FAILS = 3;
	
	/** Message code for error pertaining to special characters. */
	static int SPECIAL_CHARS_CHECK_FAILS = 4;
	
	/** Message code for error pertaining to lower case characters. */
	static int LOWER_CHARS_CHECK_FAILS = 5;
	
	/** Message code for error pertaining to max password length. */
	static int MAX_LENGTH_CHECK_FAILS = 6;

	/** Message code for error pertaining to consecutively repeating characters. */
	static int MAX_IDENTICAL_CHAR_CHECK_FAILS = 7;


	String pass;


	/**
	 * Each new instance reloads every limit into the shared static fields, so a config change
	 * applies to the next Password built, and all instances share the latest values.
	 */
	public Password(String pass) 
	{
		 this.pass = pass;
		 
		 try
		 {
			 // A non-numeric setting falls back to the same default as a missing one.
			 MINIMUM_PASSWD_LENGTH = Integer.parseInt(Config.getProperty("8","watt.server.password.minLength"));
		 } catch(NumberFormatException nfe)
		 {
			 MINIMUM_PASSWD_LENGTH = 8; 
		 }   
		 
		 try 
		 {
			 MINIMUM_UPPER_CHARS = Integer.parseInt(Config.getProperty("0", "watt.server.password.minUpperChars")); 
		 }  catch(NumberFormatException nfe)
		 {
			 MINIMUM_UPPER_CHARS = 0; 
		 }
		 
		 
		 try
		 {
			 MINIMUM_DIGITS = Integer.parseInt(Config.getProperty("0", "watt.server.password.minDigits")); 
		 }  catch(NumberFormatException nfe)
		 {
			 MINIMUM_DIGITS = 0; 
		 }
		 
		 
		 try
		 {
			 MINIMUM_SPECIAL_CHARS = Integer.parseInt(Config.getProperty("0", "watt.server.password.minSpecialChars")); 
		 }  catch(NumberFormatException nfe)
		 {
			 MINIMUM_SPECIAL_CHARS = 0; 
		 }
		 
		 
		 try
		 {
			 MINIMUM_LOWER_CHARS = Integer.parseInt(Config.getProperty("0", "watt.server.password.minLowerChars")); 
		 }  catch(NumberFormatException nfe)
		 {
			 MINIMUM_LOWER_CHARS = 0; 
		 }
		 
		 try
		 {
			 // A value of 0 or less turns off the maximum length check.
			 MAXIMUM_PASSWORD_LENGTH = Integer.parseInt(Config.getProperty("64","watt.server.password.maxLength")); 
		 }  catch(NumberFormatException nfe)
		 {
			 MAXIMUM_PASSWORD_LENGTH = 64; 
		 }
		 
		 try
		 {
			 // A value of 0 or less turns off the repeat check.
			 MAXIMUM_IDENTICAL_CHARS_IN_ROW = Integer.parseInt(Config.getProperty("3","watt.server.password.maxIdenticalCharsInARow")); 
		 }  catch(NumberFormatException nfe)
		 {
			 MAXIMUM_IDENTICAL_CHARS_IN_ROW = 3; 
		 }
	}
 

	/**
	 * Checks run in a fixed order and only the first failure code is returned, so a password too
	 * short and lacking digits reports only LENGTH_FAILS.
	 */
	public int qualityCheck() 
	{
		if (pass.length() < MINIMUM_PASSWD_LENGTH) {
			return LENGTH_FAILS;		// Message indicates min length requirement
		}
		if ((MAXIMUM_PASSWORD_LENGTH > 0) && (pass.length() > MAXIMUM_PASSWORD_LENGTH)) {
				return MAX_LENGTH_CHECK_FAILS;	//Message indicates max length requirement
		}
		int len  = pass.length();
		int cnt1 = 0;		// UPPER CASE
		int cnt2 = 0;		// Numbers
		int cnt3 = 0;		// Special chars
		int cnt4 = 0;		// Lower case chars
		// Counts the current run of equal characters; "aaab" peaks at 3, which passes the default
		// limit of 3.
		int repeat = 1;		// One occurrence is ok
		int maxRepeat = 1;
		char prv = ' ';
		for (int i = 0; i < len; i++) 
		{
			char ch = pass.charAt(i);
			if (Character.isUpperCase(ch)) 
			{
				cnt1 += 1;
			}
			if (Character.isDigit(ch)) 
			{
				cnt2 += 1;
			}
			// Anything not a letter or digit counts as special, including spaces.
			if (!Character.isLetterOrDigit(ch)) 
			{
				cnt3 += 1;
			}
			if (Character.isLowerCase(ch)) 
			{
				cnt4 += 1;
			}
			if ( i > 0 ) 
			{
				if ( prv == ch ) 
				{
					repeat++;
				}
				else 
				{
					if ( repeat > maxRepeat ) 
					{
						maxRepeat = repeat;
					}
					repeat = 1; // reset
				}
			}
			prv = ch;
		}
		// A run that reaches the end of the string is counted here, since the loop only records
		// runs when the character changes.
		if ( repeat > maxRepeat ) {
			maxRepeat = repeat;
		}		
		
		if (cnt1 < MINIMUM_UPPER_CHARS) {
			return UPPER_CHARS_CHECK_FAILS;	// Message indicates min # uppercase chars req
		}
		if (cnt4 < MINIMUM_LOWER_CHARS) {
			return LOWER_CHARS_CHECK_FAILS;	// Message indicates min # lowercase chars req
			}
		if (cnt2 < MINIMUM_DIGITS) {
			return DIGITS_CHECK_FAILS;	// Message indicates min # digits
		}
		if (cnt3 < MINIMUM_SPECIAL_CHARS) {
			return SPECIAL_CHARS_CHECK_FAILS;	// Message indicates min # special chars req
		}
		
		if ( (MAXIMUM_IDENTICAL_CHARS_IN_ROW > 0) && (maxRepeat > MAXIMUM_IDENTICAL_CHARS_IN_ROW) ) {
			return MAX_IDENTICAL_CHAR_CHECK_FAILS;	//Message indicates max identical chars req
		}
		
		return QUALITY_CHECK_SUCCESS;
	}
 

	public static boolean enablePasswdChange()
	{
		String passwdChangeSetting = Config.getProperty("watt.server.enablePasswordChange");
		// Only "true", in any case, enables change; a missing setting gives false.
		return new Boolean(passwdChangeSetting);
	}
}
