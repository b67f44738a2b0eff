/*
 * A role principal compared only by its qualified name, which falls back to the plain name until
 * setQualifiedName is called. equals, hashCode and toString all use that value.
 */
package com.zallador.security.jaas.principals;

import java.io.Serializable;
import java.security.Principal;

/**
 * A role of an authenticated subject. The qualified name carries the domain
 * ("domain\\name"); without one it is the plain name.
 */
public class SagRolePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String qualifiedName;

    public SagRolePrincipal() {
    }

    public SagRolePrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQualifiedName() {
        return qualifiedName != null ? qualifiedName : name;
    }

    public void setQualifiedName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    @Override
    public boolean equals(Object o) {
        // Null names compare as the text "null". Exact class equality means a subclass instance,
        // or a group with the same name, never equals this role.
        return o != null && o.getClass() == getClass() && String.valueOf(getQualifiedName()).equals(String.valueOf(((SagRolePrincipal) o).getQualifiedName()));
    }

    @Override
    public int hashCode() {
        // Derived from the same value as equals, so changing either name after the role is placed
        // in a HashSet changes its hash.
        return String.valueOf(getQualifiedName()).hashCode();
    }

    @Override
    public String toString() {
        return getQualifiedName();
    }
}
