package com.wm.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 on bytes and strings (RFC 2045 alphabet). Encoded bytes are broken into lines of 76
 * characters unless the caller asks for none; decoding also reads the URL-safe alphabet ('-' and
 * '_', as the parts of a JWT have them) and skips line breaks and other characters outside it.
 */
public class Base64 {

  private static final byte[] NL = {'\n'};

  protected Base64() {
  }

  public static byte[] encode(byte[] data) {
    return encode(data, true);
  }

  public static byte[] encode(byte[] data, boolean useNL) {
    if (data == null) {
      return null;
    }
    return useNL ? java.util.Base64.getMimeEncoder(76, NL).encode(data)
        : java.util.Base64.getEncoder().encode(data);
  }

  /** The base64 text of a string's UTF-8 bytes, on one line. */
  public static String encodeUTF8(String s) {
    if (s == null) {
      return null;
    }
    return new String(encode(s.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.US_ASCII);
  }

  public static byte[] decode(byte[] data) {
    if (data == null) {
      return null;
    }
    byte[] b = data.clone();
    for (int i = 0; i < b.length; i++) {
      b[i] = b[i] == '-' ? (byte) '+' : b[i] == '_' ? (byte) '/' : b[i];
    }
    return java.util.Base64.getMimeDecoder().decode(b);
  }

  /** The text whose bytes (in the platform encoding) the base64 string holds. */
  public static String decode(String s) {
    return s == null ? null : new String(decode(s.getBytes(StandardCharsets.US_ASCII)));
  }

  /**
   * The text whose bytes in encoding enc the base64 string holds (the platform's encoding when
   * enc is null or unknown).
   */
  public static String decode(String s, String enc) {
    if (s == null) {
      return null;
    }
    byte[] b = decode(s.getBytes(StandardCharsets.US_ASCII));
    if (enc != null) {
      try {
        return new String(b, enc);
      } catch (UnsupportedEncodingException e) {
        // the platform encoding below
      }
    }
    return new String(b);
  }

  public static String decodeUTF8(String s) {
    return s == null ? null
        : new String(decode(s.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
  }
}
