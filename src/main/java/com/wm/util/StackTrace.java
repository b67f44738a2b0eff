/*
 * Prints a throwable's stack trace into a string and returns it; null gives the empty string.
 */
package com.wm.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stack traces as text. */
public class StackTrace {

  protected StackTrace() {
  }

  public static String getStackTrace(Throwable t) {
    if (t == null) {
      return "";
    }
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
}
