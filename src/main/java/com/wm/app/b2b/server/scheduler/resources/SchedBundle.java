/*
 * Maps the scheduler's numeric message codes to English texts. Each code constant has one row in
 * contents, keyed by its decimal string, and getBundleCodeAsString builds the same key from a
 * code. getContents hands the table to B2BListResourceBundle for lookup. Texts carry placeholders
 * such as {0} and {1} that take a message's arguments in order.
 */
package com.wm.app.b2b.server.scheduler.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the scheduler and its database.
 */
public class SchedBundle extends B2BListResourceBundle {

    /**
     * Codes run from 1 to 33 with no gaps or repeats, in alphabetical order of their names, so a
     * new code needs an unused number and a matching row in contents. This code's text takes the
     * found version first and the required version second.
     */
    public static final int DATABASE_VERSION_CHECK_FAILED = 1;
    public static final int DATABASE_VERSION_NOT_FOUND = 2;
    /**
     * DEBUG puts any text after the prefix "Scheduler: " through its single placeholder.
     */
    public static final int DEBUG = 3;
    /**
     * Its text takes two arguments: the count of resumed tasks first, then the user.
     */
    public static final int NUMBER_OF_SCHEDULER_RESUMED = 4;
    public static final int SCHEDULER_NOT_RUNNING = 5;
    public static final int SCHED_DB_COULD_NOT_COMPLETE_LAST_RUN = 6;
    public static final int SCHED_DB_C_INITFAIL = 7;
    public static final int SCHED_DB_DISABLED_DEPENDENCY_MGR = 8;
    public static final int SCHED_DB_DISABLED_USER = 9;
    public static final int SCHED_DB_E_DELETE = 10;
    public static final int SCHED_DB_E_EXCEPTION = 11;
    public static final int SCHED_DB_E_GETIDS = 12;
    public static final int SCHED_DB_E_GETTASKS = 13;
    public static final int SCHED_DB_E_INSERT = 14;
    /**
     * The invoke error text takes two arguments, {0} then {1}.
     */
    public static final int SCHED_DB_E_INVOKE = 15;
    /**
     * SCHED_DB_NO_CONNECTION (27) has the same text, so the two messages read alike though their
     * codes differ.
     */
    public static final int SCHED_DB_E_NOCONN = 16;
    public static final int SCHED_DB_E_STATUS = 17;
    public static final int SCHED_DB_E_THREAD = 18;
    public static final int SCHED_DB_E_UPDATE = 19;
    public static final int SCHED_DB_FOUND_UNRESOLVED_DEPENDENT_SERVICES = 20;
    public static final int SCHED_DB_INVALID_DB_VENDOR_TYPE = 21;
    public static final int SCHED_DB_INVALID_TARGET = 22;
    public static final int SCHED_DB_INVALID_TASK_ID = 23;
    public static final int SCHED_DB_I_DELETE = 24;
    public static final int SCHED_DB_MIGRATE_TO_UTC_TZ_FAILED = 25;
    public static final int SCHED_DB_MSG_TRUNCATED = 26;
    public static final int SCHED_DB_NO_CONNECTION = 27;
    public static final int SCHED_DB_NO_ISINTERNAL_POOL = 28;
    public static final int SCHED_DB_NO_SUCH_SVC_LOADED = 29;
    public static final int SCHED_DB_REMOVED_USER = 30;
    public static final int SCHED_DB_THREAD_THROTTLE_REACHED = 31;
    public static final int SCHED_DB_UNKNOWN_SERVICE = 32;
    public static final int SCHED_DB_W_NOPOOL = 33;

    /**
     * The bundle key of a message code.
     */
    public static String getBundleCodeAsString(int code) {
        // Gives the same key that the contents rows use, so code 16 becomes "16". There is no
        // range check, so a code outside 1 to 33 yields a key that has no row.
        return String.valueOf(code);
    }

    public int getFacility() {
        // Returns the fixed facility number 137 for every message of this bundle.
        return 137;
    }

    public Object[][] getContents() {
        // Returns the shared static table itself, not a copy.
        return contents;
    }

    /**
     * Each row pairs a key built by String.valueOf from a code constant with its text. The rows
     * follow the order of the constants.
     */
    static final Object[][] contents = {
        {String.valueOf(DATABASE_VERSION_CHECK_FAILED), "The scheduler database is at version {0}; version {1} or later is required."},
        {String.valueOf(DATABASE_VERSION_NOT_FOUND), "The version of the scheduler database was not found."},
        {String.valueOf(DEBUG), "Scheduler: {0}"},
        {String.valueOf(NUMBER_OF_SCHEDULER_RESUMED), "{0} scheduled tasks of user {1} were resumed."},
        {String.valueOf(SCHEDULER_NOT_RUNNING), "The scheduler is not running."},
        {String.valueOf(SCHED_DB_COULD_NOT_COMPLETE_LAST_RUN), "Scheduler database could not complete last run"},
        {String.valueOf(SCHED_DB_C_INITFAIL), "Scheduler database c initfail: {0}"},
        {String.valueOf(SCHED_DB_DISABLED_DEPENDENCY_MGR), "Scheduler database disabled dependency mgr"},
        {String.valueOf(SCHED_DB_DISABLED_USER), "The user {0} of the scheduled task is disabled."},
        {String.valueOf(SCHED_DB_E_DELETE), "Scheduler database error delete: {0}"},
        {String.valueOf(SCHED_DB_E_EXCEPTION), "Scheduler database error exception: {0}"},
        {String.valueOf(SCHED_DB_E_GETIDS), "Scheduler database error getids: {0}"},
        {String.valueOf(SCHED_DB_E_GETTASKS), "Scheduler database error gettasks: {0}"},
        {String.valueOf(SCHED_DB_E_INSERT), "Scheduler database error insert: {0}"},
        {String.valueOf(SCHED_DB_E_INVOKE), "Scheduler database error invoke: {0}, {1}"},
        {String.valueOf(SCHED_DB_E_NOCONN), "The scheduler cannot get a database connection."},
        {String.valueOf(SCHED_DB_E_STATUS), "Scheduler database error status: {0}"},
        {String.valueOf(SCHED_DB_E_THREAD), "Scheduler database error thread: {0}"},
        {String.valueOf(SCHED_DB_E_UPDATE), "Scheduler database error update: {0}"},
        {String.valueOf(SCHED_DB_FOUND_UNRESOLVED_DEPENDENT_SERVICES), "Scheduler database found unresolved dependent services: {0}"},
        {String.valueOf(SCHED_DB_INVALID_DB_VENDOR_TYPE), "Scheduler database invalid database vendor type"},
        {String.valueOf(SCHED_DB_INVALID_TARGET), "Invalid target for the scheduled task."},
        {String.valueOf(SCHED_DB_INVALID_TASK_ID), "Invalid scheduled task id."},
        {String.valueOf(SCHED_DB_I_DELETE), "Scheduler database i delete"},
        {String.valueOf(SCHED_DB_MIGRATE_TO_UTC_TZ_FAILED), "Scheduler database migrate to utc tz failed: {0}"},
        {String.valueOf(SCHED_DB_MSG_TRUNCATED), "The message was truncated."},
        {String.valueOf(SCHED_DB_NO_CONNECTION), "The scheduler cannot get a database connection."},
        {String.valueOf(SCHED_DB_NO_ISINTERNAL_POOL), "No JDBC pool is configured for the ISInternal function."},
        {String.valueOf(SCHED_DB_NO_SUCH_SVC_LOADED), "Scheduled service {0} is not loaded."},
        {String.valueOf(SCHED_DB_REMOVED_USER), "The user {0} of the scheduled task does not exist."},
        {String.valueOf(SCHED_DB_THREAD_THROTTLE_REACHED), "The scheduler thread throttle was reached."},
        {String.valueOf(SCHED_DB_UNKNOWN_SERVICE), "The scheduled service does not exist."},
        {String.valueOf(SCHED_DB_W_NOPOOL), "No JDBC pool is configured for the scheduler."},
    };
}
