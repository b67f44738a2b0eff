package com.wm.util;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Converts between the names that Java gives character encodings (such as "UTF8", "Cp1252") and
 * the IANA names used on the wire (such as "UTF-8", "windows-1252"). Unknown names come back as
 * given.
 */
public class EncodingNames {

  protected EncodingNames() {
  }

  private static Charset lookup(String name) {
    if (name == null) {
      return null;
    }
    try {
      return Charset.forName(name.trim());
    } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
      return null;
    }
  }

  public static String getIANAName(String name) {
    Charset cs = lookup(name);
    return cs == null ? name : cs.name();
  }

  /** The name of the encoding in Java's historical naming (UTF8, ISO8859_1, Cp1252, ...). */
  public static String getJavaName(String name) {
    Charset cs = lookup(name);
    if (cs == null) {
      return name;
    }
    try {
      return new java.io.InputStreamReader(new java.io.ByteArrayInputStream(new byte[0]), cs)
          .getEncoding();
    } catch (RuntimeException e) {
      return cs.name();
    }
  }
}
