package com.wm.lang.xml.token;

/** Markup that a tree builder cannot accept. */
public class TokenException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TokenException(String message)
    {
        super(message);
    }

    public TokenException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
