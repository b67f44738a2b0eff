package com.wm.app.b2b.server.saaj;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;

/** Makes the server's SOAP messages for one protocol. */
public class MessageFactory extends javax.xml.soap.MessageFactory
{
    public static String defaultSOAPProtocol = SOAPConstants.SOAP_1_1_PROTOCOL;

    private final String protocol;

    protected MessageFactory(String protocol)
    {
        this.protocol = protocol == null ? defaultSOAPProtocol : protocol;
    }

    public static MessageFactory newInstance()
    {
        return new MessageFactory(defaultSOAPProtocol);
    }

    public static MessageFactory newInstance(String protocol)
    {
        return new MessageFactory(protocol);
    }

    public String getProtocol()
    {
        return protocol;
    }

    /** An empty message: the default envelope of the protocol. */
    public javax.xml.soap.SOAPMessage createMessage() throws javax.xml.soap.SOAPException
    {
        try {
            return new SOAPMessage(null, null, protocol);
        } catch (com.wm.app.b2b.server.SOAPException e) {
            throw new javax.xml.soap.SOAPException(e);
        }
    }

    /** A message read from in, with the transport headers headers (may be null). */
    public javax.xml.soap.SOAPMessage createMessage(MimeHeaders headers, InputStream in) throws IOException, javax.xml.soap.SOAPException
    {
        try {
            return new SOAPMessage(headers, in, protocol);
        } catch (com.wm.app.b2b.server.SOAPException e) {
            throw new javax.xml.soap.SOAPException(e);
        }
    }
}
