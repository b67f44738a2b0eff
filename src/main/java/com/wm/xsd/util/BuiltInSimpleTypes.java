package com.wm.xsd.util;

import com.wm.util.QName;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The simple types built into XML Schema. A built-in type named in an older schema namespace
 * (1999, 2000/10) maps to the same local name in the 2001 namespace.
 */
public class BuiltInSimpleTypes {

  public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
  private static final String[] OLD_NS = {"http://www.w3.org/1999/XMLSchema",
      "http://www.w3.org/2000/10/XMLSchema"};

  private static final HashSet<String> NAMES = new HashSet<String>(Arrays.asList("string",
      "boolean", "float", "double", "decimal", "duration", "dateTime", "time", "date",
      "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth", "hexBinary", "base64Binary",
      "anyURI", "QName", "NOTATION", "normalizedString", "token", "language", "NMTOKEN",
      "NMTOKENS", "Name", "NCName", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "integer",
      "nonPositiveInteger", "negativeInteger", "long", "int", "short", "byte",
      "nonNegativeInteger", "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte",
      "positiveInteger", "anySimpleType", "anyType"));

  protected BuiltInSimpleTypes() {
  }

  private static boolean isSchemaNamespace(String ns) {
    return XSD_NS.equals(ns) || OLD_NS[0].equals(ns) || OLD_NS[1].equals(ns);
  }

  public static boolean isBuiltIn(QName type) {
    return type != null && isSchemaNamespace(type.getNamespace())
        && NAMES.contains(type.getNCName());
  }

  /** The name of the same built-in type in the 2001 namespace. */
  public static QName map(QName type) {
    return isBuiltIn(type) ? QName.create(XSD_NS, type.getNCName()) : type;
  }
}
