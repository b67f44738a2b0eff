package com.wm.util.security;

/**
 * A secret (a password) held as characters that can be erased once used. It is the same kind of
 * object as com.talrero.sc.WmSecureString, under the name the server's own packages use.
 */
public class WmSecureString extends com.talrero.sc.WmSecureString {

  public WmSecureString(String s) {
    super(s);
  }

  public WmSecureString(char[] c) {
    super(c);
  }
}
