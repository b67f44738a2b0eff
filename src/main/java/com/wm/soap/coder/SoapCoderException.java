/*
 * A checked exception for a value that cannot be coded; Simple.decode, for example, wraps a failed
 * parse in it and keeps the parse error as the cause.
 */
package com.wm.soap.coder;

import com.wm.util.LocalizedException;

/** A value that cannot be coded. */
public class SoapCoderException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public SoapCoderException(String message)
    {
        super(message);
    }

    public SoapCoderException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SoapCoderException(Throwable cause)
    {
        super(cause);
    }
}
