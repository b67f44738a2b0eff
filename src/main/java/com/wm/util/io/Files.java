package com.wm.util.io;

/** Whole-file reads and writes, copies and removal; the same helpers as com.wm.util.Files. */
public class Files extends com.wm.util.Files {

  protected Files() {
  }
}
