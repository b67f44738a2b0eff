package com.zallador.is.metadata.extraction;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.beans.ISBean;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.util.APLog;
import com.zallador.metadata.Registry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns assets into registry beans: one bean an asset URI (HasURI), filled by the asset, kept in
 * this extraction's cache and stored in the registry.
 */
public class BeanExtraction {

    private final Registry _registry;
    private final Map<String, RegistryBean> _beans = new LinkedHashMap<String, RegistryBean>();

    public BeanExtraction(Registry registry) {
        _registry = registry;
    }

    public Registry getBeanRegistry() {
        return _registry;
    }

    /**
     * @return the registry concept of that name, or null for a null name
     */
    public Concept getConcept(String name) {
        return _registry.getConcept(name);
    }

    /**
     * @return the bean of the asset that this extraction or the registry already holds, or null
     */
    public RegistryBean getExistingBean(Asset asset) {
        return getExistingBean(asset.getBeanClass(), asset.getHasURI());
    }

    /**
     * @return the bean of that class (any class for null) with that HasURI, or null
     */
    public RegistryBean getExistingBean(Class<? extends RegistryBean> beanClass, String uri) {
        if (uri == null) {
            return null;
        }
        RegistryBean bean = _beans.get(uri);
        if (bean == null) {
            for (RegistryBean stored : _registry.getBeans()) {
                if (stored instanceof ISBean && uri.equals(((ISBean) stored).getHasURI())) {
                    bean = stored;
                    _beans.put(uri, bean);
                    break;
                }
            }
        }
        return (bean != null && (beanClass == null || beanClass.isInstance(bean))) ? bean : null;
    }

    /**
     * @return the asset's bean, created and filled by the asset when none exists yet; null for an
     *         asset without a bean class. A bean the asset cannot fill is logged and kept as far as
     *         it got.
     */
    public RegistryBean getBean(Asset asset) {
        try {
            return fill(asset, false);
        } catch (BeanExtractionException e) {
            APLog.debug("bean of " + asset.getHasURI() + " not filled: " + e.getMessage());
            return getExistingBean(asset);
        }
    }

    /**
     * Marks the asset published and returns its bean, filled by the asset.
     */
    public RegistryBean getPublishBean(Asset asset) throws BeanExtractionException {
        asset.setAsPublished();
        return fill(asset, true);
    }

    /**
     * Marks the asset as referenced only and returns its bean; a new bean carries only the
     * asset's URI, name and description.
     */
    public RegistryBean createReferenceBean(Asset asset) {
        asset.setAsReferenced();
        RegistryBean bean = getExistingBean(asset);
        if (bean == null) {
            bean = newBean(asset);
            if (bean instanceof ISBean) {
                asset.setAssetBean((ISBean) bean);
            }
            store(asset, bean);
        }
        return bean;
    }

    private RegistryBean fill(Asset asset, boolean refill) throws BeanExtractionException {
        RegistryBean bean = getExistingBean(asset);
        if (bean != null && !refill) {
            return bean;
        }
        if (bean == null) {
            bean = newBean(asset);
            if (bean == null) {
                return null;
            }
            // stored before filling, so assets that refer back to this one find it
            store(asset, bean);
        }
        asset.setBean(this, bean);
        _registry.save(bean);
        return bean;
    }

    private RegistryBean newBean(Asset asset) {
        Class<? extends RegistryBean> beanClass = asset.getBeanClass();
        if (beanClass == null) {
            return null;
        }
        try {
            return beanClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + beanClass.getName() + ": " + e, e);
        }
    }

    private void store(Asset asset, RegistryBean bean) {
        if (bean == null) {
            return;
        }
        _beans.put(asset.getHasURI(), bean);
        _registry.save(bean);
    }
}
