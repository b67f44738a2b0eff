/*
 * Declares how active OpenID requests are saved by nonce and state and later looked up by state,
 * and supplies a helper that reads the current request's HTTP method.
 */
package com.zallador.is.oidc;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;

public interface IdProviderCache {
   public static final String ACTIVE_REQUEST_CACHE_NM = "ActiveOpenIDRequests";

   public String saveActiveRequest(String nonce, String state);

   public OpenIDRequest getActiveRequest(String state);

   /**
    * Returns 0 when there is no invoke state or its protocol info is not a ProtocolState.
    */
   default int getHttpMethod() {
      int method = 0;
      InvokeState is = InvokeState.getCurrentState();
      ProtocolInfoIf pi = null;
      if (is != null) {
         pi = is.getProtocolInfoIf();
         if (pi != null && pi instanceof ProtocolState) {
            final ProtocolState ps = (ProtocolState) pi;
            method = ps.getRequestType();
         }
      }
      return method;
   }
}
