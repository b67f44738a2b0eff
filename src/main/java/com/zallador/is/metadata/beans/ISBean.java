/*
 * Holds the three string properties common to Integration Server registry beans: the logical URI,
 * the name and the description. Each is a plain field with a getter and setter. toString shows
 * only the simple class name and the URI, for example IS_Service[null] before a URI is set.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

/**
 * Registry bean of an Integration Server asset: the asset's logical URI (HasURI), name and
 * description.
 */
public abstract class ISBean extends RegistryBean {

    private String _hasURI;
    private String _name;
    private String _description;

    public String getHasURI() {
        return _hasURI;
    }

    public void setHasURI(String uri) {
        _hasURI = uri;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    @Override
    public String toString() {
        // Name and description are left out, so two beans with the same URI print alike.
        return getClass().getSimpleName() + "[" + _hasURI + "]";
    }
}
