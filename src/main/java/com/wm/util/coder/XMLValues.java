package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The XML form that IDataXMLCoder and XMLCoder share. Each value is one element whose name
 * gives its kind and whose name attribute gives its key (elements inside an array have none):
 * <pre>
 *   value     a string (text)            null      a null value
 *   number    type = the Number class    boolean   true or false
 *   datetime  type = the Date class, text = ISO-8601 instant
 *   bytes     a byte array, text = base64
 *   record    a document; javaclass = the class it is rebuilt as
 *   array     javaclass = the array class; one unnamed element per item
 *   object    a serializable object, text = base64 of its Java serialization
 *   ref       id = the record or array written before with that id (only with OIDs)
 * </pre>
 * An IDataXMLCoder document holds one unnamed record under its root; an XMLCoder document holds
 * the pairs right under its root. Reading accepts both.
 */
final class XMLValues {

  private XMLValues() {
  }

  // ------------------------------------------------------------------ writing

  static final class Out {
    private final Writer w;
    private final boolean oids;
    private final IdentityHashMap<Object, Integer> ids = new IdentityHashMap<Object, Integer>();
    /** The documents and arrays being written, to cut a document that contains itself. */
    private final IdentityHashMap<Object, Boolean> open = new IdentityHashMap<Object, Boolean>();

    Out(Writer w, boolean oids) {
      this.w = w;
      this.oids = oids;
    }

    void pairs(IData data, int indent) throws IOException {
      if (data == null) {
        return;
      }
      IDataCursor c = data.getCursor();
      try {
        while (c.next()) {
          value(c.getKey(), c.getValue(), indent, true);
        }
      } finally {
        c.destroy();
      }
    }

    void value(String name, Object o, int indent, boolean named) throws IOException {
      pad(indent);
      String n = named ? " name=\"" + esc(name == null ? "" : name) + "\"" : "";
      boolean nested = o instanceof IData || o instanceof Object[] || isCodable(o);
      if (o == null || (nested && !oids && open.containsKey(o))) {
        // without OIDs a document inside itself is written as null
        w.write("<null" + n + "/>\n");
        return;
      }
      if (nested) {
        open.put(o, Boolean.TRUE);
        try {
          write(n, o, indent);
        } finally {
          open.remove(o);
        }
        return;
      }
      write(n, o, indent);
    }

    private void write(String n, Object o, int indent) throws IOException {
      if (oids && (o instanceof IData || o instanceof Object[] || isCodable(o))) {
        Integer id = ids.get(o);
        if (id != null) {
          w.write("<ref" + n + " id=\"" + id + "\"/>\n");
          return;
        }
        id = Integer.valueOf(ids.size() + 1);
        ids.put(o, id);
        n = n + " id=\"" + id + "\"";
      }
      if (o instanceof String) {
        w.write("<value" + n + ">" + esc((String) o) + "</value>\n");
      } else if (o instanceof Boolean) {
        w.write("<boolean" + n + ">" + o + "</boolean>\n");
      } else if (o instanceof Number && isKnownNumber(o)) {
        w.write("<number" + n + " type=\"" + o.getClass().getName() + "\">" + o + "</number>\n");
      } else if (o instanceof Date) {
        w.write("<datetime" + n + " type=\"" + o.getClass().getName() + "\">"
            + Instant.ofEpochMilli(((Date) o).getTime()) + "</datetime>\n");
      } else if (o instanceof byte[]) {
        w.write("<bytes" + n + ">" + Base64.getEncoder().encodeToString((byte[]) o) + "</bytes>\n");
      } else if (o instanceof Object[]) {
        Object[] a = (Object[]) o;
        w.write("<array" + n + " javaclass=\"" + esc(o.getClass().getName()) + "\">\n");
        for (Object e : a) {
          value(null, e, indent + 1, false);
        }
        pad(indent);
        w.write("</array>\n");
      } else if (isCodable(o) || o instanceof IData) {
        w.write("<record" + n + " javaclass=\"" + esc(o.getClass().getName()) + "\">\n");
        pairs(asData(o), indent + 1);
        pad(indent);
        w.write("</record>\n");
      } else if (o instanceof StringCodable) {
        w.write("<value" + n + " javaclass=\"" + esc(o.getClass().getName()) + "\">"
            + esc(((StringCodable) o).getValue()) + "</value>\n");
      } else if (o instanceof Serializable) {
        w.write("<object" + n + " javaclass=\"" + esc(o.getClass().getName()) + "\">"
            + Base64.getEncoder().encodeToString(serialize(o)) + "</object>\n");
      } else {
        w.write("<value" + n + ">" + esc(o.toString()) + "</value>\n");
      }
    }

    private void pad(int indent) throws IOException {
      for (int i = 0; i < indent; i++) {
        w.write("  ");
      }
    }
  }

  static boolean isCodable(Object o) {
    return o instanceof IDataCodable || o instanceof ValuesCodable || o instanceof Codable;
  }

  /** The pairs that a record of o holds. */
  static IData asData(Object o) {
    if (o instanceof IData) {
      return (IData) o;
    }
    if (o instanceof IDataCodable) {
      return ((IDataCodable) o).getIData();
    }
    if (o instanceof ValuesCodable) {
      return ((ValuesCodable) o).getValues();
    }
    if (o instanceof Codable) {
      Codable c = (Codable) o;
      Values v = new Values();
      String[] keys = c.getValueKeys();
      if (keys != null) {
        for (String k : keys) {
          v.put(k, c.getValue(k));
        }
      }
      return v;
    }
    return (IData) o;
  }

  static boolean isKnownNumber(Object o) {
    return o instanceof Integer || o instanceof Long || o instanceof Double || o instanceof Float
        || o instanceof Short || o instanceof Byte || o instanceof BigDecimal
        || o instanceof BigInteger;
  }

  static String esc(String s) {
    StringBuilder sb = null;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      String r = null;
      switch (ch) {
        case '<': r = "&lt;"; break;
        case '>': r = "&gt;"; break;
        case '&': r = "&amp;"; break;
        case '"': r = "&quot;"; break;
        case '\r': r = "&#13;"; break;
        default:
          if (ch < 0x20 && ch != '\n' && ch != '\t') {
            r = "";
          }
      }
      if (r != null && sb == null) {
        sb = new StringBuilder(s.length() + 16);
        sb.append(s, 0, i);
      }
      if (sb != null) {
        if (r != null) {
          sb.append(r);
        } else {
          sb.append(ch);
        }
      }
    }
    return sb == null ? s : sb.toString();
  }

  static byte[] serialize(Object o) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
      oos.writeObject(o);
    }
    return bos.toByteArray();
  }

  static Object deserialize(byte[] b, final ClassLoader loader) throws IOException {
    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b)) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException {
        try {
          return Class.forName(desc.getName(), false, loader);
        } catch (ClassNotFoundException e) {
          return super.resolveClass(desc);
        }
      }
    }) {
      return ois.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e.toString(), e);
    }
  }

  static Class<?> load(String name, ClassLoader loader) {
    if (name == null || name.length() == 0) {
      return null;
    }
    try {
      return Class.forName(name, false, loader);
    } catch (ClassNotFoundException | LinkageError e) {
      return null;
    }
  }

  /**
   * A record read back: an instance of javaclass when that is a codable class with a no-argument
   * constructor, otherwise the Values itself.
   */
  static Object rebuild(Values v, String javaclass, ClassLoader loader) {
    Class<?> c = load(javaclass, loader);
    if (c == null || IData.class.isAssignableFrom(c) || !(IDataCodable.class.isAssignableFrom(c)
        || ValuesCodable.class.isAssignableFrom(c) || Codable.class.isAssignableFrom(c))) {
      return v;
    }
    try {
      Object o = c.getDeclaredConstructor().newInstance();
      if (o instanceof IDataCodable) {
        ((IDataCodable) o).setIData(v);
      } else if (o instanceof ValuesCodable) {
        ((ValuesCodable) o).setValues(v);
      } else {
        Codable cd = (Codable) o;
        for (Map.Entry<String, Object> e : v.toHashtable().entrySet()) {
          cd.setValue(e.getKey(), e.getValue());
        }
      }
      return o;
    } catch (ReflectiveOperationException | RuntimeException e) {
      return v;
    }
  }

  // ------------------------------------------------------------------ reading

  /** Reads a document written by either coder. */
  static Values read(InputStream is, ClassLoader loader)
      throws IOException, InvalidDatatypeException {
    XMLInputFactory f = XMLInputFactory.newInstance();
    f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    try {
      XMLStreamReader r = f.createXMLStreamReader(is);
      try {
        while (r.hasNext() && r.next() != XMLStreamConstants.START_ELEMENT) {
          // skip to the root
        }
        if (!r.isStartElement()) {
          return new Values();
        }
        In in = new In(r, loader);
        ArrayList<Object[]> items = in.children();
        // A single unnamed record under the root is the document itself.
        if (items.size() == 1 && items.get(0)[0] == null && items.get(0)[1] instanceof IData) {
          return Values.use((IData) items.get(0)[1]);
        }
        Values v = new Values();
        for (Object[] it : items) {
          v.append((String) it[0], it[1]);
        }
        return v;
      } finally {
        r.close();
      }
    } catch (XMLStreamException | IllegalArgumentException | java.time.DateTimeException e) {
      throw new InvalidDatatypeException(e.getMessage(), e);
    }
  }

  private static final class In {
    private final XMLStreamReader r;
    private final ClassLoader loader;
    private final Map<String, Object> refs = new java.util.HashMap<String, Object>();

    In(XMLStreamReader r, ClassLoader loader) {
      this.r = r;
      this.loader = loader;
    }

    /** The child elements of the current element as {name, value}; ends on its end tag. */
    ArrayList<Object[]> children() throws XMLStreamException, IOException {
      ArrayList<Object[]> l = new ArrayList<Object[]>();
      while (r.hasNext()) {
        int ev = r.next();
        if (ev == XMLStreamConstants.START_ELEMENT) {
          String name = r.getAttributeValue(null, "name");
          l.add(new Object[] {name, element()});
        } else if (ev == XMLStreamConstants.END_ELEMENT) {
          break;
        }
      }
      return l;
    }

    private Object element() throws XMLStreamException, IOException {
      String kind = r.getLocalName();
      String id = r.getAttributeValue(null, "id");
      String javaclass = r.getAttributeValue(null, "javaclass");
      String type = r.getAttributeValue(null, "type");
      Object o;
      if (kind.equals("record")) {
        Values v = new Values();
        if (id != null) {
          refs.put(id, v);
        }
        for (Object[] it : children()) {
          v.append((String) it[0], it[1]);
        }
        o = rebuild(v, javaclass, loader);
      } else if (kind.equals("array")) {
        ArrayList<Object[]> items = children();
        Class<?> ac = load(javaclass, loader);
        Class<?> ct = ac != null && ac.isArray() ? ac.getComponentType() : Object.class;
        Object[] a = (Object[]) Array.newInstance(ct, items.size());
        for (int i = 0; i < a.length; i++) {
          Object e = items.get(i)[1];
          a[i] = e == null || ct.isInstance(e) ? e : convert(e, ct);
        }
        o = a;
      } else if (kind.equals("ref")) {
        skip();
        return refs.get(id);
      } else if (kind.equals("null")) {
        skip();
        o = null;
      } else {
        String text = r.getElementText();
        o = scalar(kind, text, type, javaclass);
      }
      if (id != null && o != null) {
        refs.put(id, o);
      }
      return o;
    }

    private Object scalar(String kind, String text, String type, String javaclass)
        throws IOException {
      switch (kind) {
        case "boolean":
          return Boolean.valueOf(text.trim());
        case "number":
          return number(type, text.trim());
        case "datetime": {
          long t = Instant.parse(text.trim()).toEpochMilli();
          Class<?> c = load(type, loader);
          if (c != null && Date.class.isAssignableFrom(c) && c != Date.class) {
            try {
              return c.getConstructor(long.class).newInstance(Long.valueOf(t));
            } catch (ReflectiveOperationException e) {
              // a plain Date below
            }
          }
          return new Date(t);
        }
        case "bytes":
          return Base64.getDecoder().decode(text.trim());
        case "object":
          return deserialize(Base64.getDecoder().decode(text.trim()), loader);
        default: {
          Class<?> c = load(javaclass, loader);
          if (c != null && StringCodable.class.isAssignableFrom(c)) {
            try {
              StringCodable sc = (StringCodable) c.getDeclaredConstructor().newInstance();
              sc.setValue(text);
              return sc;
            } catch (ReflectiveOperationException | RuntimeException e) {
              return text;
            }
          }
          return text;
        }
      }
    }

    private void skip() throws XMLStreamException {
      int depth = 1;
      while (depth > 0 && r.hasNext()) {
        int ev = r.next();
        if (ev == XMLStreamConstants.START_ELEMENT) {
          depth++;
        } else if (ev == XMLStreamConstants.END_ELEMENT) {
          depth--;
        }
      }
    }
  }

  static Object number(String type, String s) {
    if (type == null) {
      type = "";
    }
    switch (type) {
      case "java.lang.Integer": return Integer.valueOf(s);
      case "java.lang.Long": return Long.valueOf(s);
      case "java.lang.Double": return Double.valueOf(s);
      case "java.lang.Float": return Float.valueOf(s);
      case "java.lang.Short": return Short.valueOf(s);
      case "java.lang.Byte": return Byte.valueOf(s);
      case "java.math.BigInteger": return new BigInteger(s);
      default: return new BigDecimal(s);
    }
  }

  /** An array item of another kind than the array holds (a record in a codable array, say). */
  private static Object convert(Object e, Class<?> ct) {
    if (e instanceof Values && ct.isArray()) {
      return null;
    }
    if (e instanceof Values && (IDataCodable.class.isAssignableFrom(ct)
        || ValuesCodable.class.isAssignableFrom(ct) || Codable.class.isAssignableFrom(ct))) {
      Object o = rebuild((Values) e, ct.getName(), ct.getClassLoader());
      return ct.isInstance(o) ? o : null;
    }
    if (ct == String.class) {
      return e.toString();
    }
    return null;
  }
}
