package com.zallador.is.metadata.extraction;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.IAsset;
import com.zallador.is.metadata.lang.APException;

import java.net.URI;
import java.util.Collection;

/**
 * Collects the assets of one extraction with their classification, literal properties and
 * references to other assets.
 */
public interface IExtraction {

    /**
     * Adds the asset, its properties and references to the extraction.
     */
    void extract(Asset asset) throws APException;

    /**
     * Adds an asset by its URI and classification; isContained tells whether the extraction owns
     * it (rather than only referring to it).
     */
    void addIndividual(URI uri, String classification, boolean isContained, boolean isPublished);

    /**
     * Adds a reference named field from one asset to another.
     */
    void addReference(Asset from, String field, IAsset to, boolean isContained);

    /**
     * Sets the single value of a literal property of the asset.
     */
    void setLiteral(Asset asset, String property, Object value);

    /**
     * Adds a value to a literal property of the asset.
     */
    void addLiteral(Asset asset, String property, String value);

    /**
     * @return the URIs of the assets extracted so far
     */
    Collection<URI> getAssets();

    /**
     * @return the asset the extraction started from
     */
    Asset getRootAsset();
}
