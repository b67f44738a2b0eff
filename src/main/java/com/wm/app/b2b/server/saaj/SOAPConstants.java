/*
 * Holds the protocol names that choose between SOAP 1.1 and 1.2, the two envelope namespace URIs,
 * and the SOAP-ENV prefix used for envelope names.
 */
package com.wm.app.b2b.server.saaj;

import javax.xml.namespace.QName;

/** Names of the SOAP 1.1 and 1.2 envelopes. */
public interface SOAPConstants
{
    String SOAP_1_1_PROTOCOL = "SOAP 1.1 Protocol";
    String SOAP_1_2_PROTOCOL = "SOAP 1.2 Protocol";
    String URI_NS_SOAP_1_1_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    String URI_NS_SOAP_1_2_ENVELOPE = "http://www.w3.org/2003/05/soap-envelope";
    String SOAP_ENV_PREFIX = "SOAP-ENV";

    /**
     * Qualified names of the header attributes, each in its own version's envelope namespace with
     * the SOAP-ENV prefix.
     */
    QName SOAP11_ACTOR = new QName(URI_NS_SOAP_1_1_ENVELOPE, "actor", SOAP_ENV_PREFIX);
    QName SOAP11_MUST_UNDERSTAND = new QName(URI_NS_SOAP_1_1_ENVELOPE, "mustUnderstand", SOAP_ENV_PREFIX);
    QName SOAP12_ROLE = new QName(URI_NS_SOAP_1_2_ENVELOPE, "role", SOAP_ENV_PREFIX);
    QName SOAP12_MUST_UNDERSTAND = new QName(URI_NS_SOAP_1_2_ENVELOPE, "mustUnderstand", SOAP_ENV_PREFIX);
    QName SOAP12_RELAY = new QName(URI_NS_SOAP_1_2_ENVELOPE, "relay", SOAP_ENV_PREFIX);
}
