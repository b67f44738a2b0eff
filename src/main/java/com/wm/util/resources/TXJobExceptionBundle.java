/*
 * Message texts of the transaction job store. Each text sits under a short numeric key that the
 * constants name, and contents pairs each key with its text.
 */
package com.wm.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the transaction job store.
 */
public class TXJobExceptionBundle extends B2BListResourceBundle {

    /**
     * Keys are unique only within this bundle: UtilExceptionBundle and ValidationExceptionBundle
     * use the same "1", so a key means nothing without its bundle.
     */
    public static final String TXJOB_TXMGR_OPEN_JOBSTORE = "1";
    public static final String TXJOB_TXMGR_REMOVE_JOB = "2";
    public static final String TXJOB_TXMGR_UPDATE = "3";
    public static final String TXJOB_TX_BAD_LOCK = "4";
    public static final String TXJOB_TX_LOAD_JOBS = "5";
    public static final String TXJOB_TX_NO_DB = "6";

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {TXJOB_TXMGR_OPEN_JOBSTORE, "The transaction manager could not open the job store."},
        {TXJOB_TXMGR_REMOVE_JOB, "The transaction manager could not remove the job."},
        {TXJOB_TXMGR_UPDATE, "The transaction manager could not update the job."},
        {TXJOB_TX_BAD_LOCK, "Job {0} could not be locked."},
        {TXJOB_TX_LOAD_JOBS, "The jobs could not be loaded from the database."},
        {TXJOB_TX_NO_DB, "No database is available for the job store."},
    };
}
