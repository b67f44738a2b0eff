package com.wm.util.text;

/** Small string helpers; the same as com.wm.util.Strings. */
public class Strings extends com.wm.util.Strings {

  protected Strings() {
  }
}
