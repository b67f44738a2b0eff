package com.zallador.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/** Proof Key for Code Exchange (RFC 7636): checks a code verifier against its challenge. */
public class PKCE {

  protected PKCE() {
  }

  /**
   * True when the verifier gives the challenge: method "S256" (BASE64URL of the SHA-256 of the
   * verifier, without padding) or "plain" (the default: the verifier itself).
   */
  public static boolean pkceMatch(String verifier, String challenge, String method) {
    if (verifier == null || challenge == null) {
      return false;
    }
    byte[] want = challenge.getBytes(StandardCharsets.US_ASCII);
    if ("S256".equals(method)) {
      try {
        byte[] h = MessageDigest.getInstance("SHA-256")
            .digest(verifier.getBytes(StandardCharsets.US_ASCII));
        byte[] got = Base64.getUrlEncoder().withoutPadding().encode(h);
        return MessageDigest.isEqual(got, want);
      } catch (NoSuchAlgorithmException e) {
        return false;
      }
    }
    if (method == null || method.length() == 0 || "plain".equals(method)) {
      return MessageDigest.isEqual(verifier.getBytes(StandardCharsets.US_ASCII), want);
    }
    return false;
  }
}
