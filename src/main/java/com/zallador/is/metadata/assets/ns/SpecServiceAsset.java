/*
 * Represents a specification node as an asset mapped to an IS_Specification registry bean. setBean
 * fills the common asset fields, the name, the input and output signature, a modifiable flag and
 * the origin URI, while onRetracting retracts the anonymous document types referenced by the
 * signature.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.IS_Specification;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.SpecService;
import com.wm.lang.ns.NSName;

import java.util.Collection;

public class SpecServiceAsset extends BaseServiceAsset {
	
	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Specification.class;

	public SpecServiceAsset(final SpecService spec, final Package pkg) {
		super(spec, pkg);
	}

	public SpecServiceAsset(final NSName specName, final Package pkg) {
		super(specName, pkg);
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.SPEC;
	}

	@Override
	protected String onJAXRClassification() {
		return "ESBSpecificationAsset";
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS;
	}

	@Override
	public void onRetracting(BeanExtraction beanExtr, Collection<RegistryBean> beansForRetract, RegistryBean rb) {
		// Beans of any other type are left untouched.
		if (rb instanceof IS_Specification) {
			IS_Specification specBean = (IS_Specification) rb;

			// The superclass handling is deliberately not called here
			BeansUtil.retractAnonymousSignatureDocType(beanExtr, beansForRetract, specBean.getHasInput());
			// Output is retracted the same way as input, through the bean's own has-output
			// reference.
			BeansUtil.retractAnonymousSignatureDocType(beanExtr, beansForRetract, specBean.getHasOutput());
		}
	}


	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
		// The cast throws ClassCastException for any bean that is not an IS_Specification.
		IS_Specification specBean = (IS_Specification) bean;
		setBean(beanExtr, specBean);
	}

	public void setBean(BeanExtraction beanExtr, IS_Specification specBean) throws BeanExtractionException {
		// Common settings
		setNSAssetBean(beanExtr, specBean);
		setNSName(specBean);

		// Signature settings
		setInputOutput(beanExtr, specBean);

		// Specification-specific settings
		specBean.setModifiable(true);

		BeansUtil.setOriginURI(specBean, getOriginURI());
	}

	@Override
	public AssetType getType() {
		return AssetType.SPECIFICATION;
	}
}
