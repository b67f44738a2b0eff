package com.wm.util;

/** Names of the XML types made for services. */
public class TypeName {

  /** The prefix of the namespace URIs of services. */
  public static final String URI_PREFIX = "http://localhost/";

  protected TypeName() {
  }

  /**
   * The namespace URI of a service's types: the prefix, the folder path with '/' for '.', and
   * the service name, e.g. "a.b" and "svc" give "http://localhost/a/b/svc".
   */
  public static String createURI(String folder, String service) {
    StringBuilder sb = new StringBuilder(URI_PREFIX);
    if (folder != null && folder.length() > 0) {
      sb.append(folder.replace('.', '/').replace(':', '/'));
      if (service != null && service.length() > 0) {
        sb.append('/');
      }
    }
    if (service != null) {
      sb.append(service);
    }
    return sb.toString();
  }
}
