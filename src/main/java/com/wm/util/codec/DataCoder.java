package com.wm.util.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** One value (a document, an array, a string, ...) to bytes and back, in BinaryCodec's form. */
public class DataCoder {

  protected DataCoder() {
  }

  public static byte[] encode(Object o) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    new BinaryCodec().encode(o, bos, null);
    return bos.toByteArray();
  }

  public static Object decode(byte[] b) throws IOException {
    return b == null ? null : new BinaryCodec().decode(new ByteArrayInputStream(b), null);
  }
}
