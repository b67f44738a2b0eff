/*
 * Builds a trading networks profile extended field asset from an IData record, reading its field
 * ID and name once in the constructor. Equality and hash code use only that ID and name, never the
 * group. Fields with the same values from different groups are therefore equal. The asset reports
 * the OTHER category and has no bean class.
 */
package com.zallador.is.metadata.assets.tn;

import com.wm.data.IData;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.lang.ObjectExt;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.util.IDataMap;

/**
 * An extended field of a trading networks profile. Its data holds "FieldID" and "FieldName".
 */
public class TNExtendedFieldAsset extends TNAsset
{
	private final String _id, _name;

	public TNExtendedFieldAsset(final IData data, final TNGroupAsset tnGroup)
	{
		super(tnGroup);
		// The record is read only here, so later changes to it do not reach the asset.
		final IDataMap dm = new IDataMap(data);
		_id = dm.getAsString("FieldID");
		_name = dm.getAsString("FieldName");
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
		// instanceof also accepts subclasses, which compare equal when ID and name match.
		if (obj instanceof TNExtendedFieldAsset) {
			final TNExtendedFieldAsset other = (TNExtendedFieldAsset) obj;
			return ObjectExt.areEqual(_id, other._id) && ObjectExt.areEqual(_name, other._name);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Uses exactly the fields equals compares, so equal fields hash alike.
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
