/*
 * Models the body of a SOAP envelope and the SAAJ operations on it. Faults and body entries are
 * added as child nodes that take the body's document and protocol. The private addFault holds the
 * rule that a body has at most one fault, and hasFault and getFault find that fault by scanning
 * the direct children. Foreign content comes in through addDocument and copyBodyElement, which
 * rebuild an element with its namespaces, attributes and children, and it leaves through
 * extractContentAsDocument, which moves the first entry into a new Document. The examine and
 * remove methods pass straight to SOAPElement.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.token.Token;

import java.util.Iterator;
import java.util.Locale;

import javax.xml.namespace.QName;

/** The body of a SOAP envelope. */
public class SOAPBody extends SOAPElement implements javax.xml.soap.SOAPBody, SOAPConstants
{
    public SOAPBody(Document doc, Token token, String noop)
    {
        super(doc, token);
    }

    /** A body named like node, with its namespace declarations fitted to parent. */
    public SOAPBody(Node node, SOAPElement parent) throws com.wm.app.b2b.server.SOAPException
    {
        // The body starts with an empty local name; a null node leaves it unnamed.
        super(Name.of("", null, null));
        if (node != null) {
            setLocalName(node.getLocalNameWm());
            // With all set, declarations in scope at node, not only its own, are copied when
            // parent does not bind their prefix the same way, and node's namespace URI is taken
            // when the body has none.
            fixNamespaceDecls(node, parent, true);
        }
    }

    // ---------------------------------------------------------------- faults

    public javax.xml.soap.SOAPFault addFault() throws javax.xml.soap.SOAPException
    {
        try {
            // A fault with no code and an empty fault string; the private overload lets every
            // public addFault share the one-fault check.
            return addFault(new SOAPFault(null, "", getProtocol(), this));
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new javax.xml.soap.SOAPException(se);
        }
    }

    private SOAPFault addFault(SOAPFault fault) throws javax.xml.soap.SOAPException
    {
        // At most one fault per body: a second addFault through any overload fails here, before
        // anything is added.
        if (hasFault()) throw new javax.xml.soap.SOAPException("The body holds a fault already");
        // The owner document is set before the fault joins the tree.
        fault.setOwnerDocument(getDocument());
        addChild(fault);
        return fault;
    }

    public javax.xml.soap.SOAPFault addFault(javax.xml.soap.Name faultCode, String faultString, Locale locale) throws javax.xml.soap.SOAPException
    {
        SOAPFault f = (SOAPFault) addFault(faultCode, faultString);
        // A null locale leaves the fault string as the constructor set it; otherwise the string is
        // set again with that locale.
        if (locale != null) f.setFaultString(faultString, locale);
        return f;
    }

    public javax.xml.soap.SOAPFault addFault(QName faultCode, String faultString, Locale locale) throws javax.xml.soap.SOAPException
    {
        return addFault(Name.create(faultCode.getLocalPart(), faultCode.getPrefix(), faultCode.getNamespaceURI()), faultString, locale);
    }

    public javax.xml.soap.SOAPFault addFault(javax.xml.soap.Name faultCode, String faultString) throws javax.xml.soap.SOAPException
    {
        try {
            // A server Name is used as it is; any other SAAJ name is copied part by part.
            Name code = faultCode instanceof Name ? (Name) faultCode : Name.of(faultCode.getLocalName(), faultCode.getPrefix(), faultCode.getURI());
            return addFault(new SOAPFault(code, faultString, getProtocol(), this));
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new javax.xml.soap.SOAPException(se);
        }
    }

    public javax.xml.soap.SOAPFault addFault(QName faultCode, String faultString) throws javax.xml.soap.SOAPException
    {
        return addFault(Name.create(faultCode.getLocalPart(), faultCode.getPrefix(), faultCode.getNamespaceURI()), faultString);
    }

    public boolean hasFault()
    {
        return getFault() != null;
    }

    public javax.xml.soap.SOAPFault getFault()
    {
        // Only direct children are searched and the first fault found is returned.
        for (Node c = (Node) getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
            if (c instanceof javax.xml.soap.SOAPFault) return (javax.xml.soap.SOAPFault) c;
        }
        return null;
    }

    // ---------------------------------------------------------------- body entries

    public javax.xml.soap.SOAPBodyElement addBodyElement(javax.xml.soap.Name name) throws javax.xml.soap.SOAPException
    {
        try {
            SOAPBodyElement e = new SOAPBodyElement(Name.of(name.getLocalName(), name.getPrefix(), name.getURI()));
            e.setOwnerDocument(getDocument());
            e.setProtocol(getProtocol());
            // Called before addChild with the body as parent: the entry declares its prefix itself
            // only when the body's scope does not bind it to the entry's URI.
            e.fixNamespaceDecls(this);
            addChild(e);
            return e;
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new javax.xml.soap.SOAPException(se);
        }
    }

    public javax.xml.soap.SOAPBodyElement addBodyElement(QName qname) throws javax.xml.soap.SOAPException
    {
        return addBodyElement(Name.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
    }

    /** Adds the document element of document to the body as a body entry. */
    public javax.xml.soap.SOAPBodyElement addDocument(org.w3c.dom.Document document) throws javax.xml.soap.SOAPException
    {
        org.w3c.dom.Element root = document.getDocumentElement();
        if (root == null) throw new javax.xml.soap.SOAPException("The document has no element");
        // A root from this server's tree is deep-cloned; any other DOM element is imported deeply
        // into the body's document, and the cast expects importNode to give a server Node.
        Node copy = root instanceof ElementNode ? ((ElementNode) root).getClone() : (Node) getDocument().importNode(root, true);
        if (!(copy instanceof ElementNode)) throw new javax.xml.soap.SOAPException("The document element cannot be copied");
        // The copy serves only as the source: copyBodyElement builds a new entry under the copy's
        // own name and clones the copy's children into it.
        return (javax.xml.soap.SOAPBodyElement) copyBodyElement(Name.create(copy.getLocalName(), copy.getPrefix(), copy.getNamespaceURI()), (ElementNode) copy);
    }

    /** Moves the first body entry into a new document and gives that document. */
    public org.w3c.dom.Document extractContentAsDocument() throws javax.xml.soap.SOAPException
    {
        ElementNode first = getFirstElement();
        if (first == null) throw new javax.xml.soap.SOAPException("The body is empty");
        // A body whose first element is a fault has no content to extract, so it is refused.
        if (first instanceof javax.xml.soap.SOAPFault) throw new javax.xml.soap.SOAPException("The body holds a fault");
        Document doc = new Document();
        Node copy = first.getClone();
        copy.setOwnerDocument(doc);
        if (copy instanceof ElementNode) {
            // Every declaration in scope at the original whose prefix the copy does not declare
            // itself is written onto the copy, so the new document stands alone; the scope is read
            // while the original still sits under the body.
            for (com.wm.lang.xml.NamespaceDecl d = first.getFirstNamespaceDecl(); d != null; d = d.getNext()) {
                ElementNode e = (ElementNode) copy;
                if (e.getFirstOwnNamespaceDecl() == null || e.getFirstOwnNamespaceDecl().lookupByPrefix(d.getPrefixWm()) == null) {
                    e.assignNamespaceDecl(d.getPrefixWm(), d.getUri());
                }
            }
        }
        doc.addChild(copy);
        // The original leaves the body only after the copy is complete.
        first.detachNode();
        return doc;
    }

    /** Adds a body entry named name that copies node: its namespaces, attributes and children. */
    public javax.xml.soap.SOAPElement copyBodyElement(javax.xml.soap.Name name, ElementNode node) throws javax.xml.soap.SOAPException
    {
        return copyBodyElement(name, node, this);
    }

    /**
     * Adds under parent an element named name (the prefix and namespace of node when name has
     * none) that copies node: its namespace declarations, attributes and children. Under a body
     * the copy is a body entry.
     */
    public static javax.xml.soap.SOAPElement copyBodyElement(javax.xml.soap.Name name, ElementNode node, SOAPElement parent)
            throws javax.xml.soap.SOAPException
    {
        try {
            // Empty parts of name fall back to node's: a name item with no prefix or URI over a
            // node ns:item in namespace U gives an element ns:item in U.
            Name n = Name.of(name.getLocalName(),
                    name.getPrefix() == null || name.getPrefix().length() == 0 ? node.getPrefix() : name.getPrefix(),
                    name.getURI() == null || name.getURI().length() == 0 ? node.getNamespaceURI() : name.getURI());
            // Under a body the copy is a body entry; under any other parent it is a plain SOAP
            // element.
            SOAPElement element = parent instanceof SOAPBody ? new SOAPBodyElement(n) : new SOAPElement(n);
            element.setOwnerDocument(parent.getDocument());
            element.setProtocol(parent.getProtocol());
            // With all false, only node's own declarations are copied, and then the element's
            // prefix is declared if parent's scope does not bind it.
            element.fixNamespaceDecls(node, parent, false);
            for (com.wm.lang.xml.Attribute a : node.getAttributeList()) {
                // Attributes are cloned shallowly and moved to the target document, so node keeps
                // its own attribute objects.
                com.wm.lang.xml.Attribute c = (com.wm.lang.xml.Attribute) a.cloneNode(false);
                c.setOwnerDocument(parent.getDocument());
                element.setAttributeNode(c);
            }
            for (Node c = (Node) node.getFirstChild(); c != null; c = (Node) c.getNextSibling()) {
                // Children are cloned and re-owned, which leaves node unchanged.
                Node copy = c.getClone();
                copy.setOwnerDocument(parent.getDocument());
                element.addChild(copy);
            }
            // The element is attached only after it is fully built.
            parent.addChild(element);
            return element;
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new javax.xml.soap.SOAPException(se);
        }
    }

    public Iterator<?> examineAllBodyElements()
    {
        return examineAllElements();
    }

    public Iterator<?> examineBodyElement(Node node)
    {
        return examineElement(node);
    }

    public void removeBodyElement(SOAPBodyElement element)
    {
        removeElement(element);
    }

    public void removeBodyElement(int index)
    {
        removeElement(index);
    }

    public void removeBodyElement(String localName, String uri)
    {
        removeElement(localName, uri);
    }
}
