/*
 * Converts scheduled tasks between the ScheduledTask model and the Values maps used for display
 * and input. It also formats lateness, bit masks and long messages. task2values flattens a task
 * into display strings, and shows each schedule mask both as a number and as a comma-separated
 * list of names. values2task goes the other way, building a complex mask schedule, a repeating
 * interval or a one-time run from the input fields. Month and weekday names come from the current
 * session's locale, or the JVM default when there is none, so the text output depends on the
 * calling session.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class ScheduleUtil {
    /**
     * Milliseconds per minute; lateness is stored in milliseconds and shown in minutes.
     */
    private static final long latenessFactor = 60 * 1000;

    /**
     * <p>Converts internal long lateness value to minutes.</p>
     *
     * @param lateness - internal long lateness value
     * @return the minutes as string
     */
    public static String l2display(long lateness){
        // Integer division drops partial minutes, so 150000 ms gives "2".
        return Long.toString(lateness / latenessFactor);
    }

    /**
     * <p>Converts minutes to internal long lateness value</p>
     *
     * @param minutes lateness
     * @return the internal long lateness value
     */
    public static long l2lateness(long minutes){
        // For example, 5 minutes gives 300000; long multiplication wraps silently for minutes
        // above Long.MAX_VALUE / 60000.
        return (minutes * latenessFactor);
    }

    /**
     * Converts a ScheduledTask to a Values object holding its fields in
     * display form.
     *
     * @param task the task, may be null
     * @return the Values for the task
     */
    public static final Values task2values(ScheduledTask task) {
        Object[][] o = null;
        boolean neverRun = false;

        if (task != null) {
            String[] months = getMonths();
            String[] days = getDays();
            String[] daysOfMonth = getDaysOfMonth();
            // Milliseconds until the next run; negative when the run time has already passed, and
            // clamped to 0 when stored below.
            long msDelta = task.getNextRun() - System.currentTimeMillis();
            // A running doNotOverlap task is forced to -1 so it is reported as 0 whatever its
            // stored next run is.
            if (task.getState() == ScheduledTask.STATE_RUNNING && task.getRunFromEnd()) {
                msDelta = -1;
            }

            // Suspended tasks get an extra neverRun key, which is added after the Values is built.
            neverRun = (task.getState() == ScheduledTask.STATE_SUSPENDED);

            IData inputs = task.getInputs();
            String qName = null;
            // Only the first "queue" entry of the task inputs is read; with no inputs or no such
            // key, qName stays null.
            if (inputs != null) {
                IDataCursor cursor = inputs.getCursor();
                if (cursor.first("queue")) {
                    qName = (String) cursor.getValue();
                }
            }

            // Each row is a key and its value. "name" and "service" both hold the service, and
            // "custom" and "inputs" hold the same IData object. The *MaskAlt rows render masks as
            // text, where bit 0 means minute or hour 0, day 1, the first month or Sunday.
            o = new Object[][]{
                    {"type", stringType(task.getType())},
                    {"name", task.getService()},
                    {"description", task.getDescription()},
                    {"service", task.getService()},
                    {"target", task.getTarget()},
                    {"lateness", l2display(task.getLateness())},
                    {"latenessAction", Integer.toString(task.getLatenessAction())},
                    {"nextRun",     Long.toString(task.getNextRun())},
                    {"msDelta", Long.toString((msDelta < 0) ? 0 : msDelta)},
                    {"interval", Long.toString(task.getInterval())},
                    {"oid", task.getUUID()},
                    {"parentID", task.getUUIDRef()},
                    {"custom", task.getInputs()},
                    {"inputs", task.getInputs()},
                    {"execState", stringState(task.getState())},
                    {"schedState", task.isExpired() ? "expired" : "unexpired"},
                    {"doNotOverlap", new Boolean(task.getRunFromEnd()).toString()},
                    {"target", task.getTarget()},
                    {"host", task.getRunningOn()},
                    {"startDate", Long.toString(task.getStart())},
                    {"endDate", Long.toString(task.getEnd())},
                    {"minuteMask", Long.toString(task.getMinuteMask())},
                    {"hourMask", Long.toString(task.getHourMask())},
                    {"dayOfMonthMask", Long.toString(task.getDayMask())},
                    {"monthMask", Long.toString(task.getMonthMask())},
                    {"dayOfWeekMask", Long.toString(task.getWeekDayMask())},
                    {"minuteMaskAlt", generateMaskText(0, 60, task.getMinuteMask(), null)},
                    {"hourMaskAlt", generateMaskText(0, 24, task.getHourMask(), null)},
                    {"dayOfMonthMaskAlt", generateMaskText(0, 31, task.getDayMask(), daysOfMonth)},
                    {"monthMaskAlt", generateMaskText(0, 12, task.getMonthMask(), months)},
                    {"dayOfWeekMaskAlt", generateMaskText(0, 7, task.getWeekDayMask(), days)},
                    {"runAsUser", task.getUser()},
                    {"lastError", task.getLastError()},
                    {"qName", qName},
                    {"lastStackTrace", task.getLastStackTrace()},
                    {"$pinnedNodes", task.getPinnedNodes()},
                    {"$pinnable", task.isPinnable() ? "true":null},
                    {"$internalTask", task.isInternalTask() ? "true":null},
            };
        } else {
            // A null task yields the same keys with null values, except lateness and
            // latenessAction, which hold Integer 0 rather than strings.
            o = new Object[][]{
                    {"type", null},
                    {"name", null},
                    {"description", null},
                    {"service", null},
                    {"target", null},
                    {"lateness", 0},
                    {"latenessAction", 0},
                    {"nextRun", null},
                    {"msDelta", null},
                    {"interval", null},
                    {"oid", null},
                    {"parentID", null},
                    {"custom", null},
                    {"inputs", null},
                    {"execState", null},
                    {"schedState", null},
                    {"doNotOverlap", null},
                    {"target", null},
                    {"host", null},
                    {"startDate", null},
                    {"endDate", null},
                    {"minuteMask", null},
                    {"hourMask", null},
                    {"dayOfMonthMask", null},
                    {"monthMask", null},
                    {"dayOfWeekMask", null},
                    {"minuteMaskAlt", null},
                    {"hourMaskAlt", null},
                    {"dayOfMonthMaskAlt", null},
                    {"monthMaskAlt", null},
                    {"dayOfWeekMaskAlt", null},
                    {"runAsUser", null},
                    {"lastError", null},
                    {"qName", null},
                    {"lastStackTrace", null},
                    {"$pinnedNodes", null},
                    {"$pinnable", null},
                    {"$internalTask", null},
            };
        }
        Values ret = new Values(o);

        if (neverRun) {
            ret.put("neverRun", "true");
        }
        return ret;
    }

    /**
     * Maps the task type constant to its display word; simple interval tasks show as "repeat", and
     * any unrecognized value shows as "unknown".
     */
    private static String stringType(int type) {
        switch (type) {
            case ScheduledTask.TYPE_COMPLEX:
                return "complex";
            case ScheduledTask.TYPE_SIMPLE:
                return "repeat";
            case ScheduledTask.TYPE_ONETIME:
                return "once";
            default:
                return "unknown";
        }
    }

    /**
     * Maps the execution state constant to lowercase text, with "unknown" for any other value.
     */
    private static String stringState(int state) {
        switch (state) {
            case ScheduledTask.STATE_READY:
                return "ready";
            case ScheduledTask.STATE_RUNNING:
                return "running";
            case ScheduledTask.STATE_SUSPENDED:
                return "suspended";
            case ScheduledTask.STATE_DELETED:
                return "deleted";
            default:
                return "unknown";
        }
    }

    /**
     * Generate a mask string
     *
     * @param startIndex the starting index of the masked value (zero-based)
     * @param maskLength the number of elements to evaluate
     * @param mask the current value of the mask field
     * @param bitNames the string values for the bits in the mask
     * @return a text value of the mask elements that are present in mask parameter.
     */
    public static String generateMaskText(int startIndex, int maskLength, long mask, String[] bitNames) {
        // Starts as null, so a mask with no set bits in range returns null rather than an empty
        // string.
        String text = null;
        for (int i = 0; i < maskLength; i++) {
            // Names are indexed by the loop position i, while the numeric fallback and the tested
            // bit both add startIndex.
            String name = (bitNames == null) ? Integer.toString(startIndex + i) : bitNames[i];
            // 1L keeps the shift in long arithmetic, so bits above 31, which the 60-minute mask
            // needs, are tested correctly.
            long mbit = (1L << (i + startIndex));
            // For example, startIndex 0, maskLength 60, mask 10 (bits 1 and 3) and no names gives
            // "1, 3".
            if ((mask & mbit) == mbit) {
                if (null == text) text = "";
                if (text.length() > 0) text += ", ";
                text += name;
            }
        }
        return text;
    }

    /**
     * Returns the twelve month names for the session locale, or the JVM default locale when there
     * is no session or the session has no locale.
     */
    public static final String[] getMonths() {
        Locale locale = null;
        Session ssn = InvokeState.getCurrentSession();
        if (ssn != null) {
            locale = ssn.getLocale();
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        String[] months = new String[12];
        // DateFormatSymbols.getMonths has a thirteenth entry for calendars with a thirteenth
        // month; only the first twelve are kept, so index i matches month bit i.
        System.arraycopy(dfs.getMonths(), 0, months, 0, months.length);
        return months;
    }

    /**
     * Names for day-of-month bits: index 0 is "1" through index 30 is "31".
     */
    public static final String[] getDaysOfMonth() {
        String[] days = new String[31];
        for (int i = 0; i < days.length; i++) {
            days[i] = Integer.toString(i + 1);
        }
        return days;
    }

    /**
     * Returns the seven weekday names, choosing the locale the same way as getMonths.
     */
    public static final String[] getDays() {
        Locale locale = null;
        Session ssn = InvokeState.getCurrentSession();
        if (ssn != null) {
            locale = ssn.getLocale();
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        String[] days = new String[7];
        // getWeekdays is indexed by Calendar day constants starting at 1, with an unused slot 0.
        // Copying from 1 puts Sunday at index 0 through Saturday at index 6.
        System.arraycopy(dfs.getWeekdays(), 1, days, 0, days.length);
        return days;
    }

    /**
     * converts a values object into a Scheduled Task
     *
     * @param in input to the task
     * @return the ScheduledTask
     * @throws NumberFormatException
     */
    public static ScheduledTask values2task(Values in) throws ServiceException, NumberFormatException {
        ScheduledTask task = null;

        // Only the exact type "complex" builds a mask schedule; any other value, including a
        // missing type, takes the interval or one-time path.
        if ("complex".equals(in.getString("type"))) {
            task = createComplexTask(in);
        } else {
            task = createSimpleTask(in);
        }
        return task;
    }

    /**
     * Builds a task whose schedule is a Mask made from the five numeric mask fields, doNotOverlap
     * and the start and end dates. runAsUser is read from the nested custom Values, not from the
     * top level.
     */
    private static ScheduledTask createComplexTask(Values in) throws ServiceException, NumberFormatException {
        String oid               = in.getString("oid");
        in.getInt("interval");

        String svc               = in.getString("name");

        Values custom = in.getValues("custom");
        String user = (custom == null) ? null : custom.getNonEmptyString("runAsUser");

        boolean rfe = in.getBoolean("doNotOverlap");

        String time              = in.getNonEmptyString("nextRun");
        String start             = in.getNonEmptyString("startDate");
        String end               = in.getNonEmptyString("endDate");

        String target            = in.getString("target");
        String desc              = in.getString("description");
        long lateness            = in.getLong("lateness");
        int lateAction           = in.getInt("latenessAction");

        // Missing or empty dates default to "0", so the parses below always see a number.
        time = (time == null) ? "0" : time;
        start = (start == null) ? "0" : start;
        end = (end == null) ? "0" : end;

        String minMask = ValuesEmulator.getNonEmptyString(in, "minuteMask");
        String hourMask = ValuesEmulator.getNonEmptyString(in, "hourMask");
        String domMask = ValuesEmulator.getNonEmptyString(in, "dayOfMonthMask");
        String dowMask = ValuesEmulator.getNonEmptyString(in, "dayOfWeekMask");
        String monthMask = ValuesEmulator.getNonEmptyString(in, "monthMask");

        ScheduledTask task = new ScheduledTask(desc, svc, target, user, lateness, lateAction);
        // A null oid makes setUUID generate a fresh UUID, so a task without an id gets one here.
        task.setUUID(oid);

        // Absent masks become 0, while a mask that is present but not an integer throws
        // NumberFormatException. The minute mask is parsed as a long because it spans 60 bits.
        int dom = (domMask == null) ? 0 : Integer.parseInt(domMask);
        int dow = (dowMask == null) ? 0 : Integer.parseInt(dowMask);
        task.setTime(new Mask(
                            (minMask == null) ? 0 : Long.parseLong(minMask),
                            (hourMask == null) ? 0 : Integer.parseInt(hourMask),
                            dom,dow,
                            (monthMask == null) ? 0 : Integer.parseInt(monthMask),
                            rfe,
                            (start == null) ? 0L : Long.parseLong(start),
                            (end == null) ? 0L : Long.parseLong(end)));

        return task;
    }

    /**
     * Builds a one-time task when interval is 0, otherwise a repeating Simple schedule whose
     * interval is added in milliseconds.
     */
    private static ScheduledTask createSimpleTask(Values in) throws ServiceException {
        String oid = in.getString("oid");
        int interval = in.getInt("interval");
        String svc = in.getString("name");

        Values custom = in.getValues("custom");
        String user = (custom == null) ? null : custom.getNonEmptyString("runAsUser");

        boolean rfe = in.getBoolean("doNotOverlap");

        String time = in.getNonEmptyString("nextRun");
        String start = in.getNonEmptyString("startDate");
        String end = in.getNonEmptyString("endDate");

        String target = in.getString("target");
        String desc = in.getString("description");
        long lateness = in.getLong("lateness");
        int lateAction = in.getInt("latenessAction");

        time = (time == null) ? "0" : time;
        start = (start == null) ? "0" : start;
        end = (end == null) ? "0" : end;

        ScheduledTask task = new ScheduledTask(desc, svc, target, user, lateness, lateAction);
        task.setUUID(oid);
        // Interval 0 means a single run at nextRun; a missing nextRun gives time 0.
        if (interval == 0) {
            task.setTime(new OneTime(Long.parseLong(time)));
        } else {
            task.setTime(new Simple(interval, rfe,
                                    (start == null) ? 0L : Long.parseLong(start),
                                    (end == null) ? 0L : Long.parseLong(end)));
            // Simple starts nextRun at the start date rounded down to the second, and
            // updateNextRun then advances it by interval until it lies in the future. For example,
            // a start 90 s ago with interval 60000 steps to 30 s ago and then to 30 s ahead.
            task.updateNextRun();
        }
        return task;
    }

    /**
     * Shortens a message longer than length so that it ends with the localized truncation marker
     * from the scheduler bundle. Otherwise the message is returned unchanged, including null.
     */
    public static String truncate(String message, int length) {
        String truncated = message;
        String append = BundleUtil.getString(BundleUtil.getBundle(SchedBundle.class.getName()), SchedBundle.getBundleCodeAsString(SchedBundle.SCHED_DB_MSG_TRUNCATED));
        if (message != null && length > 0 && message.length() > length && message.length() > append.length()) {
            // Cutting works on bytes in the platform default charset. With length 100 and a
            // 3-character marker, the first 97 bytes are kept, so single-byte text comes out at
            // exactly 100 characters.
            byte[] originalBytes = message.getBytes();
            int size = length - append.length();
            byte[] truncatedBytes = new byte[size];
            System.arraycopy(originalBytes, 0, truncatedBytes, 0, size);
            return new String(truncatedBytes) + append;
        } else {
            return truncated;
        }
    }
}
