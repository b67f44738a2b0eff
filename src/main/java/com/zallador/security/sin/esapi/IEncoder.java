package com.zallador.security.sin.esapi;

/**
 * Encodes untrusted text for the context it is written into, so it cannot break out of it.
 */
public interface IEncoder {

    String encodeForHTML(String input);

    String encodeForHTMLAttribute(String input);

    String encodeForJavaScript(String input);

    String encodeForCSS(String input);

    String encodeForURL(String input);

    String encodeForXML(String input);

    String encodeForXMLAttribute(String input);

    String encodeForXPath(String input);

    String encodeForLDAP(String input);

    String encodeForDN(String input);
}
