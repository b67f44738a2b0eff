package com.wm.util;

import com.wm.lang.ns.NSField;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

/** Helpers for walking the server's XML trees and for element names of document fields. */
public class XMLUtils {

  protected XMLUtils() {
  }

  /** The first child of node that is an element; null when there is none. */
  public static ElementNode getFirstChildElement(Node node) throws WMDocumentException {
    Node c = node == null ? null : node.getFirstChildWm();
    while (c != null && !(c instanceof ElementNode)) {
      c = c.getNextSiblingWm();
    }
    return (ElementNode) c;
  }

  /** The next sibling of node that is an element; null when there is none. */
  public static ElementNode getNextSiblingElement(Node node) throws WMDocumentException {
    Node c = node == null ? null : node.getNextSiblingWm();
    while (c != null && !(c instanceof ElementNode)) {
      c = c.getNextSiblingWm();
    }
    return (ElementNode) c;
  }

  /** The value of the attribute local in namespace ns (null: none); null when it is absent. */
  public static String getAttributeValue(ElementNode element, Name ns, Name local) {
    String uri = ns == null ? null : ns.toString();
    if (element == null || !element.hasAttributeNS(uri, local.toString())) {
      return null;
    }
    return element.getAttributeNS(uri, local.toString());
  }

  /** The text that node holds, its descendants' included. */
  public static String getCharacterData(Node node) throws WMDocumentException {
    return node == null ? null : node.getTextContent();
  }

  /**
   * The element name for a field key of the form "prefix:local": both parts made NCNames, the
   * colon kept. A key without a prefix gives its NCName.
   */
  public static String encodeQName(NSField field, String key) {
    if (key == null) {
      return null;
    }
    int i = key.indexOf(':');
    if (i < 0) {
      return NCName.encode(key);
    }
    return NCName.encode(key.substring(0, i)) + ":" + NCName.encode(key.substring(i + 1));
  }

  /** The key an element name given by encodeQName stands for. */
  public static String decodeQName(String name) {
    if (name == null) {
      return null;
    }
    int i = name.indexOf(':');
    if (i < 0) {
      return NCName.decode(name);
    }
    return NCName.decode(name.substring(0, i)) + ":" + NCName.decode(name.substring(i + 1));
  }
}
