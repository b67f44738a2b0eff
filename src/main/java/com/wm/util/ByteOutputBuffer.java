package com.wm.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** A growing in-memory output buffer whose bytes can be taken, read back or cleared. */
public class ByteOutputBuffer extends ByteArrayOutputStream {

  public ByteOutputBuffer() {
    super();
  }

  public ByteOutputBuffer(int size) {
    super(size);
  }

  /** The internal buffer; only the first size() bytes are valid. */
  public byte[] getBuffer() {
    return buf;
  }

  /** Writes the bytes held to os. */
  public void writeToStream(java.io.OutputStream os) throws java.io.IOException {
    os.write(buf, 0, count);
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(buf, 0, count);
  }
}
