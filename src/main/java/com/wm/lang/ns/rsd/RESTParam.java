/*
 * Describes one parameter, or one property of a definition, as a mutable bean. Nested properties
 * form a tree: each entry of the nested map is itself a RESTParam with its own nested map. Each
 * entry is keyed by the name passed to addNestedProperty, not by the property's own name.
 */
package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * A parameter of a REST descriptor operation or definition: its name, where it is sent, its type and restrictions.
 */
public class RESTParam {
    private String defaultValue;
    private String referenceDefinition;
    /**
     * Source and collection format are protected, so subclasses can set them directly as well as
     * through setSource and setCollectionFormat.
     */
    protected RESTParamSourceType source;
    private String name;
    protected CollectionFormat collectionFormat;
    private RESTParamType type;
    private CustomizedString customizedString;
    private boolean array;
    private String definitionName;
    private String wrapperName;
    private SwaggerXMLProperty xmlProp;
    private SwaggerXMLProperty arrayXmlProp;
    private String description;
    private boolean required;
    private boolean includeInRAD;
    private boolean anonymous;
    /**
     * Starts empty and is never replaced, so the map returned by getNestedProperties is always the
     * one that addNestedProperty fills.
     */
    private Map<String, RESTParam> nestedProperties = new LinkedHashMap<>();

    /**
     * Leaves every reference null and every flag false; only the nested property map exists.
     */
    public RESTParam() {
    }

    /**
     * Sets six fields; the others keep their defaults. includeInRAD can only be set here, because
     * no setter in this class changes it, and anonymous always stays false.
     */
    public RESTParam(String name, RESTParamSourceType source, RESTParamType type, String description, boolean required,
            boolean includeInRAD) {
        this.name = name;
        this.source = source;
        this.type = type;
        this.description = description;
        this.required = required;
        this.includeInRAD = includeInRAD;
    }

    public RESTParamSourceType getSource() {
        return source;
    }

    public String getReferenceDefinition() {
        return referenceDefinition;
    }

    public String getName() {
        return name;
    }

    public Map<String, RESTParam> getNestedProperties() {
        return nestedProperties;
    }

    public CollectionFormat getCollectionFormat() {
        return collectionFormat;
    }

    public RESTParamType getType() {
        return type;
    }

    public CustomizedString getCustomizedString() {
        return customizedString;
    }

    public boolean isArray() {
        return array;
    }

    public String getDefinitionName() {
        return definitionName;
    }

    public String getWrapperName() {
        return wrapperName;
    }

    public SwaggerXMLProperty getXmlProp() {
        return xmlProp;
    }

    public SwaggerXMLProperty getArrayXmlProp() {
        return arrayXmlProp;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isIncludeInRAD() {
        return includeInRAD;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setReferenceDefinition(String referenceDefinition) {
        this.referenceDefinition = referenceDefinition;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public void setArrayXmlProp(SwaggerXMLProperty arrayXmlProp) {
        this.arrayXmlProp = arrayXmlProp;
    }

    public void setCollectionFormat(CollectionFormat collectionFormat) {
        this.collectionFormat = collectionFormat;
    }

    public void setCustomizedString(CustomizedString customizedString) {
        this.customizedString = customizedString;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDefinitionName(String definitionName) {
        this.definitionName = definitionName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setSource(RESTParamSourceType source) {
        this.source = source;
    }

    public void setType(RESTParamType type) {
        this.type = type;
    }

    public void setWrapperName(String wrapperName) {
        this.wrapperName = wrapperName;
    }

    public void setXmlProp(SwaggerXMLProperty xmlProp) {
        this.xmlProp = xmlProp;
    }

    /**
     * A name that is already present replaces that property in place and keeps its position in the
     * order; a null name is accepted as a key.
     */
    public void addNestedProperty(String name, RESTParam property) {
        nestedProperties.put(name, property);
    }
}
