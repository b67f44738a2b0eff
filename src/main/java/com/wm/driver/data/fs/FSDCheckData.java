package com.wm.driver.data.fs;

import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;

import java.text.MessageFormat;

/**
 * The journal log of the file system data stores: set up once at server start, then used to
 * report what is found when a store is checked on open.
 */
public final class FSDCheckData {

    private static final String LOG_BUNDLE = "com.wm.app.store.resources.TSLogMsgs";
    static final int ERROR = 1;
    static final int WARNING = 2;

    private static JournalLogProducer logPrd;
    private static String logComponentId;
    private static int logMajorCode;

    private FSDCheckData() {
    }

    public static void setupLog(JournalLogManager logMan, String compId, int majorCode) {
        logPrd = logMan.createProducer();
        logComponentId = compId;
        logMajorCode = majorCode;
    }

    static void log(int level, int minorCode, String[] parms, String dfltMsg) {
        if (logPrd != null) {
            logPrd.logEntry(LOG_BUNDLE, logComponentId, logMajorCode, minorCode, level, dfltMsg, parms, false);
        } else {
            System.out.println(MessageFormat.format(dfltMsg, (Object[]) parms));
        }
    }
}
