package com.wm.app.b2b.server.saaj;

/** A SAAJ SOAPException of this package, mostly wrapping the server's SOAPException. */
public class SOAPException extends javax.xml.soap.SOAPException
{
    private static final long serialVersionUID = 1L;

    public SOAPException(String reason)
    {
        super(reason);
    }

    public SOAPException(Throwable cause)
    {
        super(cause);
    }

    public SOAPException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
