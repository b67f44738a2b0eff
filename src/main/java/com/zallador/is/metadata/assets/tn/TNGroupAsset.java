/*
 * Acts as the grouping asset for TN assets, named .tnassets, with TN location and OTHER category;
 * its extraction runs the base extraction and then adds a server reference.
 */
package com.zallador.is.metadata.assets.tn;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;

public class TNGroupAsset extends Asset
{
	public static final String NAME = ".tnassets";
	
	public TNGroupAsset() {}

	@Override
	public String getName()
	{
		return NAME;
	}
	
	@Override
	public AssetLocationType getLocation()
	{
		return AssetLocationType.TN;
	}
	
	@Override
	public AssetCategoryType getCategory()
	{
		return AssetCategoryType.OTHER;
	}
	
	@Override
	protected String onJAXRClassification()
	{
		// Classified as a package asset rather than a TN-specific type.
		return "ESBPackageAsset";
	}
	
	@Override
	public void doExtraction(final IExtraction extraction) throws APException
	{
		super.doExtraction(extraction);
		
		createServerReference(extraction);
	}
	
	@Override
	public Class<? extends RegistryBean> getBeanClass()
	{
		// Null: this group has no registry bean class of its own.
		return null;
	}
}
