package com.wm.util;

/**
 * XML NCNames (names without a colon). encode turns any string into one: each character that may
 * not stand at its place becomes _xHHHH_ (its UTF-16 code in hex), and so does an underscore that
 * would start such a sequence, so that decode gives the string back.
 */
public class NCName {

  protected NCName() {
  }

  static boolean isStart(char c) {
    return Character.isLetter(c) || c == '_';
  }

  static boolean isPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.'
        || Character.getType(c) == Character.COMBINING_SPACING_MARK
        || Character.getType(c) == Character.NON_SPACING_MARK;
  }

  /** True when s is a non-empty NCName. */
  public static boolean validate(String s) {
    if (s == null || s.length() == 0 || !isStart(s.charAt(0))) {
      return false;
    }
    for (int i = 1; i < s.length(); i++) {
      if (!isPart(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  public static String encode(String s) {
    if (s == null || s.length() == 0) {
      return s;
    }
    StringBuilder sb = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      boolean ok = i == 0 ? isStart(c) : isPart(c);
      if (c == '_' && s.startsWith("_x", i)) {
        ok = false;
      }
      if (ok) {
        sb.append(c);
      } else {
        sb.append(String.format("_x%04X_", (int) c));
      }
    }
    return sb.toString();
  }

  public static String decode(String s) {
    if (s == null || s.indexOf("_x") < 0) {
      return s;
    }
    StringBuilder sb = new StringBuilder(s.length());
    int i = 0;
    while (i < s.length()) {
      if (s.startsWith("_x", i) && i + 7 <= s.length() && s.charAt(i + 6) == '_') {
        try {
          sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
          i += 7;
          continue;
        } catch (NumberFormatException e) {
          // taken as it stands below
        }
      }
      sb.append(s.charAt(i++));
    }
    return sb.toString();
  }
}
