package com.talrero.lang;

/** String tests. */
public class StringExt {

  protected StringExt() {
  }

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /** With trim set, a string of white space only counts as empty too. */
  public static boolean isEmpty(String s, boolean trim) {
    return s == null || (trim ? s.trim().length() == 0 : s.length() == 0);
  }
}
