package com.wm.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The Java types a document field can be declared with, by number: 0 any object, 1 Boolean,
 * 2 Byte, 3 Character, 4 Double, 5 Float, 6 Integer, 7 Long, 8 Short, 9 Date, 10 byte[],
 * 11 BigDecimal, 12 BigInteger, 13 a data handler (kept as it is).
 */
public class JavaWrapperType {

  public static final int JAVA_TYPE_UNKNOWN = 0;
  public static final int JAVA_TYPE_BOOLEAN = 1;
  public static final int JAVA_TYPE_BYTE = 2;
  public static final int JAVA_TYPE_CHARACTER = 3;
  public static final int JAVA_TYPE_DOUBLE = 4;
  public static final int JAVA_TYPE_FLOAT = 5;
  public static final int JAVA_TYPE_INTEGER = 6;
  public static final int JAVA_TYPE_LONG = 7;
  public static final int JAVA_TYPE_SHORT = 8;
  public static final int JAVA_TYPE_DATE = 9;
  public static final int JAVA_TYPE_BYTE_ARRAY = 10;
  public static final int JAVA_TYPE_BIG_DECIMAL = 11;
  public static final int JAVA_TYPE_BIG_INTEGER = 12;
  public static final int JAVA_TYPE_DATA_HANDLER = 13;

  private static final Class<?>[] CLASSES = {Object.class, Boolean.class, Byte.class,
      Character.class, Double.class, Float.class, Integer.class, Long.class, Short.class,
      java.util.Date.class, byte[].class, BigDecimal.class, BigInteger.class, Object.class};

  protected JavaWrapperType() {
  }

  /** The classes by type number. */
  public static Class<?>[] getClasses() {
    return CLASSES.clone();
  }

  /**
   * The value converted to the wrapper type from its string form; arrays are converted item by
   * item. Types without a string form (and unknown numbers) give the value back.
   */
  public static Object valueOf(int type, Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof Object[]) {
      Object[] a = (Object[]) value;
      if (type < JAVA_TYPE_BOOLEAN || type > JAVA_TYPE_BIG_INTEGER || type == JAVA_TYPE_DATE || type == JAVA_TYPE_BYTE_ARRAY) {
        return value;
      }
      Object[] r = (Object[]) java.lang.reflect.Array.newInstance(CLASSES[type], a.length);
      for (int i = 0; i < a.length; i++) {
        r[i] = valueOf(type, a[i]);
      }
      return r;
    }
    String s = value.toString().trim();
    switch (type) {
      case JAVA_TYPE_BOOLEAN: return Boolean.valueOf(s.equals("1") || s.equalsIgnoreCase("true"));
      case JAVA_TYPE_BYTE: return Byte.valueOf(s);
      case JAVA_TYPE_CHARACTER: return s.length() == 0 ? null : Character.valueOf(s.charAt(0));
      case JAVA_TYPE_DOUBLE: return Double.valueOf(s);
      case JAVA_TYPE_FLOAT: return Float.valueOf(s);
      case JAVA_TYPE_INTEGER: return Integer.valueOf(s);
      case JAVA_TYPE_LONG: return Long.valueOf(s);
      case JAVA_TYPE_SHORT: return Short.valueOf(s);
      case JAVA_TYPE_BIG_DECIMAL: return new BigDecimal(s);
      case JAVA_TYPE_BIG_INTEGER: return new BigInteger(s);
      default: return value;
    }
  }
}
