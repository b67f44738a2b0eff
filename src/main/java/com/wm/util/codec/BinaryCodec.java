package com.wm.util.codec;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.Codable;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ReferenceManager;
import com.wm.util.coder.StringCodable;
import com.wm.util.coder.ValuesCodable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

/**
 * A compact binary form of pipeline values: each value is a tag byte and its data. Documents keep
 * their order and repeated keys, arrays keep their element class, codable objects are rebuilt as
 * their class, other serializable objects go through Java serialization, and anything else is
 * handed to the reference manager (or written as its string when unknownAsString is set, or as
 * null when there is no manager that keeps it).
 */
public class BinaryCodec {

  static final int NULL = 0;
  static final int STRING = 1;
  static final int INT = 2;
  static final int LONG = 3;
  static final int DOUBLE = 4;
  static final int FLOAT = 5;
  static final int SHORT = 6;
  static final int BYTE = 7;
  static final int BOOLEAN = 8;
  static final int CHAR = 9;
  static final int BIGDECIMAL = 10;
  static final int BIGINTEGER = 11;
  static final int DATE = 12;
  static final int BYTES = 13;
  static final int ARRAY = 14;
  static final int RECORD = 15;
  static final int STRINGCODABLE = 16;
  static final int SERIAL = 17;
  static final int REF = 18;

  private static volatile ClassLoader gClassLoader;

  private ClassLoader loader;
  private boolean unknownAsString;

  public BinaryCodec() {
  }

  /** The loader classes are found with when no loader is set on the codec itself. */
  public static void setClassLoader(ClassLoader cl) {
    gClassLoader = cl;
  }

  public void setLoader(ClassLoader cl) {
    loader = cl;
  }

  public void setUnknownAsString(boolean b) {
    unknownAsString = b;
  }

  private ClassLoader loader() {
    ClassLoader cl = loader != null ? loader : gClassLoader;
    if (cl == null) {
      cl = Thread.currentThread().getContextClassLoader();
    }
    return cl != null ? cl : BinaryCodec.class.getClassLoader();
  }

  // ------------------------------------------------------------------ writing

  public void encode(Object o, OutputStream os, ReferenceManager refs) throws IOException {
    DataOutputStream out = new DataOutputStream(os);
    write(out, o, refs, new java.util.IdentityHashMap<Object, Boolean>());
    out.flush();
  }

  private static void str(DataOutputStream out, String s) throws IOException {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(b.length);
    out.write(b);
  }

  /** open: the documents and arrays being written; one met again inside itself is written as null. */
  private void write(DataOutputStream out, Object o, ReferenceManager refs,
      java.util.IdentityHashMap<Object, Boolean> open) throws IOException {
    if (o == null || open.containsKey(o)) {
      out.writeByte(NULL);
    } else if (o instanceof String) {
      out.writeByte(STRING);
      str(out, (String) o);
    } else if (o instanceof Integer) {
      out.writeByte(INT);
      out.writeInt(((Integer) o).intValue());
    } else if (o instanceof Long) {
      out.writeByte(LONG);
      out.writeLong(((Long) o).longValue());
    } else if (o instanceof Double) {
      out.writeByte(DOUBLE);
      out.writeDouble(((Double) o).doubleValue());
    } else if (o instanceof Float) {
      out.writeByte(FLOAT);
      out.writeFloat(((Float) o).floatValue());
    } else if (o instanceof Short) {
      out.writeByte(SHORT);
      out.writeShort(((Short) o).shortValue());
    } else if (o instanceof Byte) {
      out.writeByte(BYTE);
      out.writeByte(((Byte) o).byteValue());
    } else if (o instanceof Boolean) {
      out.writeByte(BOOLEAN);
      out.writeBoolean(((Boolean) o).booleanValue());
    } else if (o instanceof Character) {
      out.writeByte(CHAR);
      out.writeChar(((Character) o).charValue());
    } else if (o instanceof BigDecimal) {
      out.writeByte(BIGDECIMAL);
      str(out, o.toString());
    } else if (o instanceof BigInteger) {
      out.writeByte(BIGINTEGER);
      str(out, o.toString());
    } else if (o instanceof Date) {
      out.writeByte(DATE);
      str(out, o.getClass().getName());
      out.writeLong(((Date) o).getTime());
    } else if (o instanceof byte[]) {
      byte[] b = (byte[]) o;
      out.writeByte(BYTES);
      out.writeInt(b.length);
      out.write(b);
    } else if (o instanceof Object[]) {
      Object[] a = (Object[]) o;
      out.writeByte(ARRAY);
      str(out, a.getClass().getComponentType().getName());
      out.writeInt(a.length);
      open.put(o, Boolean.TRUE);
      for (Object e : a) {
        write(out, e, refs, open);
      }
      open.remove(o);
    } else if (o instanceof IData || o instanceof IDataCodable || o instanceof ValuesCodable
        || o instanceof Codable) {
      IData d = asData(o);
      out.writeByte(RECORD);
      str(out, o.getClass().getName());
      java.util.ArrayList<Object> kv = new java.util.ArrayList<Object>();
      if (d != null) {
        IDataCursor c = d.getCursor();
        try {
          while (c.next()) {
            kv.add(c.getKey());
            kv.add(c.getValue());
          }
        } finally {
          c.destroy();
        }
      }
      out.writeInt(kv.size() / 2);
      open.put(o, Boolean.TRUE);
      for (int i = 0; i < kv.size(); i += 2) {
        String k = (String) kv.get(i);
        out.writeBoolean(k != null);
        if (k != null) {
          str(out, k);
        }
        write(out, kv.get(i + 1), refs, open);
      }
      open.remove(o);
    } else if (o instanceof StringCodable) {
      out.writeByte(STRINGCODABLE);
      str(out, o.getClass().getName());
      String s = ((StringCodable) o).getValue();
      str(out, s == null ? "" : s);
    } else if (unknownAsString && !(o instanceof Serializable)) {
      out.writeByte(STRING);
      str(out, o.toString());
    } else if (o instanceof Serializable) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
        oos.writeObject(o);
      }
      byte[] b = bos.toByteArray();
      out.writeByte(SERIAL);
      out.writeInt(b.length);
      out.write(b);
    } else {
      int h = refs == null ? -1 : refs.register(o);
      if (h < 0) {
        out.writeByte(NULL);
      } else {
        out.writeByte(REF);
        out.writeInt(h);
      }
    }
  }

  private static IData asData(Object o) {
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

  // ------------------------------------------------------------------ reading

  public Object decode(InputStream is, ReferenceManager refs) throws IOException {
    return read(new DataInputStream(is), refs);
  }

  private static String str(DataInputStream in) throws IOException {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  private Class<?> load(String name) {
    switch (name) {
      case "int": return int.class;
      case "long": return long.class;
      default:
        try {
          return Class.forName(name, false, loader());
        } catch (ClassNotFoundException | LinkageError e) {
          return null;
        }
    }
  }

  private Object read(DataInputStream in, ReferenceManager refs) throws IOException {
    int tag = in.readUnsignedByte();
    switch (tag) {
      case NULL: return null;
      case STRING: return str(in);
      case INT: return Integer.valueOf(in.readInt());
      case LONG: return Long.valueOf(in.readLong());
      case DOUBLE: return Double.valueOf(in.readDouble());
      case FLOAT: return Float.valueOf(in.readFloat());
      case SHORT: return Short.valueOf(in.readShort());
      case BYTE: return Byte.valueOf(in.readByte());
      case BOOLEAN: return Boolean.valueOf(in.readBoolean());
      case CHAR: return Character.valueOf(in.readChar());
      case BIGDECIMAL: return new BigDecimal(str(in));
      case BIGINTEGER: return new BigInteger(str(in));
      case DATE: {
        Class<?> c = load(str(in));
        long t = in.readLong();
        if (c != null && c != Date.class && Date.class.isAssignableFrom(c)) {
          try {
            return c.getConstructor(long.class).newInstance(Long.valueOf(t));
          } catch (ReflectiveOperationException e) {
            // a plain Date below
          }
        }
        return new Date(t);
      }
      case BYTES: {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
      }
      case ARRAY: {
        Class<?> ct = load(str(in));
        int n = in.readInt();
        if (ct == null || ct.isPrimitive()) {
          ct = Object.class;
        }
        Object[] a = (Object[]) Array.newInstance(ct, n);
        for (int i = 0; i < n; i++) {
          Object e = read(in, refs);
          a[i] = ct.isInstance(e) ? e : null;
        }
        return a;
      }
      case RECORD: {
        String cls = str(in);
        int n = in.readInt();
        Values v = new Values(n + 1);
        for (int i = 0; i < n; i++) {
          String k = in.readBoolean() ? str(in) : null;
          v.append(k, read(in, refs));
        }
        return rebuild(v, load(cls));
      }
      case STRINGCODABLE: {
        Class<?> c = load(str(in));
        String s = str(in);
        if (c != null && StringCodable.class.isAssignableFrom(c)) {
          try {
            StringCodable sc = (StringCodable) c.getDeclaredConstructor().newInstance();
            sc.setValue(s);
            return sc;
          } catch (ReflectiveOperationException | RuntimeException e) {
            return s;
          }
        }
        return s;
      }
      case SERIAL: {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        try (CodecObjectInputStream ois =
            new CodecObjectInputStream(new ByteArrayInputStream(b), loader())) {
          return ois.readObject();
        } catch (ClassNotFoundException e) {
          throw new IOException(e.toString(), e);
        }
      }
      case REF:
        int h = in.readInt();
        return refs == null ? null : refs.resolve(h);
      default:
        throw new IOException("unknown value tag " + tag);
    }
  }

  /**
   * A codable class, or a kind of Values of its own (a store's message state), gets a new instance
   * filled from the record; any other class a Values.
   */
  private static Object rebuild(Values v, Class<?> c) {
    if (c != null && c != Values.class && Values.class.isAssignableFrom(c)) {
      try {
        Values o = (Values) c.getDeclaredConstructor().newInstance();
        com.wm.data.IDataCursor vc = v.getCursor();
        while (vc.next()) {
          o.append(vc.getKey(), vc.getValue());
        }
        vc.destroy();
        return o;
      } catch (ReflectiveOperationException | RuntimeException e) {
        return v;
      }
    }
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
        for (Map.Entry<String, Object> e : v.toHashtable().entrySet()) {
          ((Codable) o).setValue(e.getKey(), e.getValue());
        }
      }
      return o;
    } catch (ReflectiveOperationException | RuntimeException e) {
      return v;
    }
  }
}
