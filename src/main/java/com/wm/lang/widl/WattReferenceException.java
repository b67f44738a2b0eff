/*
 * Reports a reference in a definition that cannot be resolved; every constructor passes its
 * arguments unchanged to LocalizedException, the last taking a bundle class, key, source id and
 * substitutions.
 */
package com.wm.lang.widl;

import com.wm.util.LocalizedException;

/** A reference in a definition that cannot be resolved. */
public class WattReferenceException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public WattReferenceException(String message)
    {
        super(message);
    }

    public WattReferenceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WattReferenceException(Throwable cause)
    {
        super(cause);
    }

    public WattReferenceException(Class bundleClass, String key, String sourceId, Object[] subs)
    {
        super(bundleClass, key, sourceId, subs);
    }
}
