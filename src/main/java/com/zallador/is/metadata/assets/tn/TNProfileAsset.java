/*
 * Holds a profile's identifier and name, plus an optional list of extended-field assets that only
 * the list-based constructor supplies. Equality uses collator comparison of name and identifier
 * alone. During extraction each extended field writes its own data after the base asset's, and
 * callers only ever receive copies of the field list.
 */
package com.zallador.is.metadata.assets.tn;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.ObjectExt;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

public class TNProfileAsset extends TNAsset

{
	private final String _id, _name;
	private final List<TNExtendedFieldAsset> _extFields;
	
	public TNProfileAsset(final IData data, final TNGroupAsset tnGroup)
	{
		super(tnGroup);
		
		final IDataMap dm = new IDataMap(data);

		_id = dm.getAsString("TypeID");
		_name = dm.getAsString("TypeName");		
		// Null here rather than an empty list; getExtendedFields hides the difference from
		// callers.
		_extFields = null;

	}
	
	public TNProfileAsset(final String id, final String name,
		final List<TNExtendedFieldAsset> extFields, TNGroupAsset tnGroup)
	{
		super(tnGroup);
		
		_id = id;
		_name = name;
		// Copies the list, so later changes by the caller do not reach this asset; a null list
		// makes the copy throw NullPointerException.
		_extFields = new ArrayList<TNExtendedFieldAsset>(extFields);
	}
	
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
		if (obj instanceof TNProfileAsset)
		{
			final TNProfileAsset other = (TNProfileAsset)obj;
			
			final Collator coll = Collator.getInstance();
			
			// Extended fields do not take part, which keeps this consistent with hashCode, built
			// from name and identifier only.
			return
				collEquals(coll, getName(), other.getName()) &&
				collEquals(coll, getIdentifier(), other.getIdentifier());
		} else {
			return false;
		}	
	}
	
	@Override
	public int hashCode()
	{
		return ObjectExt.createHashCode(getName(), getIdentifier());
	}
	
	@Override
	public String toString()
	{
		return _id + ", " + _name;
	}
	
	@Override
	public AssetCategoryType getCategory()
	{
		return AssetCategoryType.PROFILE;
	}
	
	public List<TNExtendedFieldAsset> getExtendedFields()
	{
		// profiles read from IData carry no extended fields
		if (_extFields == null) {
			return new ArrayList<TNExtendedFieldAsset>();
		}
		// A fresh copy on every call, so callers cannot alter the stored fields.
		return new ArrayList<TNExtendedFieldAsset>(_extFields);
	}
	
	@Override
	public void doExtraction(final IExtraction extraction) throws APException
	{
		super.doExtraction(extraction);
		
		// Fields extract in list order, after everything the base asset adds.
		for (TNExtendedFieldAsset extField : getExtendedFields()) {
			extField.extract(extraction);
		}
	}
	
	public Class<? extends RegistryBean> getBeanClass()
	{
		return null;
	}
}
