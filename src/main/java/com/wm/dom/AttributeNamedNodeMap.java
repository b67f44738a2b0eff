/*
 * Wraps an element's NamedNodeMap and forwards each call to it. The lookups and getLength treat a
 * null map as empty, returning null or 0. The set and remove calls have no such check, so they
 * need a non-null map.
 */
package com.wm.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** The attributes of an element as a NamedNodeMap, over the map that the element gives. */
public class AttributeNamedNodeMap implements NamedNodeMap {

  /**
   * May be null; this is the same map the constructor received, and every call forwards to it.
   */
  private final NamedNodeMap attributes;

  public AttributeNamedNodeMap(NamedNodeMap attributes) {
    this.attributes = attributes;
  }

  public Node getNamedItem(String name) {
    return attributes == null ? null : attributes.getNamedItem(name);
  }

  public Node setNamedItem(Node arg) throws DOMException {
    return attributes.setNamedItem(arg);
  }

  public Node removeNamedItem(String name) throws DOMException {
    return attributes.removeNamedItem(name);
  }

  public Node item(int index) {
    return attributes == null ? null : attributes.item(index);
  }

  public int getLength() {
    return attributes == null ? 0 : attributes.getLength();
  }

  public Node getNamedItemNS(String namespaceURI, String localName) throws DOMException {
    return attributes == null ? null : attributes.getNamedItemNS(namespaceURI, localName);
  }

  public Node setNamedItemNS(Node arg) throws DOMException {
    return attributes.setNamedItemNS(arg);
  }

  public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
    return attributes.removeNamedItemNS(namespaceURI, localName);
  }
}
