/*
 * Holds a trading networks document type's servers, unique ID and four classification concepts:
 * reuse state, publish status, product and asset type. ReusableType, PublishType and ProductType
 * give such concepts through getAsConcept, which may return null.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Registry bean of a trading networks document type.
 */
public class TNDocumentType extends ISBean {

    /**
     * Starts empty rather than null, so callers can add servers through getDeployed_On without
     * first setting a collection.
     */
    private Collection<RegistryBean> _deployedOn = new ArrayList<RegistryBean>();
    private String _uniqueID;
    private Concept _reusableState;
    private Concept _publishStatus;
    private Concept _product;
    private Concept _tnAssetType;

    public Collection<RegistryBean> getDeployed_On() {
        return _deployedOn;
    }

    /**
     * Replaces the collection, not its contents; the getter then returns the caller's collection
     * itself, null included.
     */
    public void setDeployed_On(Collection<RegistryBean> servers) {
        _deployedOn = servers;
    }

    public String getUniqueID() {
        return _uniqueID;
    }

    public void setUniqueID(String id) {
        _uniqueID = id;
    }

    public Concept getReusable_State() {
        return _reusableState;
    }

    public void setReusable_State(Concept state) {
        _reusableState = state;
    }

    public Concept getPublish_Status() {
        return _publishStatus;
    }

    public void setPublish_Status(Concept status) {
        _publishStatus = status;
    }

    public Concept getProduct() {
        return _product;
    }

    public void setProduct(Concept product) {
        _product = product;
    }

    public Concept getTNAssetType() {
        return _tnAssetType;
    }

    public void setTNAssetType(Concept type) {
        _tnAssetType = type;
    }
}
