/*
 * Mutable holder of one field's JSON schema keywords, filled through setters and read through
 * getters. Nothing here validates values or checks fields against each other, for example that
 * minLength is not above maxLength. Wrapper types such as Boolean and Integer let null mean "not
 * given", as distinct from false or zero. Only setEnumProperty copies its argument; the other
 * setters store references. convertDateToStringInEnum is a static helper that shares no state with
 * instances.
 */
package com.wm.lang.ns.openapi;

import com.wm.lang.ns.openapi.models.XMLProperty;
import com.wm.lang.ns.openapi.models.Discriminator;
import com.wm.lang.ns.rsd.RestExternalDoc;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * The JSON schema (OpenAPI) properties of a field: its OpenAPI type and format, default values,
 * composition (allOf, oneOf, anyOf, not), additional properties, discriminator and XML naming.
 */
public class OpenAPIProperties {
    private String additionalProperties;
    private String not;
    private Object defaultValue;
    private Object defaultValueArray;
    private String type;
    private String format;
    private String[] allOf;
    private String[] oneOf;
    private String[] anyOf;
    private XMLProperty xml;
    private XMLProperty wrappedXML;
    private Discriminator discriminator;
    private Boolean readOnly;
    private Boolean writeOnly;
    private String title;
    private String description;
    private Boolean deprecated;
    private Map<String, Object> extensions;
    private RestExternalDoc externalDocs;
    private List<Object> enumProperty;
    private List<String> required;
    /**
     * A regular expression kept as text; it is not compiled or checked here.
     */
    private String pattern;
    private Integer minLength;
    private Integer maxLength;
    private Integer minItems;
    private Integer maxItems;
    private Boolean uniqueItems;
    /**
     * minProperties and maxProperties bound the number of keys of an object value, while minItems
     * and maxItems bound list length.
     */
    private Integer minProperties;
    private Integer maxProperties;
    /**
     * BigDecimal keeps decimal bounds such as 0.1 exact, with no binary floating-point rounding.
     */
    private BigDecimal minimum;
    private BigDecimal maximum;
    private BigDecimal multipleOf;
    /**
     * As Booleans, these flags mark whether minimum and maximum themselves are excluded, in the
     * OpenAPI 3.0 manner, rather than holding a bound of their own.
     */
    private Boolean exclusiveMinimum;
    private Boolean exclusiveMaximum;

    public Discriminator getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(Discriminator discriminator) {
        this.discriminator = discriminator;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Boolean getWriteOnly() {
        return writeOnly;
    }

    public void setWriteOnly(Boolean writeOnly) {
        this.writeOnly = writeOnly;
    }

    public String getAdditionalProperties() {
        return additionalProperties;
    }

    public String getNot() {
        return not;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Object getDefaultValueArray() {
        return defaultValueArray;
    }

    public String getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }

    public String[] getAllOf() {
        return allOf;
    }

    public String[] getOneOf() {
        return oneOf;
    }

    public String[] getAnyOf() {
        return anyOf;
    }

    public XMLProperty getXml() {
        return xml;
    }

    public XMLProperty getWrappedXML() {
        return wrappedXML;
    }

    public void setAdditionalProperties(String additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public void setNot(String not) {
        this.not = not;
    }

    /**
     * Enum values with dates written as text: "yyyy-MM-dd" when dateOnly, else ISO date-time.
     * Other values are kept; a null list gives null.
     */
    public static List<Object> convertDateToStringInEnum(List<?> values, boolean dateOnly) {
        if (values == null) {
            return null;
        }
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. It formats
        // in the JVM's default time zone, and XXX writes the offset as "Z" for zero, else in a
        // form such as "+05:30".
        SimpleDateFormat f = new SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ssXXX");
        List<Object> out = new ArrayList<>(values.size());
        for (Object v : values) {
            // Only java.util.Date values and their subclasses are converted; strings, numbers and
            // nulls pass through, and the output keeps the input's size and order.
            out.add(v instanceof Date ? f.format((Date) v) : v);
        }
        return out;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDefaultValueArray(Object defaultValueArray) {
        this.defaultValueArray = defaultValueArray;
    }

    public void setAllOf(String[] allOf) {
        this.allOf = allOf;
    }

    public void setOneOf(String[] oneOf) {
        this.oneOf = oneOf;
    }

    public void setAnyOf(String[] anyOf) {
        this.anyOf = anyOf;
    }

    public void setXml(XMLProperty xml) {
        this.xml = xml;
    }

    public void setWrappedXML(XMLProperty wrappedXML) {
        this.wrappedXML = wrappedXML;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public void setExtensions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setExternalDocs(RestExternalDoc externalDocs) {
        this.externalDocs = externalDocs;
    }

    public void setEnumProperty(List<?> enumProperty) {
        // Copied, so later changes to the caller's list do not show here; null stays null, and the
        // copy widens the element type to Object.
        this.enumProperty = enumProperty == null ? null : new ArrayList<>(enumProperty);
    }

    public void setRequired(List<String> required) {
        // Names of the required properties, stored as given.
        this.required = required;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinItems(Integer minItems) {
        this.minItems = minItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public void setUniqueItems(Boolean uniqueItems) {
        this.uniqueItems = uniqueItems;
    }

    public void setMinProperties(Integer minProperties) {
        this.minProperties = minProperties;
    }

    public void setMaxProperties(Integer maxProperties) {
        this.maxProperties = maxProperties;
    }

    public void setMinimum(BigDecimal minimum) {
        this.minimum = minimum;
    }

    public void setMaximum(BigDecimal maximum) {
        this.maximum = maximum;
    }

    public void setMultipleOf(BigDecimal multipleOf) {
        this.multipleOf = multipleOf;
    }

    public void setExclusiveMinimum(Boolean exclusiveMinimum) {
        this.exclusiveMinimum = exclusiveMinimum;
    }

    public void setExclusiveMaximum(Boolean exclusiveMaximum) {
        this.exclusiveMaximum = exclusiveMaximum;
    }
}
