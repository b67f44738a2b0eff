package com.wm.app.b2b.server.saaj;

import java.io.InputStream;

import javax.xml.soap.MimeHeaders;

/** The SOAP message that the SAAJ message factory makes; it is the server's SOAP message. */
public class SOAPMessage extends com.wm.app.b2b.server.SOAPMessage
{
    public SOAPMessage(MimeHeaders headers, InputStream in, String protocol) throws com.wm.app.b2b.server.SOAPException
    {
        super(headers, in, protocol);
    }

    public SOAPMessage(MimeHeaders headers, InputStream in, String protocol, boolean validateSOAPData, boolean addEmptyHeader) throws com.wm.app.b2b.server.SOAPException
    {
        super(headers, in, protocol, validateSOAPData, addEmptyHeader);
    }
}
