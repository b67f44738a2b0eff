/*
 * Adds the properties of namespace asset beans to ISBean: the servers the asset is deployed on,
 * its package bean, product concepts, reuse and publication concepts, and the origin URI. The two
 * collections start empty rather than null. Setters store the reference they are given, so passing
 * null makes the getter return null.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Bean of a namespace asset: the server it is deployed on, its package, product, reuse and
 * publication state and the URI it came from.
 */
public abstract class ISNSBean extends ISBean {

    /**
     * Starts empty so an unfilled bean still gives an empty collection; setDeployed_On replaces it
     * with the caller's own collection object.
     */
    private Collection<RegistryBean> _deployedOn = new ArrayList<RegistryBean>();
    /**
     * Null until setIS_Package is called.
     */
    private RegistryBean _package;
    private Collection<Concept> _product = new ArrayList<Concept>();
    /**
     * Both concepts stay null when the asset is not reusable or not published.
     */
    private Concept _reusableState;
    private Concept _publishStatus;
    private String _originURI;

    public Collection<RegistryBean> getDeployed_On() {
        return _deployedOn;
    }

    public void setDeployed_On(Collection<RegistryBean> servers) {
        _deployedOn = servers;
    }

    public RegistryBean getIS_Package() {
        return _package;
    }

    public void setIS_Package(RegistryBean pkg) {
        _package = pkg;
    }

    public Collection<Concept> getProduct() {
        return _product;
    }

    public void setProduct(Collection<Concept> product) {
        _product = product;
    }

    public Concept getReusable_State() {
        return _reusableState;
    }

    public void setReusable_State(Concept state) {
        _reusableState = state;
    }

    public Concept getPublish_Status(){
        return _publishStatus;
    }

    public void setPublish_Status(Concept status) {
        _publishStatus = status;
    }

    public String getOriginURI() {
        return _originURI;
    }

    public void setOriginURI(String uri) {
        _originURI = uri;
    }
}
