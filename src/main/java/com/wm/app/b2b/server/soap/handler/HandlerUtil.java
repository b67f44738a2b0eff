/*
 * Adds the SOAP actor/role and mustUnderstand attributes to header blocks, with one version of
 * each setter for the server's ElementNode tree and one for Axiom OMElement. Each setter runs the
 * descriptor's choice through resolveActorValue and picks the SOAP 1.1 or 1.2 envelope namespace
 * from isSOAP12. None of them replaces an attribute that is already present.
 */
package com.wm.app.b2b.server.soap.handler;

import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;

/** Sets the SOAP actor (role) and mustUnderstand of header blocks of either SOAP stack. */
public class HandlerUtil
{
    private static final String SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope";

    /**
     * The actor URI for a value chosen in a descriptor: "None" and "Next" become the standard
     * role URIs of the protocol, "Ultimate Receiver" and blanks become null (no attribute); any
     * other value is used as it is.
     */
    public static String resolveActorValue(String inputActor, boolean isSOAP12)
    {
        if (inputActor == null) return null;
        String actor = inputActor.trim();
        // Matching by suffix lets prefixed choices work too. For example, " soap:Next " trims to
        // "soap:Next" and gives the SOAP 1.1 next-actor URI when isSOAP12 is false.
        if (actor.length() == 0 || actor.endsWith("Ultimate Receiver")) return null;
        // None maps to the SOAP 1.2 none role URI whatever isSOAP12 is.
        if (actor.endsWith("None")) return "http://www.w3.org/2003/05/soap-envelope/role/none";
        if (actor.endsWith("Next")) return isSOAP12 ? "http://www.w3.org/2003/05/soap-envelope/role/next" : "http://schemas.xmlsoap.org/soap/actor/next";
        return actor;
    }

    public static void setActor(ElementNode element, String actor, boolean isSOAP12) throws ServiceException
    {
        String value = resolveActorValue(actor, isSOAP12);
        // Skips when there is no value or when an attribute looked up by the name actor or role
        // already exists.
        if (value == null || element.getAttributeNode("actor") != null || element.getAttributeNode("role") != null) return;
        try {
            // Declares the envelope prefix before adding the attribute in that namespace.
            element.assignNamespaceDecl(SOAP.NAME_SOAP_ENV_PREFIX, isSOAP12 ? SOAP.NAME_SOAP_1_2_ENV : SOAP.NAME_SOAP_ENV);
            element.assignAttribute(isSOAP12 ? SOAP.NAME_SOAP_1_2_ENV : SOAP.NAME_SOAP_ENV, isSOAP12 ? SOAP.NAME_ROLE : SOAP.NAME_ACTOR, value);
        } catch (WMDocumentException e) {
            throw new ServiceException(e);
        }
    }

    public static void setMustUnderstand(ElementNode element, boolean mustUnderstand, boolean isSOAP12) throws ServiceException
    {
        if (!mustUnderstand || element.getAttributeNode("mustUnderstand") != null) return;
        try {
            element.assignNamespaceDecl(SOAP.NAME_SOAP_ENV_PREFIX, isSOAP12 ? SOAP.NAME_SOAP_1_2_ENV : SOAP.NAME_SOAP_ENV);
            // SOAP 1.2 writes mustUnderstand as "true", and SOAP 1.1 writes it as "1".
            element.assignAttribute(isSOAP12 ? SOAP.NAME_SOAP_1_2_ENV : SOAP.NAME_SOAP_ENV, SOAP.NAME_MUST_UNDERSTAND, isSOAP12 ? "true" : "1");
        } catch (WMDocumentException e) {
            throw new ServiceException(e);
        }
    }

    private static OMNamespace envNamespace(OMElement element, boolean isSOAP12)
    {
        String uri = isSOAP12 ? SOAP12_ENV : SOAP11_ENV;
        // Reuses a namespace already bound to the envelope URI, looked up by URI alone. Otherwise
        // it declares the namespace with the prefix SOAP-ENV.
        OMNamespace ns = element.findNamespace(uri, null);
        return ns != null ? ns : element.declareNamespace(uri, "SOAP-ENV");
    }

    public static void setActor(OMElement element, String actor, boolean isSOAP12)
    {
        String value = resolveActorValue(actor, isSOAP12);
        if (value == null) return;
        // Either the SOAP 1.1 actor or the SOAP 1.2 role attribute blocks a new one, whichever
        // version is being written.
        if (element.getAttribute(new QName(SOAP11_ENV, "actor")) != null || element.getAttribute(new QName(SOAP12_ENV, "role")) != null) return;
        element.addAttribute(isSOAP12 ? "role" : "actor", value, envNamespace(element, isSOAP12));
    }

    public static void setMustUnderstand(OMElement element, boolean mustUnderstand, boolean isSOAP12)
    {
        if (!mustUnderstand) return;
        // Only a mustUnderstand attribute in the current version's envelope namespace counts as
        // already present.
        OMAttribute a = element.getAttribute(new QName(isSOAP12 ? SOAP12_ENV : SOAP11_ENV, "mustUnderstand"));
        if (a != null) return;
        element.addAttribute("mustUnderstand", isSOAP12 ? "true" : "1", envNamespace(element, isSOAP12));
    }
}
