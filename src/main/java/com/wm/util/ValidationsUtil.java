package com.wm.util;

import com.zallador.util.IDataMap;

/**
 * Reads settings from a document with checks. A failed check raises a ValidationException that
 * names the parameter (displayName) and the rule it broke.
 */
public class ValidationsUtil {

  protected ValidationsUtil() {
  }

  public static boolean isNullOREmpty(String s) {
    return s == null || s.trim().length() == 0;
  }

  public static Object getObject(IDataMap map, String key) {
    return map.get(key);
  }

  /** The string of key; missing or blank is an error. */
  public static String getString(IDataMap map, String key) throws ValidationException {
    return getString(map, key, key);
  }

  public static String getString(IDataMap map, String key, String displayName)
      throws ValidationException {
    String s = map.getAsString(key);
    validateForNullAndEmpty(displayName, s);
    return s;
  }

  /** The string of key, or def when it is missing or blank. */
  public static String getString(IDataMap map, String key, String displayName, String def) {
    String s = map.getAsString(key);
    return isNullOREmpty(s) ? def : s;
  }

  public static boolean getBoolean(IDataMap map, String key, String displayName, boolean def)
      throws ValidationException {
    String s = map.getAsString(key);
    if (isNullOREmpty(s)) {
      return def;
    }
    s = s.trim();
    if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) {
      throw new ValidationException(displayName + " must be true or false: " + s);
    }
    return Boolean.parseBoolean(s);
  }

  /** The integer of key; missing is an error. */
  public static Integer getInteger(IDataMap map, String key) throws ValidationException {
    String s = map.getAsString(key);
    validateForNullAndEmpty(key, s);
    return parse(key, s);
  }

  public static Integer getInteger(IDataMap map, String key, String displayName, int def)
      throws ValidationException {
    String s = map.getAsString(key);
    return isNullOREmpty(s) ? Integer.valueOf(def) : parse(displayName, s);
  }

  private static Integer parse(String name, String s) throws ValidationException {
    try {
      return Integer.valueOf(s.trim());
    } catch (NumberFormatException e) {
      throw new ValidationException(name + " must be an integer: " + s);
    }
  }

  /** The integer of key, which must lie in [min, max]; missing is an error. */
  public static int getIntegerInRange(IDataMap map, String key, int min, int max)
      throws ValidationException {
    int i = getInteger(map, key).intValue();
    checkRange(key, i, min, max);
    return i;
  }

  /** As getIntegerInRange; def when key is missing. */
  public static int getIntegerInRange(IDataMap map, String key, int min, int max, int def)
      throws ValidationException {
    int i = getInteger(map, key, key, def).intValue();
    checkRange(key, i, min, max);
    return i;
  }

  private static void checkRange(String name, int i, int min, int max)
      throws ValidationException {
    if (i < min || i > max) {
      throw new ValidationException(name + " must lie between " + min + " and " + max + ": " + i);
    }
  }

  /** The integer of key, zero or more; def when it is missing. */
  public static int getPositiveInteger(IDataMap map, String key, String displayName, int def)
      throws ValidationException {
    int i = getInteger(map, key, displayName, def).intValue();
    if (i < 0) {
      throw new ValidationException(displayName + " must not be negative: " + i);
    }
    return i;
  }

  /** The integer of key, which must be given and above zero. */
  public static int getPositiveNonZeroInteger(IDataMap map, String key, String displayName)
      throws ValidationException {
    String s = map.getAsString(key);
    validateForNullAndEmpty(displayName, s);
    int i = parse(displayName, s).intValue();
    if (i <= 0) {
      throw new ValidationException(displayName + " must be greater than 0: " + i);
    }
    return i;
  }

  public static void isValueLessThanMinLimit(int value, String displayName, int min)
      throws ValidationException {
    if (value < min) {
      throw new ValidationException(displayName + " must be at least " + min + ": " + value);
    }
  }

  public static void isValue1LessThanValue2(int value1, int value2, String name1, String name2)
      throws ValidationException {
    if (value1 > value2) {
      throw new ValidationException(name1 + " must not be greater than " + name2);
    }
  }

  public static void validateForNullAndEmpty(String displayName, String value)
      throws ValidationException {
    if (isNullOREmpty(value)) {
      throw new ValidationException(displayName + " must be given");
    }
  }

  public static void validateForLength(String displayName, String value, int max)
      throws ValidationException {
    if (value != null && value.length() > max) {
      throw new ValidationException(displayName + " must not be longer than " + max);
    }
  }

  /** regExp matches the characters the value must not hold; message lists them. */
  public static void validateForSpecialChars(String displayName, String value, String regExp,
      String message) throws ValidationException {
    if (value != null && java.util.regex.Pattern.compile(regExp).matcher(value).find()) {
      throw new ValidationException(displayName + " must not contain any of: " + message);
    }
  }

  public static void validateStringExistsInList(String key, String displayName, String value,
      String[] allowed) throws ValidationException {
    for (String a : allowed) {
      if (a.equalsIgnoreCase(value)) {
        return;
      }
    }
    throw new ValidationException(displayName + " must be one of "
        + java.util.Arrays.toString(allowed) + ": " + value + " (" + key + ")");
  }
}
