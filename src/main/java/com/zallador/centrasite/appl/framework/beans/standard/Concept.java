package com.zallador.centrasite.appl.framework.beans.standard;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

/**
 * A classification value of the registry (a type, product or state that beans refer to).
 */
public class Concept extends RegistryBean {

    private final String _name;

    public Concept(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Concept && _name != null && _name.equals(((Concept) o)._name);
    }

    @Override
    public int hashCode() {
        return _name == null ? 0 : _name.hashCode();
    }

    @Override
    public String toString() {
        return _name;
    }
}
