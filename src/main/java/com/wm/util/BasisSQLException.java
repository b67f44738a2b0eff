/*
 * An SQLException built either around another throwable, whose message it takes, or from a message
 * id, bundle and parameters that getMessage resolves on each call.
 */
package com.wm.util;

import com.wm.app.b2b.server.BundleUtil;

import java.sql.SQLException;
import java.util.MissingResourceException;

/**
 * An SQLException whose text is a message id in a resource bundle with parameters, or that wraps
 * another throwable.
 */
public class BasisSQLException extends SQLException {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String bundle;
    private final String[] parms;

    public BasisSQLException(Throwable t) {
        super(t == null ? null : t.getMessage(), t);
        this.id = null;
        this.bundle = null;
        this.parms = null;
    }

    public BasisSQLException(String id, String bundle, String[] parms) {
        // Keeps the bare id as the stored message, so getMessage falls back to it when bundle is
        // null.
        super(id);
        this.id = id;
        this.bundle = bundle;
        this.parms = parms;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getMessage() {
        if (id == null || bundle == null) {
            return super.getMessage();
        }
        try {
            return BundleUtil.getString(BundleUtil.getBundle(bundle), id, (Object[]) parms);
        } catch (MissingResourceException e) {
            // A missing bundle or id gives the bare id rather than an exception.
            return id;
        }
    }
}
