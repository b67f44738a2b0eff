/*
 * Wraps a namespace field as a document-field asset. The constructor records the field's type,
 * nillability, dimension and Java wrapper type once. For a document-typed field it also resolves
 * the record asset the field "uses": the given parent if there is one, otherwise one built from
 * the field's parent record. doExtraction writes the recorded values as literals after the base
 * node literals and links the record through a "Uses" reference. The remaining accessors read the
 * live field each time they are called, and a static helper builds a compact "name#Type"
 * description.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

public class NSFieldAsset extends NSNodeAsset {

	/**
	 * Set only in the constructor, so extraction reports the field as it was when the asset was
	 * built, even if the field changes later.
	 */
	private final int				_type;
	private final boolean			_isNillable;
	private final int				_dimension;
	private final String			_wrapperType;
	private final NSRecordAsset		_uses;
	private final NSField			_field;

	public NSFieldAsset(final NSField field, final Package pkg) {
		this(field, pkg, null, null);
	}

	public NSFieldAsset(final NSField field, final Package pkg, final String name,
	        final String displayName) {
		this(null, field, pkg, name, displayName);
	}

	public NSFieldAsset(final NSRecordAsset parentAsset, final NSField field, final Package pkg,
	        final String name, final String displayName) {
		super(field, pkg, name, displayName);
		_field = field;
		_isNillable = field.isNillable();
		_type = field.getType();
		_dimension = field.getDimensions();
		// type 2 is a document field
		if (_type == 2) {
			// A parent supplied by the caller takes priority over the field's own parent record,
			// and no new record asset is created for it.
			if (parentAsset != null) {
				_uses = parentAsset;
			} else {
				final NSRecord parent = field.getParentRecord();
				// A document field without a parent record ends up with no record, so doExtraction
				// adds no Uses reference for it.
				_uses = (parent == null) ? (null) : (NSRecordAsset.create(parent, pkg));
			}
		} else {
			_uses = null;
		}
		_wrapperType = String.valueOf(field.getJavaWrapperType());
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.OTHER;
	}

	public NSRecordAsset getUses() {
		return _uses;
	}

	@Override
	public void doExtraction(IExtraction extraction) throws APException {
		super.doExtraction(extraction);
		// Each literal key is a qualified name in "{namespace}local" form, and the base class has
		// already written its own literals before these.
		extraction.setLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}documentFieldType", _type);
		extraction.setLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}documentFieldIsNillable", _isNillable);
		extraction.setLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}documentFieldWrapperType", _wrapperType);
		extraction.setLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}documentFieldDimension", _dimension);
		// This holds only for document fields (type 2) whose record could be resolved; every other
		// type leaves _uses null.
		if (getUses() != null) {
			extraction.addReference(this, "Uses", getUses(), false);
		}
	}

	@Override
	protected String onJAXRClassification() {
		return "ESBDocumentField";
	}

	/**
	 * The description starts with this asset's display name, which may have been supplied to the
	 * constructor instead of taken from the node name.
	 */
	public String getFieldDescription() {
		return getFieldDescription(getDisplayName(), _field);
	}

	/**
	 * Example: display name "order", type 2, one dimension and no "wrapper_type" value give
	 * "order#Document" then "List", so "order#DocumentList". Type 5 and unknown types add nothing
	 * after the '#'. The wrapper part comes from the field's values map, not from
	 * getJavaWrapperType.
	 */
	public static String getFieldDescription(final String displayName, final NSField field) {
		final StringBuilder sb = new StringBuilder();
		sb.append(displayName);
		sb.append('#');
		switch (field.getType()) {
		case 2:
			sb.append("Document");
			break;
		case 1:
			sb.append("String");
			break;
		case 3:
			sb.append("Object");
			break;
		case 4:
			sb.append("DocumentReference");
			break;
		default:
			break;
		}
		final int dim = field.getDimensions();
		if (dim == 1) {
			sb.append("List");
		} else if (dim == 2) {
			sb.append("Table");
		}
		final IDataMap valMap = new IDataMap(field.getValues());
		final String wrapperType = valMap.getAsString("wrapper_type");
		if (wrapperType != null) {
			sb.append('#').append(wrapperType);
		}
		return sb.toString();
	}
	
	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return null;
	}
	
	@Override
	public String toString() {
		return _field.toString();
	}

	/**
	 * Uses lowercase labels and also covers type 5, which getFieldDescription leaves blank. Any
	 * other code maps to "unknown".
	 */
	public String getFieldType() {
		int type = _field.getType();
		switch (type) {
		case 1: 
			return "string";
		case 3 :
			return "object";
		case 2  :
			return "record";
		case 5 :
			return "fieldref";
		case 4:
			return "recordref";
		default :
			return "unknown";
		}
	}
	
	/**
	 * These accessors read the wrapped field on every call rather than the values recorded at
	 * construction.
	 */
	public int getDimension() {
		return _field.getDimensions();
	}
	
	public boolean isOptional() {
		return _field.isOptional();
	}
	
	public int getMinimum() {
		return _field.getMin();
	}

	public int getMaximum() {
		return _field.getMax();
	}

	public String getFieldName() {
		return _field.getName();
	}

}
