/*
 * Holds the SQL text the scheduler runs against the IS_USER_TASKS table, with a set of statements
 * chosen per database type. initializeSQLStrings(int) builds a fresh map from string keys to
 * statements, assembling some of them from shared WHERE fragments, the column and value lists from
 * ScheduleDB, and the node name from ScheduleManager. The static getters then look statements up
 * by key. The map is shared static state, so initializeSQLStrings must run before any getter is
 * useful, and a getter returns null whenever its key was not stored for the current type. The two
 * quiesce getters build their statement at call time by placing a condition from the quiesce
 * handler between two stored fragments.
 */
package com.wm.app.b2b.server.scheduler;

import java.util.HashMap;

public class SQLStatements {
    /**
     * Starts empty, so every getter returns null until initializeSQLStrings runs. That method
     * replaces the whole map rather than clearing it, so calling it again with another type leaves
     * no statement from the previous type behind.
     */
    private static HashMap<String, String> SQL_STRINGS = new HashMap<String, String>();

    /**
     * Each SQL_ constant is only a lookup key into SQL_STRINGS, not SQL text. The key strings must
     * stay distinct: a duplicate would make two puts overwrite one another and two getters return
     * the same statement.
     */
    public static final String SQL_ALLTASKS = "alltasks";

    /**
     * Key for the variant of the all-tasks query that keeps only rows targeted at '$any', '$all'
     * or this node's name, which is written into the text when the map is built.
     */
    public static final String SQL_ALLTASKSTHISIS = "alltasksthisis";
    public static final String SQL_CREATE = "create";
    public static final String SQL_DELETE = "delete";
    public static final String SQL_DELETE_TASK = "deleteTask";
    public static final String SQL_DELSUB = "deletesubtasks";
    public static final String SQL_DUMP = "dump";
    public static final String SQL_INSERT = "insert";
    public static final String SQL_RUNNING_TASKIDS = "rntaskids";
    /**
     * Key for the statement that releases this node's running tasks at shutdown. Despite the key's
     * wording, it is an UPDATE, not a SELECT ... FOR UPDATE.
     */
    public static final String SQL_RUNNINGTASKS_ONSHUTDOWN_FORUPDATE = "updateRunningTasksOnShutdown";
    public static final String SQL_SELECT_NOOFCHILDTASKS = "selectNoOfChildTasks";
    public static final String SQL_SELECTCHILDSTATE = "selectchildstate";
    public static final String SQL_SELECTFORUPDATE = "selectforupdate";
    /**
     * The QUIESCE1 and QUIESCE2 keys each name one half of a statement, never a whole one. Only
     * the two quiesce getters at the end of the class join the halves, with the quiesce condition
     * between them.
     */
    public static final String SQL_SELECTFORUPDATE_QUIESCE1 = "selectforupdatequiesce1";
    public static final String SQL_SELECTFORUPDATE_QUIESCE2 = "selectforupdatequiesce2";
    public static final String SQL_SELECTMINNEXTRUN = "selectminnextrun";
    public static final String SQL_SELECTMINNEXTRUN_QUIESCE1 = "selectminnextrunquiesce1";
    public static final String SQL_SELECTMINNEXTRUN_QUIESCE2 = "selectminnextrunquiesce2";
    public static final String SQL_SELECTTASK = "selecttask";
    public static final String SQL_TASKIDS = "taskids";

    public static final String SQL_UPDATE = "update";

    public static final String SQL_UPDATE_NON_PINNABLE = "updateNonPinnableProperty";
    public static final String SQL_UPDATE_PINNABLE_NODES = "updatePinnableNodes";

    public static final String SQL_UPDATESTATUS = "updatestatus";
    public static final String SQL_SELECTMININTERVAL = "selectMinInterval";
    public static final String SQL_SELECTINVALIDTASKS = "selectInvalidTasks";
    public static final String SQL_DELETECHILDTASK = "deleteChildTask";

    /**
     * Declared as the ESCAPE character of the LIKE test on INCLUDECLUSTERNODES. In the bound
     * pattern, '%' and '_' act as wildcards unless preceded by '$', and a literal '$' must be
     * written as '$$'. The '$' in the literal TARGET value '$any' is outside any LIKE, so it is
     * not an escape there.
     */
    public static final String LIKE_ESCAPE_CHARACTER = "$";

    /**
     * Shared eligibility filter with three placeholders, in this order: the upper-cased target
     * node name, the time that END_AT must exceed, and the LIKE pattern for INCLUDECLUSTERNODES. A
     * row qualifies if its target is '$any' or matches the name; if it is in state 0, or in state
     * 1 with RUNFROMEND 0 and TASKTYPE not 0; if END_AT is null, 0 or -1 (treated as no end) or
     * lies after the bound time; and if INCLUDECLUSTERNODES is null or matches the pattern.
     * Example: with the time bound to 1000, END_AT -1 and 1001 pass, while 1000 fails.
     */
    private static String SQL_SELECTFORUPDATE_COMMON_SUBQUERY = 
        " (TARGET='$any' OR UPPER(TARGET)=?) AND (STATE = 0" +
        "     OR (STATE = 1 AND RUNFROMEND = 0 AND TASKTYPE <> 0))" +
        "  AND (END_AT IS NULL OR END_AT = 0 OR END_AT = -1" +
        " OR END_AT > ?)" +
        "  AND ((" +
        " INCLUDECLUSTERNODES IS NOT NULL AND INCLUDECLUSTERNODES LIKE ?" +
        " ESCAPE '" + LIKE_ESCAPE_CHARACTER + "')   " +
        "     OR INCLUDECLUSTERNODES IS NULL) ";

    
    /**
     * Selects the eligible rows whose RUN_AT equals the earliest RUN_AT among eligible rows.
     * Because the filter appears twice, it carries six placeholders: the first three feed the
     * inner MIN query and the last three the outer filter. It reads
     * SQL_SELECTFORUPDATE_COMMON_SUBQUERY in its initializer, so it must stay declared after that
     * field.
     */
    private static String SQL_SELECTFORUPDATE_COMMON_QUERY =
        " WHERE RUN_AT=(" +
        "        SELECT MIN(RUN_AT) FROM IS_USER_TASKS WHERE " +
        SQL_SELECTFORUPDATE_COMMON_SUBQUERY +
        " ) AND " +
        SQL_SELECTFORUPDATE_COMMON_SUBQUERY ;

    /**
     * Builds every statement for the given database type into a new map. Branches differ mainly in
     * how the select-for-update and next-run statements are formed and in which quiesce fragments
     * they store. Statements that embed ScheduleDB column lists or the node name capture those
     * values at this moment, so a later change to either needs another call.
     */
    public static void initializeSQLStrings(int databaseType) {

        // A new map is built rather than the old one reused, so keys that the chosen branch does
        // not store come back as null.
        SQL_STRINGS = new HashMap<String, String>();

        // Type 0 has its own branch. Types 1, 3, 5, 6, 7 and 8 share one branch, and types 2 and 4
        // have branches that differ from that shared one only in whitespace. Any other value falls
        // to default and leaves the map empty.
        switch (databaseType) {
            
            // Unlike the other branches, this one stores the next-run statements (whole and
            // quiesce halves), and its select-for-update takes the earliest RUN_AT as a bound
            // parameter. It stores no select-for-update quiesce halves, so the select-for-update
            // quiesce getter has nothing to start from for type 0.
            case 0 :

                // Smallest TIMEINTERVAL over rows whose TASKTYPE is not 2 and whose STATE is not
                // 2. Since it is an aggregate, it yields one row with a null value when no row
                // qualifies.
                SQL_STRINGS.put(SQL_SELECTMININTERVAL, 
                        "SELECT MIN(TIMEINTERVAL) FROM IS_USER_TASKS WHERE TASKTYPE != 2 AND STATE != 2");

                // State-1 rows whose RUNNINGON is null or equals the parameter after upper-casing
                // the column. The bound value must itself be upper case, otherwise no non-null row
                // can match.
                SQL_STRINGS.put(SQL_SELECTINVALIDTASKS, 
                        "SELECT UUID FROM IS_USER_TASKS WHERE STATE= 1 AND (UPPER(RUNNINGON)=? OR RUNNINGON IS NULL)");
                
                // Column and value lists both come from ScheduleDB. They must list the same
                // columns in the same order, or values land in the wrong columns or the counts
                // disagree.
                SQL_STRINGS.put(SQL_INSERT, 
                        "INSERT INTO IS_USER_TASKS (" + ScheduleDB.enumerateColumns() + ") VALUES ("
                        + ScheduleDB.enumerateValues() + ")");
                
                // Binds 28 SET values followed by two WHERE values, 30 placeholders in all. The
                // last two are the task UUID and the LAST_UPDATED value read earlier, so the row
                // is changed only if no other writer has updated LAST_UPDATED since then, or if it
                // is still null. A count of zero updated rows signals that case. Each fragment
                // begins with spaces so that the pieces do not run together when concatenated.
                SQL_STRINGS.put(SQL_UPDATE, "UPDATE IS_USER_TASKS SET" + 
                    "                    DESCRIPTION=? ," + 
                    "                    SERVICE=? ," + 
                    "                    TARGET=? ," + 
                    "                    RUNASUSER=? ," + 
                    "                    RUNFROMEND=? ," + 
                    "                    TASKTYPE=? ," + 
                    "                    STARTTIME=? ," + 
                    "                    ENDTIME=? ," + 
                    "                    TIMEINTERVAL=? ," + 
                    "                    MONTHMASK=? ," + 
                    "                    DAYOFWEEKMASK=? ," + 
                    "                    DAYOFMONTHMASK=? ," + 
                    "                    HOURMASK=? ," + 
                    "                    MINUTEMASK=? ," + 
                    "                    STATE=? ," + 
                    "                    RUNNINGON=? ," + 
                    "                    UUIDREF=? ," + 
                    "                    NEXTRUN=? ," + 
                    "                    LATENESS=? ," + 
                    "                    LATENESSACTION=? ," + 
                    "                    INPUTS=? ," + 
                    "                    INCLUDECLUSTERNODES=? ," + 
                    "                    INTERNALTASK=? ," + 
                    "                    START_AT=? ," + 
                    "                    END_AT=? ," + 
                    "                    RUN_AT=? ," + 
                    "                    LASTERROR=? ," +
                    "                    LAST_UPDATED=?" + 
                    "               WHERE UUID=? AND (LAST_UPDATED=? OR LAST_UPDATED IS NULL)");
                SQL_STRINGS.put(SQL_DELETE_TASK, "DELETE FROM IS_USER_TASKS WHERE UUID=?");
                // Counts the rows whose UUIDREF holds the given UUID, that is, the child rows of a
                // parent task.
                SQL_STRINGS.put(SQL_SELECT_NOOFCHILDTASKS,
                                "SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUIDREF=?");
                // Removes all children of a parent by UUIDREF. The parent row itself is removed by
                // the UUID-based delete above.
                SQL_STRINGS.put(SQL_DELSUB, "DELETE FROM IS_USER_TASKS WHERE UUIDREF=?");
                // Three placeholders: the new state, then the parent UUID twice, so that one call
                // updates the parent and all its children. Rows already in state 3 keep that
                // state.
                SQL_STRINGS.put(SQL_UPDATESTATUS,
                        "UPDATE IS_USER_TASKS SET STATE=? WHERE (UUID=? OR UUIDREF=?) AND STATE <> 3");
                SQL_STRINGS.put(SQL_DUMP, 
                         "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS");
                // Removes every row in state 3, the state that the task and task-listing queries
                // below exclude with STATE <> 3.
                SQL_STRINGS.put(SQL_DELETE, "DELETE FROM IS_USER_TASKS WHERE STATE = 3");
                // Both placeholders receive the same flag. Binding 'Y' twice lists internal tasks
                // only; binding 'N' twice lists rows whose INTERNALTASK is 'N' or null. A null
                // flag therefore counts as not internal. Any other value matches nothing.
                SQL_STRINGS.put(SQL_TASKIDS, "SELECT UUID FROM IS_USER_TASKS" + 
                                " WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                                "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                // Same internal-flag test as the plain ID list, limited to rows in state 1.
                SQL_STRINGS.put(SQL_RUNNING_TASKIDS, "SELECT UUID FROM IS_USER_TASKS WHERE STATE = 1 AND " +
                                "(('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                                "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                // Full rows of every task not in state 3, filtered by the same twice-bound 'Y'/'N'
                // flag.
                SQL_STRINGS.put(SQL_ALLTASKS, "SELECT " + ScheduleDB.enumerateColumns() + 
                                " FROM IS_USER_TASKS WHERE STATE <> 3 AND " +
                                "(('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                                "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");
                
                // The node name is concatenated into the text inside single quotes instead of
                // being bound, so the stored statement only ever matches the name in effect when
                // the map was built. TARGET is compared here without UPPER, unlike the eligibility
                // filter.
                SQL_STRINGS.put(SQL_ALLTASKSTHISIS, "SELECT " + ScheduleDB.enumerateColumns() + 
                        " FROM IS_USER_TASKS WHERE STATE <> 3 AND (TARGET = '$any' OR TARGET = '$all' OR " + 
                        "TARGET = '" + ScheduleManager.safeGetNodeName() + "') AND " +
                        "(('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                        "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");
               
                // One full row by UUID. A task in state 3 is treated as absent and yields no row.
                SQL_STRINGS.put(SQL_SELECTTASK, "SELECT " + ScheduleDB.enumerateColumns() + 
                        " FROM IS_USER_TASKS WHERE UUID=? AND STATE <> 3");
                
                // Earliest RUN_AT among eligible rows, with the filter's three placeholders. Like
                // any MIN, it returns one row holding null when nothing qualifies.
                SQL_STRINGS.put(SQL_SELECTMINNEXTRUN, 
                        "SELECT MIN(RUN_AT)" + 
                        "  FROM IS_USER_TASKS" + 
                        "  WHERE " + SQL_SELECTFORUPDATE_COMMON_SUBQUERY);

                // First half of the quiesce next-run query. It ends at WHERE so that the quiesce
                // condition can follow directly.
                SQL_STRINGS.put(SQL_SELECTMINNEXTRUN_QUIESCE1, 
                        "SELECT MIN(RUN_AT)" + 
                        "     FROM IS_USER_TASKS " + 
                        " WHERE ");
                // Second half, which is the bare eligibility filter. It starts with a space and an
                // opening parenthesis, so whatever text precedes it must already end in a
                // connective or be empty.
                SQL_STRINGS.put(SQL_SELECTMINNEXTRUN_QUIESCE2, 
                        SQL_SELECTFORUPDATE_COMMON_SUBQUERY );

                // Four placeholders: the RUN_AT value (typically the result of the next-run
                // query), then the filter's three. Finding the earliest time and fetching its rows
                // are two separate statements here, whereas the other branches do both in one
                // nested query.
                SQL_STRINGS.put(SQL_SELECTFORUPDATE, 
                        "SELECT " + ScheduleDB.enumerateColumns() +
                        " FROM IS_USER_TASKS " +
                        " WHERE RUN_AT= ? AND " + SQL_SELECTFORUPDATE_COMMON_SUBQUERY);

                // Returns only target, state and run time for each child of a parent UUID.
                SQL_STRINGS.put(SQL_SELECTCHILDSTATE, "SELECT TARGET, STATE, RUN_AT FROM IS_USER_TASKS WHERE UUIDREF=?");

                // Returns this node's state-1 rows with RUNFROMEND 1 to state 0 and clears
                // RUNNINGON. The bound node name must be upper case to match UPPER(RUNNINGON).
                // Rows with RUNFROMEND 0 stay untouched.
                SQL_STRINGS.put(SQL_RUNNINGTASKS_ONSHUTDOWN_FORUPDATE,
                        "UPDATE IS_USER_TASKS SET STATE=0, RUNNINGON=NULL WHERE STATE=1 AND UPPER(RUNNINGON) = ? AND RUNFROMEND=1");
                
                // A null INCLUDECLUSTERNODES satisfies the eligibility filter on every node, so
                // clearing it makes the task eligible on any node.
                SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE, 
                        "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = NULL WHERE UUID=?");
                
                // Two placeholders, the new node list first and the UUID second, the reverse of
                // what the key order might suggest.
                SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES, 
                        "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = ? WHERE UUID=?");
                
                // Deletes the single child of a parent that has a given target, binding parent
                // UUID then target.
                SQL_STRINGS.put(SQL_DELETECHILDTASK, 
                        "DELETE FROM IS_USER_TASKS WHERE UUIDREF=? AND TARGET=?");
                break;
            // This branch stores no next-run statements under either key, so the next-run getter
            // returns null for these types. Its select-for-update is the nested earliest-RUN_AT
            // query built from the shared fragment.
            case 1 :
            case 3 :
            case 5 :
            case 6 :
            case 7 :
            case 8 :

                SQL_STRINGS.put(SQL_SELECTMININTERVAL, 
                        "SELECT MIN(TIMEINTERVAL) FROM IS_USER_TASKS WHERE TASKTYPE != 2 AND STATE != 2");

                SQL_STRINGS.put(SQL_SELECTINVALIDTASKS, 
                        "SELECT UUID FROM IS_USER_TASKS WHERE STATE= 1 AND (UPPER(RUNNINGON)=? OR RUNNINGON IS NULL)");
                
                SQL_STRINGS.put(SQL_INSERT, 
                                "INSERT INTO IS_USER_TASKS (" + ScheduleDB.enumerateColumns() + ") VALUES ("
                                + ScheduleDB.enumerateValues() + ")");
                SQL_STRINGS.put(SQL_UPDATE, "UPDATE IS_USER_TASKS SET" + 
                    "                    DESCRIPTION=? ," + 
                    "                    SERVICE=? ," + 
                    "                    TARGET=? ," + 
                    "                    RUNASUSER=? ," + 
                    "                    RUNFROMEND=? ," + 
                    "                    TASKTYPE=? ," + 
                    "                    STARTTIME=? ," + 
                    "                    ENDTIME=? ," + 
                    "                    TIMEINTERVAL=? ," + 
                    "                    MONTHMASK=? ," + 
                    "                    DAYOFWEEKMASK=? ," + 
                    "                    DAYOFMONTHMASK=? ," + 
                    "                    HOURMASK=? ," + 
                    "                    MINUTEMASK=? ," + 
                    "                    STATE=? ," + 
                    "                    RUNNINGON=? ," + 
                    "                    UUIDREF=? ," + 
                    "                    NEXTRUN=? ," + 
                    "                    LATENESS=? ," + 
                    "                    LATENESSACTION=? ," + 
                    "                    INPUTS=? ," + 
                    "                    INCLUDECLUSTERNODES=? ," + 
                    "                    INTERNALTASK=? ," + 
                    "                    START_AT=? ," + 
                    "                    END_AT=? ," + 
                    "                    RUN_AT=? ," + 
                    "                    LASTERROR=? ," +
                    "                    LAST_UPDATED=?" + 
                    "               WHERE UUID=? AND (LAST_UPDATED=? OR LAST_UPDATED IS NULL)");
                
                SQL_STRINGS.put(SQL_DELETE_TASK, "DELETE FROM IS_USER_TASKS WHERE UUID=?");
                SQL_STRINGS.put(SQL_SELECT_NOOFCHILDTASKS,
                                "SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUIDREF=?");
                SQL_STRINGS.put(SQL_DELSUB, "DELETE FROM IS_USER_TASKS WHERE UUIDREF=?");
                SQL_STRINGS.put(SQL_UPDATESTATUS,
                        "UPDATE IS_USER_TASKS SET STATE=? WHERE (UUID=? OR UUIDREF=?) AND STATE <> 3");
                SQL_STRINGS.put(SQL_DUMP, 
                         "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS");
                SQL_STRINGS.put(SQL_DELETE, "DELETE FROM IS_USER_TASKS WHERE STATE = 3");
                SQL_STRINGS.put(SQL_TASKIDS, "SELECT UUID FROM IS_USER_TASKS" + 
                                " WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                                "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_RUNNING_TASKIDS, "SELECT UUID FROM IS_USER_TASKS WHERE STATE = 1 AND " +
                                "(('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                                "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_ALLTASKS, "SELECT " + ScheduleDB.enumerateColumns() + 
                                " FROM IS_USER_TASKS WHERE STATE <> 3 AND " +
                                "(('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                                "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");
                
                SQL_STRINGS.put(SQL_ALLTASKSTHISIS, "SELECT " + ScheduleDB.enumerateColumns() + 
                        " FROM IS_USER_TASKS WHERE STATE <> 3 AND (TARGET = '$any' OR TARGET = '$all' OR " + 
                        "TARGET = '" + ScheduleManager.safeGetNodeName() + "') AND " +
                        "(('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                        "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");
               
                SQL_STRINGS.put(SQL_SELECTTASK, "SELECT " + ScheduleDB.enumerateColumns() + 
                        " FROM IS_USER_TASKS WHERE UUID=? AND STATE <> 3");
                
                SQL_STRINGS.put(SQL_SELECTCHILDSTATE, "SELECT TARGET, STATE, RUN_AT FROM IS_USER_TASKS WHERE UUIDREF=?");

                SQL_STRINGS.put(SQL_RUNNINGTASKS_ONSHUTDOWN_FORUPDATE,
                        "UPDATE IS_USER_TASKS SET STATE=0, RUNNINGON=NULL WHERE STATE=1 AND UPPER(RUNNINGON) = ? AND RUNFROMEND=1");
                
                // This half leaves the subquery's parenthesis open and ends at WHERE. The quiesce
                // condition is written into the inner MIN query only, while the outer filter comes
                // from the second half.
                SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE1, 
                        "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS  WHERE RUN_AT=("  + 
                        "    SELECT MIN(RUN_AT)" +
                                "      FROM IS_USER_TASKS" +
                                "      WHERE " );
                // Closes the inner query and repeats the filter for the outer rows, giving the
                // same six-placeholder layout as the non-quiesce query, plus whatever placeholders
                // the inserted condition carries.
                SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE2, 
                                SQL_SELECTFORUPDATE_COMMON_SUBQUERY + " ) AND " + SQL_SELECTFORUPDATE_COMMON_SUBQUERY );
                // Six placeholders: target, end time and node pattern for the inner MIN query,
                // then the same three again for the outer filter.
                SQL_STRINGS.put(SQL_SELECTFORUPDATE, 
                                "SELECT " + ScheduleDB.enumerateColumns() +
                                " FROM IS_USER_TASKS " + 
                                SQL_SELECTFORUPDATE_COMMON_QUERY);
                SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE, 
                        "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = NULL WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES, 
                        "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = ? WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_DELETECHILDTASK, 
                        "DELETE FROM IS_USER_TASKS WHERE UUIDREF=? AND TARGET=?");
                break;
            // Stores the same keys with the same SQL as the shared branch above. Only the spacing
            // of a few fragments differs.
            case 2 :

                SQL_STRINGS.put(SQL_SELECTMININTERVAL, 
                        "SELECT MIN(TIMEINTERVAL) FROM IS_USER_TASKS WHERE TASKTYPE != 2 AND STATE != 2");

                SQL_STRINGS.put(SQL_SELECTINVALIDTASKS, 
                        "SELECT UUID FROM IS_USER_TASKS WHERE STATE= 1 AND (UPPER(RUNNINGON)=? OR RUNNINGON IS NULL)");
                
                SQL_STRINGS.put(SQL_INSERT, 
                        "INSERT INTO IS_USER_TASKS (" + ScheduleDB.enumerateColumns() + ") VALUES ("
                        + ScheduleDB.enumerateValues() + ")");
                
                // Same 30-placeholder optimistic update as in the other branches. Only the spacing
                // around RUN_AT and LASTERROR differs, which does not change the statement.
                SQL_STRINGS.put(SQL_UPDATE, "UPDATE IS_USER_TASKS SET" + 
                    "                    DESCRIPTION=? ," + 
                    "                    SERVICE=? ," + 
                    "                    TARGET=? ," + 
                    "                    RUNASUSER=? ," + 
                    "                    RUNFROMEND=? ," + 
                    "                    TASKTYPE=? ," + 
                    "                    STARTTIME=? ," + 
                    "                    ENDTIME=? ," + 
                    "                    TIMEINTERVAL=? ," + 
                    "                    MONTHMASK=? ," + 
                    "                    DAYOFWEEKMASK=? ," + 
                    "                    DAYOFMONTHMASK=? ," + 
                    "                    HOURMASK=? ," + 
                    "                    MINUTEMASK=? ," + 
                    "                    STATE=? ," + 
                    "                    RUNNINGON=? ," + 
                    "                    UUIDREF=? ," + 
                    "                    NEXTRUN=? ," + 
                    "                    LATENESS=? ," + 
                    "                    LATENESSACTION=? ," + 
                    "                    INPUTS=? ," + 
                    "                    INCLUDECLUSTERNODES=? ," + 
                    "                    INTERNALTASK=? ," + 
                    "                    START_AT=? ," + 
                    "                    END_AT=? ," + 
                    "                    RUN_AT=?," + 
                    "                      LASTERROR=? ," +
                    "                    LAST_UPDATED=?" + 
                    "               WHERE UUID=? AND (LAST_UPDATED=? OR LAST_UPDATED IS NULL)");
                SQL_STRINGS.put(SQL_DELETE_TASK, "DELETE FROM IS_USER_TASKS WHERE UUID=?");
                SQL_STRINGS.put(SQL_SELECT_NOOFCHILDTASKS,
                                "SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUIDREF=?");
                SQL_STRINGS.put(SQL_DELSUB, "DELETE FROM IS_USER_TASKS WHERE UUIDREF=?");
                SQL_STRINGS.put(SQL_UPDATESTATUS,
                        "UPDATE IS_USER_TASKS SET STATE=? WHERE (UUID=? OR UUIDREF=?) AND STATE <> 3");
                SQL_STRINGS.put(SQL_DUMP, 
                         "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS");
                SQL_STRINGS.put(SQL_DELETE, "DELETE FROM IS_USER_TASKS WHERE STATE = 3");
                SQL_STRINGS.put(SQL_TASKIDS, "SELECT UUID FROM IS_USER_TASKS" + 
                                " WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                                "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_RUNNING_TASKIDS, "SELECT UUID FROM IS_USER_TASKS WHERE STATE = 1 AND " +
                                "(('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                                "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_ALLTASKS, "SELECT " + ScheduleDB.enumerateColumns() + 
                                " FROM IS_USER_TASKS WHERE STATE <> 3 AND " +
                                "(('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                                "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");
                
                SQL_STRINGS.put(SQL_ALLTASKSTHISIS, "SELECT " + ScheduleDB.enumerateColumns() + 
                        " FROM IS_USER_TASKS WHERE STATE <> 3 AND (TARGET = '$any' OR TARGET = '$all' OR " + 
                        "TARGET = '" + ScheduleManager.safeGetNodeName() + "') AND " +
                        "(('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                        "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");
               
                SQL_STRINGS.put(SQL_SELECTTASK, "SELECT " + ScheduleDB.enumerateColumns() + 
                        " FROM IS_USER_TASKS WHERE UUID=? AND STATE <> 3");

                // Same open-parenthesis first half as the shared branch, differing only in spaces
                // before the inner SELECT.
                SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE1, 
                        "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS      WHERE RUN_AT=(" + 
                        "SELECT MIN(RUN_AT)" +
                                "      FROM IS_USER_TASKS" +
                                "      WHERE " );
                SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE2, 
                                SQL_SELECTFORUPDATE_COMMON_SUBQUERY + " ) AND " + SQL_SELECTFORUPDATE_COMMON_SUBQUERY );
                SQL_STRINGS.put(SQL_SELECTFORUPDATE, 
                                "SELECT " + ScheduleDB.enumerateColumns() +
                                " FROM IS_USER_TASKS " + 
                                SQL_SELECTFORUPDATE_COMMON_QUERY);

                SQL_STRINGS.put(SQL_SELECTCHILDSTATE, "SELECT TARGET, STATE, RUN_AT FROM IS_USER_TASKS WHERE UUIDREF=?");

                SQL_STRINGS.put(SQL_RUNNINGTASKS_ONSHUTDOWN_FORUPDATE,
                        "UPDATE IS_USER_TASKS SET STATE=0, RUNNINGON=NULL WHERE STATE=1 AND UPPER(RUNNINGON) = ? AND RUNFROMEND=1");
                
                SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE, 
                        "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = NULL WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES, 
                        "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = ? WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_DELETECHILDTASK, 
                        "DELETE FROM IS_USER_TASKS WHERE UUIDREF=? AND TARGET=?");
                break;
            // Identical in content to the shared branch for types 1, 3 and 5 to 8, apart from
            // spacing inside the first select-for-update quiesce half.
            case 4 :

                SQL_STRINGS.put(SQL_SELECTMININTERVAL, 
                        "SELECT MIN(TIMEINTERVAL) FROM IS_USER_TASKS WHERE TASKTYPE != 2 AND STATE != 2");

                SQL_STRINGS.put(SQL_SELECTINVALIDTASKS, 
                        "SELECT UUID FROM IS_USER_TASKS WHERE STATE= 1 AND (UPPER(RUNNINGON)=? OR RUNNINGON IS NULL)");
                
                SQL_STRINGS.put(SQL_INSERT, 
                        "INSERT INTO IS_USER_TASKS (" + ScheduleDB.enumerateColumns() + ") VALUES ("
                        + ScheduleDB.enumerateValues() + ")");
                
                SQL_STRINGS.put(SQL_UPDATE, "UPDATE IS_USER_TASKS SET" + 
                    "                    DESCRIPTION=? ," + 
                    "                    SERVICE=? ," + 
                    "                    TARGET=? ," + 
                    "                    RUNASUSER=? ," + 
                    "                    RUNFROMEND=? ," + 
                    "                    TASKTYPE=? ," + 
                    "                    STARTTIME=? ," + 
                    "                    ENDTIME=? ," + 
                    "                    TIMEINTERVAL=? ," + 
                    "                    MONTHMASK=? ," + 
                    "                    DAYOFWEEKMASK=? ," + 
                    "                    DAYOFMONTHMASK=? ," + 
                    "                    HOURMASK=? ," + 
                    "                    MINUTEMASK=? ," + 
                    "                    STATE=? ," + 
                    "                    RUNNINGON=? ," + 
                    "                    UUIDREF=? ," + 
                    "                    NEXTRUN=? ," + 
                    "                    LATENESS=? ," + 
                    "                    LATENESSACTION=? ," + 
                    "                    INPUTS=? ," + 
                    "                    INCLUDECLUSTERNODES=? ," + 
                    "                    INTERNALTASK=? ," + 
                    "                    START_AT=? ," + 
                    "                    END_AT=? ," + 
                    "                    RUN_AT=? ," + 
                    "                    LASTERROR=? ," +
                    "                    LAST_UPDATED=?" + 
                    "               WHERE UUID=? AND (LAST_UPDATED=? OR LAST_UPDATED IS NULL)");
                SQL_STRINGS.put(SQL_DELETE_TASK, "DELETE FROM IS_USER_TASKS WHERE UUID=?");
                SQL_STRINGS.put(SQL_SELECT_NOOFCHILDTASKS,
                                "SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUIDREF=?");
                SQL_STRINGS.put(SQL_DELSUB, "DELETE FROM IS_USER_TASKS WHERE UUIDREF=?");
                SQL_STRINGS.put(SQL_UPDATESTATUS,
                        "UPDATE IS_USER_TASKS SET STATE=? WHERE (UUID=? OR UUIDREF=?) AND STATE <> 3");
                SQL_STRINGS.put(SQL_DUMP, 
                         "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS");
                SQL_STRINGS.put(SQL_DELETE, "DELETE FROM IS_USER_TASKS WHERE STATE = 3");
                SQL_STRINGS.put(SQL_TASKIDS, "SELECT UUID FROM IS_USER_TASKS" + 
                                " WHERE (('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                                "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_RUNNING_TASKIDS, "SELECT UUID FROM IS_USER_TASKS WHERE STATE = 1 AND " +
                                "(('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                                "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");

                SQL_STRINGS.put(SQL_ALLTASKS, "SELECT " + ScheduleDB.enumerateColumns() + 
                                " FROM IS_USER_TASKS WHERE STATE <> 3 AND " +
                                "(('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                                "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");
                
                SQL_STRINGS.put(SQL_ALLTASKSTHISIS, "SELECT " + ScheduleDB.enumerateColumns() + 
                        " FROM IS_USER_TASKS WHERE STATE <> 3 AND (TARGET = '$any' OR TARGET = '$all' OR " + 
                        "TARGET = '" + ScheduleManager.safeGetNodeName() + "') AND " +
                        "(('Y' = ? AND (INTERNALTASK IS NOT NULL AND INTERNALTASK = 'Y')) OR " +
                        "('N' = ? AND (INTERNALTASK IS NULL OR INTERNALTASK = 'N')))");
               
                SQL_STRINGS.put(SQL_SELECTTASK, "SELECT " + ScheduleDB.enumerateColumns() + 
                        " FROM IS_USER_TASKS WHERE UUID=? AND STATE <> 3");

                // As in the other non-zero branches, the condition inserted after this half
                // applies only inside the MIN subquery.
                SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE1, 
                        "SELECT " + ScheduleDB.enumerateColumns() + " FROM IS_USER_TASKS WHERE RUN_AT=(" + 
                        "        SELECT MIN(RUN_AT)" +
                                "      FROM IS_USER_TASKS" +
                                "      WHERE " );
                SQL_STRINGS.put(SQL_SELECTFORUPDATE_QUIESCE2, 
                                SQL_SELECTFORUPDATE_COMMON_SUBQUERY + " ) AND " + SQL_SELECTFORUPDATE_COMMON_SUBQUERY );
                SQL_STRINGS.put(SQL_SELECTFORUPDATE, 
                                "SELECT " + ScheduleDB.enumerateColumns() +
                                " FROM IS_USER_TASKS " + 
                                SQL_SELECTFORUPDATE_COMMON_QUERY);

                SQL_STRINGS.put(SQL_SELECTCHILDSTATE, "SELECT TARGET, STATE, RUN_AT FROM IS_USER_TASKS WHERE UUIDREF=?");

                SQL_STRINGS.put(SQL_RUNNINGTASKS_ONSHUTDOWN_FORUPDATE,
                        "UPDATE IS_USER_TASKS SET STATE=0, RUNNINGON=NULL WHERE STATE=1 AND UPPER(RUNNINGON) = ? AND RUNFROMEND=1");
                
                SQL_STRINGS.put(SQL_UPDATE_NON_PINNABLE, 
                        "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = NULL WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_UPDATE_PINNABLE_NODES, 
                        "  UPDATE IS_USER_TASKS SET INCLUDECLUSTERNODES = ? WHERE UUID=?");
                
                SQL_STRINGS.put(SQL_DELETECHILDTASK, 
                        "DELETE FROM IS_USER_TASKS WHERE UUIDREF=? AND TARGET=?");
                break;
            // An unknown type leaves the freshly created map empty, so every getter then returns
            // null and the quiesce getters fail when building their StringBuffer.
            default :
                
                break;
        }

    }

    /**
     * Each plain getter reads the statement stored under its key by the last initializeSQLStrings
     * call, returning null if that call stored nothing for the key.
     */
    public static final String selectMinIntervalString() {
        return (SQL_STRINGS.get(SQL_SELECTMININTERVAL));
    }

    public static final String selectInvalidTasksString() {
        return (SQL_STRINGS.get(SQL_SELECTINVALIDTASKS));
    }
    
    public static final String insertString() {
        return (SQL_STRINGS.get(SQL_INSERT));
    }

    public static final String updateString() {
        return (SQL_STRINGS.get(SQL_UPDATE));
    }

    public static final String deleteTaskString() {
        return (SQL_STRINGS.get(SQL_DELETE_TASK));
    }

    public static final String CountNoOfChildTasksString() {
        return (SQL_STRINGS.get(SQL_SELECT_NOOFCHILDTASKS));
    }

    public static final String deletesubtasksString() {
        return (SQL_STRINGS.get(SQL_DELSUB));
    }

    public static final String updatestatusString() {
        return (SQL_STRINGS.get(SQL_UPDATESTATUS));
    }

    public static final String dumpString() {
        return (SQL_STRINGS.get(SQL_DUMP));
    }

    public static final String deleteDeletedString() {
        return (SQL_STRINGS.get(SQL_DELETE));
    }

    /**
     * Chooses between the running-only ID list and the full ID list. Both take the same
     * twice-bound 'Y'/'N' flag, so callers bind them the same way.
     */
    public static final String taskidsString(boolean running) {
        return running ? (SQL_STRINGS.get(SQL_RUNNING_TASKIDS)) : (SQL_STRINGS.get(SQL_TASKIDS));
    }

    public static final String alltasksString() {
        return (SQL_STRINGS.get(SQL_ALLTASKS));
    }

    /**
     * The returned text already contains the node name that was current when the map was built.
     */
    public static final String alltasksThisISString() {
        return (SQL_STRINGS.get(SQL_ALLTASKSTHISIS));
    }

    public static final String selecttaskString() {
        return (SQL_STRINGS.get(SQL_SELECTTASK));
    }

    /**
     * Only database type 0 stores this key. For every other type it returns null.
     */
    public static final String selectminnextrunString() {
        return (SQL_STRINGS.get(SQL_SELECTMINNEXTRUN));
    }

    /**
     * Placeholder layout depends on the type used at initialization: four (RUN_AT first) for type
     * 0, six for the nested query in every other branch.
     */
    public static final String selectforupdateString() {
        return (SQL_STRINGS.get(SQL_SELECTFORUPDATE));
    }

    /**
     * Its single placeholder is the upper-cased node name whose tasks are released.
     */
    public static final String updateRunningTasksOnShutdownString() {
        return (SQL_STRINGS.get(SQL_RUNNINGTASKS_ONSHUTDOWN_FORUPDATE));
    }
    
    public static final String selectChildState() {
        return (SQL_STRINGS.get(SQL_SELECTCHILDSTATE));
    }

    /**
     * Takes only the task UUID. Clearing the node list makes the eligibility filter accept the
     * task on every node.
     */
    public static final String unPinString() {
        return SQL_STRINGS.get(SQL_UPDATE_NON_PINNABLE);
    }
    
    public static final String updatePinnableNodesString() {
        return SQL_STRINGS.get(SQL_UPDATE_PINNABLE_NODES);
    }

    public static final String deleteChildTask() {
        return SQL_STRINGS.get(SQL_DELETECHILDTASK);
    }

    // The quiesce-mode condition is placed between the two stored query fragments.
    public static final String selectminnextrunQuiesceString() {
        // Only the type 0 branch stores the next-run halves. For any other type, get returns null,
        // and the StringBuffer constructor then throws NullPointerException.
        StringBuffer query = new StringBuffer(SQL_STRINGS.get(SQL_SELECTMINNEXTRUN_QUIESCE1));
        // The handler's condition is read on every call, so a change in quiesce mode takes effect
        // without rebuilding the map. It is followed directly by the filter's opening parenthesis,
        // so it must be empty or end with a connective such as AND.
        query.append(ScheduleManager.getSchedulerQuiesceHandler().getUpdateTaskQueryQuiesceMode());
        // The closing half adds the filter's three placeholders after any the quiesce condition
        // introduces, so bind indexes shift by the condition's own placeholder count.
        query.append(SQL_STRINGS.get(SQL_SELECTMINNEXTRUN_QUIESCE2));
        return query.toString();
    }

    public static final String selectforupdateQuiesceString() {
        // The halves exist only for non-zero database types. For type 0 this get returns null and
        // the constructor throws NullPointerException.
        StringBuffer query = new StringBuffer(SQL_STRINGS.get(SQL_SELECTFORUPDATE_QUIESCE1));
        // The condition lands inside the MIN subquery, directly before the repeated filter. It
        // therefore narrows which RUN_AT is chosen, not the outer rows.
        query.append(ScheduleManager.getSchedulerQuiesceHandler().getUpdateTaskQueryQuiesceMode());
        // Supplies the rest of the inner filter, the closing parenthesis and the outer filter, so
        // the six filter placeholders follow any placeholders in the quiesce condition.
        query.append(SQL_STRINGS.get(SQL_SELECTFORUPDATE_QUIESCE2));
        return query.toString();
    }

}
