package com.zallador.is.metadata.assets;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.is.metadata.util.URIFactory;

import java.net.URI;

/**
 * An asset known only by its classification and URI, for references to assets that the current
 * extraction does not hold.
 */
public class ReferencedAsset extends Asset {

    private final String _classification;
    private final URI _uri;
    private final String _name;
    private final String _displayName;

    /**
     * @return a reference to the asset of that location, category and name on this server, or
     *         null when neither a name nor a display name is known
     */
    public static ReferencedAsset create(String classification, String location, String category, String name,
            String displayName) {
        if (name == null && displayName == null) {
            return null;
        }
        URI uri = URIFactory.createURI(location, category, name, APConfiguration.getInstance().getIdentifier());
        return new ReferencedAsset(classification, uri, name, displayName);
    }

    public ReferencedAsset(String classification, URI uri, String name, String displayName) {
        _classification = classification;
        _uri = uri;
        _name = name;
        _displayName = displayName == null ? name : displayName;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getDisplayName() {
        return _displayName;
    }

    @Override
    public URI getURI(URIFactory.UriType uriType) {
        return _uri;
    }

    @Override
    protected String onJAXRClassification() {
        return _classification;
    }

    @Override
    public AssetLocationType getLocation() {
        return null;
    }

    @Override
    public AssetCategoryType getCategory() {
        return null;
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return null;
    }
}
