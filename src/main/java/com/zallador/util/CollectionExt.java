/*
 * Joins the string forms of items with a separator.
 */
package com.zallador.util;

import java.util.Collection;

/** Collection helpers. */
public class CollectionExt {

  protected CollectionExt() {
  }

  /** The items' strings with sep between them. */
  public static String join(String sep, Collection<?> items) {
    StringBuilder sb = new StringBuilder();
    for (Object o : items) {
      // The separator is added only once the builder is non-empty, so join(",", ["", "a"]) gives
      // "a" with no comma.
      if (sb.length() > 0) {
        sb.append(sep);
      }
      sb.append(o);
    }
    return sb.toString();
  }

  public static String join(String sep, Object[] items) {
    return join(sep, java.util.Arrays.asList(items));
  }
}
