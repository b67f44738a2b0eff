package com.wm.app.audit;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.util.ServerException;
import com.wm.util.i18n.MessageFormatter;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Raised when auditing fails. Its text is a message id of the audit bundle with parameters; the
 * bundle's patterns mostly number their parameters from {2}, with {0} the id and {1} empty, and
 * those that use {0} take the parameters from the first slot. A default text stands in for an id
 * that the bundle lacks.
 */
public class AuditException extends ServerException {

    private static final long serialVersionUID = 1L;

    static final String BUNDLE = "com.wm.app.audit.resources.AuditExcpMsgs";

    private String id;
    private String[] parms;
    private String dfltMsg;

    public AuditException(String message) {
        super(message);
    }

    public AuditException(Throwable t) {
        super(t);
    }

    /**
     * An id with a default text and no parameters.
     */
    public AuditException(String id, String dfltMsg) {
        this(id, (String[]) null, dfltMsg);
    }

    public AuditException(String id, Object parm) {
        this(id, parm, null);
    }

    public AuditException(String id, Object parm, String dfltMsg) {
        this(id, parm == null ? null : new String[]{parm.toString()}, dfltMsg);
    }

    public AuditException(String id, String[] parms, String dfltMsg) {
        super(dfltMsg);
        this.id = id;
        this.parms = parms;
        this.dfltMsg = dfltMsg;
    }

    public void setWrappedException(Throwable t) {
        this.wrapped = t;
        if (getCause() == null && t != null) {
            initCause(t);
        }
    }

    @Override
    public String getMsgId() {
        return id != null ? id : super.getMsgId();
    }

    @Override
    public String getLocalizedMessage(Locale locale) {
        if (id == null) {
            return super.getLocalizedMessage(locale);
        }
        String pattern;
        try {
            ResourceBundle b = BundleUtil.getBundle(BUNDLE, locale, AuditException.class.getClassLoader());
            pattern = b.getString(id);
        } catch (MissingResourceException e) {
            pattern = dfltMsg;
        }
        if (pattern == null) {
            return id;
        }
        Object[] args;
        int n = parms == null ? 0 : parms.length;
        if (pattern.contains("{0}")) {
            args = parms == null ? new Object[0] : parms;
        } else {
            args = new Object[n + 2];
            args[0] = id;
            args[1] = "";
            for (int i = 0; i < n; i++) {
                args[i + 2] = parms[i];
            }
        }
        return MessageFormatter.format(pattern, args);
    }
}
