package com.wm.util.xform;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Escapes text for HTML and URLs. */
public class StringDT {

  protected StringDT() {
  }

  public static String HTMLEncode(String s) {
    return HTMLEncode(s, true);
  }

  /** & < > escaped, and " ' too when encodeQuotes is set. */
  public static String HTMLEncode(String s, boolean encodeQuotes) {
    return encode(s, encodeQuotes, false);
  }

  /** As HTMLEncode, but an & that starts an entity reference (&amp;name; or &#n;) is kept. */
  public static String HTMLEncodePreserveEntities(String s, boolean encodeQuotes) {
    return encode(s, encodeQuotes, true);
  }

  private static String encode(String s, boolean quotes, boolean keepEntities) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&':
          if (keepEntities && s.substring(i).matches("(?s)&(#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);.*")) {
            sb.append(c);
          } else {
            sb.append("&amp;");
          }
          break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append(quotes ? "&quot;" : "\""); break;
        case '\'': sb.append(quotes ? "&#39;" : "'"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Form-encodes text in UTF-8 (space becomes '+'). */
  public static String URLEncode(String s) {
    return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
