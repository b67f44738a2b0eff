/*
 * Applies keystore property changes to per-keystore configs in ksConfigs, each holding a nested
 * XML document and an outer IData of values. The second dot-separated token of a property key
 * picks the setting. Location, store provider name and type become attributes of the document's
 * keystore element. Keystore and key-alias passwords go to the password store under a handle taken
 * from, or added to, that document. isHsm and keyStoreProviderClass go into the outer values, and
 * any effective edit sets the config's changed flag.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariable;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.migrate.util.DOMUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeystoreAliasDynamicVariablesProcessor extends KeystoreAliasBaseProcessor {

  private static final String HANDLE_KEY = "handle";

  private static final String KEYSTORE_KEY = "keystore";

  private static final String KS_LOCATION_KEY = "ksLocation";

  private static final String KS_PASSWORD_KEY = "ksPassword";

  private static final String KEY_ALIAS_KEY = "keyAlias";

  private static final String KEY_ALIAS_TOKEN = ".keyAlias.";
  
  
  @Override
  public String getType() {
    return "keystore";
  }

  @Override
  void applyPropertyChange(Document cfgDoc, String propKey, String propValue)
      throws DynamicVariablesException {
    // Keys need at least two dot-separated tokens; myKs.ksLocation gives tokens[1] = ksLocation.
    String[] tokens = propKey.split("\\.");
    if (KS_LOCATION_KEY.equals(tokens[1])) {
      cfgDoc = changeKeystoreAttribute(cfgDoc, propKey, "location", propValue);
    }
    else if (KS_PASSWORD_KEY.equals(tokens[1])) {
      // The keystore password itself is not kept in the document: the keystore element's handle
      // attribute names the password-store entry that is overwritten, and the changed flag is set
      // even though the document is untouched.
      String passwordHandle = getKeystoreAttribute(cfgDoc, propKey, HANDLE_KEY);
      try {
        dynamicVariablesEncryptor.updatePasswordInPassMan(passwordHandle, propValue);
        ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
      } catch (Exception e) {
        throw new DynamicVariablesException(e);
      }
    }
    else if (KEY_ALIAS_KEY.equals(tokens[1])) {
      // Keys here take the form alias.keyAlias.name.keyAliasPassword; the document is edited in
      // place, so the returned value is not needed.
      changeKeyAliasPassword(cfgDoc, propKey, propValue);
    }
    else if ("storeProviderName".equals(tokens[1])) {
      cfgDoc = changeKeystoreAttribute(cfgDoc, propKey, "storeProviderName", propValue);
    }
    else if ("type".equals(tokens[1])) {
      cfgDoc = changeKeystoreAttribute(cfgDoc, propKey, "type", propValue);
    }
		else if ("isHsm".equals(tokens[1])) {
			// These two settings live in the outer values, not the nested XML. They are set only
			// if the key already exists, and setting them marks the config changed.
			IData values = ksConfigs.get(keystoreAliasFromKey(propKey)).values.getIData();
			IDataCursor cursor = values.getCursor();
			if (cursor.first("isHsm")) {
				cursor.setValue(propValue);
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			}
			cursor.destroy();
		}
		else if ("keyStoreProviderClass".equals(tokens[1])) {
			IData values = ksConfigs.get(keystoreAliasFromKey(propKey)).values.getIData();
			IDataCursor cursor = values.getCursor();
			if (cursor.first("keyStoreProviderClass")) {
				cursor.setValue(propValue);
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			}
			cursor.destroy();
		}
    else {
      // Unrecognised settings are only logged, and the document is still stored back below.
      DynamicVariablesLogger.logError(10,
          new Object[] { tokens[1], getType(), propKey });
    }
    String ksAlias = keystoreAliasFromKey(propKey);
    KeystoreAliasConfig ksCfg = ksConfigs.get(ksAlias);
    // Puts the document back on the keystore's config under the same alias, replacing the existing
    // entry.
    ksCfg.nestedXML = cfgDoc;
    ksConfigs.put(ksAlias, ksCfg);

  }

  @Override
  protected IData getXMLDataTemplate() throws DynamicVariablesException {
    return getXMLDataTemplate("KeyStore_Template.xml");
  }

  String getKeystoreAttribute(Document cfgDoc, String propKey, String attributeName)
      throws DynamicVariablesException {
    Element ks = getKeystoreElement(cfgDoc, propKey);
    return ks.getAttribute(attributeName);

  }

  /**
   * Resolves the value through processVariable, then writes it only if it differs from the current
   * attribute, so a repeated run with equal values neither marks a change nor logs. For example,
   * location old.jks with new value new.jks sets the attribute, marks the config changed and logs
   * both values, or asterisks for both when the key is masked.
   */
  Document changeKeystoreAttribute(Document cfgDoc, String propKey, String attributeName,
      String value) throws DynamicVariablesException {
    Element ks = getKeystoreElement(cfgDoc, propKey);
    DynamicVariable variable = processVariable(value);
    String newValue = variable.getValue();
    String oldValue = ks.getAttribute(attributeName);
    if (!newValue.equals(oldValue)) {
      ks.setAttribute(attributeName, newValue);
      KeystoreAliasConfig ksCfg = ksConfigs.get(keystoreAliasFromKey(propKey));
      ksCfg.changed = true;
      if (DynamicVariablesHelper.isKeyMasked(propKey)) {
          DynamicVariablesLogger.log(7, 3, new Object[]{ksCfg.cfgFile.getAbsolutePath(), "******", "******", propKey});
      }
      else {
          DynamicVariablesLogger.log(7, 3, new Object[]{ksCfg.cfgFile.getAbsolutePath(), oldValue, newValue, propKey});
      }
    }

    return cfgDoc;
  }

  /**
   * Looks under aliasHandles for the handle element whose alias attribute matches the key's alias,
   * appending one if absent, then writes the password under its value attribute. For
   * myKs.keyAlias.signer.keyAliasPassword a new element gets alias signer and value
   * wm.security.keystore.myKs.signer.
   */
  Document changeKeyAliasPassword(Document cfgDoc, String propKey, String newPassword) throws DynamicVariablesException {
    Element ks = getKeystoreElement(cfgDoc, propKey);
    Element aliasHandles = DOMUtil.getFirstElementByTagName(ks, "aliasHandles");
    if (aliasHandles == null) {
      throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(
          6, new Object[] { fileNameFromKey(propKey), "aliasHandles" }));
    }
    String keyAlias = keyAliasFromKey(propKey);
    Element keyAliasEl =
        DOMUtil.getFirstElementByTagNameAndAttrValue(aliasHandles, "handle", "alias", keyAlias);
    if (keyAliasEl == null) {
      String[] tokens = propKey.split("\\.");
      keyAliasEl = DOMUtil.appendNewChild(aliasHandles, "handle",
          new String[][] { { "alias", keyAlias }, { "value", "wm.security.keystore." + tokens[0] + "." + keyAlias } },
          "");
    }
    String passwordHandle = keyAliasEl.getAttribute("value");
    try {
      dynamicVariablesEncryptor.updatePasswordInPassMan(passwordHandle, newPassword);
      ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
    } catch (Exception e) {
      throw new DynamicVariablesException(e);
    }

    return cfgDoc;
  }

  /**
   * Returns the first keystore element below the root, or throws message 6 naming the config file
   * and the missing tag.
   */
  Element getKeystoreElement(Document cfgDoc, String propKey) throws DynamicVariablesException {
    Element root = cfgDoc.getDocumentElement();
    Element ks = DOMUtil.getFirstElementByTagName(root, KEYSTORE_KEY);
    if (ks == null) {
      throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(
          6, new Object[] { fileNameFromKey(propKey), KEYSTORE_KEY }));
    }
    return ks;
  }

  String keyAliasFromKey(String key) {
    // Takes the text between .keyAlias. and .keyAliasPassword: for
    // myKs.keyAlias.signer.keyAliasPassword, start is 4 + 10 = 14 and end is 20, giving signer.
    int start = key.indexOf(KEY_ALIAS_TOKEN) + KEY_ALIAS_TOKEN.length();
    int end = key.indexOf(".keyAliasPassword");
    return key.substring(start, end);
  }

  @Override
  String fileNameFromKey(String key) {
    String ksAlias = keystoreAliasFromKey(key);
    // Lower-cases with the default locale, so alias myKs maps to myks_ks_config.xml.
    return ksAlias.toLowerCase(Locale.getDefault()) + "_ks_config.xml";
  }

}
