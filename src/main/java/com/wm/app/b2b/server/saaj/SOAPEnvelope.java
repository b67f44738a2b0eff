package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.token.Token;

import java.util.Vector;

/**
 * The envelope of a SOAP message. It also keeps the header entries that the receiver could not
 * understand, for the fault that reports them.
 */
public class SOAPEnvelope extends SOAPElement implements javax.xml.soap.SOAPEnvelope, SOAPConstants
{
    private final Vector<Node> unableToUnderstand = new Vector<Node>();

    public SOAPEnvelope(Document doc, Token token)
    {
        super(doc, token);
    }

    public SOAPEnvelope(Name name) throws com.wm.app.b2b.server.SOAPException
    {
        super(name);
    }

    public javax.xml.soap.Name createName(String localName, String prefix, String uri) throws javax.xml.soap.SOAPException
    {
        return Name.create(localName, prefix, uri);
    }

    public javax.xml.soap.Name createName(String localName) throws javax.xml.soap.SOAPException
    {
        return Name.create(localName);
    }

    /** The header; a SOAPException when the envelope has none. */
    public SOAPHeader getHeader() throws javax.xml.soap.SOAPException
    {
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            if (c instanceof SOAPHeader) return (SOAPHeader) c;
        }
        throw new javax.xml.soap.SOAPException("The envelope has no header");
    }

    /** The body; a SOAPException when the envelope has none. */
    public SOAPBody getBody() throws javax.xml.soap.SOAPException
    {
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            if (c instanceof SOAPBody) return (SOAPBody) c;
        }
        throw new javax.xml.soap.SOAPException("The envelope has no body");
    }

    private SOAPElement envelopeChild(SOAPElement e, String localName)
    {
        e.setLocalName(com.wm.util.Name.create(localName));
        e.setPrefix(getPrefix());
        e.setNamespaceURI(getNamespaceURI());
        e.setOwnerDocument(getDocument());
        e.setProtocol(getProtocol());
        return e;
    }

    /** Adds an empty header as the first child of the envelope. */
    public SOAPHeader addHeader() throws javax.xml.soap.SOAPException
    {
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            if (c instanceof SOAPHeader) throw new javax.xml.soap.SOAPException("The envelope has a header already");
        }
        try {
            SOAPHeader header = (SOAPHeader) envelopeChild(new SOAPHeader(null, this), "Header");
            insertChildNode(getFirstElement(), header);
            return header;
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new javax.xml.soap.SOAPException(se);
        }
    }

    /** Adds an empty body after the header, if any. */
    public SOAPBody addBody() throws javax.xml.soap.SOAPException
    {
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            if (c instanceof SOAPBody) throw new javax.xml.soap.SOAPException("The envelope has a body already");
        }
        try {
            SOAPBody body = (SOAPBody) envelopeChild(new SOAPBody(null, this), "Body");
            Node after = null;
            for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
                if (c instanceof SOAPHeader) after = (Node) c.getNextSibling();
            }
            if (after != null) insertChildNode(after, body); else addChild(body);
            return body;
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new javax.xml.soap.SOAPException(se);
        }
    }

    public boolean removeHeader(SOAPHeader header)
    {
        if (header == null || header.getParent() != this) return false;
        header.detachNode();
        return true;
    }

    public boolean getUnableToUnderstand()
    {
        return !unableToUnderstand.isEmpty();
    }

    /** The header entries that could not be understood, or null when there are none (as its callers test). */
    public Vector getUnableToUnderstandNodes()
    {
        return unableToUnderstand.isEmpty() ? null : unableToUnderstand;
    }

    /** Notes a header entry that could not be understood. */
    public void setUnableToUnderstand(Node node)
    {
        if (node != null && !unableToUnderstand.contains(node)) unableToUnderstand.add(node);
    }
}
