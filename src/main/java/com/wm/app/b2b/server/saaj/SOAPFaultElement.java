/*
 * Represents a child element of a SOAP fault, built either from a token of a parsed document or
 * from a name, and copied by name, head and protocol.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.token.Token;

/** A child element of a SOAP fault. */
public class SOAPFaultElement extends SOAPElement implements javax.xml.soap.SOAPFaultElement
{
    public SOAPFaultElement(Document doc, Token token)
    {
        super(doc, token);
    }

    public SOAPFaultElement(Name name) throws com.wm.app.b2b.server.SOAPException
    {
        super(name);
    }

    protected com.wm.lang.xml.Node shallowCopy()
    {
        try {
            // The copy is rebuilt from the local name, prefix and namespace, and then gets the
            // protocol as well, so it keeps its SOAP version.
            SOAPFaultElement e = new SOAPFaultElement(Name.of(getLocalName(), getPrefix(), getNamespaceURI()));
            copyHeadInto(e);
            e.setProtocol(getProtocol());
            return e;
        } catch (com.wm.app.b2b.server.SOAPException se) {
            // shallowCopy can throw no checked exception, so a failure to build the copy's name is
            // rethrown unchecked.
            throw new IllegalStateException(se);
        }
    }
}
