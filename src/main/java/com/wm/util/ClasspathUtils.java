package com.wm.util;

import java.io.File;
import java.util.ArrayList;

/** Splits class path strings. */
public class ClasspathUtils {

  protected ClasspathUtils() {
  }

  /** The entries of a path list separated by ';' or the platform's path separator, trimmed. */
  public static String[] parseClasspath(String path) {
    ArrayList<String> l = new ArrayList<String>();
    if (path != null) {
      String sep = File.pathSeparator.equals(";") ? ";" : ";" + File.pathSeparator;
      java.util.StringTokenizer st = new java.util.StringTokenizer(path, sep);
      while (st.hasMoreTokens()) {
        String s = st.nextToken().trim();
        if (s.length() > 0) {
          l.add(s);
        }
      }
    }
    return l.toArray(new String[l.size()]);
  }
}
