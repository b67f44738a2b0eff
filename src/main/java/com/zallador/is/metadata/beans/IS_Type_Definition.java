/*
 * Holds a document type's namespace name, its field descriptions as strings and the beans of the
 * document types its fields refer to.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

import java.util.List;

/**
 * Registry bean of a document type: its field descriptions ("n#name#type...") and the document
 * types its fields refer to.
 */
public class IS_Type_Definition extends ISNSBean implements HasNSName {

    private String _nsName;
    /**
     * Null until setIs_element is called.
     */
    private List<String> _elements;
    private List<RegistryBean> _complexElements;

    public String getNSName() {
        return _nsName;
    }

    @Override
    public void setNSName(String nsName) {
        _nsName = nsName;
    }

    public List<String> getIs_element() {
        return _elements;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes by the caller show through
     * getIs_element.
     */
    public void setIs_element(List<String> elements) {
        _elements = elements;
    }

    public List<RegistryBean> getIS_Complex_Document_Element() {
        return _complexElements;
    }

    public void setIS_Complex_Document_Element(List<RegistryBean> elements) {
        _complexElements = elements;
    }
}
