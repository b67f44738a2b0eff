package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * A parameter of a REST descriptor operation or definition: its name, where it is sent, its type and restrictions.
 */
public class RESTParam {
    private String referenceDefinition;
    protected RESTParamSourceType source;
    private String name;
    private Map<String, RESTParam> nestedProperties = new LinkedHashMap<>();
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
}
