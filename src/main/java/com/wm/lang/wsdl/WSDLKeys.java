/*
 * Constants for the namespaces of the SOAP 1.1, SOAP 1.2, HTTP and MIME WSDL bindings, and the
 * qualified names of the SOAP 1.1, SOAP 1.2 and HTTP binding elements, for matching against
 * extensibility element names.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

/** Namespaces and element names of the WSDL 1.1 bindings. */
public interface WSDLKeys
{
    String SOAP11_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    String SOAP12_NS = "http://schemas.xmlsoap.org/wsdl/soap12/";
    String HTTP_NS = "http://schemas.xmlsoap.org/wsdl/http/";
    String MIME_NS = "http://schemas.xmlsoap.org/wsdl/mime/";

    QName SOAP_BINDING_1_1 = QName.create(SOAP11_NS, "binding");
    QName SOAP_BINDING_1_2 = QName.create(SOAP12_NS, "binding");
    QName HTTP_BINDING = QName.create(HTTP_NS, "binding");
}
