package com.wm.util.coder;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The JSON form that IDataJSONCoder and JSONCoder share, read and written with Jackson's streaming
 * API so that a key may repeat within an object. A document is an object, an array is an array,
 * numbers, booleans and null keep their JSON types, dates are strings (ISO-8601 unless a date
 * pattern is set) and byte arrays are base64 strings. An array read back is an IData[] when all
 * its items are objects, a String[] when all are strings, a String[][] when all are arrays of
 * strings, and an Object[] otherwise.
 */
final class JSONValues {

  /** Closing a parser leaves its source open: a request's body is read from the socket's stream. */
  private static final JsonFactory FACTORY = new JsonFactory().disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

  private JSONValues() {
  }

  static void write(OutputStream os, IData data, JsonEncoding enc, boolean pretty,
      String datePattern) throws IOException {
    JsonGenerator g = FACTORY.createGenerator(os, enc == null ? JsonEncoding.UTF8 : enc);
    if (pretty) {
      g.useDefaultPrettyPrinter();
    }
    SimpleDateFormat df = null;
    if (datePattern != null && datePattern.length() > 0) {
      try {
        df = new SimpleDateFormat(datePattern);
      } catch (IllegalArgumentException e) {
        df = null;
      }
    }
    value(g, data, df, new java.util.IdentityHashMap<Object, Boolean>());
    g.flush();
  }

  /** open: the documents and arrays being written; one met again inside itself is written as null. */
  private static void value(JsonGenerator g, Object o, SimpleDateFormat df,
      java.util.IdentityHashMap<Object, Boolean> open) throws IOException {
    if (o == null || open.containsKey(o)) {
      g.writeNull();
    } else if (o instanceof String) {
      g.writeString((String) o);
    } else if (o instanceof Boolean) {
      g.writeBoolean(((Boolean) o).booleanValue());
    } else if (o instanceof Number && XMLValues.isKnownNumber(o)) {
      g.writeNumber(o.toString());
    } else if (o instanceof Date) {
      g.writeString(df != null ? df.format((Date) o) : ((Date) o).toInstant().toString());
    } else if (o instanceof byte[]) {
      g.writeBinary((byte[]) o);
    } else if (o instanceof Object[]) {
      g.writeStartArray();
      open.put(o, Boolean.TRUE);
      for (Object e : (Object[]) o) {
        value(g, e, df, open);
      }
      open.remove(o);
      g.writeEndArray();
    } else if (o instanceof IData || XMLValues.isCodable(o)) {
      g.writeStartObject();
      IData d = XMLValues.asData(o);
      if (d != null) {
        open.put(o, Boolean.TRUE);
        IDataCursor c = d.getCursor();
        try {
          while (c.next()) {
            g.writeFieldName(c.getKey() == null ? "" : c.getKey());
            value(g, c.getValue(), df, open);
          }
        } finally {
          c.destroy();
          open.remove(o);
        }
      }
      g.writeEndObject();
    } else if (o instanceof StringCodable) {
      g.writeString(((StringCodable) o).getValue());
    } else {
      g.writeString(o.toString());
    }
  }

  /** Reads one JSON text; a top-level value that is no object comes back under "$rootArray". */
  static Values read(InputStream is) throws IOException, InvalidDatatypeException {
    JsonParser p = FACTORY.createParser(is);
    try {
      JsonToken t = p.nextToken();
      if (t == null) {
        return new Values();
      }
      Object o = value(p, t);
      if (o instanceof Values) {
        return (Values) o;
      }
      Values v = new Values();
      v.put("$rootArray", o);
      return v;
    } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
      throw new InvalidDatatypeException(e.getOriginalMessage(), e);
    } finally {
      p.close();
    }
  }

  private static Object value(JsonParser p, JsonToken t) throws IOException {
    switch (t) {
      case START_OBJECT: {
        Values v = new Values();
        while (p.nextToken() == JsonToken.FIELD_NAME) {
          String key = p.getCurrentName();
          v.append(key, value(p, p.nextToken()));
        }
        return v;
      }
      case START_ARRAY: {
        ArrayList<Object> l = new ArrayList<Object>();
        JsonToken e;
        while ((e = p.nextToken()) != JsonToken.END_ARRAY && e != null) {
          l.add(value(p, e));
        }
        return array(l);
      }
      case VALUE_STRING:
        return p.getText();
      case VALUE_NUMBER_INT: {
        BigInteger b = p.getBigIntegerValue();
        if (b.bitLength() < 32) {
          return Integer.valueOf(b.intValue());
        }
        return b.bitLength() < 64 ? (Object) Long.valueOf(b.longValue()) : b;
      }
      case VALUE_NUMBER_FLOAT:
        return Double.valueOf(p.getDoubleValue());
      case VALUE_TRUE:
        return Boolean.TRUE;
      case VALUE_FALSE:
        return Boolean.FALSE;
      default:
        return null;
    }
  }

  private static Object[] array(ArrayList<Object> l) {
    boolean docs = true;
    boolean strings = true;
    boolean table = true;
    for (Object o : l) {
      docs &= o instanceof IData;
      strings &= o instanceof String;
      table &= o instanceof String[];
    }
    if (l.isEmpty() || strings) {
      return l.toArray(new String[l.size()]);
    }
    if (docs) {
      return l.toArray(new IData[l.size()]);
    }
    if (table) {
      return l.toArray(new String[l.size()][]);
    }
    return l.toArray();
  }
}
