/*
 * Writes kerberos.cnf in the server config directory from the kerberos dynamic variables. The four
 * known KerberosConfig.* keys are first renamed to the java.security.krb5.* and
 * javax.security.auth.useSubjectCredsOnly property names, and the result is handed to the
 * inherited processProperties.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class KerberosSettingsDynamicVariablesProcessor extends PropertiesDynamicVariablesProcessor {

  private static Map<String, String> kerberosProperties = new HashMap<>();

  static {
    kerberosProperties.put("KerberosConfig.kerberosRealm", "java.security.krb5.realm");
    kerberosProperties.put("KerberosConfig.kerberosKDC", "java.security.krb5.kdc");
    kerberosProperties.put("KerberosConfig.kerberosConfig", "java.security.krb5.conf");
    kerberosProperties.put("KerberosConfig.useSubjectCreds", "javax.security.auth.useSubjectCredsOnly");
  }

  @Override
  public String getType() {
    return "kerberos";
  }

  /**
   * Keys not in kerberosProperties keep their own names, and values are copied unchanged, so
   * KerberosConfig.kerberosRealm=EXAMPLE becomes java.security.krb5.realm=EXAMPLE.
   */
  private Properties transformToPersistedProperties(Properties props) {

    Properties newProperties = new Properties();

    Set<String> keys = props.stringPropertyNames();

    for (String key : keys) {

      String newKey = key;
      String value = props.getProperty(key);

      if (kerberosProperties.containsKey(key)) {
        newKey = kerberosProperties.get(key);
      }

      newProperties.put(newKey, value);
    }

    return newProperties;
  }

  @Override
  public void process(Properties p) throws DynamicVariablesException {
    File f = Server.getResources().getConfigDir();
    File kerberosCnfFile = new File(f, "kerberos.cnf");
    // The file goes through checkAndRecreateFile before any property is merged into it.
    checkAndRecreateFile(kerberosCnfFile);
    // Every input property goes to this single file, with no grouping by alias.
    super.processProperties(kerberosCnfFile, transformToPersistedProperties(p));
  }


}
