package com.wm.util.codec;

/**
 * Base64 on bytes (RFC 2045 alphabet). Encoded bytes are broken into lines of 76 characters unless
 * the caller asks for none; decoding skips line breaks.
 */
public class Base64 {

  protected Base64() {
  }

  public static byte[] encode(byte[] data) {
    return com.wm.util.Base64.encode(data);
  }

  public static byte[] encode(byte[] data, boolean useNL) {
    return com.wm.util.Base64.encode(data, useNL);
  }

  public static byte[] decode(byte[] data) {
    return com.wm.util.Base64.decode(data);
  }
}
