package com.wm.util;

import java.util.NoSuchElementException;

/**
 * Splits text at delimiter characters, like StringTokenizer, but a delimiter inside quotes (any
 * of the quote characters, up to the same character again) doesn't split; the quotes stay in
 * the token. With returnDelims each delimiter comes back as a token of its own.
 */
public class StringParser {

  private final String s;
  private final String delims;
  private final String quotes;
  private final boolean returnDelims;
  private int pos;

  public StringParser(String s, String delims, String quotes, boolean returnDelims) {
    this.s = s == null ? "" : s;
    this.delims = delims == null ? "" : delims;
    this.quotes = quotes == null ? "" : quotes;
    this.returnDelims = returnDelims;
  }

  private boolean isDelim(int i) {
    return delims.indexOf(s.charAt(i)) >= 0;
  }

  private void skipDelims() {
    if (!returnDelims) {
      while (pos < s.length() && isDelim(pos)) {
        pos++;
      }
    }
  }

  public boolean hasMoreTokens() {
    skipDelims();
    return pos < s.length();
  }

  public String nextToken() {
    skipDelims();
    if (pos >= s.length()) {
      throw new NoSuchElementException();
    }
    if (isDelim(pos)) {
      return s.substring(pos, ++pos);
    }
    int start = pos;
    char quote = 0;
    while (pos < s.length()) {
      char c = s.charAt(pos);
      if (quote != 0) {
        if (c == quote) {
          quote = 0;
        }
      } else if (quotes.indexOf(c) >= 0) {
        quote = c;
      } else if (isDelim(pos)) {
        break;
      }
      pos++;
    }
    return s.substring(start, pos);
  }
}
