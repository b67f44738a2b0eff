/*
 * Base for connection assets, which all map to one registry bean class, IS_Connection. setBean
 * first fills the properties shared by namespace beans, then records the namespace name.
 * Subclasses can then call setSlots to copy a map of string settings into the bean as string-typed
 * slots. Each slot name is the key prefixed with SLOT_NAMESPACE.
 */
package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Slot;
import com.zallador.is.metadata.beans.IS_Connection;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.metadata.Registry;

import java.util.Collection;
import java.util.Map;

/**
 * A connection of the server (adapter connection node, JMS alias, broker connection); its
 * settings go to its bean as slots.
 */
public abstract class ConnectionAsset extends NSNodeAsset {

    /**
     * getBeanClass returns this class, and setBean casts whatever bean it receives to it.
     */
    public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Connection.class;

    /**
     * Written in front of each property key, in curly-brace namespace form, to build the slot
     * name.
     */
    public static final String SLOT_NAMESPACE = "{http://namespaces.zallador.com/webMethods/metadata}";

    public ConnectionAsset(NSNode node, Package pkg) {
        super(node, pkg);
    }

    public ConnectionAsset(NSNode node, NSName nsName, Package pkg, String name, String displayName) {
        super(node, nsName, pkg, name, displayName);
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return REGISTRY_BEAN_CLASS;
    }

    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
        // Narrows the generic bean to IS_Connection; a bean of any other class throws
        // ClassCastException here.
        setBean(beanExtr, (IS_Connection) bean);
    }

    public void setBean(BeanExtraction beanExtr, IS_Connection connBean) throws BeanExtractionException {
        // Shared namespace properties (URI, server, package, product, state) come first; the
        // namespace name follows through HasNSName.
        setNSAssetBean(beanExtr, connBean);
        setNSName(connBean);
    }

    /**
     * Adds each property to the bean as a string slot; properties without a value are left out.
     */
    protected void setSlots(BeanExtraction beanExtr, IS_Connection connBean, Map<String, String> properties) {
        // The registry creates each slot, and each slot is added to the bean's slot collection.
        Registry registry = beanExtr.getBeanRegistry();
        Collection<Slot> slots = connBean.getSlots();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            // A null value gives no slot, while an empty string still does; for example, {host=a,
            // port=null} adds only the host slot.
            if (e.getValue() != null) {
                slots.add(registry.createSlot(SLOT_NAMESPACE + e.getKey(), e.getValue(), "xs:string"));
            }
        }
    }
}
