package com.wm.util.text;

/** Random unique ids in the textual forms the server hands out. */
public class UUID {

  protected UUID() {
  }

  /** 32 hex digits, no dashes. */
  public static String generate() {
    return java.util.UUID.randomUUID().toString().replace("-", "");
  }

  /** A random id in the standard 8-4-4-4-12 form (audit context ids are parsed back as java.util.UUID). */
  public static String generate2() {
    return java.util.UUID.randomUUID().toString();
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
