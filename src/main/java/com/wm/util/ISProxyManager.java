package com.wm.util;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.security.WmSecureString;

import java.io.File;

/** The proxy server aliases of config/proxy.cnf and their passwords. */
public class ISProxyManager {

  public static final String PROXY_CONFIG = "proxy.cnf";

  protected ISProxyManager() {
  }

  /** The settings of a proxy alias (host, port, protocol, status, ...); null for an unknown one. */
  public static Values getProxyDetails(String alias) {
    if (alias == null) {
      return null;
    }
    Object o = new ValuesRegistry(new File(Server.getConfDir(), PROXY_CONFIG)).get(alias);
    return o instanceof IData ? Values.use((IData) o) : null;
  }

  /** The password stored under handle in the outbound password store; null when there is none. */
  public static String getProxyPassword(String handle) {
    if (handle == null || handle.length() == 0) {
      return null;
    }
    try {
      WmSecureString s = OutboundPasswordManager.retrievePassword(handle);
      return s == null ? null : s.toString();
    } catch (Exception e) {
      return null;
    }
  }
}
