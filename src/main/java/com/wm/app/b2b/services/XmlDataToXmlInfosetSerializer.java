package com.wm.app.b2b.services;

/**
 * Builds an XML infoset (a DOM, a stream, text) from the events of XmlDataToDocumentService,
 * which walks an XML data document: start tags with their namespace declarations and attributes,
 * text content and end tags. getResult gives what was built.
 */
public interface XmlDataToXmlInfosetSerializer {

    /** Opens an element; mustDeclareNS when its namespace is not declared yet. */
    void beginStartTag(String prefix, String ncName, String namespace, boolean mustDeclareNS);

    /** A namespace declaration on the open start tag; prefix "" for the default namespace. */
    void addNamespaceDecl(String prefix, String namespace);

    void addAttribute(String prefix, String ncName, String namespace, String value);

    /** Closes the start tag opened by beginStartTag. */
    void finishStartTag(String prefix, String ncName, String namespace, boolean mustDeclareNS);

    void addSimpleContent(String text);

    void endTag(String prefix, String ncName, String namespace);

    /** Reports content that cannot be written. */
    void error(String message);

    Object getResult() throws Exception;
}
