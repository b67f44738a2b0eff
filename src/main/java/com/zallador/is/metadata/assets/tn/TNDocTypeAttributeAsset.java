/*
 * Builds a trading networks document type attribute asset from an IData record, reading its ID and
 * name once in the constructor. Equality and hash code use only that ID and name, never the group.
 * Two such attributes with equal values from different groups are therefore equal. The asset
 * reports the OTHER category and has no bean class.
 */
package com.zallador.is.metadata.assets.tn;

import com.wm.data.IData;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.lang.ObjectExt;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.util.IDataMap;

/**
 * An attribute of a trading networks document type. Its data holds "AttributeID" and "AttributeName".
 */
public class TNDocTypeAttributeAsset extends TNAsset
{
	private final String _id, _name;

	public TNDocTypeAttributeAsset(final IData data, final TNGroupAsset tnGroup)
	{
		super(tnGroup);
		// The record is read only here; the fields keep the values as they were at construction.
		final IDataMap dm = new IDataMap(data);
		_id = dm.getAsString("AttributeID");
		_name = dm.getAsString("AttributeName");
	}

	@Override
	public String getIdentifier()
	{
		return _id;
	}

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public boolean equals(final Object obj)
	{
		// instanceof lets subclass instances compare equal to this class when ID and name match.
		if (obj instanceof TNDocTypeAttributeAsset) {
			final TNDocTypeAttributeAsset other = (TNDocTypeAttributeAsset) obj;
			return ObjectExt.areEqual(_id, other._id) && ObjectExt.areEqual(_name, other._name);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Built from the same two fields that equals compares, which keeps hash code consistent
		// with equals.
		return ObjectExt.createHashCode(_id, _name);
	}

	@Override
	public AssetCategoryType getCategory()
	{
		return AssetCategoryType.OTHER;
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass()
	{
		// Returns null instead of a bean class.
		return null;
	}
}
