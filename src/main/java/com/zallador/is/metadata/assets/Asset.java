package com.zallador.is.metadata.assets;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.beans.ISBean;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.AssetSourceType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.types.PublishType;
import com.zallador.is.metadata.types.ReusableType;
import com.zallador.is.metadata.util.APLog;
import com.zallador.is.metadata.util.URIFactory;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract class representing a generic Asset
 *
 */
public abstract class Asset implements IAsset, Comparable<Asset> {

    /**
     * Get the correct source type ID for creation of URIs
     */
    public static final AssetSourceType SOURCE_TYPE_IS = AssetSourceType.IS;
    
    /**
     * @return a valid Concept for an asset type. Call directly on requested enum class to avoid any reflection or
     *         iteration over the enum members.
     */
    public static Concept assetTypeToConcept(BeanExtraction beanExtr, AssetType assetType) {
        // Delegates to the enum constant itself, so no lookup over the enum members is needed; a
        // null assetType throws NullPointerException here.
        return assetType.getAsConcept(beanExtr);
    }
    
    public static Concept publishTypeToConcept(BeanExtraction beanExtr, PublishType publishType) {
        return publishType.getAsConcept(beanExtr);
    }
    
    public static Concept reusableTypeToConcept(BeanExtraction beanExtr, ReusableType reusableType) {
        return reusableType.getAsConcept(beanExtr);
    }

    /**
     * @return a valid Concept for the string asset type
     */
    public static Concept stringToConcept(BeanExtraction beanExtr, String t) {
        // A null type string yields a null Concept instead of a lookup.
        return t == null ? null : beanExtr.getConcept(t);
    }

    /**
     * @return a valid URI from the passed object name, the location, category and type
     */
    public static URI createURI(AssetLocationType location,
            AssetCategoryType category, String name, URIFactory.UriType uriType) {
        // Every URI built here is stamped with the IS source type; only the string overloads below
        // leave the source type to the factory.
        return URIFactory.createURI(SOURCE_TYPE_IS, location, category, name, uriType);
    }

    /**
     * @return a valid URI from the passed object name, location, category and identifier
     */
    public static URI createURI(AssetLocationType location,
            AssetCategoryType category, String name, String identifier) {
        return URIFactory.createURI(SOURCE_TYPE_IS, location, category, name, identifier);
    }

    /**
     * @return a valid URI from the passed object name, physical/logical URI type flag and types.<br/>
     * Ideally we should use an enum instead of this boolean parameter.
     */
    public static URI createURI(String location, String category, String name, boolean isPhysical) {
        // true maps to a Physical URI and false to a Logical one.
        return URIFactory.createURI(location, category, name, isPhysical ? URIFactory.UriType.Physical : URIFactory.UriType.Logical);
    }

    /**
     * @return a valid URI from the passed object name, UriType and types.<br/>
     *
     */
    public static URI createURI(String location, String category, String name, URIFactory.UriType uriType) {
        return URIFactory.createURI(location, category, name, uriType);
    }

    // Once the metadata classes turn out to be missing, the classification lookup is skipped
    // This should prevent any further throwables during asset extraction  
    private static boolean     metadataAvailable = true;
    /**
     * Assets start out published and reusable; setAsPublished only ever sets true, so no method of
     * this class clears the published flag.
     */
    private boolean            _isPublished      = true;
    private boolean            _isReusable       = true;

    /**
     * Get the asset identifier
     */
    public String getIdentifier() {
        // The identifier defaults to the name, so URIs and equality follow the name unless a
        // subclass overrides this.
        return getName();
    }

    /**
     * Get the asset name
     */
    @Override
    public abstract String getName();

    /**
     * Return the object's <b>displayable</b> name (sometimes a form to be used in the Nerve Center, with the namespace)
     */
    @Override
    public String getDisplayName() {
        return getName();
    }

    /**
     * Register the current asset in the extraction manager
     */
    public final void extract(IExtraction extraction) throws APException {
        extraction.extract(this);
    }

    /**
     * Set associations between asset and other assets (Participates and ConsumesProviders)
     */
    public void setAssociations(BeanExtraction beanExtr, Collection<Asset> cache, Collection<Asset> rawBeans) {
        // Default do nothing unless in specific asset
    }

    /**
     * This method is called before an object gets unloaded from bean cache<br/>
     * It allows for additional work to be done on assets set for retraction before committing (such as removal of
     * participating beans).
     */
    public void onRetracting(BeanExtraction beanExtr, Collection<RegistryBean> cache, RegistryBean currBean) {
        // Default do nothing unless in specific asset
    }

    public void addToExtraction(IExtraction extraction, URI sURI, String assetType) {
        // Registers this asset's URI under the given type string, always passing true for both
        // flags.
        extraction.addIndividual(sURI, assetType, true, true);
    }

    /**
     * Create the server reference <br/>
     * This might have to be overridden in the ServerAsset
     */
    public void createServerReference(IExtraction extraction) throws APException {
        // A fresh server asset is built for each call; it is referenced as DeployedOn before being
        // extracted itself.
        ServerAsset svr = new ServerAsset();
        extraction.addReference(this, "DeployedOn", svr, false);
        svr.extract(extraction);
    }

    /**
     * Default description of the asset is a string representation of its name
     *
     * Override where applicable
     *
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * @returns the physical URI of this asset
     */
    public URI getPhysicalURI() {
        return getURI(URIFactory.UriType.Physical);
    }

    /**
     * @returns the logical URI of this asset
     */
    public URI getLogicalURI() {
        return getURI(URIFactory.UriType.Logical);
    }

    /**
     * @returns the URI of this asset according to the UriType
     */
    public URI getURI(URIFactory.UriType uriType) {
        return createURI(uriType);
    }

    /**
     * @return the assets and concepts URI of this asset according to the UriType
     */
    public URI createURI(URIFactory.UriType uriType) {
        // Location, category and identifier all come from overridable methods, so a subclass
        // changing any of them changes this asset's identity.
        return createURI(getLocation(), getCategory(), getIdentifier(), uriType);
    }

    /**
     * @return the asset's description
     */
    public String getDescription() {
        return null;
    }

    /**
     * @return the location of the asset (IS or UM)
     */
    public abstract AssetLocationType getLocation();

    /**
     * @return the category of the asset
     */
    public abstract AssetCategoryType getCategory();

    /**
     * Returns the classification for the current asset (JAXR)
     *
     * @see com.zallador.is.metadata.assets.Asset#onJAXRClassification()
     */
    protected String onJAXRClassification() {
        return null;
    }

    /**
     * Gets the classification for the current asset
     *
     * @return The classification if possible, or null.
     */
    public final String getJAXRClassification() {
        String jaxrVocab = null;
        // The flag is static, so one missing class disables classification for every asset in the
        // JVM for the rest of its life.
        if (metadataAvailable) {
            try {
                jaxrVocab = onJAXRClassification();
            } catch (Throwable t) {
                // Only missing-class errors turn the lookup off for good; any other Throwable is
                // logged and the call returns null, and the lookup is retried next time.
                if (t instanceof NoClassDefFoundError || t instanceof java.lang.ClassNotFoundException) {
                    // The static flag is written without synchronization, so another thread may
                    // still attempt one more lookup after it is cleared.
                    metadataAvailable = false;
                }
                APLog.debug(APMessageBundle.API_GATEWAY_GET_API_DATA_INTERNAL_ERROR, getClass()
                        .getName(), t.getMessage());
            }
        }
        return jaxrVocab;
    }

    /**
     * @return Returns the asset type
     */
    @Deprecated
    public String getAssetType() {
        return getCategory().toString();
    }

    /**
     * @see com.zallador.is.metadata.assets.Asset#getJAXRClassification()
     * @return the asset value
     */
    @Override
    public String getClassification() {
        return getJAXRClassification();
    }

    /**
     * Asset overrides this to extract appropriately for document/runtime/config
     *
     */
    public void doExtraction(IExtraction extraction) throws APException {
    }

    /**
     * Comparable<Asset> requirement
     * @param o compared asset
     * @note We just inspect the physical URI
     */
    @Override
    public int compareTo(Asset o) {
        // Ordering rests only on the physical URI, so two assets of different classes with the
        // same URI compare as equal.
        return getPhysicalURI().compareTo(o.getPhysicalURI());
    }

    /**
     * Returns true only if the other object is an Asset with the same physical URI
     * @param obj Other asset
     * @return True or false
     */
    @Override
    public boolean equals(Object obj) {
        // Consistent with compareTo; equal assets share a physical URI. hashCode is derived from
        // the same physical URI, so equal assets hash alike in hash-based collections.
        return (obj instanceof Asset && compareTo((Asset) obj) == 0);
    }

    /**
     * Hash code based on the physical URI, consistent with equals
     * @return the hash code
     */
    @Override
    public int hashCode() {
        return getPhysicalURI().hashCode();
    }

    /**
     *
     * @return the bean class
     */
    public abstract Class<? extends RegistryBean> getBeanClass();

    /**
     * Extract the asset using the bean extraction manager. Default extract as published
     *
     */
    public void extract(BeanExtraction beanExtr) throws APException {
        // By default every extraction goes through the published path; subclasses override this to
        // extract differently.
        extractAsPublished(beanExtr);
    }

    /**
     * Extract as published by registering in the beans cache
     *
     */
    public void extractAsPublished(BeanExtraction beanExtr) throws APException {
        beanExtr.getPublishBean(this);
    }

    /**
     * Set the asset as a published asset by setting the _isPublished flag to true
     */
    public void setAsPublished() {
        _isPublished = true;
    }

    /**
     * Set as referenced asset - does nothing by default (can be overridden for specific cases)
     */
    public void setAsReferenced() {
        // does nothing by default
    }

    /**
     * Set the bean for the current asset
     */
    public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
        // do nothing by default
    }

    /**
     * Returns the asset URI
     *
     * @return the asset URI
     */
    @Override
    public URI getURI() {
        return getPhysicalURI();
    }

    public String getHasURI() {
        // The registry's HasURI value is the logical URI, while getURI and equality use the
        // physical one.
        return getLogicalURI().toString();
    }

    /**
     * Set ASF bean properties to default values
     *
     * @param assetBean
     */
    public void setAssetBean(ISBean assetBean) {
        // The bean gets the logical URI, the name and the description; the description is null
        // unless a subclass overrides it.
        String uri = getHasURI().toString();
        assetBean.setHasURI(uri);
        String name = getName();
        assetBean.setName(name);
        String desc = getDescription();
        assetBean.setDescription(desc);
    }

    /**
     * @return whether the asset is published
     */
    public boolean isPublished() {
        return _isPublished;
    }

    /**
     * Set whether the asset is reusable
     */
    public void setReusable(boolean flag) {
        _isReusable = flag;
    }

    /**
     * @return whether the asset is reusable
     */
    public boolean isReusable() {
        return _isReusable;
    }

    /**
     * @return the unique digest for this asset
     */
    public String getDigest() {
        return null;
    }

    /**
     * @return the asset type
     */
    public AssetType getType() {
        return null;
    }

    /**
     * @return the data pertaining to checksum computation of an asset
     */
    public Map<String, String> getChecksumData() {
        // Prepare the asset data for checksum computation
        Map<String, String> data = new TreeMap<String, String>();

        // A TreeMap keeps the keys sorted so the checksum input has a fixed order; a null name or
        // digest is stored as a null value.
        data.put("name", getName());
        data.put("checksum", getDigest());
        // Type data is merged last, so a type key named "name" or "checksum" would overwrite the
        // value above.
        data.putAll(getTypeData());

        return data;
    }

    /**
     * @return type-specific data
     */
    public Map<String, String> getTypeData() {
        Map<String, String> data = new TreeMap<String, String>();
        // TreeMap accepts null values, so the base asset reports nodeType with no value.
        data.put("nodeType", null);
        return data;
    }
    
}
