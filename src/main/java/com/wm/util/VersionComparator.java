package com.wm.util;

/**
 * Compares version strings such as "10.15.0.3" part by part: numeric parts as numbers, other parts
 * as text; a missing part counts as 0.
 */
public class VersionComparator implements java.util.Comparator<String> {

  public VersionComparator() {
  }

  public int compare(String a, String b) {
    return compare(a, b, false);
  }

  /**
   * With majorMinorOnly only the first two parts count (a Java "1.8" and "1.8.0_301" are then
   * equal).
   */
  public int compare(String a, String b, boolean majorMinorOnly) {
    String[] x = a == null ? new String[0] : a.trim().split("[._\\-]");
    String[] y = b == null ? new String[0] : b.trim().split("[._\\-]");
    int n = Math.max(x.length, y.length);
    if (majorMinorOnly) {
      n = Math.min(n, 2);
    }
    for (int i = 0; i < n; i++) {
      String p = i < x.length ? x[i] : "0";
      String q = i < y.length ? y[i] : "0";
      int r;
      try {
        r = Long.compare(Long.parseLong(p), Long.parseLong(q));
      } catch (NumberFormatException e) {
        r = p.compareTo(q);
      }
      if (r != 0) {
        return r;
      }
    }
    return 0;
  }
}
