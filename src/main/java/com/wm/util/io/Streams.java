package com.wm.util.io;

/** Reading and copying streams; the same helpers as com.wm.util.Streams. */
public class Streams extends com.wm.util.Streams {

  protected Streams() {
  }
}
