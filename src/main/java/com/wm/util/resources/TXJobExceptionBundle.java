package com.wm.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the transaction job store.
 */
public class TXJobExceptionBundle extends B2BListResourceBundle {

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
        {TXJOB_TXMGR_OPEN_JOBSTORE, "Transaction job transaction manager open jobstore"},
        {TXJOB_TXMGR_REMOVE_JOB, "Transaction job transaction manager remove job"},
        {TXJOB_TXMGR_UPDATE, "Transaction job transaction manager update"},
        {TXJOB_TX_BAD_LOCK, "Transaction job transaction bad lock: {0}"},
        {TXJOB_TX_LOAD_JOBS, "Transaction job transaction load jobs"},
        {TXJOB_TX_NO_DB, "Transaction job transaction no database"},
    };
}
