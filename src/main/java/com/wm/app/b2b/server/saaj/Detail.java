/*
 * Models the detail element of a SOAP fault as a node of the server's XML tree. New entries are
 * DetailEntry nodes that take this element's document and protocol, and they declare their own
 * prefix only when the scope here does not bind it. copyDetailEntry instead copies an existing
 * element, carrying over the namespaces in scope at its source. shallowCopy gives a Detail of the
 * same name and protocol.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.token.Token;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/** The detail of a SOAP fault. */
public class Detail extends SOAPFaultElement implements javax.xml.soap.Detail
{
    public Detail(Document doc, Token token)
    {
        super(doc, token);
    }

    public Detail(Name name) throws com.wm.app.b2b.server.SOAPException
    {
        super(name);
    }

    public javax.xml.soap.DetailEntry addDetailEntry(javax.xml.soap.Name name) throws javax.xml.soap.SOAPException
    {
        try {
            DetailEntry entry = new DetailEntry(Name.of(name.getLocalName(), name.getPrefix(), name.getURI()));
            entry.setOwnerDocument(getDocument());
            entry.setProtocol(getProtocol());
            // Runs before addChild, with this element as the future parent: the entry declares its
            // prefix itself only when this scope leaves the prefix unbound or binds it to another
            // URI.
            entry.fixNamespaceDecls(this);
            addChild(entry);
            return entry;
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new javax.xml.soap.SOAPException(se);
        }
    }

    public javax.xml.soap.DetailEntry addDetailEntry(QName qname) throws javax.xml.soap.SOAPException
    {
        return addDetailEntry(Name.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
    }

    public Iterator<javax.xml.soap.DetailEntry> getDetailEntries()
    {
        List<javax.xml.soap.DetailEntry> l = new ArrayList<javax.xml.soap.DetailEntry>();
        // Children are collected into a list first, so the iterator is a snapshot that later child
        // changes do not affect; text and other non-entry children are skipped.
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            if (c instanceof javax.xml.soap.DetailEntry) l.add((javax.xml.soap.DetailEntry) c);
        }
        return l.iterator();
    }

    /** Adds to detail a copy of element, with its namespace declarations, attributes and children. */
    public static void copyDetailEntry(ElementNode element, Detail detail) throws javax.xml.soap.SOAPException
    {
        Node copy = element.getClone();
        copy.setOwnerDocument(detail.getDocument());
        if (copy instanceof ElementNode) {
            ElementNode e = (ElementNode) copy;
            // keep the namespaces that were in scope at the original
            for (com.wm.lang.xml.NamespaceDecl d = element.getFirstNamespaceDecl(); d != null; d = d.getNext()) {
                // A prefix the copy already declares itself keeps its own binding; only missing
                // prefixes are added from the original's scope.
                if (e.getFirstOwnNamespaceDecl() == null || e.getFirstOwnNamespaceDecl().lookupByPrefix(d.getPrefixWm()) == null) {
                    e.assignNamespaceDecl(d.getPrefixWm(), d.getUri());
                }
            }
        }
        detail.addChild(copy);
    }

    protected com.wm.lang.xml.Node shallowCopy()
    {
        try {
            Detail e = new Detail(Name.of(getLocalName(), getPrefix(), getNamespaceURI()));
            copyHeadInto(e);
            e.setProtocol(getProtocol());
            return e;
        } catch (com.wm.app.b2b.server.SOAPException se) {
            // shallowCopy declares no checked exception, so a name failure surfaces as
            // IllegalStateException.
            throw new IllegalStateException(se);
        }
    }
}
