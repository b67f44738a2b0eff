/*
 * A SOAPBodyElement is an entry of a SOAP body, made from parsed tokens or from a SAAJ name; its
 * shallowCopy gives an entry of the same name and protocol and turns name errors into
 * IllegalStateException.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.token.Token;

/** An entry of a SOAP body. */
public class SOAPBodyElement extends SOAPElement implements javax.xml.soap.SOAPBodyElement
{
    public SOAPBodyElement(Document doc, Token token)
    {
        super(doc, token);
    }

    public SOAPBodyElement(Name name) throws com.wm.app.b2b.server.SOAPException
    {
        super(name);
    }

    protected com.wm.lang.xml.Node shallowCopy()
    {
        try {
            SOAPBodyElement e = new SOAPBodyElement(Name.of(getLocalName(), getPrefix(), getNamespaceURI()));
            copyHeadInto(e);
            e.setProtocol(getProtocol());
            return e;
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new IllegalStateException(se);
        }
    }
}
