package com.wm.lang.ns.openapi;

import com.wm.lang.ns.openapi.models.XMLProperty;
import com.wm.lang.ns.openapi.models.Discriminator;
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
    private String allOf;
    private String oneOf;
    private String anyOf;
    private XMLProperty xml;
    private XMLProperty wrappedXML;
    private Discriminator discriminator;
    private Boolean readOnly;
    private Boolean writeOnly;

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

    public String getAllOf() {
        return allOf;
    }

    public String getOneOf() {
        return oneOf;
    }

    public String getAnyOf() {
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
}
