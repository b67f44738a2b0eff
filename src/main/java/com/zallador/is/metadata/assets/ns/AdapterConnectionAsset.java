/*
 * Wraps an adapter connection node. The constructor reads an encoded property string from the
 * node's data, decodes it from Base64 and then from the binary IData format, and keeps the
 * connection properties plus the adapter and factory type names. It then passes those names to a
 * metadata service and logs a warning if the call fails. setBean fills the connection bean with
 * its full name, comment and type, adds one string slot per connection property, and adds the bean
 * to the uses lists of the services and routing rules that reference this asset.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.Slot;
import com.zallador.is.log.Log;
import com.zallador.is.metadata.beans.ISRoutingRule;
import com.zallador.is.metadata.beans.IS_Connection;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.resources.APStrings;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.util.APLog;
import com.zallador.metadata.Registry;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.util.Base64;
import com.wm.util.Strings;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Asset for an adapter connection.
 * 
 * Wraps the NSNode of an adapter connection so that its meta-data can be extracted.
 */
public class AdapterConnectionAsset extends ConnectionAsset {

	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Connection.class;
	/**
	 * NSNode type that identifies an adapter connection.
	 */
	public static final String NSNODE_TYPE = "ConnectionData";
	public static final String KEY_IRTNODE_PROPERTY_ENC = "IRTNODE_PROPERTY";
	public static final String KEY_IRTNODE_PROPERTIES = "IRTNODE_PROPERTIES";
	public static final String KEY_IRTNODE_VERSION = "IRTNODE_VERSION";

	public static final String KEY_CONNECTION_NAME = "connectionName";
	public static final String KEY_CONNECTION_PROPS = "connectionProperties";
	/**
	 * Charset name that decode uses to turn the encoded text into bytes before Base64 decoding.
	 */
	public static final String UTF = "UTF8";

	public static final String KEY_ADAPTER_TYPE_NAME = "adapterTypeName";
	public static final String KEY_CONNECTION_FACTORY_TYPE_NAME = "connectionFactoryTypeName";
	public static final String KEY_CONNECTION_FACTORY_TYPE = "connectionFactoryType";

	private String _adapterTypeName = null;
	private String _connectionFactoryTypeName = null;
	private IData _connectionProperties = null;

	public AdapterConnectionAsset(NSNode conn, com.wm.app.b2b.server.Package pkg) {
		super(conn, pkg);
		IData data = conn.getAsData();
		IDataCursor idc = data.getCursor();
		String irtNodeProperty = IDataUtil.getString(idc, KEY_IRTNODE_PROPERTY_ENC);
		// The cursor is released as soon as the single value has been read.
		idc.destroy();
		// Nodes without this key leave all three fields null, so setBean then adds no property
		// slots.
		if (irtNodeProperty != null) {
			IData properties = decode(irtNodeProperty);
			IDataCursor pdc = properties.getCursor();
			_connectionProperties = IDataUtil.getIData(pdc, KEY_CONNECTION_PROPS);
			_adapterTypeName = IDataUtil.getString(pdc, KEY_ADAPTER_TYPE_NAME);
			_connectionFactoryTypeName = IDataUtil.getString(pdc, KEY_CONNECTION_FACTORY_TYPE_NAME);

			IData artPipeline = IDataFactory.create();
			IDataCursor adc = artPipeline.getCursor();
			IDataUtil.put(adc, KEY_ADAPTER_TYPE_NAME, _adapterTypeName);
			// The factory type name decoded under connectionFactoryTypeName is passed to the
			// service under the key connectionFactoryType.
			IDataUtil.put(adc, KEY_CONNECTION_FACTORY_TYPE, _connectionFactoryTypeName);
			adc.destroy();
			IData output = null;
			try {
				// Any exception from the call is caught and logged as a warning, so construction
				// always completes.
				output = Service.doInvoke("wm.art.metadata", "getConnectionAdapterMetadata", artPipeline);
				IDataCursor odc = output.getCursor();
				odc.destroy();
			} catch (Exception e) {
				Log.warn(APMessageBundle.ADAPTER_DATA_ERROR, new Object[] { Strings.getErrorText(e, false) });
			}
		}
	}

	/**
	 * Decodes in three steps: encode the text as UTF8 bytes, Base64-decode those bytes, then
	 * decode the result as binary IData. Each caught error is traced and null is returned. The
	 * stream is closed in finally either way.
	 */
	protected static IData decode(String text) {
		ByteArrayInputStream bis = null;
		try {
			byte[] encoded = text.getBytes(UTF);
			byte[] decoded = Base64.decode(encoded);
			IDataBinCoder coder = new IDataBinCoder();
			bis = new ByteArrayInputStream(decoded);
			return coder.decode(bis);
		} catch (UnsupportedEncodingException uee) {
			APLog.trace("error decoding: " + uee);
		} catch (IOException ioe) {
			APLog.trace("error decoding: " + ioe);
		} catch (InvalidDatatypeException ide) {
			APLog.trace("error decoding: " + ide);
		} finally {
			if (bis != null)
				try {
					bis.close();
				} catch (Exception e1) {
					APLog.trace("error decoding: " + e1);
				}
		}
		return null;
	}

	@Override
	protected String onJAXRClassification() {
		return null;
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass() {
		return REGISTRY_BEAN_CLASS;
	}

	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
		IS_Connection connBean = (IS_Connection) bean;
		setBean(beanExtr, connBean);
	}

	@Override
	public void setBean(BeanExtraction beanExtr, IS_Connection connBean) throws BeanExtractionException {
		// Fills the base connection fields first, then overrides the name with the node's full
		// namespace name and the description with its comment.
		super.setBean(beanExtr, connBean);
		connBean.setName(getNSName().getFullName());
		connBean.setDescription(getNode().getComment());
		Collection<Concept> assetTypes = new ArrayList<Concept>();
		AssetType assetType = getType();
		if (assetType != null)
			assetTypes.add(assetType.getAsConcept(beanExtr));
		connBean.setType_Of_IS_Connection(assetTypes);
		try {
			// Store connection properties as slots.
			if (_connectionProperties != null) {
				Collection<Slot> slots = connBean.getSlots();
				IDataCursor cur = _connectionProperties.getCursor();
				while (cur.next()) {
					// Each property key is qualified with the metadata namespace in braces; the
					// value is cast to String and stored with type xs:string.
					String name = "{http://namespaces.zallador.com/webMethods/metadata}" + cur.getKey();
					Registry registry = beanExtr.getBeanRegistry();
					Slot slot = registry.createSlot(name, (String) cur.getValue(), "xs:string");
					slots.add(slot);
				}
			}
			// Link the services and routing rules that use the connection.
			Collection<RegistryBean> refBeans = BeansUtil.getReferencingBeans(beanExtr, this);

			// Services get the connection in their uses list and routing rules in their
			// connection-uses list; referencing beans of any other type are left unchanged.
			for (RegistryBean bean : refBeans) {
				if (bean instanceof IS_Service) {
					IS_Service svcBean = (IS_Service) bean;
					Collection<RegistryBean> uses = svcBean.getUses();
					uses.add(connBean);
				} else if (bean instanceof ISRoutingRule) {
					ISRoutingRule rrBean = (ISRoutingRule) bean;
					Collection<RegistryBean> uses = rrBean.getUses_Connection();
					uses.add(connBean);
				}

			}
		} catch (Exception e) {
			// Any failure while adding slots or links, including a bad cast, is rethrown wrapped
			// as a BeanExtractionException.
			throw new BeanExtractionException(e);
		}
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.OTHER;
	}

	public String getCategoryName() {
		return APStrings.get("Adapter Connection");
	}

	@Override
	public AssetType getType() {
		return AssetType.ADAPTER_CONNECTION;
	}

}
