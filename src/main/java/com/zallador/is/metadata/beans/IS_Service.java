/*
 * Service bean that extends the namespace bean with the namespace name, input and output signature
 * beans, service type concepts, a modifiable flag, and collections of used and parent beans. It
 * implements HasNSName and HasInputOutput, so code written against those interfaces can fill it
 * like other beans. _uses and _parents start empty, while _types and the signature beans start
 * null. Setters keep the reference they are given.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Registry bean of a service: its service types, signature, the beans it uses and its parents
 * (REST resources and web service descriptors that expose it).
 */
public class IS_Service extends ISNSBean implements HasNSName, HasInputOutput {

    private String _nsName;
    private RegistryBean _input;
    private RegistryBean _output;
    private Collection<Concept> _types;
    /**
     * False until setModifiable is called.
     */
    private boolean _modifiable;
    /**
     * Both start as empty lists so callers can add to them without a prior set; setUses and
     * setHas_Parent replace them by reference.
     */
    private Collection<RegistryBean> _uses = new ArrayList<RegistryBean>();
    private Collection<RegistryBean> _parents = new ArrayList<RegistryBean>();

    public String getNSName() {
        return _nsName;
    }

    @Override
    public void setNSName(String nsName) {
        _nsName = nsName;
    }

    @Override
    public RegistryBean getHasInput() {
        return _input;
    }

    @Override
    public void setHasInput(RegistryBean input) {
        _input = input;
    }

    @Override
    public RegistryBean getHasOutput() {
        return _output;
    }

    @Override
    public void setHasOutput(RegistryBean output) {
        _output = output;
    }

    /**
     * Returns null when no types were set, unlike getUses and getHas_Parent.
     */
    public Collection<Concept> getType_of_IS_Service() {
        return _types;
    }

    public void setType_of_IS_Service(Collection<Concept> types) {
        _types = types;
    }

    public boolean isModifiable() {
        return _modifiable;
    }

    public void setModifiable(boolean modifiable) {
        _modifiable = modifiable;
    }

    public Collection<RegistryBean> getUses() {
        return _uses;
    }

    public void setUses(Collection<RegistryBean> uses) {
        _uses = uses;
    }

    public Collection<RegistryBean> getHas_Parent() {
        return _parents;
    }

    public void setHas_Parent(Collection<RegistryBean> parents) {
        _parents = parents;
    }
}
