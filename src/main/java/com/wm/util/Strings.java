package com.wm.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/** Small string helpers. */
public class Strings {

  protected Strings() {
  }

  /** True for null and for the empty string. */
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /** True for null and for strings of white space only. */
  public static boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }

  /** The parts joined; a null part adds "null". */
  public static String cat(String... parts) {
    StringBuilder sb = new StringBuilder();
    for (String p : parts) {
      sb.append(p);
    }
    return sb.toString();
  }

  /** The parts joined with sep between them; null for null parts. */
  public static String cat(String[] parts, String sep) {
    return parts == null ? null : String.join(sep == null ? "" : sep, parts);
  }

  /** Every occurrence of from in s replaced by to. */
  public static String replace(String s, String from, String to) {
    if (s == null || from == null || from.length() == 0) {
      return s;
    }
    return s.replace(from, to == null ? "" : to);
  }

  /** The items of a comma separated list, trimmed, without empty ones; null for a null list. */
  public static String[] getCSL(String list) {
    if (list == null) {
      return null;
    }
    ArrayList<String> l = new ArrayList<String>();
    for (String s : list.split(",")) {
      s = s.trim();
      if (s.length() > 0) {
        l.add(s);
      }
    }
    return l.toArray(new String[l.size()]);
  }

  /** The bytes as text in encoding enc (the platform's when null or unknown). */
  public static String getString(byte[] b, String enc) {
    if (b == null) {
      return null;
    }
    if (enc != null) {
      try {
        return new String(b, enc);
      } catch (UnsupportedEncodingException e) {
        // the platform encoding below
      }
    }
    return new String(b);
  }

  /**
   * The text of an error: its message (its class name when it has none), or with stack set its
   * whole stack trace.
   */
  public static String getErrorText(Throwable t, boolean stack) {
    if (t == null) {
      return null;
    }
    if (stack) {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      return sw.toString();
    }
    String m = t.getLocalizedMessage();
    return m == null || m.length() == 0 ? t.getClass().getName() : m;
  }

  /** Compares two strings in a time that does not depend on where they differ. */
  public static boolean equalsConstantTime(String a, String b) {
    if (a == null || b == null) {
      return a == b;
    }
    return java.security.MessageDigest.isEqual(
        a.getBytes(java.nio.charset.StandardCharsets.UTF_8),
        b.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  /** The longest start of s whose bytes in encoding enc are at most max; no character is split. */
  public static String truncateBytes(String s, String enc, int max) {
    if (s == null) {
      return null;
    }
    java.nio.charset.Charset cs;
    try {
      cs = enc == null ? java.nio.charset.Charset.defaultCharset()
          : java.nio.charset.Charset.forName(enc);
    } catch (RuntimeException e) {
      cs = java.nio.charset.Charset.defaultCharset();
    }
    if (s.getBytes(cs).length <= max) {
      return s;
    }
    int n = 0;
    int i = 0;
    while (i < s.length()) {
      int cp = s.codePointAt(i);
      int len = new String(Character.toChars(cp)).getBytes(cs).length;
      if (n + len > max) {
        break;
      }
      n += len;
      i += Character.charCount(cp);
    }
    return s.substring(0, i);
  }
}
