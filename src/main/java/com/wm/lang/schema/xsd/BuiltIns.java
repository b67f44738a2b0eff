/*
 * Tells whether a qualified name is one of the XML Schema built-in types, through the single
 * shared instance returned by current(). The check needs the XSD namespace exactly and a local
 * name from the fixed set.
 */
package com.wm.lang.schema.xsd;

import com.wm.util.QName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The built-in types of XML Schema. */
public class BuiltIns
{
    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    private static final BuiltIns current = new BuiltIns();

    private final Set<String> names = new HashSet<String>(Arrays.asList(
            "anyType", "anySimpleType", "string", "normalizedString", "token", "language", "Name", "NCName", "ID", "IDREF",
            "IDREFS", "ENTITY", "ENTITIES", "NMTOKEN", "NMTOKENS", "boolean", "base64Binary", "hexBinary", "float", "double",
            "decimal", "integer", "nonPositiveInteger", "negativeInteger", "long", "int", "short", "byte",
            "nonNegativeInteger", "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte", "positiveInteger",
            "duration", "dateTime", "time", "date", "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth", "anyURI",
            "QName", "NOTATION"));

    public static BuiltIns current()
    {
        return current;
    }

    public boolean contains(QName name)
    {
        // Null names, other namespaces (including a null one) and unknown local names give false.
        // Example: {XSD_NS}int gives true, while "int" with no namespace and {XSD_NS}Int give
        // false, since the lookup is case-sensitive.
        return name != null && XSD_NS.equals(name.getNamespace()) && names.contains(name.getNCName());
    }
}
