package com.wm.dom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** Reading, writing and editing W3C DOM documents (configuration files). */
public class DOMUtil {

  protected DOMUtil() {
  }

  private static DocumentBuilder builder() throws ParserConfigurationException {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    f.setExpandEntityReferences(false);
    return f.newDocumentBuilder();
  }

  public static Document getDocumentFromFile(File file)
      throws ParserConfigurationException, SAXException, IOException {
    return builder().parse(file);
  }

  public static Document getDocumentFromStream(InputStream in)
      throws ParserConfigurationException, SAXException, IOException {
    return builder().parse(in);
  }

  private static Transformer transformer() throws TransformerException {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    return t;
  }

  /** The document as UTF-8 XML bytes. */
  public static byte[] docToBytes(Document doc) throws TransformerException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    transformer().transform(new DOMSource(doc), new StreamResult(bos));
    return bos.toByteArray();
  }

  /** The node (a whole document, say) as XML text. */
  public static String docToString(Node node) throws TransformerException {
    StringWriter sw = new StringWriter();
    transformer().transform(new DOMSource(node), new StreamResult(sw));
    return sw.toString();
  }

  /** The first element named tag below parent (at any depth); null when there is none. */
  public static Element getFirstElementByTagName(Element parent, String tag) {
    if (parent == null) {
      return null;
    }
    org.w3c.dom.NodeList l = parent.getElementsByTagName(tag);
    return l.getLength() == 0 ? null : (Element) l.item(0);
  }

  /** The first element named tag below parent whose attribute attr has value; null if none. */
  public static Element getFirstElementByTagNameAndAttrValue(Element parent, String tag,
      String attr, String value) {
    if (parent == null) {
      return null;
    }
    org.w3c.dom.NodeList l = parent.getElementsByTagName(tag);
    for (int i = 0; i < l.getLength(); i++) {
      Element e = (Element) l.item(i);
      if (e.hasAttribute(attr) && e.getAttribute(attr).equals(value)) {
        return e;
      }
    }
    return null;
  }

  /**
   * Appends a new element named name to parent, with the attributes given as rows of name and
   * value, and text as its content (none when null); returns the new element.
   */
  public static Element appendNewChild(Element parent, String name, String[][] attributes,
      String text) {
    Element e = parent.getOwnerDocument().createElement(name);
    if (attributes != null) {
      for (String[] a : attributes) {
        e.setAttribute(a[0], a[1]);
      }
    }
    if (text != null && text.length() > 0) {
      e.appendChild(parent.getOwnerDocument().createTextNode(text));
    }
    parent.appendChild(e);
    return e;
  }
}
