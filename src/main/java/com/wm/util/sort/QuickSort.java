package com.wm.util.sort;

import java.util.Arrays;

/** Sorts arrays in place and returns them; null comes back as null and sorts first. */
public class QuickSort {

  protected QuickSort() {
  }

  public static String[] sort(String[] a) {
    if (a != null) {
      Arrays.sort(a, (x, y) -> x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y));
    }
    return a;
  }

  public static Sortable[] sort(Sortable[] a) {
    if (a != null) {
      Arrays.sort(a, (x, y) -> x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compare(y));
    }
    return a;
  }
}
