/*
 * A DetailEntry is an element inside a fault detail, built from parsed tokens or from a SAAJ name;
 * its shallowCopy makes an entry of the same name and protocol and turns name errors into
 * IllegalStateException.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.token.Token;

/** An entry of the detail of a SOAP fault. */
public class DetailEntry extends SOAPElement implements javax.xml.soap.DetailEntry
{
    public DetailEntry(Document doc, Token token)
    {
        super(doc, token);
    }

    public DetailEntry(Name name) throws com.wm.app.b2b.server.SOAPException
    {
        super(name);
    }

    protected com.wm.lang.xml.Node shallowCopy()
    {
        try {
            DetailEntry e = new DetailEntry(Name.of(getLocalName(), getPrefix(), getNamespaceURI()));
            copyHeadInto(e);
            e.setProtocol(getProtocol());
            return e;
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new IllegalStateException(se);
        }
    }
}
