/*
 * Turns transaction status codes, prepare votes and XA flag sets into readable text for log
 * entries by looking keys up in TranBundle. Every lookup goes through text, which falls back to
 * the key itself when the bundle or entry is missing, so building a log line never fails for want
 * of a message. Numbers with no known name come back as their decimal digits.
 */
package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.jca.transactions.resources.TranBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import javax.transaction.Status;
import javax.transaction.xa.XAResource;

/** Texts of TranBundle for transaction states, prepare votes and XA flags, for log entries. */
public class StatusMessage {

    /** Not a javax.transaction.Status value: commit found more than one local-transaction resource. */
    public static final int STATUS_TWO_LOCAL_TX = 15;

    private StatusMessage() {
    }

    public static String getString(int status) {
        switch (status) {
            case Status.STATUS_ACTIVE: return text(TranBundle.STATUS_ACTIVE);
            case Status.STATUS_MARKED_ROLLBACK: return text(TranBundle.STATUS_MARKED_ROLLBACK);
            case Status.STATUS_PREPARED: return text(TranBundle.STATUS_PREPARED);
            case Status.STATUS_COMMITTED: return text(TranBundle.STATUS_COMMITTED);
            case Status.STATUS_ROLLEDBACK: return text(TranBundle.STATUS_ROLLEDBACK);
            case Status.STATUS_UNKNOWN: return text(TranBundle.STATUS_UNKNOWN);
            case Status.STATUS_NO_TRANSACTION: return text(TranBundle.STATUS_NO_TRANSACTION);
            case Status.STATUS_PREPARING: return text(TranBundle.STATUS_PREPARING);
            case Status.STATUS_COMMITTING: return text(TranBundle.STATUS_COMMITTING);
            case Status.STATUS_ROLLING_BACK: return text(TranBundle.STATUS_ROLLING_BACK);
            // 15 lies outside the 0 to 9 range of the javax.transaction.Status values, so this
            // case can't collide with any case above it.
            case STATUS_TWO_LOCAL_TX: return text(TranBundle.STATUS_TWO_LOCAL_TX);
            // An unknown status is printed as its number; for example, getString(42) returns "42".
            default: return String.valueOf(status);
        }
    }

    public static String getVoteString(int vote) {
        switch (vote) {
            case XAResource.XA_OK: return text(TranBundle.XA_OK);
            case XAResource.XA_RDONLY: return text(TranBundle.XA_RDONLY);
            default: return String.valueOf(vote);
        }
    }

    /** The names of the XA flags set in flags, joined by "|"; TMNOFLAGS for none. */
    public static String getXARString(int flags) {
        // TMNOFLAGS is 0, so none of the bit tests below could ever match it; it must be handled
        // before them.
        if (flags == XAResource.TMNOFLAGS) {
            return text(TranBundle.TMNOFLAGS);
        }
        StringBuilder sb = new StringBuilder();
        flag(sb, flags, XAResource.TMSUSPEND, TranBundle.TMSUSPEND);
        flag(sb, flags, XAResource.TMSUCCESS, TranBundle.TMSUCCESS);
        flag(sb, flags, XAResource.TMSTARTRSCAN, TranBundle.TMSTARTRSCAN);
        flag(sb, flags, XAResource.TMRESUME, TranBundle.TMRESUME);
        flag(sb, flags, XAResource.TMONEPHASE, TranBundle.TMONEPHASE);
        flag(sb, flags, XAResource.TMJOIN, TranBundle.TMJOIN);
        flag(sb, flags, XAResource.TMFAIL, TranBundle.TMFAIL);
        flag(sb, flags, XAResource.TMENDRSCAN, TranBundle.TMENDRSCAN);
        // If no listed bit is set, for example when flags holds only unlisted bits, the raw number
        // is returned instead of an empty string.
        return sb.length() == 0 ? String.valueOf(flags) : sb.toString();
    }

    private static void flag(StringBuilder sb, int flags, int flag, String key) {
        // A flag counts only when all of its bits are set. For example, TMSUCCESS | TMONEPHASE
        // yields the TMSUCCESS text, then "|", then the TMONEPHASE text, in the fixed order of the
        // calls above.
        if ((flags & flag) == flag) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(text(key));
        }
    }

    private static String text(String key) {
        try {
            return ResourceBundle.getBundle(TranBundle.class.getName()).getString(key);
        } catch (MissingResourceException e) {
            // Returning the key keeps the output readable even when the bundle or the entry is
            // missing.
            return key;
        }
    }
}
