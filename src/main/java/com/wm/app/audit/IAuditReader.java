package com.wm.app.audit;

import com.wm.data.IData;

/**
 * Reads the records of an audit logger back, newest first when reverse is true, between two
 * dates given as strings when they are given.
 */
public interface IAuditReader {

    IData[] readAuditEntries(int numEntries, boolean reverse) throws AuditException;

    IData[] readAuditEntries(int numEntries, boolean reverse, String startDate, String endDate) throws AuditException;

    boolean isDestinationDatabase();
}
