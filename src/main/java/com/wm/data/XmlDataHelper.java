package com.wm.data;

/**
 * Names and contents of XML data documents. An element or attribute is keyed "local#namespace"
 * ("local" when it has no namespace; a prefix before the local name is not part of it). An
 * element with attributes is a document whose "*attributes" comes first, followed by its child
 * elements, or by "*simple" when its content is text.
 */
public class XmlDataHelper {

  public static final String ATTRIBUTES = "*attributes";
  public static final String SIMPLE = "*simple";

  protected XmlDataHelper() {
  }

  /** The local name of a key. */
  public static String getNCName(String name) {
    if (name == null) {
      return null;
    }
    int hash = name.indexOf('#');
    String local = hash < 0 ? name : name.substring(0, hash);
    int colon = local.indexOf(':');
    return colon < 0 ? local : local.substring(colon + 1);
  }

  /** The namespace of a key; "" when it has none. */
  public static String getXmlNamespace(String name) {
    String ns = getXmlNamespaceNull(name);
    return ns == null ? "" : ns;
  }

  /** The namespace of a key; null when it has none. */
  public static String getXmlNamespaceNull(String name) {
    if (name == null) {
      return null;
    }
    int hash = name.indexOf('#');
    return hash < 0 || hash == name.length() - 1 ? null : name.substring(hash + 1);
  }

  /** Text content with attributes: a new document of "*attributes" and "*simple". */
  public static IData createSimpleContent(String content, IData attributes, boolean copy) {
    IData d = IDataFactory.create();
    IDataCursor c = d.getCursor();
    if (attributes != null) {
      c.insertAfter(ATTRIBUTES, attributes);
    }
    c.insertAfter(SIMPLE, content);
    c.destroy();
    return d;
  }

  /**
   * Element content with attributes: "*attributes" put first, into a new document holding the
   * content's pairs when copy is set, else into content itself.
   */
  public static IData createComplexContent(IData content, IData attributes, boolean copy) {
    IData d = copy || content == null ? IDataFactory.create() : content;
    IDataCursor c = d.getCursor();
    if (attributes != null) {
      c.insertBefore(ATTRIBUTES, attributes);
    }
    if (d != content && content != null) {
      c.last();
      IDataCursor s = content.getCursor();
      while (s.next()) {
        c.insertAfter(s.getKey(), s.getValue());
      }
      s.destroy();
    }
    c.destroy();
    return d;
  }
}
