package com.wm.util;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.i18n.MessageFormatter;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An unchecked error given as a message id in a resource bundle, optional parameters, a default
 * text for an id that the bundle lacks, an optional system error and reason code and a chained
 * throwable.
 */
public class BasisRuntimeException extends RuntimeException implements SpecifiedLocale {

    private static final long serialVersionUID = 1L;

    /** The bundle used when a constructor names none: that of the BAA message ids. */
    protected static final String DEFAULT_BUNDLE = "com.wm.app.audit.resources.AuditExcpMsgs";

    protected String id;
    protected String bundle;
    protected int errorCode;
    protected int reasonCode;
    protected String[] parms;
    protected String dfltMsg;
    protected Throwable wrapped;

    public BasisRuntimeException() {
        this(null, null, 0, 0, null, null, null);
    }

    public BasisRuntimeException(String id) {
        this(id, DEFAULT_BUNDLE, 0, 0, null, null, null);
    }

    public BasisRuntimeException(String id, String[] parms) {
        this(id, DEFAULT_BUNDLE, 0, 0, parms, null, null);
    }

    /**
     * An id of the default bundle with one parameter.
     */
    public BasisRuntimeException(String id, Object parm) {
        this(id, DEFAULT_BUNDLE, 0, 0, parm == null ? null : new String[]{parm.toString()}, null, null);
    }

    public BasisRuntimeException(String id, String bundle) {
        this(id, bundle, 0, 0, null, null, null);
    }

    public BasisRuntimeException(String id, String bundle, int errorCode, int reasonCode) {
        this(id, bundle, errorCode, reasonCode, null, null, null);
    }

    public BasisRuntimeException(String id, String bundle, String[] parms) {
        this(id, bundle, 0, 0, parms, null, null);
    }

    public BasisRuntimeException(String id, String bundle, int errorCode, int reasonCode, String[] parms) {
        this(id, bundle, errorCode, reasonCode, parms, null, null);
    }

    public BasisRuntimeException(String id, String bundle, String dfltMsg) {
        this(id, bundle, 0, 0, null, dfltMsg, null);
    }

    public BasisRuntimeException(String id, String bundle, String[] parms, String dfltMsg) {
        this(id, bundle, 0, 0, parms, dfltMsg, null);
    }

    public BasisRuntimeException(String id, String bundle, int errorCode, int reasonCode, String[] parms, String dfltMsg) {
        this(id, bundle, errorCode, reasonCode, parms, dfltMsg, null);
    }

    /** Wraps a checked error; the message is that of the wrapped throwable. */
    public BasisRuntimeException(Throwable excpt) {
        this(null, null, 0, 0, null, null, excpt);
    }

    public BasisRuntimeException(String id, Throwable excpt) {
        this(id, DEFAULT_BUNDLE, 0, 0, null, null, excpt);
    }

    public BasisRuntimeException(String id, String bundle, Throwable excpt) {
        this(id, bundle, 0, 0, null, null, excpt);
    }

    public BasisRuntimeException(String id, String[] parms, Throwable excpt) {
        this(id, DEFAULT_BUNDLE, 0, 0, parms, null, excpt);
    }

    public BasisRuntimeException(String id, String bundle, String[] parms, Throwable excpt) {
        this(id, bundle, 0, 0, parms, null, excpt);
    }

    public BasisRuntimeException(String id, String bundle, String dfltMsg, Throwable excpt) {
        this(id, bundle, 0, 0, null, dfltMsg, excpt);
    }

    public BasisRuntimeException(String id, String bundle, String[] parms, String dfltMsg, Throwable excpt) {
        this(id, bundle, 0, 0, parms, dfltMsg, excpt);
    }

    public BasisRuntimeException(String id, String bundle, int errorCode, int reasonCode, String[] parms, String dfltMsg, Throwable excpt) {
        super(dfltMsg, excpt);
        this.id = id;
        this.bundle = bundle;
        this.errorCode = errorCode;
        this.reasonCode = reasonCode;
        this.parms = parms;
        this.dfltMsg = dfltMsg;
        this.wrapped = excpt;
    }

    public String getId() {
        return id;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public Throwable getWrappedException() {
        return wrapped;
    }

    @Override
    public String getMessage() {
        return getMessage(Locale.getDefault(), null);
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }

    public String getLocalizedMessage(Locale loc) {
        return getMessage(loc, null);
    }

    /**
     * The text of the id in the bundle with the parameters in place; the default text when the
     * bundle or the id is missing; the chained throwable's text when there is neither. A system
     * error code is added at the end.
     */
    public String getMessage(Locale loc, ClassLoader loader) {
        String pattern = null;
        if (id != null && bundle != null) {
            try {
                ResourceBundle b = BundleUtil.getBundle(bundle, loc, loader);
                pattern = b.getString(id);
            } catch (MissingResourceException e) {
                pattern = null;
            }
        }
        if (pattern == null) {
            pattern = dfltMsg;
        }
        String text;
        if (pattern != null) {
            Object[] args = parms;
            if (!pattern.contains("{0}") && pattern.contains("{2}")) {
                // patterns numbered from {2} take the id and an empty slot first
                int n = parms == null ? 0 : parms.length;
                args = new Object[n + 2];
                args[0] = id;
                args[1] = "";
                for (int i = 0; i < n; i++) {
                    args[i + 2] = parms[i];
                }
            }
            text = MessageFormatter.format(pattern, args);
        } else if (wrapped != null) {
            text = wrapped.toString();
        } else {
            text = id;
        }
        if (errorCode != 0 || reasonCode != 0) {
            text = text + " (" + errorCode + "/" + reasonCode + ")";
        }
        return text;
    }

    /**
     * The parts of this error as data, for error reports.
     */
    public IData getAsData() {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("id", id);
        c.insertAfter("bundle", bundle);
        c.insertAfter("errorCode", Integer.toString(errorCode));
        c.insertAfter("reasonCode", Integer.toString(reasonCode));
        c.insertAfter("parms", parms);
        c.insertAfter("message", getMessage());
        c.destroy();
        return d;
    }
}
