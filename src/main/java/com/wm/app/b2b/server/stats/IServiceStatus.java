package com.wm.app.b2b.server.stats;

/** 
 * @exclude 
 * A simple wrapper to hold on to the NS link return value.
 * 
 */
public interface IServiceStatus {
	/**
	 * Status code to return for indicating Success. This will include any
	 * invokes that are 'handled' at a higher level, i.e. Error handlers or Wm
	 * Flow, etc.
	 */
	public static final int STATUS_SUCCESS = 1;
	/**
	 * Status code to use for UNKNOWN status. Generally anything less than 0
	 * will be considered a failure but this standard value can be used for
	 * indeterminate status.
	 */
	public static final int STATUS_UNKNOWN = 0;
	/**
	 * Status code for indicating failure.
	 */
	public static final int STATUS_FAIL = -1;
	/**
	 * Status code for indicating status may not be known.
	 */
	public static final int CODE_UNKNOWN = -110;
	/**
	 * Status code for indicating a transient failure.
	 */
	public static final int CODE_TRANSIENT_FAILURE = -111;
	/**
	 * Status code for indicating a service is being retried.
	 */
	public static final int CODE_RETRIES = -112;
	/**
	 * Status code for indicating a service is in flight. This should probably
	 * never make it to a cube but can be used to generate DailyStats for
	 * services that are in flight.
	 */
	public static final int CODE_INFLIGHT = -113;

	/**
	 * 'Y' char indicating success
	 */
	public static final char STATUS_SUCCESS_CHAR = 'Y';
	/**
	 * 'N' char indicating failure.
	 */
	public static final char STATUS_FAILURE_CHAR = 'N';
	/**
	 * 'U' char indicating Unknown.
	 */
	public static final char STATUS_UNKNOWN_CHAR = 'U';

	/**
	 * To maintain compatibility with common invokes exceptions are still
	 * returned.
	 * 
	 * @deprecated Replaced by getThrownException call
	 * 
	 * @return the exception, if any
	 */
	@Deprecated
	public Exception getException();

	/**
	 * To maintain compatibility with common invokes exceptions are still
	 * returned.
	 * 
	 * @return a Throwable
	 */
	public Throwable getThrownException();

	/**
	 * 
	 * @return the status flag. Y for success, N for fail, U for unknown
	 */
	public char getStatusChar();

	/**
	 * Gets the outcome of an invoke operation.
	 * 
	 * @return the status code
	 */
	public int getStatus();
}
