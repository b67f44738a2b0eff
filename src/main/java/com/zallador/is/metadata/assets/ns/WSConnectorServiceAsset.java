package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.ReferencedAsset;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.is.metadata.util.URIFactory;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Asset for a web service connector.
 */
public class WSConnectorServiceAsset extends FlowServiceAsset {

	public WSConnectorServiceAsset(final FlowSvcImpl wsc, final Package pkg) {
		super(wsc, pkg);
		// Both values are read once at construction and stay fixed for the asset's life.
		_parentConsumer = wsc.getParentWSD(); 
		_operation = findOperationName(wsc);
	}

	/**
	 * Inspects an NSWSDescriptor for a binder matching the name of the given WSC,
	 *  and if found, returns the name of the operation for this binding.
	 * @param wscName	Name of a WSC
	 * @param wsd		a WSD
	 * @return Name of the operation in the given WSD to which the WSC is bound, or null 
	 * if the WSC does not correspond to a binding in the WSD.
	 */
	public final String findOperationName(final String wscName, final NSWSDescriptor wsd) {
		WSBinder[] binders = wsd.getBinders();
		for(WSBinder binder : binders) {
			String portTypeName = binder.getPortTypeName();
			// The prefix test cheaply rules out binders whose port type cannot match before the
			// exact name check.
			if (wscName.startsWith(portTypeName)) {
				String[] opnNames = binder.getOperationNames();
				for (String opnName : opnNames) {
					// A connector name is the port type, an underscore and the operation; for
					// example "Port_op" matches operation "op" of port type "Port".
					if (wscName.equals(portTypeName + '_' + opnName)) {
						return opnName;
					}
				}
			}
		}
		return null;
	}

	/** 	 
	 * @return Name of the operation in the parent WSD of the given WSC, or null 
	 * if the WSC does not correspond to a binding in the WSD.
	 */
	public final String findOperationName(final FlowSvcImpl wsc) {
		NSName nsName = NSName.create(wsc.getParentWSD());
		NSNode nsNode = Namespace.current().getNode(nsName);
		String wscName = wsc.getNSName().getNodeName().toString();
		// If the parent name does not resolve to a descriptor node, there is no operation and null
		// is returned.
		if (nsNode instanceof NSWSDescriptor) {
			return findOperationName(wscName, (NSWSDescriptor)nsNode);
		}
		return null;
	}

	private final String _parentConsumer;
	private final String _operation;

	/**
	 * Returns the name of the parent consumer WSD corresponding to this WSC
	 */
	public String getParentConsumer() {
		return _parentConsumer;
	}

	/**
	 * Returns the name of the WSD operation corresponding to this WSC
	 */
	public String getOperation() {
		return _operation;
	}

	@Override
	protected String onJAXRClassification() {
		return "ESBWSConnectorServiceAsset";
	}

	@Override
	public void doExtraction(final IExtraction extraction) throws APException {
		super.doExtraction(extraction);

		String parent = getParentConsumer();
		URI refUri = URIFactory.createURI("ns", ".wsdl", parent, APConfiguration.getInstance().getIdentifier());
		ReferencedAsset ref;
		boolean isContained = false;		
		// The display name is the node part of the parent's full namespace name; with no parent
		// both name and display name are null.
		String parentDisplayName = (parent == null
				? null
						: NSName.create(parent).getNodeName().toString());

		// The parent descriptor is added both as used by this connector and as its parent, with
		// the same reference.
		String[] fieldNames = {"Uses","HasParent"};
		ref = new ReferencedAsset("ESBWSDConsumerAsset", refUri, parent, parentDisplayName);
		for(String fieldName : fieldNames) {
			extraction.addReference(this, fieldName, ref, isContained);
		}
		// The operation name is also added as a Uses literal, and may be null when no binding
		// matched.
		extraction.addLiteral(this, "Uses", getOperation());
	}

	/**
	 * Sets the parent WSD of this WSC as a parent of the given service bean.
	 */
		protected void setHas_Parent(BeanExtraction beanExtr, IS_Service svcBean) {
			Collection<RegistryBean> parents = svcBean.getHas_Parent();
			if (parents == null) {
				parents = new ArrayList<RegistryBean>();
			}
			else {
				// Null entries are removed from an existing parent list before the descriptor bean
				// is added.
				cleanupNULLs(parents);
			}
			// Finds the parent descriptor's bean through its logical URI built from the parent
			// consumer name.
			String wsdURI = createURI(AssetCategoryType.WSD, _parentConsumer, URIFactory.UriType.Logical).toString();
            RegistryBean wsdBean = beanExtr.getExistingBean(IS_Service_Interface.class, wsdURI);
			addBeanToCollection(parents, wsdBean, wsdURI);
			svcBean.setHas_Parent(parents);
		}

	@Override
	public AssetType getType() {
		return AssetType.WS_CONNECTOR_SERVICE;
	}

}
