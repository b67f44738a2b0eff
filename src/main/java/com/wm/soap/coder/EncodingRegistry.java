/*
 * Maps Java classes and XML Schema type names to type coders, and classes to schema types, so a
 * coder can be found for a value's class or for an xsi:type. Lookups by class try the exact class
 * first, then scan the registered classes for a supertype. createSoapEncodingRegistry builds the
 * table used by the SOAP 1.1 style, with Simple for values that have a text form and Struct for
 * structures of fields.
 */
package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.soap.encoding.CharacterCoder;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.soap.encoding.XOPObjectCoder;
import com.wm.util.QName;
import com.wm.util.XOPObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The type coders of an encoding style, by Java class and by schema type. */
public class EncodingRegistry
{
    /**
     * Insertion-ordered, so the supertype scan in getTypeCoder checks classes in the order they
     * were registered.
     */
    private final Map<Class<?>, ITypeCoder> coderByClass = new LinkedHashMap<Class<?>, ITypeCoder>();
    /**
     * A plain HashMap, so the supertype scan in getSchemaType follows no fixed order.
     */
    private final Map<Class<?>, QName> typeByClass = new HashMap<Class<?>, QName>();
    private final Map<QName, ITypeCoder> coderByType = new HashMap<QName, ITypeCoder>();

    public void register(Class<?> clazz, QName schemaType, ITypeCoder coder)
    {
        coderByClass.put(clazz, coder);
        if (schemaType != null) {
            typeByClass.put(clazz, schemaType);
            // The first coder registered for a schema type keeps it; a later class registration
            // with the same type leaves it alone, while register(QName, ...) always overwrites.
            if (!coderByType.containsKey(schemaType)) coderByType.put(schemaType, coder);
        }
    }

    public void register(QName schemaType, ITypeCoder coder)
    {
        coderByType.put(schemaType, coder);
    }

    /** The coder for values of clazz or of its nearest registered supertype, or null. */
    public ITypeCoder getTypeCoder(Class<?> clazz)
    {
        if (clazz == null) return null;
        ITypeCoder c = coderByClass.get(clazz);
        if (c != null) return c;
        // For example, java.sql.Timestamp, a Date subclass with no entry of its own, gets the Date
        // coder; when several supertypes are registered, the first in registration order wins.
        for (Map.Entry<Class<?>, ITypeCoder> e : coderByClass.entrySet()) {
            if (e.getKey().isAssignableFrom(clazz)) return e.getValue();
        }
        return null;
    }

    public ITypeCoder getTypeCoder(QName schemaType)
    {
        // A null type yields null without a map lookup.
        return schemaType == null ? null : coderByType.get(schemaType);
    }

    public QName getSchemaType(Class<?> clazz)
    {
        if (clazz == null) return null;
        QName q = typeByClass.get(clazz);
        if (q != null) return q;
        for (Map.Entry<Class<?>, QName> e : typeByClass.entrySet()) {
            if (e.getKey().isAssignableFrom(clazz)) return e.getValue();
        }
        return null;
    }

    /** The registry of SOAP 1.1 encoding with the XML Schema types. */
    static EncodingRegistry createSoapEncodingRegistry()
    {
        EncodingRegistry r = new EncodingRegistry();
        String xsd = SoapConstants.SCHEMA_10_URI;
        // Class registrations come first, so each of these schema types maps to the coder of its
        // class.
        r.register(String.class, QName.create(xsd, "string"), new Simple(String.class));
        r.register(Boolean.class, QName.create(xsd, "boolean"), new Simple(Boolean.class));
        r.register(Integer.class, QName.create(xsd, "int"), new Simple(Integer.class));
        r.register(Long.class, QName.create(xsd, "long"), new Simple(Long.class));
        r.register(Short.class, QName.create(xsd, "short"), new Simple(Short.class));
        r.register(Byte.class, QName.create(xsd, "byte"), new Simple(Byte.class));
        r.register(Float.class, QName.create(xsd, "float"), new Simple(Float.class));
        r.register(Double.class, QName.create(xsd, "double"), new Simple(Double.class));
        r.register(BigDecimal.class, QName.create(xsd, "decimal"), new Simple(BigDecimal.class));
        r.register(BigInteger.class, QName.create(xsd, "integer"), new Simple(BigInteger.class));
        r.register(Date.class, QName.create(xsd, "dateTime"), new ISO8601DateTimeCoder());
        r.register(byte[].class, QName.create(xsd, "base64Binary"), new Simple(byte[].class));
        // These have no schema type, so getSchemaType gives null for them and no xsi:type selects
        // their coders.
        r.register(XOPObject.class, null, new XOPObjectCoder());
        r.register(Character.class, null, new CharacterCoder());
        r.register(IData.class, SoapConstants.DEFAULT_COMPLEX_CODER_PRIMITIVE_TYPE, new Struct());
        // Schema-only entries let these types decode, but getSchemaType never returns them.
        r.register(QName.create(xsd, "anyType"), new Simple(String.class));
        r.register(QName.create(xsd, "anySimpleType"), new Simple(String.class));
        r.register(QName.create(xsd, "anyURI"), new Simple(String.class));
        r.register(QName.create(xsd, "QName"), new Simple(String.class));
        r.register(QName.create(xsd, "normalizedString"), new Simple(String.class));
        r.register(QName.create(xsd, "token"), new Simple(String.class));
        r.register(QName.create(xsd, "date"), new ISO8601DateTimeCoder());
        // Unsigned types get wider Java types: the unsignedInt maximum of 4294967295 overflows
        // int, so Long is used; the unsignedShort maximum of 65535 overflows short, so Integer is
        // used; unsignedLong needs BigInteger.
        r.register(QName.create(xsd, "unsignedInt"), new Simple(Long.class));
        r.register(QName.create(xsd, "unsignedShort"), new Simple(Integer.class));
        r.register(QName.create(xsd, "unsignedLong"), new Simple(BigInteger.class));
        r.register(QName.create(xsd, "nonNegativeInteger"), new Simple(BigInteger.class));
        r.register(QName.create(xsd, "positiveInteger"), new Simple(BigInteger.class));
        // The SOAP-ENC base64 type decodes the same way as xsd:base64Binary.
        r.register(QName.create(SoapConstants.SOAP_ENCODING_11_URI, "base64"), new Simple(byte[].class));
        return r;
    }

    /** Codes strings, numbers, booleans and bytes through their text forms. */
    static class Simple implements ISimpleTypeCoder
    {
        /**
         * The target class that decode parses into.
         */
        private final Class<?> clazz;

        Simple(Class<?> clazz)
        {
            this.clazz = clazz;
        }

        public boolean isSimpleTypeCoder()
        {
            return true;
        }

        public boolean isComplexTypeCoder()
        {
            return false;
        }

        public String encode(Object value)
        {
            if (value == null) return null;
            // Byte arrays go out as standard Base64 text; all other values use toString.
            if (value instanceof byte[]) return Base64.getEncoder().encodeToString((byte[]) value);
            return value.toString();
        }

        public Object decode(String text) throws SoapCoderException
        {
            if (text == null) return null;
            // Only strings keep surrounding whitespace; for example, " 42 " decodes to Integer 42.
            String t = clazz == String.class ? text : text.trim();
            try {
                if (clazz == String.class) return t;
                // Only "1" or "true" in any case give true; "0", "yes" or "" give false with no
                // error.
                if (clazz == Boolean.class) return Boolean.valueOf("1".equals(t) || "true".equalsIgnoreCase(t));
                if (clazz == Integer.class) return Integer.valueOf(t);
                if (clazz == Long.class) return Long.valueOf(t);
                if (clazz == Short.class) return Short.valueOf(t);
                if (clazz == Byte.class) return Byte.valueOf(t);
                if (clazz == Float.class) return Float.valueOf(t);
                if (clazz == Double.class) return Double.valueOf(t);
                if (clazz == BigDecimal.class) return new BigDecimal(t);
                if (clazz == BigInteger.class) return new BigInteger(t);
                // The MIME decoder skips line breaks inside the Base64 text.
                if (clazz == byte[].class) return Base64.getMimeDecoder().decode(t);
            } catch (IllegalArgumentException e) {
                // NumberFormatException and Base64 failures are both IllegalArgumentExceptions;
                // for example, "12a" read as Integer gives "Not a Integer value: 12a".
                throw new SoapCoderException("Not a " + clazz.getSimpleName() + " value: " + text, e);
            }
            // A class not listed above gets the trimmed text.
            return t;
        }
    }

    /** Codes structures of fields. */
    static class Struct implements IComplexTypeCoder
    {
        public boolean isSimpleTypeCoder()
        {
            return false;
        }

        public boolean isComplexTypeCoder()
        {
            return true;
        }

        public IData breakup(Object value)
        {
            // An IData is handed back as the same instance.
            if (value instanceof IData) return (IData) value;
            IData d = IDataFactory.create();
            if (value != null) {
                IDataCursor c = d.getCursor();
                // Any other non-null value becomes one field named value holding its toString;
                // null yields an empty structure.
                c.insertAfter("value", value.toString());
                c.destroy();
            }
            return d;
        }
    }
}
