/*
 * Holds a specification's namespace name, its input and output beans and a modifiable flag, with
 * no checks on any value. BeansUtil.setInputOutput copies this bean's input and output to each
 * service that uses the specification, so those services share the same beans.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

/**
 * Registry bean of a service specification (a signature that services reuse).
 */
public class IS_Specification extends ISNSBean implements HasNSName, HasInputOutput {

    private String _nsName;
    /**
     * May be null; it is copied as it is.
     */
    private RegistryBean _input;
    private RegistryBean _output;
    private boolean _modifiable;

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

    public boolean isModifiable() {
        return _modifiable;
    }

    public void setModifiable(boolean modifiable) {
        _modifiable = modifiable;
    }
}
