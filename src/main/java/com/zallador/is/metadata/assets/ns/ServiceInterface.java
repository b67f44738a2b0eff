package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSNode;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;

/**
 * A namespace node that exposes services as one interface (a web service descriptor or a REST
 * resource folder).
 */
public abstract class ServiceInterface extends NSNodeAsset {

    public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Service_Interface.class;

    public ServiceInterface(NSNode node, Package pkg) {
        super(node, pkg);
    }

    /**
     * @return the URI of the document the interface was created from, or null
     */
    public abstract String getOriginURI();

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return REGISTRY_BEAN_CLASS;
    }

    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
        setBean(beanExtr, (IS_Service_Interface) bean);
    }

    public void setBean(BeanExtraction beanExtr, IS_Service_Interface siBean) throws BeanExtractionException {
        setNSAssetBean(beanExtr, siBean);
        setNSName(siBean);
        AssetType type = getType();
        siBean.setType_of_IS_Service_Interface(type == null ? null : type.getAsConcept(beanExtr));
        BeansUtil.setOriginURI(siBean, getOriginURI());
    }
}
