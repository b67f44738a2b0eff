/*
 * Its constructors pass straight to LocalizedException, taking either a plain message or a bundle
 * class, a key and a source id with no, one or several substitution values.
 */
package com.wm.lang.wsdl;

import com.wm.util.LocalizedException;

/** Failure while reading, translating or compiling a WSDL description. */
public class WSDException extends LocalizedException
{
    public WSDException(String message)
    {
        super(message);
    }

    public WSDException(Class bundleClass, String key, String sourceId)
    {
        super(bundleClass, key, sourceId);
    }

    public WSDException(Class bundleClass, String key, String sourceId, Object parameter)
    {
        super(bundleClass, key, sourceId, parameter);
    }

    public WSDException(Class bundleClass, String key, String sourceId, Object[] subs)
    {
        super(bundleClass, key, sourceId, subs);
    }
}
