package com.wm.util;

import com.wm.util.coder.ValuesCodable;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A qualified XML name: a namespace (null for none) and a local name. create gives the same
 * object for equal parts. It is also the javax.xml.namespace.QName of the same parts (with ""
 * for no namespace there), so it can be handed to the XML APIs.
 */
public class QName extends javax.xml.namespace.QName implements ValuesCodable {

  private static final long serialVersionUID = 1L;
  private static final ConcurrentHashMap<String, QName> NAMES =
      new ConcurrentHashMap<String, QName>();

  private final Name namespace;
  private final Name localName;

  protected QName(Name namespace, Name localName) {
    super(namespace == null ? "" : namespace.toString(),
        localName == null ? "" : localName.toString());
    this.namespace = namespace;
    this.localName = localName;
  }

  public static QName create(String namespace, String localName) {
    if (namespace != null && namespace.length() == 0) {
      namespace = null;
    }
    String key = (namespace == null ? "" : namespace) + "\u0000" + localName;
    QName q = NAMES.get(key);
    if (q == null) {
      QName fresh = new QName(Name.create(namespace), Name.create(localName));
      q = NAMES.putIfAbsent(key, fresh);
      if (q == null) {
        q = fresh;
      }
    }
    return q;
  }

  public static QName create(Name namespace, Name localName) {
    return create(namespace == null ? null : namespace.toString(),
        localName == null ? null : localName.toString());
  }

  /** The QName that getValues wrote ("namespace" and "localname"). */
  public static QName create(Values v) {
    if (v == null) {
      return null;
    }
    return create(v.getString("namespace"), v.getString("localname"));
  }

  /** The parts as a document: "namespace" (when there is one) and "localname". */
  public Values getValues() {
    Values v = new Values();
    if (namespace != null) {
      v.put("namespace", namespace.toString());
    }
    v.put("localname", getNCName());
    return v;
  }

  /** A QName can't change; read one back with create(Values). */
  public void setValues(Values v) {
    throw new UnsupportedOperationException("QName is immutable; use QName.create(Values)");
  }

  /** The namespace URI; null when the name has none. */
  public String getNamespace() {
    return namespace == null ? null : namespace.toString();
  }

  public Name getNamespaceName() {
    return namespace;
  }

  public Name getLocalName() {
    return localName;
  }

  /** The local name as a string. */
  public String getNCName() {
    return localName == null ? null : localName.toString();
  }

  /** "{namespace}local", or the local name alone when there is no namespace. */
  @Override
  public String toString() {
    return namespace == null ? String.valueOf(localName) : "{" + namespace + "}" + localName;
  }

  protected Object readResolve() {
    return create(getNamespace(), getNCName());
  }
}
