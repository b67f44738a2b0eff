/*
 * Copies each schedule's legacy start, end and next-run timestamps back into the scheduler
 * database, both as timestamps and as millisecond numbers. migrateTimes reads every row through
 * getLegacyTimes into a map from uuid to a six-slot array and, in test mode, shifts the timestamps
 * by fixed offsets. It then hands the map to setUpdatedTimes, which calls updateTimes for each row
 * whose numeric slots are still empty, or for every row when testing. Finally it records the
 * dbTimesUpdated property in the server configuration. checkDBLevel separately compares the
 * installed ISInternal level with a minimum and logs a critical message when the level is missing
 * or too low.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.util.JournalLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class TimeMigrator
{
    /**
     * Read at the start of migrateTimes and set to "true" once a migration run finishes without an
     * exception.
     */
    public static final String DB_TIMES_UPDATED_PROPNAME = "watt.server.scheduler.dbTimesUpdated"; 
    
    /**
     * Minimum for a purely numeric level: "59" fails the check and "60" passes.
     */
    public static final int MINIMUM_ISINTERNAL_VERSION_DCC1 = 60;
    
    /**
     * Minimum for levels beginning with "v", compared after Util.versionToNumber; the failure
     * message cites "v9.10" as the required level.
     */
    public static final Long MINIMUM_ISINTERNAL_VERSION_DCC2 = 9010000000L;
    
    /**
     * When this is null, migrateTimes logs a no-connection warning and does nothing else.
     */
    private final DBType db;
    
    //**************************************************************************
    public TimeMigrator(int type)
    {
        // Whatever DBFactory returns for the type is kept as is; if it is null, migrateTimes skips
        // the migration.
        db = DBFactory.create(type);
    }
    
    //**************************************************************************
    public TimeMigrator(DBType db)
    {
        this.db = db;
    }
    
    //**************************************************************************
    public void migrateTimes(boolean isTesting)
    {
        if (db != null)
        {
            boolean alreadyUpdated = Util.getBooleanProperty(DB_TIMES_UPDATED_PROPNAME, false);
            
            boolean debugEnabled = ScheduleManager.debugEnabled();
            
            if (debugEnabled)
            {
                ScheduleManager.debug("alreadyUpdated: " + alreadyUpdated);
                ScheduleManager.debug("db: " + db);
                ScheduleManager.debug("isTesting: " + isTesting);
            }
        
            // Sorted by uuid; slots 0-2 hold start, end and next-run as epoch millis or null, and
            // slots 3-5 hold the numeric start, end and run columns.
            Map<String, Long[]> times = getLegacyTimes(db);
            
            //------------------------------------------------------------------
            if (isTesting)
            {
                for (Map.Entry<String, Long[]> entry : times.entrySet())
                {
                    if (debugEnabled)
                        ScheduleManager.debug("key: " + entry.getKey());
                    
                    Long[] values = entry.getValue();
                    
                    if (debugEnabled)
                        ScheduleManager.debug("values: " + Arrays.asList(values));
                    
                    // Distinct offsets make rewritten values easy to recognise, e.g. a start of
                    // 1000 becomes 1111 and an end of 2000 becomes 2222, while null or -1 slots
                    // stay unchanged.
                    values[0] = modifyTime(values, 0,  111);
                    values[1] = modifyTime(values, 1,  222);
                    values[2] = modifyTime(values, 2,  333);
                    
                    if (debugEnabled)
                        ScheduleManager.debug("values: " + Arrays.asList(values));
                }
            }
            //------------------------------------------------------------------      
        
            setUpdatedTimes(db, times, isTesting);
            
            // isTesting is also passed above as overwriteExisting, so test runs rewrite rows that
            // already have numeric times; if any update throws, the RuntimeException propagates
            // and this property is not written.
            Util.updateConfig(DB_TIMES_UPDATED_PROPNAME, Boolean.TRUE.toString());
        }
        else
        {
            JournalLogger.logWarning(SchedBundle.SCHED_DB_E_NOCONN, 137);
        }
    }
    
    //**************************************************************************
    public void checkDBLevel()
    {
        String level = Util.getInstalledComponentLevel("ISInternal");
        
        JournalLogger.logInfo(SchedBundle.DEBUG, 137, "level: " + level);
        
        boolean debugEnabled = ScheduleManager.debugEnabled(); 
        
        if (debugEnabled)
            ScheduleManager.debug("level: " + level);
        
        // A missing level is only logged; no version comparison takes place.
        if (level == null)
        {
            JournalLogger.logCritical(SchedBundle.DATABASE_VERSION_NOT_FOUND, 137);
        }
        else if (level.startsWith("v"))
        {
            // The result is unboxed in the comparison below.
            Long number = Util.versionToNumber(level);
            
            if (debugEnabled)
                ScheduleManager.debug("version: " + number);
            
            //------------------------------------------------------------------
            JournalLogger.logInfo(SchedBundle.DEBUG, 137, "number: " + number);
            //------------------------------------------------------------------
            
            if (number < MINIMUM_ISINTERNAL_VERSION_DCC2)
            {
                JournalLogger.logCritical(SchedBundle.DATABASE_VERSION_CHECK_FAILED, 137, level, "v9.10");
            }
        }
        else
        {
            // A level without the "v" prefix must be plain digits; other text makes
            // Integer.valueOf throw NumberFormatException out of this method.
            Integer number = Integer.valueOf(level);
            
            if (debugEnabled)
                ScheduleManager.debug("number: " + number);
            
            if (number < MINIMUM_ISINTERNAL_VERSION_DCC1)
            {
                JournalLogger.logCritical(SchedBundle.DATABASE_VERSION_CHECK_FAILED, 137, level, String.valueOf(MINIMUM_ISINTERNAL_VERSION_DCC1));
            }
        }
    }
    
    //**************************************************************************
    public long toTime(Long[] times, int index)
    {
        // Maps a missing time to -1 so a primitive long can still be bound, e.g. {null, ...} at
        // index 0 gives -1.
        return times[index] == null ? -1 : times[index].longValue();
    }
    
    //**************************************************************************
    public Long modifyTime(Long[] times, int index, int offset)
    {
        // Null and -1 pass through untouched; any other value gets the offset, e.g. 5000 with
        // offset 222 gives 5222.
        return times[index] == null || times[index].longValue() == -1L ? times[index] : Long.valueOf(times[index].longValue() + offset);
    }
    
    //**************************************************************************
    public Map<String, Long[]> getLegacyTimes(DBType db)
    {
        // A TreeMap makes later updates run in ascending uuid order.
        Map<String, Long[]> legacyTimes = new TreeMap<String, Long[]>();
        
        QueryTransaction t = null;
        
        try
        {
            String sql = db.getLegacyTimes();
            
            t = new QueryTransaction(sql);
            ResultSet results = t.execute();
            
            while (results.next())
            {
                // Columns are read by position, so the SELECT from db.getLegacyTimes must return
                // uuid, the three timestamps, then the three numbers, in that order.
                int index = 1;
                
                String uuid = results.getString(index++);
                ScheduleManager.debug("uuid: " + uuid);
                
                Timestamp startTime = Util.getUTCTimestamp(results, index++);
                ScheduleManager.debug("startTime: " + startTime);
                
                Timestamp endTime = Util.getUTCTimestamp(results, index++);
                ScheduleManager.debug("endTime: " + endTime);
                
                Timestamp nextRun = Util.getUTCTimestamp(results, index++);
                ScheduleManager.debug("nextRun: " + nextRun);
                
                // JDBC getLong returns 0 for SQL NULL, so slots 3-5 hold 0 rather than null for
                // empty columns; isUndefined treats 0 as undefined.
                Long startAt = results.getLong(index++);
                ScheduleManager.debug("startAt: " + startAt);
                
                Long endAt = results.getLong(index++);
                ScheduleManager.debug("endAt: " + endAt);
                
                Long runAt = results.getLong(index++);
                ScheduleManager.debug("runAt: " + runAt);
                
                // Null timestamps stay null so updateTimes binds SQL NULL for them instead of a
                // time.
                legacyTimes.put(uuid, new Long[]{
                    startTime == null ? null : startTime.getTime(), 
                    endTime == null ? null : endTime.getTime(), 
                    nextRun == null ? null : nextRun.getTime(),
                    startAt,
                    endAt,
                    runAt
                });
                
                ScheduleManager.debug("legacyTimes: " + legacyTimes);
            }
            
            // The transaction is closed only on success; the failure path below removes it
            // instead.
            t.close();
            
            return legacyTimes;
        }
        catch (Exception ex)
        {
            ScheduleManager.debug(ex);
            
            // t is still null if building the QueryTransaction failed.
            Transaction.remove(t);
            throw new RuntimeException(ex);
        }
    }
    
    //**************************************************************************
    public boolean isUndefined(Long val)
    {
        // Null and zero both count as "no value", e.g. 0L gives true and 1700L gives false.
        boolean undefined = val == null || val.equals(0) || val.equals(0L);
                
        ScheduleManager.debug("val: " + val);
        ScheduleManager.debug("undefined: " + undefined);
        
        return undefined;
    }
    
    //**************************************************************************
    public boolean hasExisting(Long[] times)
    {
        // Only the numeric slots 3-5 decide; e.g. {.., 0, 0, 0} gives false, while {.., 0, 1700,
        // 0} returns true at index 4 without checking index 5.
        for (Integer idx : new Integer[]{3, 4, 5})
        {
            ScheduleManager.debug("idx: " + idx);
            if (!isUndefined(times[idx]))
            {
                ScheduleManager.debug("existing time at index: " + idx);
                return true;
            }
        }
        ScheduleManager.debug("no existing times");
        return false;
    }
    
    //**************************************************************************
    public void setTimestampField(PreparedStatement statement, int column, Long time) throws SQLException
    {
        // A null time is bound as a typed SQL NULL for TIMESTAMP.
        if (time == null)
        {
            statement.setNull(column++, Types.TIMESTAMP);
        }
        else
        {
            Timestamp ts = new Timestamp(time);
            // Written through the UTC helper, matching Util.getUTCTimestamp used when the value
            // was read.
            Util.setUTCTimestamp(statement, column, ts);
        }
    }
    
    //**************************************************************************
    public void updateTimes(DBType db, String uuid, Long[] times)
    {
        String sql = db.getUpdateTimes();
        
        UpdateTransaction t = null;
        
        try
        {
            t = new UpdateTransaction(sql);
            ScheduleManager.debug("t: " + t);
            
            PreparedStatement statement = t.getStatement();
            
            ScheduleManager.debug("updating times ...");
            ScheduleManager.debug("times: " + Arrays.asList(times));
            
            // Parameters 1-3 take slots 0-2, which is why each call passes index - 1.
            int index = 1;
            setTimestampField(statement, index, times[index - 1]);
            
            index++;
            setTimestampField(statement, index, times[index - 1]);

            index++;
            setTimestampField(statement, index, times[index - 1]); 
            
            index++;
            
            
            // Parameters 4-6 come from the same slots 0-2, not from the legacy numbers in 3-5, so
            // a start of 1000 is written both as a timestamp and as 1000; null becomes -1.
            long startAt = toTime(times, 0);
            long endAt   = toTime(times, 1);
            long runAt   = toTime(times, 2);
            
            ScheduleManager.debug("startAt: " + startAt);
            ScheduleManager.debug("endAt: "   + endAt);
            ScheduleManager.debug("runAt: "   + runAt);
            
            statement.setLong(index++, startAt);
            statement.setLong(index++, endAt);
            statement.setLong(index++, runAt);
            
            // The uuid is bound last, as parameter 7, and identifies the row to update.
            statement.setString(index++, uuid);
            
            t.execute();
            
            t.close();
        }
        catch (Exception ex)
        {
            ScheduleManager.debug(ex);
            Transaction.remove(t);
            // The exception is wrapped unchecked, so it also ends the loop in setUpdatedTimes;
            // rows updated before it are not rolled back here.
            throw new RuntimeException(ex);
        }
    }
    
    //**************************************************************************
    public void setUpdatedTimes(DBType db, Map<String, Long[]> newTimes, boolean overwriteExisting)
    {
        for (Map.Entry<String, Long[]> entry : newTimes.entrySet())
        {
            String uuid = entry.getKey();
            ScheduleManager.debug("uuid: " + uuid);
            
            Long[] times = entry.getValue();
            ScheduleManager.debug("times: " + Arrays.asList(times));
            
            boolean existing = hasExisting(times);
            ScheduleManager.debug("existing: " + existing);
            
            // Rows that already have any non-zero numeric time keep it unless overwriteExisting is
            // set.
            if (existing && !overwriteExisting)
            {
                ScheduleManager.debug("not updating existing times in the database");
                continue;
            }
            
            // Each row gets its own new UpdateTransaction inside updateTimes.
            updateTimes(db, uuid, times);
        }
    }
}
