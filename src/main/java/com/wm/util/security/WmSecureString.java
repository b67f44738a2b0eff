package com.wm.util.security;

import java.util.Arrays;

/**
 * A secret (a password) held as characters, so that it can be wiped with clear() once used. Its
 * toString is the secret itself, for the APIs that take passwords as strings.
 */
public class WmSecureString {

  private char[] chars;

  public WmSecureString(String s) {
    this.chars = s == null ? new char[0] : s.toCharArray();
  }

  public WmSecureString(char[] c) {
    this.chars = c == null ? new char[0] : c.clone();
  }

  /** A copy of the characters. */
  public char[] getChars() {
    return chars.clone();
  }

  public int length() {
    return chars.length;
  }

  /** Overwrites the characters; the secret is empty afterwards. */
  public void clear() {
    Arrays.fill(chars, '\0');
    chars = new char[0];
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof WmSecureString && Arrays.equals(chars, ((WmSecureString) o).chars);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(chars);
  }

  @Override
  public String toString() {
    return new String(chars);
  }
}
