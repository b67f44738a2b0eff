/*
 * Describes a descriptor that calls out to services. Its aspect is always consumer, and
 * setBindingInfoProperties rebuilds the bean's binding info with one entry for each operation of
 * each binder, each entry naming the connector service generated under the descriptor's folder.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AspectType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;

/**
 * A WSD Consumer asset.
 */
public class WSDConsumerAsset extends WSDAsset {
	public WSDConsumerAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package pkg) {
		super(wsd, pkg);
	}

	@Override
	protected String onJAXRClassification() {
		return "ESBWSDConsumerAsset";
	}

	@Override
	public AspectType getAspectType() {
		return AspectType.CONSUMER;
	}

	@Override
	protected void setBindingInfoProperties(IS_Service_Interface wsdBean)
			throws BeanExtractionException {
		
		NSWSDescriptor wsd = (NSWSDescriptor) this.getNode();
		
		String interfaceName = wsd.getNSName().getInterfaceName().toString()+".";
		String wsdFolderName = wsd.getNSName().getNodeName().toString()+"_.";
		// For interface a.b and node myWsd the prefix becomes "a.b.myWsd_.connectors:", so
		// operation op on port type PT yields the connector "a.b.myWsd_.connectors:PT_op".
		String connectorServicePrefix = interfaceName+wsdFolderName+"connectors:";
		
		// Existing binding info is cleared first so that repeated extraction does not keep stale
		// or duplicate entries.
		wsdBean.resetBindingInfoProperties(wsdBean);
				
		// Retrieve the WSBinder objects
		WSBinder[] binders = wsd.getBinders();
		
		for (WSBinder binder : binders) {
			String bindingName = binder.getBindingName();
			String portTypeName = binder.getPortTypeName();
			
			String[] operationNames = binder.getOperationNames();
			
			/* Internal Connector service details */
			for (String operationName : operationNames) {

				String connectorName = portTypeName + "_" + operationName;

				String nsNameForConnector = connectorServicePrefix + connectorName;
				
				/*
				 * Wrappers in a WSD connectors folder are guaranteed to have
				 * same folder hierarchy as the parent WSD
				 */
								
				IS_Service_Interface.BindingInfo bindingInfo = new IS_Service_Interface.BindingInfo();
				bindingInfo.setBindingName(bindingName);
				bindingInfo.setConnectorName(nsNameForConnector);
				bindingInfo.setOperationName(operationName);
				bindingInfo.setPortTypeName(portTypeName);
				
				try{
					// A failure to add any entry aborts both loops with BeanExtractionException,
					// leaving the entries added so far on the bean.
					wsdBean.addBindingInfoProperties(wsdBean, bindingInfo);
				}catch(Exception ex){
					throw new BeanExtractionException(ex);
				}
			}
		}
	}

}
