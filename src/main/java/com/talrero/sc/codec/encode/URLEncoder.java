package com.talrero.sc.codec.encode;

import java.nio.charset.StandardCharsets;

/**
 * Escapes text for a URL. encode(text, charset) is form encoding (space becomes '+');
 * encoder().encode(url) escapes what may not stand in a URL and keeps its structure (/ ? & = : # %
 * and the other reserved characters stay as they are).
 */
public class URLEncoder {

  private static final URLEncoder INSTANCE = new URLEncoder();
  private static final String KEEP = "-_.~!*'();:@&=+$,/?#[]%";

  protected URLEncoder() {
  }

  public static URLEncoder encoder() {
    return INSTANCE;
  }

  public static String encode(String s, String charset)
      throws java.io.UnsupportedEncodingException {
    return s == null ? null : java.net.URLEncoder.encode(s, charset);
  }

  public String encode(String url) {
    if (url == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(url.length() + 16);
    for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
      int c = b & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || (c < 0x80 && KEEP.indexOf(c) >= 0)) {
        sb.append((char) c);
      } else {
        sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
            .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
      }
    }
    return sb.toString();
  }
}
