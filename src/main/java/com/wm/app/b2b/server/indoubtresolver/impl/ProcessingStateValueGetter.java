/*
 * Decides the processing state of a message for a trigger by trying to insert a "P" row keyed by
 * trigger name and UUID; a successful insert returns "A". If the insert fails with an
 * SQLException, the UUID is taken to exist already: its stored rows are read and an unexpired "C"
 * or "P" row decides the result. If nothing unexpired is found, expired rows are deleted and the
 * insert is tried once more. The caller's map supplies UUID, TRIG_NAME, EXP_TIME and
 * TRIG_DISP_NAME, and EXP_TIME may be written back into it.
 */
package com.wm.app.b2b.server.indoubtresolver.impl;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.indoubtresolver.IFeatureValueGetter;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ValueRetrievalException;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.InDoubtExceptionBundle;
import com.wm.util.JournalLogger;

import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

public class ProcessingStateValueGetter implements IFeatureValueGetter {
    private static final boolean _debug = false;
    /**
     * One handler, created at class load, is shared by every instance and by the static helpers.
     */
    private static MessageHistoryJDBCHandler _jdbcHandler = MessageHistoryJDBCHandler.getInstance(null);

    @Override
    public String getValue(HashMap values) throws ValueRetrievalException {
        try{
            // A null map is rejected before any database work.
            if (values == null) {
                throw new ValueRetrievalException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.EXCEPTION_EXECUTING_SERVICE,
                        Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.NULL_ARGUEMENTS));
            }

            String processingState = "P";
            String uuid = (String) values.get("UUID");
            String triggerName = (String) values.get("TRIG_NAME");
            String expTime = (String) values.get("EXP_TIME");

            try{
                // Success means the UUID was new for this trigger.
                processingState = _insertProcessingState(triggerName, uuid, "P", expTime);
            }
            catch (SQLNonTransientConnectionException ex){
                // This subclass of SQLException is caught before the general one, so a lost
                // connection fails at once instead of being treated as an existing UUID.
                JournalLogger.logError(998, 134, "ProcessingStateValueGetter--->"+
                        " SQLNonTransientConnectionException while inserting triggerName: " + triggerName + ", UUID: " + uuid + " \n" + ex);
                /*When SQLNonTransientConnectionException is thrown we don't try to get the row*/
                throw new ValueRetrievalException(ex);
            }
            catch (SQLException sqle) {
                // Any other SQLException is treated as the UUID already being stored.
                JournalLogger.logDebugPlus(2, 998, 134, "ProcessingStateValueGetter--->" +
                        " SQLException while inserting triggerName: " + triggerName + ", UUID: " + uuid + " \n" + sqle);
                    // UUID already exists. Check for expiration
                    try {
                    // Each row is a list whose index 2 holds the state and index 3 the expiration
                    // time in milliseconds, as a string.
                    ArrayList al = _jdbcHandler.getUUID(triggerName, uuid);
                    boolean insertExpiredUUID = false;
                    long currentTime = System.currentTimeMillis();
                    // No rows found is handled like an expired UUID, so the insert is tried again.
                    if(al != null && al.size() != 0){
                        boolean processingStateExists = false;
                        boolean processingStateCompleteExists = false;
                        long processingExpTime = 0;
                        long processingStateCompleteExpTime = 0;
                        ListIterator listIterator = al.listIterator();
                        // When several rows have the same state, the last one's expiration time is
                        // kept.
                        while(listIterator.hasNext()) {
                            ArrayList alElement = (ArrayList)listIterator.next();
                            String processingStateInDB = (String)alElement.get(2);
                            if("C".equals(processingStateInDB)){
                                processingStateCompleteExpTime = Long.parseLong((String)alElement.get(3));
                                processingStateCompleteExists = true;
                            } else if("P".equals(processingStateInDB)){
                                processingExpTime = Long.parseLong((String)alElement.get(3));
                                processingStateExists = true;
                            }
                        }

                        // An unexpired "C" wins over "P": with "C" expiring at 1000, "P" at 5000
                        // and the time now 2000, the result is "P"; at 6000 both have expired and
                        // the UUID is re-inserted.
                        if(processingStateExists && processingStateCompleteExists){
                            if(processingStateCompleteExpTime > currentTime){
                                processingState = "C";
                            } else if(processingExpTime > currentTime){
                                processingState = "P";
                            } else if(processingExpTime <= currentTime){
                                insertExpiredUUID = true;
                            }
                        } else if(processingStateExists){
                            if(processingExpTime > currentTime){
                                processingState = "P";
                                // keep the expiration time of the existing processing row
                                values.put("EXP_TIME", String.valueOf(processingExpTime));
                            } else {
                                insertExpiredUUID = true;
                            }
                        } else if(processingStateCompleteExists){
                            if(processingStateCompleteExpTime > currentTime){
                                processingState = "C";
                            } else {
                                insertExpiredUUID = true;
                            }
                        }
                    } else {
                        insertExpiredUUID = true;
                    }

                    // From this call the requested state is the literal "P", so a failed re-insert
                    // surfaces as an SQLException and is wrapped below.
                    if(insertExpiredUUID) {
                        processingState = handleExpiredUUID(triggerName,
                                                            (String) values.get("TRIG_DISP_NAME"),
                                                            uuid, "P",
                                                            expTime, currentTime);
                    }
                } catch(Exception ex) {
                        // Failures in the lookup or the re-insert are logged with the trigger
                        // display name and then wrapped.
                        Object[] args = {uuid, values.get("TRIG_DISP_NAME"), ex.getMessage()};
                        JournalLogger.logDebug(11, 128, args);
                        throw new ValueRetrievalException(ex);
                    }
                } catch(Exception e) {
                    // Catches non-SQL failures of the first insert, such as InDoubtException;
                    // exceptions thrown from the catch blocks above do not reach it.
                    Object[] args = {uuid, e.getMessage()};
                    JournalLogger.logDebug(14, 128, args);
                    throw new ValueRetrievalException(e);
                }

            return processingState;
        }
        catch (NullPointerException npe){
            // The exception is logged, then rethrown unchanged.
            Server.logError(npe);
            JournalLogger.logError(998, 134,
                    "NPE caught in ProcessingStateValueGetter. Check error log for details.");
            throw npe;
        }
    }

    protected static String handleExpiredUUID(String triggerName, String triggerDisplayName, String uuid, String processingState,
                                              String expirationTime, long currentTime) throws InDoubtException, SQLException {
        String processingStateStatus = null;
        try {
            Object args[] = new Object[]{uuid, triggerDisplayName};
            JournalLogger.logDebug(10, 128, args);
            // Deletes all rows expired as of currentTime; a failure here is ignored because the
            // following insert still fails if the UUID's row remains.
            _jdbcHandler.deleteExpiredUUID(currentTime);
        } catch (Exception e) {
            // continue, since we have to try to insert UUID and if the UUID is still in DB, we won't insert it.
        }

        try {
            processingStateStatus = _insertProcessingState(triggerName, uuid, processingState, expirationTime);
        }
        catch (SQLException sqlex) {
            Object args[] = new Object[]{uuid, triggerDisplayName, sqlex.getMessage()};
            JournalLogger.logDebug(11, 128, args);
            // Only returned when the exception is not rethrown, that is when the requested state
            // is "C".
            processingStateStatus = "P";
            if(processingState != "C")
                throw sqlex;
        }

        return processingStateStatus;
    }

    protected static void deleteUUID(String triggerName, String uuid) throws SQLException, InDoubtException{
        _jdbcHandler.deleteUUID(triggerName, uuid);
    }

    private static String _insertProcessingState(String triggerName, String uuid,
                                      String processingState, String expirationTime)
            throws SQLException,InDoubtException {
        _jdbcHandler.insertUUID(triggerName, uuid, processingState, expirationTime);
        // Reaching this point means the insert did not throw; every failure leaves by exception.
        return "A";
    }
}
