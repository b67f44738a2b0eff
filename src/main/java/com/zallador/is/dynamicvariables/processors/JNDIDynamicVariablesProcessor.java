/*
 * Turns JNDI dynamic variables, grouped by alias, into JNDI alias property files under the
 * server's jndi config directory, and reads those files back into template variables. process
 * creates any missing alias file from JNDI_Template.properties, renames friendly keys to their
 * stored property names, moves the credentials into the password manager, and hands the result to
 * the inherited processProperties. getTemplateProperties works in the other direction and exposes
 * only each alias's initial context factory.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jndi.JNDIConfigurationIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JNDIDynamicVariablesProcessor extends PropertiesDynamicVariablesProcessor {

  private static final String JNDI_DIRECTORY = "jndi/";
  private static final String JNDI_PREFIX = "jndi_";
  private static final String JNDI_FILE_SUFFIX = ".properties";
  private static final String JNDI_CONFIG_DIRECTORY = "jndi";
  private static final String DEFAULT_JNDI_PROVIDER_FILE = "jndi_DEFAULT_IS_JNDI_PROVIDER.properties";
  private static final String INITIAL_CONTEXT_FACTORY_INTERNAL = "java.naming.factory.initial";
  private static final String INITIAL_CONTEXT_FACTORY_PROP = "initialContextFactory";

  // Mapping between configType and property name in JNDI property file
  private static final Map<String, String> jndiStoredProperties = new HashMap<>();

  static {
    // Just create a mapping between these dynamic variable properties and internal ones.
    jndiStoredProperties.put("providerURL", "java.naming.provider.url");
    jndiStoredProperties.put("providerURLFailoverList",
        "is.jndiAlias.java.naming.provider.url.failoverList");
    jndiStoredProperties.put("securityPrincipal", "java.naming.security.principal");
    jndiStoredProperties.put("securityCredentials", "java.naming.security.credentialHandle");
    jndiStoredProperties.put(INITIAL_CONTEXT_FACTORY_PROP, INITIAL_CONTEXT_FACTORY_INTERNAL);
  }

  @Override
  public String getType() {
    return "jndi";
  }

  /**
   * Builds a new Properties for one alias, renaming mapped keys and copying the others unchanged.
   * For securityCredentials the value is saved in the password manager under the handle
   * jndi_<alias>_credsHandle (alias Prov1 gives jndi_Prov1_credsHandle), and only that handle is
   * written, under java.naming.security.credentialHandle. A password-manager failure is rethrown
   * as DynamicVariablesException.
   */
  private Properties transformToPersistedProperties(Properties props, String alias)
      throws DynamicVariablesException {

    Properties newProperties = new Properties();

    Set<String> keys = props.stringPropertyNames();

    for (String key : keys) {

      String newKey = key;
      String value = props.getProperty(key);

      if ("securityCredentials".equals(key)) {
        newKey = jndiStoredProperties.get(key);
        String handleKey = JNDI_PREFIX + alias + "_credsHandle";
        try {
          dynamicVariablesEncryptor.updatePasswordInPassMan(handleKey, value);
          value = handleKey;
        } catch (Exception e) {
          throw new DynamicVariablesException(e);
        }

      }
      // Just change internal property key. Values are the same.
      else if (jndiStoredProperties.containsKey(key)) {
        newKey = jndiStoredProperties.get(key);
      }

      newProperties.put(newKey, value);
    }

    return newProperties;
  }

  @Override
  public void process(Properties p) throws DynamicVariablesException {
    // All variables are like jndi.[configName].[key]
    Map<String, Properties> jndiProperties = DynamicVariablesHelper.groupProperties(p);

    // Create the jndi config directory if missing
    checkAndCreateFolder(Server.getConfDir(), JNDI_CONFIG_DIRECTORY);

    Set<String> jndiAliases = jndiProperties.keySet();

    // Process jndi dynamic variables for each jndi configuration
    for (String alias : jndiAliases) {
      try {
        File f = JNDIConfigurationIO.getJNDIAliasFile(alias);

        // If config does not exist, create it from template
        if (!f.exists()) {
          Properties prop = getPropertiesTemplate("JNDI_Template.properties");
          save(prop, f);
        }

        // Dynamic variables of this alias
        Properties jndiAliasProperties = jndiProperties.get(alias);

        // Map keys to their stored names and replace the credentials with a password handle
        super.processProperties(f, transformToPersistedProperties(jndiAliasProperties, alias));
      } catch (Exception e) {
        // A failure for one alias is wrapped and rethrown, which ends the loop, so later aliases
        // are not processed.
        throw new DynamicVariablesException(e);
      }
    }
  }

  @Override
  public Properties getTemplateProperties() {
    // Lists every .properties file in the jndi directory except the default IS provider file; a
    // missing or empty directory yields an empty result.
    Properties templateProperties = new Properties();
    File jndiDir = new File(Server.getConfDir(), JNDI_DIRECTORY);
    File[] configFiles = jndiDir.listFiles((file, fileName) -> fileName.endsWith(".properties")
        && !DEFAULT_JNDI_PROVIDER_FILE.equals(fileName));

    if (configFiles == null || configFiles.length <= 0) {
      return templateProperties;
    }

    Arrays.stream(configFiles).forEach(configFile -> {

      Properties properties = new Properties();

      try (FileInputStream configStream = new FileInputStream(configFile)) {
        properties.load(configStream);

        String initialContextFactory = properties.getProperty(INITIAL_CONTEXT_FACTORY_INTERNAL);
        if (initialContextFactory != null) {
          // Assumes names of the form jndi_<alias>.properties: jndi_MyProvider.properties has its
          // 5-character prefix and 11-character suffix cut off, giving MyProvider and the key
          // jndi.MyProvider.initialContextFactory. Files without java.naming.factory.initial are
          // skipped.
          String alias = configFile.getName().substring(JNDI_PREFIX.length(),
              configFile.getName().length() - JNDI_FILE_SUFFIX.length());
          templateProperties.put(getType() + "." + alias + "." + INITIAL_CONTEXT_FACTORY_PROP,
              initialContextFactory);
        }
      } catch (IOException e) {
        // A file that cannot be read is logged and skipped, and the remaining files are still
        // processed.
        DynamicVariablesLogger.logError(9999, e);
      }
    });

    return templateProperties;

  }
}
