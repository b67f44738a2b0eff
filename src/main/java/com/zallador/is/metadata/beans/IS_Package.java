/*
 * Package bean that adds the package's user version and a set of member beans to the namespace
 * bean properties.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

import java.util.HashSet;
import java.util.Set;

/**
 * Registry bean of a package: its version and the beans of its members.
 */
public class IS_Package extends ISNSBean {

    private String _userVersion;
    /**
     * A HashSet, so member beans that are equal by equals and hashCode are kept once.
     * setRegistryObjects replaces the set by reference.
     */
    private Set<RegistryBean> _registryObjects = new HashSet<RegistryBean>();

    public String getUserVersion() {
        return _userVersion;
    }

    public void setUserVersion(String version) {
        _userVersion = version;
    }

    public Set<RegistryBean> getRegistryObjects() {
        return _registryObjects;
    }

    public void setRegistryObjects(Set<RegistryBean> objects) {
        _registryObjects = objects;
    }
}
