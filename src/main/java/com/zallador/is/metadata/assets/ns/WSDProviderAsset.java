/*
 * Describes a descriptor that exposes services. Its aspect is always provider and it adds no
 * binding info. At construction it wraps each descriptor operation in a WSDOperationAsset, so its
 * own extraction is followed by the extraction of every operation.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AspectType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;

import java.util.ArrayList;
import java.util.List;

public class WSDProviderAsset extends WSDAsset {
	private final List<WSDOperationAsset> _operations;

	public WSDProviderAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package pkg) {
		super(wsd, pkg);
		WSOperation[] operations = wsd.getOperations();

		_operations = new ArrayList<WSDOperationAsset>();
		for (WSOperation opn : operations)
			_operations.add(new WSDOperationAsset(opn, pkg, this));
	}

	public List<WSDOperationAsset> getOperations() {
		// Returns a copy so callers cannot change the stored operation list.
		return new ArrayList<WSDOperationAsset>(_operations);
	}

	@Override
	protected String onJAXRClassification() {
		return "ESBWSDProviderAsset";
	}

	@Override
	public void doExtraction(IExtraction extraction) throws APException {
		super.doExtraction(extraction);

		for (WSDOperationAsset opn : getOperations())
			opn.extract(extraction);
	}

	@Override
	protected void setBindingInfoProperties(IS_Service_Interface wsdBean) {
		// do nothing
	}

	@Override
	public AspectType getAspectType() {
		return AspectType.PROVIDER;
	}

}
