package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.ReferencedAsset;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.is.metadata.util.URIFactory;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

import java.net.URI;

/**
 * Represents a document reference field.
 */
public class NSRecordRefAsset extends NSFieldAsset {
	/**
	 * The reference field itself. The record it points to is resolved only when getRecordAsset is
	 * called.
	 */
	private final NSRecordRef _ref;
	private final String _identifier;
	private final boolean _isAnonymous;

	/**
	 * Creates a document reference field asset. By default, the asset is not anonymous.
	 *
	 * @param ref
	 * @param pkg
	 * @param loggedFullyQualifiedName
	 * @param loggedDisplayName
	 */
	public NSRecordRefAsset(NSRecordRef ref, Package pkg, String loggedFullyQualifiedName, String loggedDisplayName) {
		this(ref, pkg, loggedFullyQualifiedName, loggedDisplayName, false);
	}

	/**
	 * Creates a document reference field asset.
	 *
	 * @param ref
	 * @param pkg
	 * @param isAnonymous set to true if this asset should be treated as anonymous (internal) rather than publishable.
	 */
	public NSRecordRefAsset(NSRecordRef ref, Package pkg, String loggedFullyQualifiedName, String loggedDisplayName, boolean isAnonymous) {
		super(ref, pkg, loggedFullyQualifiedName, loggedDisplayName);
		_ref = ref;
		// The logged name is kept as the identifier, so it stays unique per containing record or
		// signature instead of repeating the target name.
		_identifier = loggedFullyQualifiedName;
		_isAnonymous = isAnonymous;
	}

	/**
	 * Returns the identifier of the Document Reference Field. It is not the same as the reference name
	 * since this an NSRecordRef object.
	 *
	 * @return the identifier of the field
	 */
	@Override
	public String getIdentifier() {
		return _identifier;
	}

	/**
	 * Returns the record reference defined by this field.
	 * @return the record reference
	 */
	public NSRecordRef getRecordRef() {
		return _ref;
	}

	/**
	 * Returns the DOCTYPE category of the asset.
	 * @return DOCTYPE
	 */
	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.DOCTYPE;
	}

	/**
	 * Returns the record reference; same as {@link #getRecordRef()}.
	 * @return the record reference
	 */
	public NSRecordRef getReference() {
		return _ref;
	}

	/**
	 * Returns true if the reference is an internal reference (anonymous document).
	 * @return true if the reference is internal
	 */
	public boolean isAnonymous() {
		return _isAnonymous;
	}

	@Override
	protected String onJAXRClassification() {
		if (isAnonymous()) {
			return "ESBDocumentAsset";
		} else {
			return "ESBDocumentField";
		}
	}

	public NSRecordAsset getRecordAsset() {
		// The target is looked up in the reference's namespace each time the method is called. A
		// missing target, or a node that is not a record, gives null.
		NSNode node = _ref.getNamespace().getNode(_ref.getTargetName());
		NSRecord rec = (node instanceof NSRecord) ? (NSRecord) node : null;
		// A fresh asset is built on every call. Callers compare by bean or URI, not by identity.
		return rec == null ? null : NSRecordAsset.create(rec, (Package) rec.getPackage());
	}

	@Override
	public void doExtraction(final IExtraction extraction) throws APException {
		super.doExtraction(extraction);

		final NSName tgtName = getRecordRef().getTargetName();
		final String fullName = tgtName.getFullName();
		// Create URI like "us://ns/com.acme.ns:doctype^APinstance:com.acme.ns:DocType$TypeField". This
		// hides the necessity of having a complicated target loction when resolving a reference. Note that the
		// APinstance suffiz might be irrelevant for this case, since resolving a reference in the registry
		// will use other information like package name or fully qualified type name anyway.
		final String location = "ns";
		final String assetType = ".doctype";
		// The target is addressed by a logical URI built from its full name, so the registry can
		// resolve it without the target asset being extracted here.
		final URI refUri = URIFactory.createURI(location, assetType, fullName, APConfiguration.getInstance().getIdentifier());

		final boolean isContained = false;
		final ReferencedAsset ref = new ReferencedAsset("ESBDocumentTypeAsset", refUri, fullName, tgtName.getNodeName().toString());
		// Not contained: the referenced document type is a separate asset and is not owned by this
		// field.
		extraction.addReference(this, "Uses", ref, isContained);
	}

	@Override
	public String getFieldDescription() {
		final String desc = super.getFieldDescription();
		final NSRecordRef ref = getRecordRef();
		final NSName tgtNSName = ref.getTargetName();
		// Example: a base description "d" with target "a.b:Doc" gives "d#a.b:Doc".
		return desc + "#" + tgtNSName.getFullName();
	}

}
