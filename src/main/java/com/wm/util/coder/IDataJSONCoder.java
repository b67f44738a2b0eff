package com.wm.util.coder;

import com.fasterxml.jackson.core.JsonEncoding;
import com.wm.data.IData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Writes an IData as a JSON object and reads a JSON text back as an IData (see JSONValues). */
public class IDataJSONCoder extends IDataCoder {

  /** The character encodings a JSON text may be written in. */
  public enum JSON_ENCODING {
    UTF8("UTF-8", JsonEncoding.UTF8),
    UTF16_BE("UTF-16BE", JsonEncoding.UTF16_BE),
    UTF16_LE("UTF-16LE", JsonEncoding.UTF16_LE),
    UTF32_BE("UTF-32BE", JsonEncoding.UTF32_BE),
    UTF32_LE("UTF-32LE", JsonEncoding.UTF32_LE);

    private final String charset;
    private final JsonEncoding jackson;

    JSON_ENCODING(String charset, JsonEncoding jackson) {
      this.charset = charset;
      this.jackson = jackson;
    }

    public String getCharsetName() {
      return charset;
    }

    JsonEncoding jackson() {
      return jackson;
    }

    /** The encoding of a constant or charset name (UTF-16 and UTF-32 mean big endian); UTF8 else. */
    public static JSON_ENCODING fromString(String name) {
      if (name == null) {
        return UTF8;
      }
      String n = name.trim().toUpperCase().replace('-', '_');
      for (JSON_ENCODING e : values()) {
        if (e.name().equals(n) || e.charset.equalsIgnoreCase(name.trim())) {
          return e;
        }
      }
      if (n.equals("UTF_16")) {
        return UTF16_BE;
      }
      if (n.equals("UTF_32")) {
        return UTF32_BE;
      }
      return UTF8;
    }
  }

  private JSON_ENCODING encoding = JSON_ENCODING.UTF8;
  private boolean prettyPrint;

  public IDataJSONCoder() {
  }

  public void setEncoding(JSON_ENCODING encoding) {
    this.encoding = encoding == null ? JSON_ENCODING.UTF8 : encoding;
  }

  public JSON_ENCODING getEncoding() {
    return encoding;
  }

  public void setPrettyPrint(boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
  }

  public String getContentType() {
    return "application/json";
  }

  public void encode(OutputStream os, IData data) throws IOException {
    JSONValues.write(os, data, encoding.jackson(), prettyPrint, null);
  }

  public IData decode(InputStream is) throws IOException, InvalidDatatypeException {
    return JSONValues.read(is);
  }
}
