/*
 * Declares one escaping method per output context a template may write into (markup, attributes,
 * script, style, URLs, XML, XPath, directory names), each mapping a string to its escaped form;
 * implementations decide how.
 */
package com.wm.util;

/** Escapes text for the places a template may put it. */
public interface ITemplateEncoder {

  String encodeForHTML(String s);

  String encodeForHTMLAttribute(String s);

  String encodeForJavaScript(String s);

  String encodeForCSS(String s);

  String encodeForURL(String s);

  String encodeForXML(String s);

  String encodeForXMLAttribute(String s);

  String encodeForXPath(String s);

  String encodeForLDAP(String s);

  String encodeForDN(String s);

  String encodeForHTMLThenJavaScript(String s);

  String encodeForURLThenJavaScript(String s);

  String encodeForDoubleJavaScript(String s);
}
