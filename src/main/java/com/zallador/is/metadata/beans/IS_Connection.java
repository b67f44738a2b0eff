package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;

import java.util.Collection;

/**
 * Registry bean of a connection (adapter connection, JMS alias, broker connection); its settings
 * are kept as slots.
 */
public class IS_Connection extends ISNSBean implements HasNSName {

    private String _nsName;
    private Collection<Concept> _types;

    public String getNSName() {
        return _nsName;
    }

    @Override
    public void setNSName(String nsName) {
        _nsName = nsName;
    }

    public Collection<Concept> getType_Of_IS_Connection() {
        return _types;
    }

    public void setType_Of_IS_Connection(Collection<Concept> types) {
        _types = types;
    }
}
