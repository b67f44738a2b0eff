package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.beans.HasInputOutput;
import com.zallador.is.metadata.beans.ISBean;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.util.URIFactory;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Represents an IS service.
 */
public class NSServiceAsset extends NSNodeAsset {

	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Service.class;

	public static final AssetCategoryType CATEGORY_TYPE_SERVICE = AssetCategoryType.SERVICE;

	private final NSName _specName;
	private final SpecServiceAsset _spec;
	private final NSNodeAsset _input;
	private final NSNodeAsset _output;
	private final NSService _service;

	/**
	 * Creates a service description.
	 *
	 * @param nss
	 * @param pkg
	 */
	public NSServiceAsset(final NSService nss, final Package pkg) {
		super(nss, pkg);

		_service = nss;
		final String name = getName();

		//Assign _spec or _input and _output.
		_specName = nss.getSpecification();
		if (_specName == null) {
			final NSSignature sig = nss.getSignature();
			if (sig == null) {
				_input = null;
				_output = null;
			} else {
				_input = createSignatureMetadata(sig.getInput(), pkg, name, ".insig");
				_output = createSignatureMetadata(sig.getOutput(), pkg, name, ".outsig");
			}
			_spec = null;
		} else {
			// The spec's package is null when the spec node is not found in the current namespace.
			final NSNode specNode = Namespace.current().getNode(_specName);
			_spec = new SpecServiceAsset(_specName, specNode == null ? null : (Package) specNode.getPackage());
			_input = null;
			_output = null;
		}
	}

	/**
	 * Name-only form without an NSService. isModifiable, setHas_Parent and getTypeData dereference
	 * _service and would throw on assets built this way.
	 */
	public NSServiceAsset(final NSName svcName, final Package pkg) {
		super(svcName, pkg);
		_service = null;
		_specName = null;
		_spec = null;
		_input = null;
		_output = null;
	}

	protected final NSNodeAsset createSignatureMetadata(final NSRecord record, final Package pkg, final String svcName, final String sigName) {
		if (record == null) {
			return null;
		} else {
			final String fullName = svcName + "/" + sigName;
			// Signature records are always internal to the service. Their identifier is the
			// service name plus "/.insig" or "/.outsig".
			final boolean isInternal = true;
			// A reference signature stays a reference asset, so the target document type is linked
			// rather than copied.
			if (record instanceof NSRecordRef) {
				final NSRecordRef recRef = (NSRecordRef) record;
				return new NSRecordRefAsset(recRef, pkg, fullName, sigName, isInternal);
			} else {
				return NSRecordAsset.create(record, pkg, fullName, sigName, isInternal);
			}
		}
	}

	public boolean isModifiable() {
		return _service.isModifiable();
	}

	/**
	 * Reused Internal method to extract the signature record created for the service signature.
	 * Signature records can be anonymous (internal) records, NSRecordRef objects, or completely external doc types.
	 *
	 * @param extraction
	 * @param fieldName name of the reference to add
	 * @param sigRec the signature record asset, may be null
	 * @throws APException
	 */
	protected void extractSigRecord(final IExtraction extraction, final String fieldName, final NSNodeAsset sigRec) throws APException {
		if (sigRec != null) {
			extraction.addReference(this, fieldName, sigRec, false);
			sigRec.extract(extraction);
		}
	}

	@Override
	public AssetCategoryType getCategory() {
		return CATEGORY_TYPE_SERVICE;
	}

	/**
	 * Returns the name of the spec of this service, or null if it has none.
	 *
	 * @return the spec name
	 */
	public NSName getSpecificationName() {
		return _specName;
	}

	/**
	 * Returns the spec for this asset if available.
	 *
	 * @return the spec asset or null
	 */
	public SpecServiceAsset getSpecification() {
		return _spec;
	}

	/**
	 * Returns the input asset for this service if available
	 *
	 * @return the input asset or null
	 */
	public NSNodeAsset getInput() {
		return _input;
	}

	/**
	 * Returns the output asset for this service if available.
	 *
	 * @return the output asset or null
	 */
	public NSNodeAsset getOutput() {
		return _output;
	}


	@Override
	protected String onJAXRClassification() {
		return "ESBServiceAsset";
	}

	/**
	 * Perform methods from {@link NSNodeAsset} and depending on the result of {@link #getSpecification()}
	 * either create HasInput and HasOutput references to {@link NSServiceAsset#getInput()} and
	 * {@link NSServiceAsset#getOutput()}, or a Uses reference to the spec if there is one.
	 *
	 * @param extraction the {@link IExtraction} which gives some information about the extraction.
	 */
	@Override
	public void doExtraction(final IExtraction extraction) throws APException {
		super.doExtraction(extraction);

		if (getSpecification() == null) {
			extractSigRecord(extraction, "HasInput", getInput());
			extractSigRecord(extraction, "HasOutput", getOutput());
		} else {
			extraction.addReference(this, "Uses", getSpecification(), false);
		}
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS;
	}

	/**
	 * Update the signature of package members.
	 * Adds the unwrapped signature asset to its package asset found among the given assets,
	 * gets a fresh bean for it and adds it to the new assets.
	 *
	 * @param beanExtr
	 * @param assets
	 * @param newAssets
	 * @param sigAsset
	 */
	public void updatePackageMembers(final BeanExtraction beanExtr, final Collection<Asset> assets, final Collection<Asset> newAssets, final NSNodeAsset sigAsset) {
		if (sigAsset != null) {
			// The package is looked up for the unwrapped target, not for the reference. A
			// signature that points to a document in another package is added to that package.
			final NSNodeAsset unwrappedAsset = BeansUtil.unwrapRecordRef(sigAsset);
			final String pkgUri = PackageAsset.createURI(unwrappedAsset.getPackageName()).toString();
			PackageAsset pkgAsset = null;
			for (final Asset asset : assets) {
				// Only a package already present in assets is updated. Otherwise the signature is
				// neither added nor given a bean.
				if (asset instanceof PackageAsset && asset.getHasURI().equals(pkgUri)) {
					pkgAsset = (PackageAsset) asset;
					break;
				}
			}
			if (pkgAsset != null) {
				pkgAsset.addMember(unwrappedAsset);
				beanExtr.getBean(unwrappedAsset);
				newAssets.add(unwrappedAsset);
			}
		}
	}

	@Override
	public void onRetracting(final BeanExtraction beanExtr, final Collection<RegistryBean> beansForRetract, final RegistryBean rb) {
		// Input and output documents share their key with the service and are anonymous. They are
		// retracted together with the service so no orphans remain.
		if (rb instanceof IS_Service) {
			//Service has a one-to-one connection to input and output document.
			//Key (URI) is the same for IS_Service and IS_Complex_Document_Type bean.
			//Thus we should remove these nodes as well, because they are anonymous (internal).
			//If this service is retracting.
			final IS_Service svcBean = (IS_Service) rb;
			BeansUtil.retractAnonymousSignatureDocType(beanExtr, beansForRetract, svcBean.getHasInput());
			BeansUtil.retractAnonymousSignatureDocType(beanExtr, beansForRetract, svcBean.getHasOutput());
		}
	}

	@Override
	public void setAssociations(final BeanExtraction beanExtr, final Collection<Asset> assets, final Collection<Asset> newAssets) {
		updatePackageMembers(beanExtr, assets, newAssets, _input);
		updatePackageMembers(beanExtr, assets, newAssets, _output);
	}

	@Override
	public void setBean(final BeanExtraction beanExtr, final RegistryBean bean) throws BeanExtractionException {
		final IS_Service svcBean = (IS_Service) bean;
		setBean(beanExtr, svcBean);
	}

	/**
	 * Sets the properties of the given {@link IS_Service} object from this asset.
	 * @param beanExtr 
	 * @param svcBean the {@link IS_Service} object to be updated.
	 * @throws BeanExtractionException
	 */
	public void setBean(final BeanExtraction beanExtr, final IS_Service svcBean) throws BeanExtractionException {
		setNSAssetBean(beanExtr, svcBean);
		setNSName(svcBean);
		setInputOutput(beanExtr, svcBean);
		final AssetType svcType = getType();
		final Collection<Concept> serviceTypes = new ArrayList<Concept>();
		if (svcType != null) {
			final Concept svcConcept = svcType.getAsConcept(beanExtr);
			if (svcConcept != null) {
				serviceTypes.add(svcConcept);
			}
		}
		svcBean.setType_of_IS_Service(serviceTypes);
		// The service bean is marked with the state that isModifiable reports.
		svcBean.setModifiable(isModifiable());
		//Set (origin_URI) previous key
		BeansUtil.setOriginURI(svcBean, getOriginURI());
		//Set has parent
		setHas_Parent(beanExtr, svcBean);
	}

	/**
	 * Remove all NULL entries from a given collection
	 * @param beans
	 */
	protected void cleanupNULLs(final Collection<RegistryBean> beans) {
		// Collection.remove drops only one null per call.
		beans.remove(null);
	}

	/**
	 * (has_Parent) Sets all parents of this service: REST, SOAP.
	 * @param svcBean
	 */
	protected void setHas_Parent(final BeanExtraction beanExtr, final IS_Service svcBean) {
		Collection<RegistryBean> parents = svcBean.getHas_Parent();
		if (parents == null) {
			parents = new ArrayList<RegistryBean>();
		} else {
			cleanupNULLs(parents);
		}

		final String fullName = _service.getNSName().getFullName();
		// Assumes the "folder:service" form. A name without a colon throws
		// ArrayIndexOutOfBoundsException, and any text after a second colon is ignored.
		final String[] folderAndSvc = fullName.split(":");
		final String folderNm = folderAndSvc[0];
		final String svcNm = folderAndSvc[1];

		// (has_Parent) See if service is a REST parent
		if (RESTResourceAsset.REST_METHOD_NAMES.contains(svcNm)) {
			final String restURI = createURI(AssetCategoryType.REST, folderNm, URIFactory.UriType.Logical).toString();
			final RegistryBean restBean = beanExtr.getExistingBean(IS_Service_Interface.class, restURI);
			if (restBean != null) {
				addBeanToCollection(parents, restBean, restURI);
			}
		}

		// (has_Parent) See if service is a SOAP parent - need to scan through WSDDescriptors.
		// Get all the WSDDescriptors.
		final IData[] wsdData = Namespace.current().getNodeList(NSWSDescriptor.TYPE);
		if (wsdData != null) {
			for (IData wsdDatum : wsdData) {
				final IDataMap dm = new IDataMap(wsdDatum);
				final String wsdNm = dm.getAsNonEmptyString("nsname");
				final String wsdURI = createURI(AssetCategoryType.WSD, wsdNm, URIFactory.UriType.Logical).toString();
				//Get the WSD operations for each WSD.
				final NSWSDescriptor wsd = Namespace.getWebServiceDescriptor(NSName.create(wsdNm));
				final WSOperation[] ops = wsd.getOperations();
				for (WSOperation op : ops) {
					final NSName opSvc = op.getServiceName();
					// Full names are compared as strings, so the operation's NSName must print in
					// the same "folder:service" form.
					if (fullName.equals(opSvc.toString())) {
						final RegistryBean wsdBean = beanExtr.getExistingBean(IS_Service_Interface.class, wsdURI);
						// A descriptor with several operations bound to this service is added only
						// once. addBeanToCollection also skips a null bean.
						addBeanToCollection(parents, wsdBean, wsdURI);
					}
				}
			}
		}

		svcBean.setHas_Parent(parents);
	}


	/**
	 * Adds the bean to the collection unless it is null or a bean with the same URI is already contained.
	 * @param coll
	 * @param bean
	 * @param uri
	 */
	protected void addBeanToCollection(final Collection<RegistryBean> coll, final RegistryBean bean, final String uri) {
		boolean beanAlreadyParent = false;
		for (RegistryBean member : coll) {
			//Check to see if its already added. (Has to be in the scope of the ISBean).
			if (member instanceof ISBean && uri.equals(((ISBean) member).getHasURI())) {
				beanAlreadyParent = true;
			}
		}
		if (!beanAlreadyParent && bean != null) {
			coll.add(bean);
		}
	}

	public String getOriginURI() {
		return null;
	}

	@Override
	public AssetType getType() {
		return null;
	}

	/**
	 * Sets the input and output of the given bean from the spec or the signature records.
	 * @param bean
	 * @throws BeanExtractionException
	 */
	protected void setInputOutput(final BeanExtraction beanExtr, final HasInputOutput bean) throws BeanExtractionException {
		BeansUtil.setInputOutput(beanExtr, bean, _spec, _input, _output);
	}

	@Override
	public Map<String, String> getTypeData() {
		final Map<String, String> data = super.getTypeData();
		final NSServiceType svcType = _service.getServiceType();
		// Throws if the service type is absent, for example on assets built from a name only.
		data.put("serviceType", svcType.getType());
		data.put("serviceSubtype", svcType.getSubtype());
		return data;
	}
}
