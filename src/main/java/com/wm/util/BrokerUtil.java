package com.wm.util;

import java.nio.charset.StandardCharsets;

/**
 * Reads single string fields out of the binary form of a broker event without decoding the whole
 * event. In that form a string field is its name, a zero byte, a two-byte big-endian length and
 * that many UTF-8 bytes.
 */
public class BrokerUtil {

  /** The envelope field that holds an event's id. */
  static final byte[] EVENT_ID = "eventID".getBytes(StandardCharsets.US_ASCII);

  protected BrokerUtil() {
  }

  public static String retrieveEventID(byte[] event) {
    return retrieveStringValue(event, EVENT_ID);
  }

  /** The value of the first string field called name; null when there is none. */
  public static String retrieveStringValue(byte[] event, byte[] name) {
    if (event == null || name == null || name.length == 0) {
      return null;
    }
    outer:
    for (int i = 0; i + name.length + 3 <= event.length; i++) {
      for (int j = 0; j < name.length; j++) {
        if (event[i + j] != name[j]) {
          continue outer;
        }
      }
      int p = i + name.length;
      if (event[p] != 0) {
        continue;
      }
      int len = ((event[p + 1] & 0xff) << 8) | (event[p + 2] & 0xff);
      if (p + 3 + len > event.length) {
        return null;
      }
      return new String(event, p + 3, len, StandardCharsets.UTF_8);
    }
    return null;
  }
}
