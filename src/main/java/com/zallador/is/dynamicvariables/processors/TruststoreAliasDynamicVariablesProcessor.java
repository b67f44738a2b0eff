package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariable;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.migrate.util.DOMUtil;
import com.wm.data.IData;
import com.wm.util.Values;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Truststore dynamic variables processor
 */
public class TruststoreAliasDynamicVariablesProcessor extends KeystoreAliasBaseProcessor {

	private static final String HSM_KEY = "isHsm";
	private static final String KEYSTORE_CLASS_KEY = "keyStoreProviderClass";
	private static final String KS_LOCATION_KEY = "ksLocation";
	private static final String KS_PASSWORD_KEY = "ksPassword";
	private static final String PROVIDER_NAME_KEY = "storeProviderName";
	private static final String TYPE_KEY = "type";
	private static final String TRUSTSTORE_KEY = "truststore";
	@Override
	public String getType() {
		return "truststore";
	}
	
	@Override
	String fileNameFromKey(String key){
		String ksAlias = keystoreAliasFromKey(key);
		// Uses the default locale, so the file name depends on the server's locale for non-ASCII
		// or locale-sensitive letters.
		return ksAlias.toLowerCase(Locale.getDefault()) + "_ts_config.xml";
	}

	@Override
	void applyPropertyChange(Document cfgDoc, String propKey, String propValue) throws DynamicVariablesException {
		// Keys are expected as alias.setting; the second token chooses the setting, and a key
		// without a dot fails on tokens[1].
		String[] tokens = propKey.split("\\.");
		if (KS_LOCATION_KEY.equals(tokens[1])) {
			cfgDoc = changeTruststoreAttribute(cfgDoc, propKey, "location", propValue);
		} else if (KS_PASSWORD_KEY.equals(tokens[1])) {
			// The password is not written to the XML; the existing handle is updated in the
			// password manager and the alias marked changed.
			String passwordHandle = getTruststoreAttribute(cfgDoc, propKey, "handle");
			try {
				dynamicVariablesEncryptor.updatePasswordInPassMan(passwordHandle, propValue);
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			} catch (Exception e) {
				throw new DynamicVariablesException(e);
			}
		} else if (PROVIDER_NAME_KEY.equals(tokens[1])) {
			cfgDoc = changeTruststoreAttribute(cfgDoc, propKey, "storeProviderName", propValue);
		} else if (TYPE_KEY.equals(tokens[1])) {
			cfgDoc = changeTruststoreAttribute(cfgDoc, propKey, "type", propValue);
		} else if (HSM_KEY.equals(tokens[1])) {
			Values values = ksConfigs.get(keystoreAliasFromKey(propKey)).values;
			// isHsm and keyStoreProviderClass are only overwritten when already present, never
			// added; overwriting them marks the config changed.
			if (values.contains(HSM_KEY)){
				values.put(HSM_KEY, propValue);
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			}
		} else if (KEYSTORE_CLASS_KEY.equals(tokens[1])) {
			Values values = ksConfigs.get(keystoreAliasFromKey(propKey)).values;
			if (values.contains(KEYSTORE_CLASS_KEY)){
				values.put(KEYSTORE_CLASS_KEY, propValue);
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			}
		} else {
			DynamicVariablesLogger.logError(10, new Object[]{tokens[1], getType(), propKey});
		}
		// The document is stored back for every key, including unknown ones, so ksConfigs always
		// holds the latest document.
		String ksAlias = keystoreAliasFromKey(propKey);
		KeystoreAliasConfig ksCfg = ksConfigs.get(ksAlias);
		ksCfg.nestedXML = cfgDoc;
		ksConfigs.put(ksAlias, ksCfg);
	}
	
	@Override
	protected IData getXMLDataTemplate() throws DynamicVariablesException {
		return getXMLDataTemplate("TrustStore_Template.xml");
	}
	
	/**
	 * Updates the truststore
	 * @param cfgDoc Nested XML
	 * @param propKey Property key
	 * @param attributeName XML attribute name
	 * @param value XML attribute value
	 * @return XML with updated attribute value
	 * @throws DynamicVariablesException
	 */
	Document changeTruststoreAttribute(Document cfgDoc, String propKey, String attributeName, String value) throws DynamicVariablesException{
		Element ks = getTruststoreElement(cfgDoc, propKey);
		DynamicVariable variable = processVariable(value);
		String newValue = variable.getValue();
		String oldValue = ks.getAttribute(attributeName);
		// Only a real change marks the config changed and is logged; masked keys log asterisks
		// instead of the values.
		if (!newValue.equals(oldValue)){
			ks.setAttribute(attributeName, newValue);
			KeystoreAliasConfig ksCfg = ksConfigs.get(keystoreAliasFromKey(propKey));
			ksCfg.changed = true;
			if (DynamicVariablesHelper.isKeyMasked(propKey))
				DynamicVariablesLogger.log(7, 3, new Object[]{ksCfg.cfgFile.getAbsolutePath(), "******", "******", propKey});
			else
				DynamicVariablesLogger.log(7, 3, new Object[]{ksCfg.cfgFile.getAbsolutePath(), oldValue, newValue, propKey});
		}
		return cfgDoc;
	}
	
	/**
	 * Finds value of the given attribute.
	 * @param cfgDoc Truststore XML
	 * @param propKey Property key
	 * @param attributeName XML attribute name
	 * @return XML attribute value
	 * @throws DynamicVariablesException in case the truststore element is missing.
	 */
	String getTruststoreAttribute(Document cfgDoc, String propKey, String attributeName) throws DynamicVariablesException{
		Element ks = getTruststoreElement(cfgDoc, propKey);
		return ks.getAttribute(attributeName);
	}
	
	/**
	 * Finds a truststore element.
	 * @param cfgDoc truststore configuration
	 * @param propKey property key
	 * @return the truststore element
	 * @throws DynamicVariablesException in case the truststore element is missing.
	 */
	Element getTruststoreElement(Document cfgDoc, String propKey) throws DynamicVariablesException{
		Element root = cfgDoc.getDocumentElement();
		// Only the first truststore element is used; if there is none, the whole update fails with
		// a message naming the file.
		Element ks = DOMUtil.getFirstElementByTagName(root, TRUSTSTORE_KEY);
		if (ks == null)
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(6, new Object[]{fileNameFromKey(propKey), TRUSTSTORE_KEY}));
		return ks;
	}
}
