package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Registry bean of a web service published from a WSDL: its qualified name and the products
 * that offer it.
 */
public class Service extends RegistryBean {

    private final String _namespace;
    private final String _localName;
    private final Collection<Concept> _product = new ArrayList<Concept>();

    public Service(String namespace, String localName) {
        _namespace = namespace;
        _localName = localName;
    }

    public String getNamespace() {
        return _namespace;
    }

    public String getLocalName() {
        return _localName;
    }

    public Collection<Concept> getProduct() {
        return _product;
    }
}
