package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.CertificateManager;
import com.wm.app.b2b.server.User;
import com.wm.security.auth.Token;

import java.security.cert.X509Certificate;

public class X509Module implements com.wm.security.auth.Module {

  /**
   * The name this module reports as its authentication mechanism.
   */
  public static final String MECHANISM_NAME = new String("x.509");

  /**
   * true tells us to output debugging statements.
   */
  static final boolean DEBUG = false;

  public X509Module() {
  }

  /**
   * Returns the name of this authentication mechanism.
   */
  public String getMechanism() {
    return MECHANISM_NAME;
  }

  /**
   * Process the specified token and return the name of an "authenticated"
   * user or null.
   */
  public String processToken(Token token) {
    if (token == null) {
      return null;
    }

    String id = null;
    try {
      // A token that is not an X509Token is not an error; the ClassCastException is swallowed and
      // null is returned.
      X509Token xt = (X509Token) token;
      X509Certificate chain[] = xt.getCertificateChain();

      if (chain != null && chain.length > 0) {
        // Only the first certificate in the chain is mapped to a user.
        User user = CertificateManager.getMapping(chain[0]);
        if (user != null) {
          id = user.getName();
        }
      }

    } catch (ClassCastException cce) {
    }

    return id;
  }

  /**
   * Helper method for debugging.
   */
  static void debug(String msg) {
    System.out.println("X509Auth> " + msg);
  }

}
