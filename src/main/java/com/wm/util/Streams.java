package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reading and copying streams. */
public class Streams {

  protected Streams() {
  }

  /** Everything left in the stream; the stream stays open. */
  public static byte[] readFully(InputStream is) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    pipe(is, bos);
    return bos.toByteArray();
  }

  public static byte[] readFullyAndClose(InputStream is) throws IOException {
    try {
      return readFully(is);
    } finally {
      if (is != null) {
        is.close();
      }
    }
  }

  /** Copies the whole input to the output; returns the number of bytes. */
  public static int pipe(InputStream in, OutputStream out) throws IOException {
    return pipe(in, out, 8192, -1, false);
  }

  /**
   * Copies at most limit bytes (all of them when limit is negative) through a buffer of bufSize
   * bytes, and closes both streams afterwards when close is set. Returns the number of bytes.
   */
  public static int pipe(InputStream in, OutputStream out, int bufSize, long limit, boolean close)
      throws IOException {
    if (in == null) {
      return 0;
    }
    byte[] buf = new byte[bufSize > 0 ? bufSize : 8192];
    long total = 0;
    try {
      while (limit < 0 || total < limit) {
        int want = limit < 0 ? buf.length : (int) Math.min(buf.length, limit - total);
        int n = in.read(buf, 0, want);
        if (n < 0) {
          break;
        }
        out.write(buf, 0, n);
        total += n;
      }
      out.flush();
    } finally {
      if (close) {
        try {
          in.close();
        } finally {
          out.close();
        }
      }
    }
    return (int) total;
  }
}
