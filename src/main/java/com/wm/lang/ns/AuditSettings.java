/*
 * Holds three audit switches (start, completion, error) and a document level, and turns an invoke
 * state into a log status through getLogStatus. The settings can be copied from another instance,
 * or read from and written to an IData under startExecution, stopExecution, onError and
 * document_data, with the values written as strings.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

import java.io.Serializable;

/**
 * When a service (or trigger) is audited: at its start, on completion, on error, and at which
 * level the documents are kept (0 none, 1 on error, 2 always).
 */
public class AuditSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Invoke states getLogStatus takes. */
    public static final int STATE_START = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_DOCUMENT = 4;

    private boolean startAudit;
    private boolean completeAudit;
    private boolean errorAudit;
    /**
     * Any int is accepted; getLogStatus treats every nonzero value as on but adds data only for 1
     * and 2, so 5 logs document states without the pipeline.
     */
    private int documentAudit;

    public void enableStartAudit(boolean b) {
        startAudit = b;
    }

    public void enableCompleteAudit(boolean b) {
        completeAudit = b;
    }

    public void enableErrorAudit(boolean b) {
        errorAudit = b;
    }

    public void enableDocumentAudit(int level) {
        documentAudit = level;
    }

    public boolean isStartAuditEnabled() {
        return startAudit;
    }

    public boolean isCompleteAuditEnabled() {
        return completeAudit;
    }

    public boolean isErrorAuditEnabled() {
        return errorAudit;
    }

    public int isDocumentAuditEnabled() {
        return documentAudit;
    }

    /**
     * Whether the given invoke state (1 start, 2 completion, 3 error, 4 a document to keep) is
     * logged: 0 not, 1 logged, 2 logged with the pipeline.
     */
    public int getLogStatus(int state) {
        boolean on;
        switch (state) {
            case STATE_START:
                on = startAudit;
                break;
            case STATE_COMPLETE:
                on = completeAudit;
                break;
            case STATE_ERROR:
                on = errorAudit;
                break;
            case STATE_DOCUMENT:
                on = documentAudit != 0;
                break;
            default:
                on = false;
        }
        // An unknown state or a switch that is off yields 0 before the document level is looked
        // at.
        if (!on) {
            return 0;
        }
        // Level 2 adds the pipeline for every logged state, level 1 only for error and document
        // states. Example: errorAudit true, level 1, state 3 gives 2; completeAudit true, level 1,
        // state 2 gives 1.
        boolean withData = documentAudit == 2 || (documentAudit == 1 && (state == STATE_ERROR || state == STATE_DOCUMENT));
        return withData ? 2 : 1;
    }

    public void setFromAuditSettings(AuditSettings other) {
        // A null source leaves the current settings unchanged.
        if (other != null) {
            startAudit = other.startAudit;
            completeAudit = other.completeAudit;
            errorAudit = other.errorAudit;
            documentAudit = other.documentAudit;
        }
    }

    public void setFromData(IData data) {
        if (data == null) {
            return;
        }
        Values v = Values.use(data);
        // The fallbacks are false and 0, not the current values, so this replaces every setting
        // instead of overlaying the keys present.
        startAudit = v.getBoolean("startExecution", false);
        completeAudit = v.getBoolean("stopExecution", false);
        errorAudit = v.getBoolean("onError", false);
        documentAudit = v.getInt("document_data", 0);
    }

    public IData getAsData() {
        Values v = new Values();
        v.put("startExecution", Boolean.toString(startAudit));
        v.put("stopExecution", Boolean.toString(completeAudit));
        v.put("onError", Boolean.toString(errorAudit));
        v.put("document_data", Integer.toString(documentAudit));
        return v;
    }
}
