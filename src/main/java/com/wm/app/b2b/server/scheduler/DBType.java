package com.wm.app.b2b.server.scheduler;

/**
 * A database vendor that can hold the scheduler's table IS_USER_TASKS, with the statements that
 * the time migration runs against it.
 */
public class DBType {

    /** The columns of IS_USER_TASKS, in the order the dump query returns them. */
    public static final String[] COLUMNS = ScheduleDB.columns;

    private final String name;

    public DBType(String name) {
        this.name = name;
    }

    /** Selects uuid, the three timestamp columns, then the three long columns of every task. */
    public String getLegacyTimes() {
        return "SELECT UUID, STARTTIME, ENDTIME, NEXTRUN, START_AT, END_AT, RUN_AT FROM IS_USER_TASKS";
    }

    /** Sets the three timestamp and the three long columns of the task whose uuid is the seventh parameter. */
    public String getUpdateTimes() {
        return "UPDATE IS_USER_TASKS SET STARTTIME=?, ENDTIME=?, NEXTRUN=?, START_AT=?, END_AT=?, RUN_AT=? WHERE UUID=?";
    }

    public String toString() {
        return name;
    }
}
