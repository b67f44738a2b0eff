/*
 * Supplies the journal message texts for account locking under facility 169, pairing each public
 * int code with a "169.N" key whose {0} and {1} slots take the arguments logged with it. For
 * example, the cache logs ERROR_STORING_ACCOUNT, which is 9, with facility 169 and a user id plus
 * error text, and these fill {0} and {1} of "169.9".
 */
package com.wm.app.b2b.server.accountlocking.resources;

import com.wm.util.B2BListResourceBundle;

public class AccountLockingMsgBundle extends B2BListResourceBundle {
		/**
		 * Product component of the messages in this bundle.
		 */
		public String getProdComponent() {
			return "S";
		}

		public int getFacility() {
			// Matches the 169 that the account locking cache passes to JournalLogger.logError, and
			// the prefix of every key in contents.
			return 169;
		}

		/**
		 * The number after "169." in a contents key must equal the constant, so a new message
		 * needs both a constant and a row with the matching key.
		 */
		public static final int ERROR_LIST_ACCOUNT				= 1;
		public static final int ERROR_GET_ACCOUNT				= 2;
		public static final int ERROR_ADDING_ACCOUNT			= 3;
		public static final int ERROR_UPDATING_ACCOUNT			= 4;
		public static final int ERROR_REMOVING_ACCOUNT			= 5;
		public static final int WARN_FALIED_ATTEMPT_FOR_USER	= 6;
		public static final int WARN_USER_LOCKED				= 7;
		public static final int INFO_USER_UNLOCKED				= 8;
		public static final int ERROR_STORING_ACCOUNT			= 9;
		public static final int WARN_USER_LOCKED_HIGHLIGHT		= 10;

		/**
		 * Keys 169.5 and 169.8 say "user(s)", so {0} there may hold several names.
		 */
		static final Object[][] contents = { 
			{ "169.1",  "Error occurred while listing account locking details. Error {0}" },
			{ "169.2",  "Error occurred while getting account locking details for user {0}. Error {1}" },
			{ "169.3",  "Error occurred while adding account locking details for user {0}. Error {1}" },
			{ "169.4",  "Error occurred while updating the account locking detail for user {0}. Error {1}" },
			{ "169.5",  "Error occurred while removing the account locking detail for user(s) {0}. Error {1}" },
			{ "169.6",  "Failed login attempt for user {0}, details: {1}" },
			{ "169.7",  "User {0} is locked, details: {1}." },
			{ "169.8",  "User(s) {0} are unlocked." },
			{ "169.9",  "Error occurred while storing the account locking detail for user {0}. Error {1}" },
			{ "169.10",  "User {0} is locked." }
		};
			
		/**
	     *    This defines the contents of the resources bundle in
	     *    the static array contents[][]. (#override)
	     *
	     */
		public Object[][] getContents() {
			return contents;
		}
}
