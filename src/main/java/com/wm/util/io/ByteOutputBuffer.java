package com.wm.util.io;

/** A growing in-memory output buffer; the same as com.wm.util.ByteOutputBuffer. */
public class ByteOutputBuffer extends com.wm.util.ByteOutputBuffer {

  public ByteOutputBuffer() {
    super();
  }

  public ByteOutputBuffer(int size) {
    super(size);
  }
}
