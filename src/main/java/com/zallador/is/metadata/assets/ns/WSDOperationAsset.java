/*
 * Represents one operation of a provider descriptor as a child asset that is extracted but never
 * stored as its own registry bean. It keeps the operation name, the service the operation runs and
 * its parent provider. doExtraction records the name, a HasParent link to the provider and a
 * non-contained HasMember reference to the service, addressed by a physical namespace URI built
 * from the service's full name.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ReferencedAsset;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.util.URIFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.websvc.WSOperation;

import java.net.URI;

public class WSDOperationAsset extends NSAsset {
	private final WSDProviderAsset _parentProvider;
	private final String _opnName;
	private final NSName _service;

	public WSDOperationAsset(WSOperation opn, com.wm.app.b2b.server.Package pkg,
			WSDProviderAsset provider) {
		super(pkg);
		_opnName = opn.getOperationName();
		_service = opn.getServiceName();
		_parentProvider = provider;
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.WSDL;
	}

	@Override
	public String getName() {
		return _opnName;
	}

	public WSDProviderAsset getParentProvider() {
		return _parentProvider;
	}

	public String getOperationName() {
		return _opnName;
	}

	public NSName getService() {
		return _service;
	}

	@Override
	protected String onJAXRClassification() {
		return "ESBWSOperationAsset";
	}

	@Override
	public void doExtraction(IExtraction extraction) throws APException {
		super.doExtraction(extraction);

		extraction.setLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}nsName", getOperationName());
		// Links back to the provider that created this operation, with containment set to false.
		extraction.addReference(this, "HasParent", this.getParentProvider(), false);
		extraction.addLiteral(this, "Implements", this.getOperationName());
		
		// Add the reference and non contained IS Service
		String serviceName = this.getService().getFullName();

		// Reference asset types we work with are assumed to be only IS assets
		URI refUri = URIFactory.createURI(Asset.SOURCE_TYPE_IS,
				NSAsset.LOCATION_TYPE_NS, NSServiceAsset.CATEGORY_TYPE_SERVICE,
				serviceName, URIFactory.UriType.Physical);
		// The service is referenced rather than owned by the operation, so the HasMember link is
		// marked not contained.
		boolean isContained = false;
		ReferencedAsset ref = new ReferencedAsset("IS Service", refUri, serviceName,
				this.getService().getNodeName().toString());
		extraction.addReference(this, "HasMember", ref, isContained);
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		// Heirachical in nature and WSD operation asset need not be
		// registry entries.
		return null;
	}

}
