package com.wm.lang.ns.openapi;

import com.wm.lang.ns.openapi.models.XMLProperty;
import java.util.*;

/**
 * OpenAPIProperties of the namespace model, as its callers use it.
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
