package com.wm.lang.widl;

import com.wm.util.LocalizedException;

/** A failure in reading or running a definition; the message can be had without its source. */
public class WattException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    private String msgOnly;

    public WattException(String message)
    {
        super(message);
        this.msgOnly = message;
    }

    public WattException(String message, Throwable cause)
    {
        super(message, cause);
        this.msgOnly = message;
    }

    public WattException(Throwable cause)
    {
        super(cause);
        this.msgOnly = cause == null ? null : cause.getMessage();
    }

    public WattException(Class bundleClass, String key, String sourceId, Object[] subs)
    {
        super(bundleClass, key, sourceId, subs);
    }

    /** The message without location details. */
    public String getMsgOnly()
    {
        return msgOnly != null ? msgOnly : getMessage();
    }
}
