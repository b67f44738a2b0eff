package com.wm.util;

import java.net.URI;
import java.net.URISyntaxException;

/** URI edits. */
public class URIParser {

  protected URIParser() {
  }

  /** The URI with another host (kept when null) and port (removed when negative). */
  public static String replaceHostAndPort(String uri, String host, int port)
      throws URISyntaxException {
    URI u = new URI(uri);
    return new URI(u.getScheme(), u.getUserInfo(), host == null ? u.getHost() : host, port,
        u.getPath(), u.getQuery(), u.getFragment()).toString();
  }
}
