package com.wm.app.store;

import java.text.MessageFormat;

/**
 * An error of the transient store. It carries a message key and the parameters of the message;
 * in the default text {0} stands for the key and {2}, {3}... for the parameters.
 */
public class TSException extends Exception {

    private final String key;
    private final String[] params;

    public TSException(String key, String[] params, String defaultMessage) {
        super(format(key, params, defaultMessage));
        this.key = key;
        this.params = params;
    }

    public TSException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
        this.key = null;
        this.params = null;
    }

    public String getKey() {
        return key;
    }

    public String[] getParams() {
        return params;
    }

    static String format(String key, String[] params, String text) {
        if (text == null) {
            return key;
        }
        Object[] args = new Object[2 + (params == null ? 0 : params.length)];
        args[0] = key;
        args[1] = "";
        if (params != null) {
            System.arraycopy(params, 0, args, 2, params.length);
        }
        try {
            String msg = new MessageFormat(text.replace("'", "''")).format(args);
            return key == null ? msg : "[" + key + "] " + msg;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
