/*
 * Holds one document type's identifier, name, description and attribute list, either read from an
 * IData record or passed in directly, all kept in final fields set once in a constructor. Equality
 * uses locale collation on the text fields plus element-wise comparison of the attribute lists.
 * During extraction it adds description and unique-ID literals after the base asset's data.
 * setBean fills a TNDocumentType registry bean, merging the server list already stored for this
 * asset with the current server so that server appears once.
 */
package com.zallador.is.metadata.assets.tn;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.ServerAsset;
import com.zallador.is.metadata.beans.IS_Server;
import com.zallador.is.metadata.beans.TNDocumentType;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.lang.ObjectExt;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.is.metadata.types.PublishType;
import com.zallador.is.metadata.types.ReusableType;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TNDocTypeAsset extends TNAsset

{
    /**
     * Bean type reported by getBeanClass; setBean casts the bean it receives to this class.
     */
    public final static Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = TNDocumentType.class;
	
	private final String _id, _description, _name;
	
	private final List<TNDocTypeAttributeAsset> _attributes;
	
	/**
	 * Reads TypeID, TypeName and TypeDescription from the record; unlike the other constructor it
	 * does not turn a null description into an empty string. Each element of the Attributes array
	 * becomes one attribute asset in the same group, and a null array leaves the list empty.
	 */
	public TNDocTypeAsset(final IData data, final TNGroupAsset tnGroup)
	{
		super(tnGroup);
		
		final IDataMap dm = new IDataMap(data);
		
		_id = dm.getAsString("TypeID");
		_description = dm.getAsString("TypeDescription");
		_name = dm.getAsString("TypeName");
		
		_attributes  = new ArrayList<TNDocTypeAttributeAsset>();

		final IData[] attrData = dm.getAsIDataArray("Attributes");
		
		if (attrData != null) {
			for (final IData ad : attrData) {
				_attributes.add(new TNDocTypeAttributeAsset(ad, tnGroup));
			}
		}
	}
	
	/**
	 * Keeps the caller's attribute list itself rather than a copy, so later changes to that list
	 * show up in getAttributes, equals and hashCode; a null description becomes "".
	 */
	public TNDocTypeAsset(final String id, final String name,
		final String description,
		final List<TNDocTypeAttributeAsset> attributes, TNGroupAsset tnGroup)
	{
		super(tnGroup);
		
		_id = id;
		_name = name;
		_description = (description != null) ? description : "";
		
		_attributes = attributes;
	}
	
	@Override
	public String getName()
	{
		return _name;
	}
	
	public String getIdentifier()
	{
		return _id;
	}
		
	public String getDescription()
	{
		return _description;
	}
	
	public List<TNDocTypeAttributeAsset> getAttributes()
	{
		return _attributes;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj instanceof TNDocTypeAsset)
		{
			final TNDocTypeAsset other = (TNDocTypeAsset)obj;
			
			// The default-locale collator makes name, identifier and description match whenever it
			// ranks them equal, not only when the strings are identical; attribute lists must hold
			// equal elements in the same order.
			final Collator coll = Collator.getInstance();
			
			return
				collEquals(coll, getName(), other.getName()) &&
				collEquals(coll, getIdentifier(), other.getIdentifier()) &&
				collEquals(coll, getDescription(), other.getDescription()) &&
				
				((getAttributes() == null) ?
				 (other.getAttributes() == null) :

				 getAttributes().equals(other.getAttributes()));
		} else {
			return false;
		}	
	}
	
	@Override
	public String getHasURI()
	{
		return this.getPhysicalURI().toString();
	}
	
	@Override
	public int hashCode()
	{
		return ObjectExt.createHashCode(
			getName(),
			getIdentifier(),
			getDescription(),
			getAttributes());
	}
	
	@Override
	public AssetCategoryType getCategory()
	{
		return AssetCategoryType.DOCTYPE;
	}
	
	@Override
	protected String onJAXRClassification()
	{
		return "TNDocumentTypeAsset";
	}

	@Override
	public void doExtraction(final IExtraction extraction) throws APException
	{
		super.doExtraction(extraction);
		extraction.addLiteral(this, "description", getDescription());

		extraction.addLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}uniqueID", getIdentifier());
	}
	
	public Class<? extends RegistryBean> getBeanClass()
	{
		return REGISTRY_BEAN_CLASS;
	}
	
	/**
	 * A bean of any other type fails the cast with ClassCastException; because docBean is typed
	 * TNDocumentType, the call binds to the overload below rather than recursing.
	 */
	public void setBean(final BeanExtraction beanExtr, final RegistryBean bean) throws BeanExtractionException
	{
	    final TNDocumentType docBean = (TNDocumentType) bean;
	    setBean(beanExtr, docBean);
	}
	
	public void setBean(final BeanExtraction beanExtr, final TNDocumentType docBean) throws BeanExtractionException
	{
		setAssetBean(docBean);
	
		// Bean already stored for this asset, if any; its deployment list is the starting point
		// for the new one.
		final RegistryBean existing = beanExtr.getExistingBean(this);
		
		final Collection<RegistryBean> deployedOn = new ArrayList<RegistryBean>();
	
		// add all servers except existing entry for this server
		final ServerAsset svrAsset = new ServerAsset();
		
		final String svrUri = svrAsset.getHasURI();
		
		// With no earlier TNDocumentType the list starts empty. Otherwise IS_Server entries are
		// kept except the one whose URI equals the current server's, and other bean kinds are
		// dropped. Example: stored {A, B, current} gives {A, B}, then the current server is
		// appended, so repeated extraction never lists it twice.
		if (existing instanceof TNDocumentType) {
			final TNDocumentType existingBean = (TNDocumentType)existing;
			
			try {
				final Collection<RegistryBean> depls = existingBean.getDeployed_On();
			
				for (RegistryBean depl : depls) {
					if (depl instanceof IS_Server) {
						final IS_Server svr = (IS_Server)depl;
								
						if (!svrUri.equals(svr.getHasURI())) {
							deployedOn.add(svr);
						}
					}
				}
				
			} catch (Exception e) {
				// Any failure while reading the stored deployments is unwrapped and rethrown as
				// BeanExtractionException.
				final Throwable cause = APException.unrollException(e);
				throw new BeanExtractionException(cause);
			}
		}
		
		final IS_Server svrBean = (IS_Server)beanExtr.getPublishBean(svrAsset);
		
		deployedOn.add(svrBean);
		docBean.setDeployed_On(deployedOn);
		
		docBean.setUniqueID(getIdentifier());
		// When a flag is false the property is set to null rather than to a concept.
		docBean.setReusable_State(isReusable() ? ReusableType.REUSABLE_ASSET.getAsConcept(beanExtr) : null);
		docBean.setPublish_Status(isPublished() ? PublishType.PUBLISHED.getAsConcept(beanExtr) : null);
		docBean.setProduct(ProductType.WEBMETHODS_TRADING_NETWORKS.getAsConcept(beanExtr));
		docBean.setTNAssetType(AssetType.TN_DOCUMENT_TYPE.getAsConcept(beanExtr));
	}
	
	
}
