package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.IS_Type_Definition;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.util.URIFactory;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.Values;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents an Integration Server record (or document type).
 * @see NSRecord
 */
public class NSRecordAsset extends TypeDefAsset {

	/** Hint key marking a notification document. */
	private static final String HINT_FIELD_KEY_NOTIFICATION_DOC = "NotificationDocument";

	/**
	 * Separator between the record identifier and a field name. Example: record "a.b:Doc" with
	 * field "x" gives the field identifier "a.b:Doc/.field/x".
	 */
	public static final String NSFIELD_TYPE = "/.field/";
	public static final AssetCategoryType CATEGORY = AssetCategoryType.DOCTYPE;

	/**
	 * Kept so isModifiable and getSchemaDomain can read the record. The constructors dereference
	 * rec, so it is never null here.
	 */
	private final NSRecord _record;
	/**
	 * Filled once in the constructor, in the record's field order. getFields hands out copies so
	 * callers cannot change it.
	 */
	private final Collection<NSNodeAsset> _fields;
	/**
	 * The record this type extends, or null when it extends nothing.
	 */
	private final NSRecordAsset _uses;
	private final boolean _isInternal;
	private final boolean _isPublishable;
	private final boolean _isNotificationDoc;

	/**
	 * Factory method of NSRecordAsset and its sub-classes.
	 * Creates an {@link NSRecordAsset} or {@link EFormAsset} depending on the specify assets information of rec.
	 *
	 * @param rec
	 * @param pkg
	 * @return new instance of asset
	 */
	public static NSRecordAsset create(final NSRecord rec, final Package pkg) {
		// The null parent makes the constructor create the parent asset from
		// rec.getParentRecord().
		return create(null, rec, pkg);
	}

	/**
	 * Factory method of NSRecordAsset and its sub-classes.
	 * Creates an {@link NSRecordAsset} or {@link EFormAsset} depending on the specify assets information of rec.
	 *
	 * @param parentAsset the parent asset relate to rec. if null, create the parent in the method.
	 * @param rec
	 * @param pkg
	 * @return new instance of asset
	 */
	public static NSRecordAsset create(final NSRecordAsset parentAsset, final NSRecord rec, final Package pkg) {
		// A null rec or name gives null names here. The constructor still dereferences rec, so a
		// null rec fails there rather than here.
		final NSName nsName = rec == null ? null : rec.getNSName();
		return create(parentAsset, rec, pkg, nsName == null ? null : nsName.getFullName(), nsName == null ? null : nsName.getNodeName().toString(),
				false);
	}

	/**
	 * Factory method of NSRecordAsset and its sub-classes.
	 * Creates an {@link NSRecordAsset} or {@link EFormAsset} depending on the specify assets information of rec.
	 *
	 * @param rec
	 * @param pkg
	 * @param aLoggedName intended name of the asset
	 * @param aLoggedDisplayName display name of the asset
	 * @param isInternal true in case of internal field of a record.
	 * @return new instance of asset
	 */
	public static NSRecordAsset create(final NSRecord rec, final Package pkg, String aLoggedName, String aLoggedDisplayName,
			final boolean isInternal) {
		return create(null, rec, pkg, aLoggedName, aLoggedDisplayName, isInternal);
	}

	/**
	 * Factory method of NSRecordAsset and its sub-classes.
	 * Creates an {@link NSRecordAsset} or {@link EFormAsset} depending on the specify assets information of rec.
	 * @param parentAsset the parent asset relate to rec. if null, create the parent in the method.
	 * @param rec
	 * @param pkg
	 * @param aLoggedName intended name of the asset
	 * @param aLoggedDisplayName display name of the asset
	 * @param isInternal true in case of internal field of a record.
	 * @return new instance of asset
	 */
	public static NSRecordAsset create(final NSRecordAsset parentAsset, final NSRecord rec, final Package pkg, final String aLoggedName,
			final String aLoggedDisplayName, final boolean isInternal) {
		//Check for the hints and identify if its a eForm
		final Values hints = rec == null ? null : rec.getHints();
		// An "eFormMetadata" hint takes precedence. Such records become EFormAsset, which uses the
		// eForm file name in place of the display name.
		if (hints != null && hints.get("eFormMetadata") != null) {
			final IDataMap data = new IDataMap((IData) hints.get("eFormMetadata"));
			final String fileName = data.getAsString("name");
			return new EFormAsset(parentAsset, rec, pkg, aLoggedName, fileName, isInternal);
		} else {
			return new NSRecordAsset(parentAsset, rec, pkg, aLoggedName, aLoggedDisplayName, isInternal);
		}
	}

	/**
	 * Returns the full name of an NSRecord.
	 * @param rec
	 * @return fully-qualified name of NSRecord
	 */
	public static String getRecordName(final NSRecord rec) {
		return rec != null && rec.getNSName() != null ? rec.getNSName().getFullName() : null;
	}

	/**
	 * Returns the short name of an NSRecord. Record names are more suitable for
	 * display than fully-qualified names.
	 * @param rec
	 * @return display name (not fully-qualified) of NSRecord
	 */
	public static String getRecordDisplayName(final NSRecord rec) {
		return rec == null ? null : rec.getName();
	}

	/**
	 * Creates a new URI for an NSRecordAsset.
	 * @param nsName
	 * @return a newly created URI object
	 */
	public static URI createURI(final String nsName) {
		return URIFactory.createURI(SOURCE_TYPE_IS, LOCATION_TYPE_NS, CATEGORY, nsName, URIFactory.UriType.Logical);
	}

	/**
	 * Creates an asset.
	 * @param rec
	 * @param pkg
	 */
	public NSRecordAsset(final NSRecord rec, final Package pkg) {
		this(null, rec, pkg);
	}

	/**
	 * Creates an asset.
	 * @param parentAsset the parent asset relate to rec. if null, create the parent in the method.
	 * @param rec
	 * @param pkg
	 */
	public NSRecordAsset(final NSRecordAsset parentAsset, final NSRecord rec, final Package pkg) {
		this(parentAsset, rec, pkg, getRecordName(rec), getRecordDisplayName(rec), false);
	}

	/**
	 * Creates an asset with a logged name and a logged display name.
	 * @param rec
	 * @param pkg
	 * @param aLoggedName
	 * @param aLoggedDisplayName
	 */
	public NSRecordAsset(final NSRecord rec, final Package pkg, final String aLoggedName, final String aLoggedDisplayName, final boolean isInternal) {
		this(null, rec, pkg, aLoggedName, aLoggedDisplayName, isInternal);
	}

	/**
	 * Creates an asset with a logged name and a logged display name.
	 *
	 * @param rec
	 * @param pkg
	 * @param aLoggedName editable name of the record to be used to log
	 * @param aLoggedDisplayName display name of the record to be used to log
	 */
	public NSRecordAsset(final NSRecordAsset parentAsset, final NSRecord rec, final Package pkg, final String aLoggedName, final String aLoggedDisplayName, final boolean isInternal) {
		// A null rec throws a NullPointerException here, before any field is set.
		this(parentAsset, rec, rec.getNSName(), pkg, aLoggedName, aLoggedDisplayName, isInternal);
	}

	/**
	 * Creates an asset with a logged name and a logged display name.
	 *
	 * @param rec
	 * @param pkg
	 * @param aLoggedName editable name of the record to be used to log
	 * @param aLoggedDisplayName display name of the record to be used to log
	 */
	public NSRecordAsset(final NSRecordAsset parentAsset, final NSRecord rec, final NSName nsName, final Package pkg, final String aLoggedName, final String aLoggedDisplayName, final boolean isInternal) {
		super(rec, nsName, pkg, aLoggedName, aLoggedDisplayName);

		_record = rec;
		// Read before the field loop but only used at the end, for the notification flag.
		Values hints = rec.getHints();
		NSField[] fields = rec.getFields();
		_fields = new ArrayList<NSNodeAsset>();

		// Create the parent asset
		if (parentAsset == null) {
			final NSRecord parent = rec.getParentRecord();
			// A new asset is built for each parent record. Every ancestor along the inheritance
			// chain is built eagerly this way.
			_uses = parent == null ? null : create(parent, pkg);
		} else {
			_uses = parentAsset;
		}

		// Create a field and a record field prefix
		String edittedFieldBase = aLoggedName;
		// Fallback order is logged name, then the full namespace name, then the plain record name.
		// If all three are null, the prefix becomes the text "null/.field/".
		if (edittedFieldBase == null) {
			NSName recName = rec.getNSName();
			if (recName != null) {
				edittedFieldBase = recName.getFullName();
			}
			if (edittedFieldBase == null) {
				edittedFieldBase = rec.getName();
			}
		}
		String edittedFieldBaseFieldIdent = edittedFieldBase + NSFIELD_TYPE;

		// Create field assets
		for (NSField field : fields) {
			final String fieldName = field.getName();
			final String edittedFieldIdent = edittedFieldBaseFieldIdent + fieldName;
			NSNodeAsset asset = null;
			// NSRecordRef is checked before NSRecord. The order matters if a reference is itself a
			// record subtype, since it must not be treated as an inline record.
			if (field instanceof NSRecordRef) {
				asset = new NSRecordRefAsset((NSRecordRef) field, pkg, edittedFieldIdent, fieldName);
			} else if (field instanceof NSRecord) {
				// Inline nested records are always anonymous, so they never count as publishable.
				final boolean fieldIsInternal = true;
				asset = new NSRecordAsset(this, (NSRecord) field, pkg, edittedFieldIdent, fieldName, fieldIsInternal);
			} else {
				asset = new NSFieldAsset(this, field, pkg, edittedFieldIdent, fieldName);
			}
			_fields.add(asset);
		}

		_isInternal = isInternal;
		// Only a top-level record with an event description is publishable.
		_isPublishable = !isInternal && rec.getEventDescription() != null;
		// Notification implies publishable. The hint alone does not mark an internal or
		// non-publishable record as a notification document.
		_isNotificationDoc = _isPublishable && hints != null && hints.get(HINT_FIELD_KEY_NOTIFICATION_DOC) != null;
	}

	/**
	 * Returns true if the record is an anonymous document type.
	 * @return true if the record is anonymous
	 */
	public boolean isInternal() {
		return _isInternal;
	}

	/**
	 * Returns true if the record is a publishable document type.
	 * @return true if the record is publishable
	 */
	public boolean isPublishable() {
		return _isPublishable;
	}

	/**
	 * Returns true if the record is a notification document type.
	 * @return true if the record if a notification document
	 */
	public boolean isNotificationDoc() {
		return _isNotificationDoc;
	}

	/**
	 * Document types are marked as published unless they are internal.
	 *
	 * @return true for non-internal document types
	 */
	@Override
	public boolean isPublished() {
		return !_isInternal;
	}

	/**
	 * Returns DOCTYPE category.
	 * @return DOCTYPE
	 */
	@Override
	public AssetCategoryType getCategory() {
		return CATEGORY;
	}

	/**
	 * Returns a list of the record fields defined by this object.
	 * @return a collection of record fields
	 */
	public Collection<NSNodeAsset> getFields() {
		// Consider using AssetList class instead of returning copy of a list
		// of mutable asset objects.
		return new ArrayList<NSNodeAsset>(_fields);
	}

	/**
	 * Returns the parent type (i.e. the type this type extends/inherits from) or null if
	 * the type is not an extension.
	 *
	 * @return <code>NSRecordAsset</code> representing the parent of the type or null if the type is not an extension
	 */
	public NSRecordAsset getUses() {
		return _uses;
	}

	@Override
	protected String onJAXRClassification() {
		// Same precedence as getType: internal first, then notification, then publishable. Keep
		// both methods in step.
		if (isInternal()) {
			return "ESBDocumentAsset";
		} else if (isPublishable()) {
			if (isNotificationDoc()) {
				return "ESBRuntimeNotificationDocumentTypeAsset";
			} else {
				return "ESBPublishableDocumentTypeAsset";
			}
		}
		return "ESBNonPublishableDocumentTypeAsset";
	}

	@Override
	public void doExtraction(final IExtraction extraction) throws APException {
		super.doExtraction(extraction);

		if (getUses() != null) {
			// The parent reference is not contained, so the parent is extracted as a separate
			// asset.
			extraction.addReference(this, "Uses", getUses(), false);
		}

		// Let the fields resolve references as they need.
		for (NSNodeAsset field : getFields()) {
			extraction.addReference(this, "HasDocumentField", field, false);
			// Each field adds its own references during its extraction.
			field.extract(extraction);
		}
	}

	@Override
	public AssetType getType() {
		if (isInternal()) {
			return AssetType.ANONYMOUS_DOCUMENT_ASSET;
		} else if (isPublishable()) {
			if (isNotificationDoc()) {
				return AssetType.RUNTIME_NOTIFICATION_DOCUMENT_TYPE_ASSET;
			} else {
				return AssetType.PUBLISHABLE_DOCUMENT_TYPE_ASSET;
			}
		} else {
			return AssetType.NON_PUBLISHABLE_DOCUMENT_TYPE_ASSET;
		}
	}

	/**
	 * Returns the 'modifiable' property of the underlying record.
	 * @return true if the record is modifiable
	 */
	@Override
	public boolean isModifiable() {
		return _record.isModifiable();
	}

	/**
	 * Returns the underlying NSRecord object.
	 * @return an <code>NSRecord</code> object
	 */
	public NSRecord getRecord() {
		return _record;
	}

	@Override
	public void setBean(final BeanExtraction beanExtr, final IS_Type_Definition docBean) throws BeanExtractionException {
		super.setBean(beanExtr, docBean);

		//Set IS_element
		int idx = 1;
		final List<String> fieldDescs = new ArrayList<String>();
		for (final String desc : getFieldDescriptions()) {
			fieldDescs.add(String.valueOf(idx++) + "#" + desc);
		}
		docBean.setIs_element(fieldDescs);

		//Set IS_Complex_Document_Element
		final List<RegistryBean> referencedRecords = new ArrayList<RegistryBean>();
		final List<NSRecordRefAsset> subreferences = getSubreferences();
		for (final NSRecordRefAsset ref : subreferences) {
			final NSRecordAsset recAsset = ref.getRecordAsset();
			if (recAsset != null) {
				// Only referenced records that already have a bean are linked. Targets that cannot
				// be resolved or have no bean are dropped silently.
				final RegistryBean bean = beanExtr.getExistingBean(recAsset);
				if (bean != null) {
					referencedRecords.add(bean);
				}
			}
		}
		docBean.setIS_Complex_Document_Element(referencedRecords);
	}

	/**
	 * Collects all record reference fields of this record, including those of nested records.
	 *
	 * @return the record reference field assets
	 */
	public List<NSRecordRefAsset> getSubreferences() {
		// Depth-first walk in field order. Duplicate references to the same target are kept.
		final List<NSRecordRefAsset> subreferences = new ArrayList<NSRecordRefAsset>();

		for (NSNodeAsset field : getFields()) {
			if (field instanceof NSRecordRefAsset) {
				subreferences.add((NSRecordRefAsset) field);
			} else if (field instanceof NSRecordAsset) {
				final NSRecordAsset rec = (NSRecordAsset) field;
				subreferences.addAll(rec.getSubreferences());
			}
		}
		return subreferences;
	}

	/**
	 * Gets the field descriptions in this record object.
	 *
	 * @return the descriptions of all fields, nested record fields prefixed with the record name
	 */
	public List<String> getFieldDescriptions() {
		final List<String> fieldDescriptions = new ArrayList<String>();

		for (final NSNodeAsset fldAsset : getFields()) {
			if (fldAsset instanceof NSFieldAsset) {
				final NSFieldAsset field = (NSFieldAsset) fldAsset;
				fieldDescriptions.add(field.getFieldDescription());
			} else if (fldAsset instanceof NSRecordAsset) {
				final NSRecordAsset rec = (NSRecordAsset) fldAsset;
				//First add the record itself and then its sub fields.
				fieldDescriptions.add(NSFieldAsset.getFieldDescription(rec.getDisplayName(), rec.getRecord()));
				for (final String recDesc : rec.getFieldDescriptions()) {
					// Nested entries are prefixed with the record display name at each level.
					// Example: "inner/leaf" becomes "outer/inner/leaf" one level up.
					final String descStr = rec.getDisplayName() + "/" + recDesc;
					fieldDescriptions.add(descStr);
				}
			}
		}

		return fieldDescriptions;
	}

	@Override
	public String getSchemaDomain() {
		return _record.getSchemaDomain();
	}

}
