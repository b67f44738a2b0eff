package com.wm.util;

/** String helpers. */
public class StringUtil {

  protected StringUtil() {
  }

  /** The parts joined; a null part adds nothing. */
  public static String concat(String... parts) {
    StringBuilder sb = new StringBuilder();
    for (String p : parts) {
      if (p != null) {
        sb.append(p);
      }
    }
    return sb.toString();
  }
}
