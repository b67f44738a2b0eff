/*
 * Signals an XML document that cannot be read or lacks the expected content. It carries a plain
 * message, a cause, or a resource-bundle key with a source id and substitutions, all passed on to
 * the LocalizedException base.
 */
package com.wm.lang.xml;

import com.wm.util.LocalizedException;

/** An XML document that cannot be read or does not have the expected content. */
public class WMDocumentException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public WMDocumentException(String message)
    {
        super(message);
    }

    public WMDocumentException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WMDocumentException(Throwable cause)
    {
        super(cause);
    }

    public WMDocumentException(Class bundleClass, String key, String sourceId)
    {
        super(bundleClass, key, sourceId);
    }

    public WMDocumentException(Class bundleClass, String key, String sourceId, Object[] subs)
    {
        super(bundleClass, key, sourceId, subs);
    }
}
