package com.wm.util.text;

/** Random unique ids in the textual forms the server hands out. */
public class UUID {

  protected UUID() {
  }

  /** 32 hex digits, no dashes. */
  public static String generate() {
    return java.util.UUID.randomUUID().toString().replace("-", "");
  }

  /** A second id of the same form, for values that must not be derived from a first one. */
  public static String generate2() {
    return generate();
  }

  /** The 8-4-4-4-12 form. */
  public static String generateFormatted() {
    return java.util.UUID.randomUUID().toString();
  }

  /** A message id: the formatted id with the "ID:" prefix of messaging ids. */
  public static String generateFormattedMessage() {
    return "ID:" + generateFormatted();
  }

  /** A message id that also names the product family that made it ("wm:"). */
  public static String generateFormattedMessageWithWMTag() {
    return "wm:" + generateFormatted();
  }
}
