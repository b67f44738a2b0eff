/*
 * The unchecked form of a coder failure, so callbacks such as the decoder's endElement can report
 * one; the bundle constructors pass a resource key and substitutions to the localized base class.
 */
package com.wm.soap.coder;

import com.wm.util.LocalizedRuntimeException;

/** A failure of a SOAP coder. */
public class SoapCoderRuntimeException extends LocalizedRuntimeException
{
    private static final long serialVersionUID = 1L;

    public SoapCoderRuntimeException(String message)
    {
        super(message);
    }

    public SoapCoderRuntimeException(Throwable cause)
    {
        super(cause);
    }

    public SoapCoderRuntimeException(Class bundleClass, String key, String sourceId, Object[] subs)
    {
        super(bundleClass, key, sourceId, subs);
    }

    /**
     * Passes an empty source id and wraps the single parameter in a one-element substitution
     * array.
     */
    public SoapCoderRuntimeException(Class bundleClass, String key, String parameter)
    {
        super(bundleClass, key, "", new Object[] {parameter});
    }

    public SoapCoderRuntimeException(Class bundleClass, String key, String sourceId, Object parameter)
    {
        super(bundleClass, key, sourceId, new Object[] {parameter});
    }
}
