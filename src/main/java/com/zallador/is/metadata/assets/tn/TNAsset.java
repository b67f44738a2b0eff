package com.zallador.is.metadata.assets.tn;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.util.URIFactory;

import java.net.URI;
import java.text.Collator;

/**
 * Base for assets located in Trading Networks; every subclass reports the TN location and takes
 * the group only to make the super call explicit.
 */
public abstract class TNAsset extends Asset
{
	public static final AssetLocationType LOCATION_TYPE_TN = AssetLocationType.TN;

	public static URI createURI(final AssetCategoryType category,
		final String nsKey, final URIFactory.UriType uriType)
	{
		// Fixes the location to TN so callers supply only category, key and URI type.
		return createURI(AssetLocationType.TN, category, nsKey, uriType);
	}
	
	/** does nothing more than Asset(), but accepts an argument so that it
	  * is clear "super(...)" is being invoked
	  */
	public TNAsset(TNGroupAsset tnGroup) {}

	@Override
	public AssetLocationType			getLocation()
	{
		return LOCATION_TYPE_TN;
	}
	
	@Override
	protected String onJAXRClassification()
	{
		return "TNAsset";
	}

	/** Collator equality that also holds for two nulls, and never for one. */
	protected static boolean collEquals(final Collator coll, final String a, final String b)
	{
		return (a == null) ? (b == null) : (b != null && coll.equals(a, b));
	}
}
