/*
 * Parses an audit configuration document from bytes and finds a logDestination element by the
 * trimmed text of its name child. It reads or sets the text of that element's uri child and
 * serializes the document back to UTF-8 bytes. The file-based setter chains these steps: it reads
 * AuditConfig.xml from the server's config directory, changes the matching destination, and
 * rewrites the file only when a destination of that name was found.
 */
package com.wm.app.audit.impl;

import com.wm.app.b2b.server.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and changes the log destinations of an audit configuration document (AuditConfig.xml):
 * logDestination elements, each with a name and a uri.
 */
public class AuditConfigParsingUtil {

    static final String AUDIT_CONFIG_FILE = "AuditConfig.xml";

    public static Document parseDocument(byte[] bytes) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Turns on the parser feature that makes parsing fail on any DOCTYPE declaration, so
        // documents that carry one are rejected rather than read.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    public static byte[] documentToBytes(Document doc) throws Exception {
        // This transformer has no stylesheet, so it writes the DOM out as it is, with only the
        // encoding set.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * The logDestination element of this name, or null.
     */
    public static Node getLogDestination(Document doc, String name) {
        // Searches the whole document, so a logDestination at any depth counts. The first one
        // whose name matches is returned, and one without a name child is skipped.
        NodeList nl = doc.getElementsByTagName("logDestination");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            Element n = child(e, "name");
            if (n != null && name.equals(n.getTextContent().trim())) {
                return e;
            }
        }
        return null;
    }

    public static String getLogDestinationURI(Node destination) {
        Element uri = destination == null ? null : child((Element) destination, "uri");
        return uri == null ? null : uri.getTextContent().trim();
    }

    public static void setLogDestinationURI(Node destination, String uri) {
        if (destination == null) {
            return;
        }
        Element e = child((Element) destination, "uri");
        // A destination without a uri child gets one appended, so after this call
        // getLogDestinationURI returns the new value.
        if (e == null) {
            e = destination.getOwnerDocument().createElement("uri");
            destination.appendChild(e);
        }
        e.setTextContent(uri);
    }

    /**
     * Sets the uri of the named destination in the configuration file of the config directory.
     */
    public static void setLogDestinationURI(String destinationName, String uri) throws Exception {
        File f = new File(Server.getConfDir(), AUDIT_CONFIG_FILE);
        Document doc = parseDocument(Files.readAllBytes(f.toPath()));
        Node d = getLogDestination(doc, destinationName);
        // An unknown destination name leaves the file unread-back and unwritten.
        if (d != null) {
            setLogDestinationURI(d, uri);
            Files.write(f.toPath(), documentToBytes(doc));
        }
    }

    static Element child(Element parent, String name) {
        // Only direct children are examined and the first element with the tag wins, so a
        // grandchild called uri or name is never found.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }
}
