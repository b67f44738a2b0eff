/*
 * Base for type definition assets, which map to IS_Type_Definition beans. setBean fills the shared
 * namespace properties and the namespace name, then records a single origin URI. That URI is the
 * first entry of getOriginURIs, or null when the list is empty. Subclasses state modifiability and
 * schema domain and may override getOriginURIs.
 */
package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.IS_Type_Definition;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;

import java.util.ArrayList;
import java.util.List;

/**
 * A type definition of the namespace (a document type).
 */
public abstract class TypeDefAsset extends NSNodeAsset {

    public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Type_Definition.class;

    public TypeDefAsset(NSNode node, NSName nsName, Package pkg, String name, String displayName) {
        super(node, nsName, pkg, name, displayName);
    }

    public abstract boolean isModifiable();

    public abstract String getSchemaDomain();

    /**
     * @return the URIs of the documents the type was created from (none by default)
     */
    public List<String> getOriginURIs() {
        // Returns a new empty list on each call, so with this default setBean stores a null origin
        // URI.
        return new ArrayList<String>();
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return REGISTRY_BEAN_CLASS;
    }

    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
        // Casts to IS_Type_Definition; a bean of another class throws ClassCastException.
        setBean(beanExtr, (IS_Type_Definition) bean);
    }

    public void setBean(BeanExtraction beanExtr, IS_Type_Definition docBean) throws BeanExtractionException {
        setNSAssetBean(beanExtr, docBean);
        setNSName(docBean);
        List<String> origins = getOriginURIs();
        // Only the first origin is kept; for example, a list [a.xsd, b.xsd] stores a.xsd and drops
        // b.xsd.
        BeansUtil.setOriginURI(docBean, origins.isEmpty() ? null : origins.get(0));
    }
}
