package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Registry bean of a routing rule, with the connections it uses.
 */
public class ISRoutingRule extends ISBean {

    private final Collection<RegistryBean> _usesConnection = new ArrayList<RegistryBean>();

    public Collection<RegistryBean> getUses_Connection() {
        return _usesConnection;
    }
}
