package com.wm.util.sort;

/** An object that QuickSort can order: compare is negative, zero or positive like compareTo. */
public interface Sortable {

  int compare(Sortable other);
}
