/*
 * Serves as the base for processors that edit per-keystore XML config files under the security
 * keystore directory. process maps each key to a file through the subclass's fileNameFromKey,
 * creates a missing file from the subclass's XML template, and parses each keystore alias's file
 * once into ksConfigs. The subclass's applyPropertyChange then edits the nested
 * securityConfigParams DOM. After every key is applied, saveConfigs writes back only the entries
 * whose changed flag is set, so each alias's file is written at most once per call.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.migrate.util.DOMUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;

public abstract class KeystoreAliasBaseProcessor extends AbstractDynamicVariablesProcessor {
  private static final String SECURITY_PARAMS_CONFIG_KEY = "securityConfigParams";
  /**
   * Caches parsed configs by keystore alias, which is the key text before the first dot;
   * subclasses read and mark entries here.
   */
  HashMap<String, KeystoreAliasConfig> ksConfigs = new HashMap<>();

  @Override
  public void process(Properties props) throws DynamicVariablesException {
    checkAndCreateFolder(Server.getResources().getSecurityDir(), "keystore");
    Set<String> keys = props.stringPropertyNames();
    for (String key : keys) {
      File file = getConfigFile(key);
      if (!file.exists()) {
        processTemplateFile(file, keystoreAliasFromKey(key));
      }

      checkIfFileExists(file);
      Document cfg = getKeystoreConfiguration(key, file);

      // The raw value goes through replaceDynamicVariable before the subclass sees it.
      applyPropertyChange(cfg, key,
          DynamicVariablesHelper.replaceDynamicVariable(props.getProperty(key)));
    }
    saveConfigs();
  }

  abstract String fileNameFromKey(String key);

  abstract void applyPropertyChange(Document cfgDoc, String propKey, String propValue)
      throws DynamicVariablesException;

  private File getConfigFile(String key) {
    String fName = fileNameFromKey(key);
    File dir = new File(Server.getResources().getSecurityDir(), "keystore");
    return new File(dir, fName);
  }

  private Document getKeystoreConfiguration(String key, File file) throws DynamicVariablesException {
    String ksAlias = keystoreAliasFromKey(key);
    if (!ksConfigs.containsKey(ksAlias)) {
      KeystoreAliasConfig ksCfg = parseKeystoreConfig(file);
      ksConfigs.put(ksAlias, ksCfg);
    }

    // Later keys for the same alias reuse the cached document, so all of their edits land on one
    // DOM.
    return ksConfigs.get(ksAlias).nestedXML;
  }

  KeystoreAliasConfig parseKeystoreConfig(File file) throws DynamicVariablesException {
    XMLCoder coder = new XMLCoder();
    try {
      Values values = coder.readFromFile(file);
      // securityConfigParams holds a whole XML document as a string; a file without it is rejected
      // with message 9.
      String nestedCfg = values.getString(SECURITY_PARAMS_CONFIG_KEY);
      if (nestedCfg == null) {
        throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(
            9, new Object[] { SECURITY_PARAMS_CONFIG_KEY, file.getName() }));
      }
      Document doc = getXmlDOM(nestedCfg);
      return new KeystoreAliasConfig(file, values, doc);
    } catch (IOException e) {
      throw new DynamicVariablesException(e);
    }
  }

  Document getXmlDOM(String xml) throws DynamicVariablesException {
    InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    try {
      return DOMUtil.getDocumentFromStream(stream);
    } catch (Exception e) {
      throw new DynamicVariablesException(e);
    }
  }

  abstract protected IData getXMLDataTemplate() throws DynamicVariablesException;

  /**
   * Fills the alias into the template's securityConfigParams XML and saves the result to the file;
   * if the template lacks that key, nothing is written.
   */
  void processTemplateFile(File file, String alias) throws DynamicVariablesException {
    IData ksTemplate = getXMLDataTemplate();
    IDataCursor cursor = ksTemplate.getCursor();
    if (cursor.first(SECURITY_PARAMS_CONFIG_KEY)) {
      String xml = (String) cursor.getValue();
      String newxml = DynamicVariablesHelper.substituteSingleString(xml, "alias", alias);
      cursor.setValue(newxml);

      DynamicVariablesHelper.saveXMLFile(ksTemplate, file);
      cursor.destroy();
    }
  }

  void saveConfigs() throws DynamicVariablesException {
    XMLCoder coder = new XMLCoder();
    Set<String> ksAliases = ksConfigs.keySet();
    try {
      for (String ksAlias : ksAliases) {
        KeystoreAliasConfig ksCfg = ksConfigs.get(ksAlias);
        if (ksCfg.changed) {
          // The edited DOM is serialized back into securityConfigParams, and the whole Values set
          // is rewritten, keeping the other top-level entries read from the file.
          String nestedXMLStr = DOMUtil.docToString(ksCfg.nestedXML);
          ksCfg.values.put(SECURITY_PARAMS_CONFIG_KEY, nestedXMLStr);
          coder.writeToFile(ksCfg.cfgFile, ksCfg.values);
        }
      }
    } catch (Exception e) {
      throw new DynamicVariablesException(e);
    }

  }


  /**
   * Requires at least one dot in the key: MyKs.ksLocation gives MyKs.
   */
  String keystoreAliasFromKey(String key) {
    int idx = key.indexOf('.');
    return key.substring(0, idx);
  }

  protected static class KeystoreAliasConfig {
    File cfgFile;
    Values values;
    Document nestedXML;
    /**
     * Subclasses set this when a change needs saving; saveConfigs skips entries left false.
     */
    boolean changed;

    KeystoreAliasConfig(File cfgFile, Values values, Document nestedXML) {
      this.cfgFile = cfgFile;
      this.values = values;
      this.nestedXML = nestedXML;
      this.changed = false;
    }
  }


}
