/*
 * Collects the names shared by the account-locking code: a settings file name, setting keys and
 * values such as user scopes, predefined user names and time units, the Y and N lock-status
 * characters, and security event type and outcome labels.
 */
package com.wm.app.b2b.server.accountlocking;

/**
 * This class contains the constants for the Account Locking feature.
 */
public class AccountLockingConstants {

	public static final String ACCOUNT_LOCKING_CNF = "accountLockingSettings.cnf";

	public static final String IS_ENABLED = "isEnabled";

	public static final String MAXIMUM_LOGIN_ATTEMPTS = "maximumLoginAttempts";
	public static final String TIME_INTERVAL = "timeInterval";
	public static final String TIME_INTERVAL_UNIT = "timeIntervalUnit";
	public static final String BLOCK_DURATION = "blockDuration";
	public static final String BLOCK_DURATION_UNIT = "blockDurationUnit";
	public static final String APPLIES_TO_USERS = "appliesToUsers";
	public static final String ALL_USERS_EXCEPT_PREDEFINED_USERS = "allUsersExceptPredefinedUsers";
	public static final String ALL_USERS = "allUsers";
	public static final String ADMINISTRATOR = "Administrator";
	public static final String DEFAULT = "Default";
	public static final String DEVELOPER = "Developer";
	public static final String REPLICATOR = "Replicator";
	public static final String MINUTES = "Minutes";
	public static final String HOURS = "Hours";
	public static final String DAYS = "Days";

	/**
	 * Matches the upper-cased status kept by AccountDetails, so a lower-case 'y' read from the
	 * table still equals Y.
	 */
	public static final char Y = 'Y';
	public static final char N = 'N';

	/**
	 * Event type label, paired with one of the four outcome labels below.
	 */
	public static final String SEC_EVENT_TYPE = "AUTHENTICATION";

	public static final String EVT_FAILURE = "FAILURE";
	public static final String EVT_SUCCESS = "SUCCESS";
	public static final String EVT_WARNING = "WARNING";
	public static final String EVT_INFO = "INFO";

}
