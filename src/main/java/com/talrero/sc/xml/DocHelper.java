/*
 * Parses XML bytes into a namespace-aware DOM document, using a new factory for each call.
 */
package com.talrero.sc.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parsing of XML documents (namespace aware, no external entities).
 */
public final class DocHelper {

    private DocHelper() {
    }

    public static Document parse(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // A document with a DOCTYPE declaration fails to parse with a SAXException. A parser that
        // lacks this feature makes setFeature throw ParserConfigurationException.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }
}
