/*
 * Holds one user's failed-login record as a serializable bean that matches a row of
 * IS_ACCOUNT_LOCKING_DETAILS: first and last failure times, a failure count and a one-character
 * lock status. AccountLockingDB fills these fields from query rows and reads them back to bind
 * insert and update parameters, in the order set by ACCOUNT_LOCKING_TABLE_COLUMNS. The isUpdate
 * flag is set true on every record read from the table but is never written to it.
 */
package com.wm.app.b2b.server.accountlocking;

import java.io.Serializable;

/**
 * This class represents the details of a user account. It is used to store the
 * attempts to login.
 */
public class AccountDetails implements Serializable {

	private static final long serialVersionUID = 1L;
	private String userId;
	private long firstLoginFailedTime;
	private long lastLoingFailedTime;
	private int numberOfFailedAttempts;
	/**
	 * Lock status as a single character; the setter upper-cases it, so 'y' is stored and returned
	 * as 'Y'.
	 */
	private char isAccoutLocked;
	/**
	 * Set true on records built from table rows; it has no column of its own.
	 */
	private boolean isUpdate;

	// Constants associated with JDBC table
	public static final String ACCOUNT_LOCKING_TABLE = "IS_ACCOUNT_LOCKING_DETAILS";
	/**
	 * Order matters: index 0 is the key used in every WHERE clause, and AccountLockingDB binds and
	 * reads parameters by position in this order.
	 */
	public static final String[] ACCOUNT_LOCKING_TABLE_COLUMNS = { "USER_ID",
			"FIRST_LOGIN_FAILED_TIME", "LAST_LOGIN_FAILED_TIME",
			"NUMBER_OF_FAILED_ATTEMPTS", "LOCKING_STATUS" };

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getFirstLoginFailedTime() {
		return firstLoginFailedTime;
	}

	public void setFirstLoginFailedTime(long firstLoginFailedTime) {
		this.firstLoginFailedTime = firstLoginFailedTime;
	}

	public long getLastLoingFailedTime() {
		return lastLoingFailedTime;
	}

	public void setLastLoingFailedTime(long lastLoingFailedTime) {
		this.lastLoingFailedTime = lastLoingFailedTime;
	}

	public int getNumberOfFailedAttempts() {
		return numberOfFailedAttempts;
	}

	public void setNumberOfFailedAttempts(int numberOfFailedAttempts) {
		this.numberOfFailedAttempts = numberOfFailedAttempts;
	}

	public char getIsAccoutLocked() {
		return isAccoutLocked;
	}

	public void setIsAccoutLocked(char isAccoutLocked) {
		this.isAccoutLocked = Character.toUpperCase(isAccoutLocked);
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("User Id: ").append(userId).append(", ")
				.append("First Login Failed Time: ")
				.append(firstLoginFailedTime).append(", ")
				.append("Last Login Failed Time: ").append(lastLoingFailedTime)
				.append(", ").append("Number of failed attempts: ")
				.append(numberOfFailedAttempts).append(", ")
				.append("Is Account Locked: ").append(isAccoutLocked);
		return sb.toString();
	}
}
