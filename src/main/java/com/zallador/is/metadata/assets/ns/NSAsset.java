package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ServerAsset;
import com.zallador.is.metadata.beans.ISNSBean;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.is.metadata.types.PublishType;
import com.zallador.is.metadata.types.ReusableType;
import com.zallador.is.metadata.util.URIFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An asset of the server's namespace, held by a package (none for server-wide assets).
 */
public abstract class NSAsset extends Asset {

    public static final AssetLocationType LOCATION_TYPE_NS = AssetLocationType.NS;

    /**
     * @return the URI of the namespace asset of that category and name
     */
    public static URI createURI(AssetCategoryType category, String name, URIFactory.UriType uriType) {
        return createURI(LOCATION_TYPE_NS, category, name, uriType);
    }

    private final Package _nsPkg;

    public NSAsset(Package pkg) {
        _nsPkg = pkg;
    }

    /**
     * @return the name of the package holding the asset, or null
     */
    public String getPackageName() {
        return _nsPkg == null ? null : _nsPkg.getName();
    }

    /**
     * @return the product the asset belongs to
     */
    public ProductType getProductType() {
        return ProductType.WEBMETHODS_INTEGRATION_SERVER;
    }

    @Override
    public AssetLocationType getLocation() {
        return LOCATION_TYPE_NS;
    }

    /**
     * Fills the properties every namespace bean shares: URI, name and description, the server it
     * is deployed on, its package's bean (when that one is in the registry), the product, and its
     * reuse and publication state.
     */
    public void setNSAssetBean(BeanExtraction beanExtr, ISNSBean assetBean) throws BeanExtractionException {
        setAssetBean(assetBean);

        Collection<RegistryBean> deployedOn = new ArrayList<RegistryBean>();
        RegistryBean svrBean = beanExtr.getPublishBean(new ServerAsset());
        if (svrBean != null) {
            deployedOn.add(svrBean);
        }
        assetBean.setDeployed_On(deployedOn);

        if (_nsPkg != null && !(this instanceof PackageAsset)) {
            assetBean.setIS_Package(beanExtr.getExistingBean(new PackageAsset(_nsPkg)));
        }

        Collection<Concept> products = new ArrayList<Concept>();
        Concept product = getProductType().getAsConcept(beanExtr);
        if (product != null) {
            products.add(product);
        }
        assetBean.setProduct(products);
        assetBean.setReusable_State(isReusable() ? ReusableType.REUSABLE_ASSET.getAsConcept(beanExtr) : null);
        assetBean.setPublish_Status(isPublished() ? PublishType.PUBLISHED.getAsConcept(beanExtr) : null);
    }
}
