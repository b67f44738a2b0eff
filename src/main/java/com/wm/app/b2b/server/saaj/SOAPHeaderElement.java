/*
 * Reads and writes the actor or role, mustUnderstand and relay attributes of a SOAP header entry,
 * choosing each attribute's name and value form from the element's protocol. The getters read
 * through envAttr, which tries the namespaced attribute and then the prefixed name. The setters
 * write through setEnvAttr, which declares the envelope prefix when it is missing. Outside SOAP
 * 1.2, the role and relay methods throw UnsupportedOperationException.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.token.Token;

/**
 * An entry of a SOAP header. Actor (SOAP 1.1) or role (SOAP 1.2), mustUnderstand and relay are
 * attributes in the envelope namespace of the element's protocol.
 */
public class SOAPHeaderElement extends SOAPElement implements javax.xml.soap.SOAPHeaderElement, SOAPConstants
{
    public SOAPHeaderElement(Document doc, Token token)
    {
        super(doc, token);
    }

    public SOAPHeaderElement(Name name) throws com.wm.app.b2b.server.SOAPException
    {
        super(name);
    }

    private String envAttr(String local)
    {
        String v = getAttributeNS(envelopeNamespace(), local);
        if (v == null || v.length() == 0) {
            // a header read without its envelope in scope still carries the prefixed attribute
            v = getAttribute(SOAP_ENV_PREFIX + ":" + local);
        }
        // Empty text counts as absent, so callers get null both for a missing attribute and for an
        // empty one.
        return v == null || v.length() == 0 ? null : v;
    }

    private void setEnvAttr(String local, String value)
    {
        String ns = envelopeNamespace();
        // A null value removes the attribute instead of writing an empty one.
        if (value == null) {
            removeAttributeNS(ns, local);
            return;
        }
        // The envelope prefix is declared only when neither that prefix nor the element's own
        // namespace already maps to the envelope namespace.
        if (!ns.equals(lookupNamespaceURI(SOAP_ENV_PREFIX)) && !ns.equals(getNamespaceURI())) {
            assignNamespaceDecl(com.wm.util.Name.create(SOAP_ENV_PREFIX), com.wm.util.Name.create(ns));
        }
        // The envelope prefix is used when it maps to the namespace, and otherwise the element's
        // own prefix; with no prefix at all the attribute name is written unqualified.
        String p = ns.equals(lookupNamespaceURI(SOAP_ENV_PREFIX)) ? SOAP_ENV_PREFIX : getPrefix();
        setAttributeNS(ns, p == null ? local : p + ":" + local, value);
    }

    public void setActor(String actor)
    {
        // Under SOAP 1.2 the actor is stored as the role attribute, so there setActor and setRole
        // write the same attribute.
        setEnvAttr(SOAP_1_2_PROTOCOL.equals(protocol) ? "role" : "actor", actor);
    }

    public void setRole(String role) throws javax.xml.soap.SOAPException
    {
        if (!SOAP_1_2_PROTOCOL.equals(protocol)) throw new UnsupportedOperationException("SOAPHeaderElement.setRole");
        setEnvAttr("role", role);
    }

    public String getActor()
    {
        return envAttr(SOAP_1_2_PROTOCOL.equals(protocol) ? "role" : "actor");
    }

    public String getRole()
    {
        if (!SOAP_1_2_PROTOCOL.equals(protocol)) throw new UnsupportedOperationException("SOAPHeaderElement.getRole");
        return envAttr("role");
    }

    public void setMustUnderstand(boolean mustUnderstand)
    {
        // SOAP 1.2 writes true or false, while SOAP 1.1 writes 1 or 0; for example, true under 1.1
        // is stored as "1".
        setEnvAttr("mustUnderstand", SOAP_1_2_PROTOCOL.equals(protocol) ? String.valueOf(mustUnderstand) : (mustUnderstand ? "1" : "0"));
    }

    /** Sets mustUnderstand from its attribute text: "1" and "true" are true. */
    public void setMustUnderstand(String value)
    {
        setMustUnderstand(value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim())));
    }

    public boolean getMustUnderstand()
    {
        String v = envAttr("mustUnderstand");
        // Surrounding spaces are ignored and true is matched in any case; for example, " TRUE "
        // reads as true, while "yes" or a missing attribute reads as false.
        return v != null && ("1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()));
    }

    public void setRelay(boolean relay) throws javax.xml.soap.SOAPException
    {
        if (!SOAP_1_2_PROTOCOL.equals(protocol)) throw new UnsupportedOperationException("SOAPHeaderElement.setRelay");
        setEnvAttr("relay", String.valueOf(relay));
    }

    public boolean getRelay()
    {
        if (!SOAP_1_2_PROTOCOL.equals(protocol)) throw new UnsupportedOperationException("SOAPHeaderElement.getRelay");
        String v = envAttr("relay");
        return v != null && ("1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()));
    }

    protected com.wm.lang.xml.Node shallowCopy()
    {
        try {
            // The copy keeps the protocol, which decides the attribute names and values used
            // above.
            SOAPHeaderElement e = new SOAPHeaderElement(Name.of(getLocalName(), getPrefix(), getNamespaceURI()));
            copyHeadInto(e);
            e.setProtocol(getProtocol());
            return e;
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new IllegalStateException(se);
        }
    }
}
