package com.talrero.sc.codec;

/** Base64 (RFC 2045 alphabet) on one line; decoding skips line breaks. */
public class Base64 {

  protected Base64() {
  }

  public static byte[] encode(byte[] data) {
    return data == null ? null : java.util.Base64.getEncoder().encode(data);
  }

  public static byte[] decode(byte[] data) {
    return data == null ? null : java.util.Base64.getMimeDecoder().decode(data);
  }
}
