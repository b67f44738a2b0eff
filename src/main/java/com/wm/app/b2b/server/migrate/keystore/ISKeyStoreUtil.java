/*
 * Builds Java key stores and trust stores from key and certificate files during migration, and
 * registers them as named aliases with the server's key store manager. The low-level methods
 * create or extend a KeyStore file directly. The alias methods instead pack their arguments into a
 * Values map and hand it to _createAndEditStore or _deleteStore, then read back a "result" string
 * that is "false" when the manager threw a ServerException. The createTruststore, createKeystore,
 * createTruststoreAlias and createKeystoreAlias helpers resolve paths against a home directory,
 * derive names with extractKeystoreName and normalize, and skip work when the store file or alias
 * config file already exists. These helpers record outcomes through MigrationUtil and return
 * arrays whose last element is "true" only when something new was created.
 */
package com.wm.app.b2b.server.migrate.keystore;

import com.talrero.sc.security.keystoreaccessor.api.config.KeyStoreConfig;
import com.talrero.sc.security.keystoreaccessor.api.config.SecurityConfigParams;
import com.talrero.sc.security.keystoreaccessor.api.config.XmlParamsConverter;
import com.talrero.sc.xml.DocHelper;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.security.Util;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

public class ISKeyStoreUtil {
    
    /**
     * Store and key password used by every store and alias built by the createKeystore,
     * createTruststore, createKeystoreAlias and createTruststoreAlias helpers. The array is public
     * and shared, so writing into it changes the password for all later calls.
     */
    public static char[] DEFAULT_PASSWORD = new char[] {'m','a','n','a','g','e'}; 
    public static String DEFAULT_KEYSTORE_TYPE = "JKS";
    /**
     * Resolved once in the static block below from the JVM's implementation of the default type.
     * It stays null if that lookup fails, and null is then what the alias helpers pass on as the
     * provider.
     */
    public static String DEFAULT_KEYSTORE_PROVIDER = null;
    static {
    	try {
            DEFAULT_KEYSTORE_PROVIDER = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE).getProvider().getName();
    	} catch (KeyStoreException kse) {
    		kse.printStackTrace();
    		MigrationUtil.recordError("defaultKeystoreCreationFailed", new Object[] {DEFAULT_KEYSTORE_TYPE, kse.getLocalizedMessage()});
    	}
    }

	 /**
	  * Picks the KeyStore implementation by three cases: type and provider both non-blank use that
	  * provider, a non-blank type alone uses the default provider, and a blank type falls back to
	  * the default type and ignores any provider. The output file is opened before that lookup, so
	  * an existing file at that path is already truncated if the lookup or store then fails.
	  */
	 public static void createEmptyKeyStore(String keyStoreFileName, String keyStoreType, String keyStoreProvider, char[] keyStorePassword) throws Exception {
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(keyStoreFileName);
            KeyStore ks = null;
            if (keyStoreType != null && keyStoreType.trim().length() > 0 && keyStoreProvider != null && keyStoreProvider.trim().length() > 0) {
            	ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
            } else if (keyStoreType != null && keyStoreType.trim().length() > 0) {
            	ks = KeyStore.getInstance(keyStoreType);
            } else {
            	ks = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
            }
            // A null stream makes load initialise an empty store, which is then written out with
            // no entries.
            ks.load(null, keyStorePassword);
            ks.store(fs, keyStorePassword);
        } catch (Exception e) {
            throw e;
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch(Exception e) {
                   Server.logError(e);
          }
            }
        }
    }
           
    /**
     * Writes a new store holding a single key entry under privateKeyAlias, with the same type and
     * provider selection as createEmptyKeyStore. The key and chain are loaded into the in-memory
     * store before the file is opened, so a failure reading them leaves any existing file at that
     * path untouched.
     */
    public static void createKeyStore(String keyStoreFileName, String keyStoreType, String keyStoreProvider, char[] keyStorePassword, String privateKeyFileName, String[] certChainFileNames, String privateKeyAlias, char[] privateKeyPassword) throws Exception {
        FileOutputStream fs = null;
        try {
            KeyStore ks = null;
            if (keyStoreType != null && keyStoreType.trim().length() > 0 && keyStoreProvider != null && keyStoreProvider.trim().length() > 0) {
            	ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
            } else if (keyStoreType != null && keyStoreType.trim().length() > 0) {
            	ks = KeyStore.getInstance(keyStoreType);
            } else {
            	ks = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
            }
            ks.load(null, keyStorePassword);
            PrivateKey key = Util.loadRSAPrivateKey(privateKeyFileName);
            X509Certificate[] certChain = Util.loadX509Chain(certChainFileNames);
            // The key password may differ from the store password; readers of this entry need
            // privateKeyPassword, not keyStorePassword.
            ks.setKeyEntry(privateKeyAlias, key, privateKeyPassword, certChain);

            fs = new FileOutputStream(keyStoreFileName); 
            ks.store(fs, keyStorePassword);
        } catch (Exception e) {
            throw e;
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch(Exception e) {
                   e.printStackTrace(); 
				}
            }
        }
    }
    
    /**
     * Builds a store of trusted certificates from a map of alias to certificate file path, such as
     * the one returned by getCertificates. Only the first certificate read from each file is
     * stored. A file that fails to load is skipped with a warning rather than aborting the run, so
     * the file is still written, possibly with no entries at all.
     */
    public static void createTrustStore(File keyStoreFile, String keyStoreType, String keyStoreProvider, char[] keyStorePassword, Map<String, String> certificates) throws Exception {
        FileOutputStream fs = null;
        try {
            KeyStore ks = null;
            if (keyStoreType != null && keyStoreType.trim().length() > 0 && keyStoreProvider != null && keyStoreProvider.trim().length() > 0) {
            	ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
            } else if (keyStoreType != null && keyStoreType.trim().length() > 0) {
            	ks = KeyStore.getInstance(keyStoreType);
            } else {
            	ks = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
            }
            ks.load(null, keyStorePassword);
            Set entries = certificates.entrySet();
			Iterator iter = entries.iterator();
			while(iter.hasNext()) {
	        Map.Entry<String, String> entry = (Map.Entry<String, String>)iter.next();
				String certificateAlias = entry.getKey();
				String certificateFileName = entry.getValue();
				try {
    				X509Certificate[] certChain = Util.loadCertificateFromFile(certificateFileName);
    				ks.setCertificateEntry(certificateAlias,certChain[0]);
				} catch(Throwable t){
					//skipping certificate if we hit exception here
					MigrationUtil.recordWarning("InvalidCertificateFile", new Object[]{certificateFileName, t.getLocalizedMessage()});
				}
			}
            // The output file is opened only after every certificate has been processed, so a
            // failure in the type lookup leaves an existing file unchanged.
            fs = new FileOutputStream(keyStoreFile);
            ks.store(fs, keyStorePassword);
        } catch (Exception e) {
            throw e;
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch(Exception e) {
                   e.printStackTrace(); 
				}
            }
        }
    }
	
    /**
     * Loads an existing store, adds one key entry and writes it back to the same path. Standard
     * KeyStore behaviour replaces any entry already held under privateKeyAlias. The store must
     * already exist and open with keyStorePassword, for example one made by createEmptyKeyStore.
     */
    public static void addPrivateKey(String keyStoreFileName, String keyStoreType, String keyStoreProvider, char[] keyStorePassword, String privateKeyFileName, String[] certChainFileNames, String privateKeyAlias, char[] privateKeyPassword) throws Exception {
        FileOutputStream fs = null;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(keyStoreFileName);
            KeyStore ks = null;
            if (keyStoreType != null && keyStoreType.trim().length() > 0 && keyStoreProvider != null && keyStoreProvider.trim().length() > 0) {
            	ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
            } else if (keyStoreType != null && keyStoreType.trim().length() > 0) {
            	ks = KeyStore.getInstance(keyStoreType);
            } else {
            	ks = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
            }
            ks.load(fi, keyStorePassword);
            // The input is closed before the same file is reopened for output, because opening the
            // output stream truncates the file.
            fi.close();
            
            PrivateKey key = Util.loadRSAPrivateKey(privateKeyFileName);
            X509Certificate[] certChain = Util.loadX509Chain(certChainFileNames);
            ks.setKeyEntry(privateKeyAlias, key, privateKeyPassword, certChain);

            fs = new FileOutputStream(keyStoreFileName);
            ks.store(fs, keyStorePassword);
            fs.close();
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Loads an existing store, adds one trusted certificate, the first one read from the file, and
     * writes the store back in place. Under standard KeyStore rules this throws if
     * certificateAlias already names a key entry rather than a certificate entry.
     */
    public static void addCertificate(String keyStoreFileName, String keyStoreType, String keyStoreProvider, char[] keyStorePassword, String certificateFileName, String certificateAlias) throws Exception {
        FileOutputStream fs = null;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(keyStoreFileName);
            KeyStore ks = null;
            if (keyStoreType != null && keyStoreType.trim().length() > 0 && keyStoreProvider != null && keyStoreProvider.trim().length() > 0) {
            	ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
            } else if (keyStoreType != null && keyStoreType.trim().length() > 0) {
            	ks = KeyStore.getInstance(keyStoreType);
            } else {
            	ks = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
            }
            ks.load(fi, keyStorePassword);
            fi.close();
            
            X509Certificate[] certChain = Util.loadCertificateFromFile(certificateFileName);
            ks.setCertificateEntry(certificateAlias,certChain[0]);
            
            fs = new FileOutputStream(keyStoreFileName);
            ks.store(fs, keyStorePassword);
            fs.close();
         } catch (Exception e) {
            throw e;
        }
    }

	/**
	 * Asks the manager to delete the key store alias. Returns false only when the manager reported
	 * a ServerException; the error message that _deleteStore records is not passed back to the
	 * caller.
	 */
	public static boolean deleteKeyStoreAlias(String keyStoreAlias) {
		Values in = new Values();
		IDataCursor cur = in.getCursor();

		cur.insertAfter("type", "key");
		cur.insertAfter("keyStoreName", keyStoreAlias);
		cur.destroy();
		_deleteStore(in);
		
		cur = in.getCursor();
		cur.first("result");
		String result = (String) cur.getValue();
		return Boolean.parseBoolean(result);
	}

	/**
	 * Same as deleteKeyStoreAlias, but the "trust" type sends the request to the trust store
	 * branch of _deleteStore.
	 */
	public static boolean deleteTrustStoreAlias(String trustStoreAlias) {
		Values in = new Values();
		IDataCursor cur = in.getCursor();

		cur.insertAfter("type", "trust");
		cur.insertAfter("keyStoreName", trustStoreAlias);
		cur.destroy();
		_deleteStore(in);
		
		cur = in.getCursor();
		cur.first("result");
		String result = (String) cur.getValue();
		return Boolean.parseBoolean(result);
	}

	/**
	 * Reads "keyStoreName" and "type" from the map and writes "result" and "message" back into
	 * that same map, which is how the public callers get their answer. Any type other than
	 * "trust", including a missing one, is treated as a key store. Only ServerException is turned
	 * into a false result; other exceptions propagate to the caller.
	 */
	private static void _deleteStore(Values in) {
		String ksName = IDataUtil.getString(in.getIData().getCursor(), "keyStoreName");
		String storeType = IDataUtil.getString(in.getIData().getCursor(), "type");
		boolean isKeystore = true;
		if (storeType != null && storeType.equals("trust")) {
			isKeystore = false;
   }
		boolean result = true;
		String message = "";
		try {
			if (isKeystore) {
				ISKeyStoreManager.getInstance().deleteKeyStore(ksName);
			} else {
				ISKeyStoreManager.getInstance().deleteTrustStore(ksName);
			}
		} catch (ServerException e) {
			message = e.getMessage();
			result = false;
		}
		in.put("result", String.valueOf(result));
		in.put("message", message);
	}

	/**
	 * Registers a key store alias that holds a single key alias. The one-token bitarray "1" marks
	 * that key's password as changed, and configuredAliases is empty, so _createAndEditStore keeps
	 * the key only when keyPassword is non-blank and otherwise drops it.
	 */
	public static boolean createKeyStoreAlias(
			String ksAliasName,
			String ksDesc,
			String ksType,
			String ksProvider,
			String keyStoreLocation,
			String ksPassword,
			String keyAlias,
			String keyPassword,
			String isHsm) throws Exception {
		
		Values in = new Values();
		IDataCursor cur = in.getCursor();
		cur.insertAfter("mode", "add"); 
		cur.insertAfter("type", "key");
		cur.insertAfter("keyStoreName", ksAliasName);
		cur.insertAfter("keyStoreDescription", ksDesc);
		cur.insertAfter("keyStoreType", ksType);
		cur.insertAfter("keyStoreProvider", ksProvider);
		cur.insertAfter("keyStoreLocation", keyStoreLocation);
		cur.insertAfter("keyStorePassword", ksPassword);
		cur.insertAfter("keyStorePasswordChanged", "true");
		cur.insertAfter("isHsm", isHsm);
		String[] pkAliasesList = new String[1];
		pkAliasesList[0] = keyAlias;
		String[] pkPasswordsList = new String[1];
		pkPasswordsList[0] = keyPassword;
		String configuredAliases = "";
		String bitarray = "1";
		cur.insertAfter("pkAliasesList", pkAliasesList);
		cur.insertAfter("pkPasswordsList", pkPasswordsList);
		cur.insertAfter("configuredAliases", configuredAliases);
		cur.insertAfter("bitarray", bitarray);
		cur.destroy();
		_createAndEditStore(in);
		
		cur = in.getCursor();
		cur.first("result");
		return Boolean.parseBoolean((String) cur.getValue());
	}

        /**
         * Returns null or blank input unchanged. Otherwise it canonicalises absolute paths and
         * resolves relative paths against homeDir first. For example, homeDir "/opt/srv" and path
         * "config/../ks.jks" give "/opt/srv/ks.jks", symbolic links aside. On an IOException the
         * original path string is returned.
         */
        public static String convertToCanonicalPath(String homeDir, String path) {
	if(path == null || path.trim().length() == 0)
		return path;

 	// a relative path is resolved against homeDir
	try {
 		File f = new File(path);
 		if(f.isAbsolute()) {
			return f.getCanonicalPath();
                } else {
                        return (new File(homeDir, path)).getCanonicalPath();
                }
        } catch(IOException ioe) {
		return path;
        }
    }

	/**
	 * Shared worker for alias creation and editing. The "mode" entry must be present, and edit_add
	 * and edit_edit are mapped to add and edit. Any mode other than edit, compared without regard
	 * to case, creates a new store. For key stores it first reduces the parallel alias and
	 * password lists to what the manager needs. The outcome is written back into the map as a
	 * "result" string.
	 */
	private static void _createAndEditStore(Values in) {
		IData outAsIData = in.getIData();
		String storeType =
			IDataUtil.getString(outAsIData.getCursor(), "type");
		String mode = in.getString("mode");
		if (mode.toLowerCase().equals("edit_add")) {
			mode = "add";
}
		if (mode.toLowerCase().equals("edit_edit")) {
			mode = "edit";
		}
		boolean isKeystore = true;
		if (storeType != null && storeType.equals("trust")) {
			isKeystore = false;
		}

		if (isKeystore) {
			// 
			// Filter out aliases whose passwords were not changed.
			// 
			String configuredAliasesAsStr = in.getString("configuredAliases");
			// configuredAliases is a comma-separated list of aliases already configured, compared
			// in lower case. bitarray is a comma-separated list of "1"/"0" flags, one per entry of
			// pkAliasesList.
			StringTokenizer configuredAliases = null; 
			if (configuredAliasesAsStr != null) {
				configuredAliases = new StringTokenizer(configuredAliasesAsStr, ",");
			}
			String bitArrayAsStr = in.getString("bitarray");
			StringTokenizer bitArray = null; 
			if (bitArrayAsStr != null) {
				bitArray = new StringTokenizer(in.getString("bitarray"), ",");
			}
			String[] pkAliases = in.getStringArray("pkAliasesList");
			String[] pkPasswords = in.getStringArray("pkPasswordsList");
			List<String> configuredAliasesList = new ArrayList<String>();
			if (configuredAliases != null && configuredAliases.countTokens() > 0) {
				while (configuredAliases.hasMoreTokens()) {
					configuredAliasesList.add(configuredAliases.nextToken().toLowerCase());
				}
			}
			String[] passwordsChanged = null;
			if (bitArray != null && bitArray.countTokens() > 0) {
				passwordsChanged = new String[bitArray.countTokens()];
				int idx = 0;
				while (bitArray.hasMoreTokens()) {
					passwordsChanged[idx++] = bitArray.nextToken();
				}
			}
			//
			// Now remove aliases whose passwords have not changed and add
			// those to unchangedConfiguredAliases. Also collect the remaining
			// aliases within nonEmptyPKs and nonEmptyPKPass.
			// 
			List<String> nonEmptyPKs = new ArrayList<String>();
			List<String> nonEmptyPKPass = new ArrayList<String>();
			List<String> unchangedConfiguredAliases = new ArrayList<String>();
			// pkPasswordsList and the bitarray tokens must be at least as long as pkAliasesList,
			// because each is indexed by the alias position. An alias with bit "1" but a blank
			// password falls into the else branch and is dropped from both outputs.
			if (pkAliases != null) {
				for (int i=0; i < pkAliases.length; i++) {
					// Example: aliases [a,b,c], passwords ["p","","q"], bitarray "1,0,0" and
					// configuredAliases "B,c" produce keyAliases [a] with [p], while b and c,
					// which are configured and flagged 0, go to unchangedKeyAliases. The password
					// c carries is ignored because its flag is 0.
					if (pkPasswords[i] != null && pkPasswords[i].trim().length() != 0 && passwordsChanged[i].equalsIgnoreCase("1")) {
						nonEmptyPKs.add(pkAliases[i]);
						nonEmptyPKPass.add(pkPasswords[i]);
					} else {
						if (configuredAliasesList.contains(pkAliases[i].toLowerCase()) && passwordsChanged[i].equalsIgnoreCase("0")) {
							unchangedConfiguredAliases.add(pkAliases[i]);
						}
					}
				}
			}
			
			// The three filtered lists travel to the manager nested under
			// "keyAliasesAndKeyPasswords" in the same map that holds the store settings.
			IData v = IDataFactory.create();
	        IDataUtil.put(v.getCursor(), "keyAliases", nonEmptyPKs.toArray(new String[0]));
			IDataUtil.put(v.getCursor(), "keyPasswords", nonEmptyPKPass.toArray(new String[0]));
	        IDataUtil.put(v.getCursor(), "unchangedKeyAliases", unchangedConfiguredAliases.toArray(new String[0]));
	        IDataUtil.put(outAsIData.getCursor(), "keyAliasesAndKeyPasswords", v);
		}

		// Only ServerException makes the result false; any other exception from the manager
		// escapes to the public caller.
		boolean result = true;
		try {
			ISKeyStoreManager keyMgr = ISKeyStoreManager.getInstance();

			if (isKeystore) {
				if (mode.equalsIgnoreCase("edit")) {
					keyMgr.editKeyStore(in.getIData());
				} else {
					keyMgr.createKeyStore(in.getIData());
				}
			} else {
				if (mode.equalsIgnoreCase("edit")) {
					keyMgr.editTrustStore(in.getIData());
				} else {
					keyMgr.createTrustStore(in.getIData());
				}
			}
		} catch (ServerException e) {
			result = false;
		}
		in.put("result", String.valueOf(result));
	}
	
	/**
	 * Sends the full parallel lists from the caller in edit mode, so the filtering in
	 * _createAndEditStore decides which key passwords are passed on as changed and which aliases
	 * are kept as unchanged.
	 */
	public static boolean editKeyStoreAlias(
			String ksAliasName,
			String ksDesc,
			String keyStoreType,
			String keyStoreProvider,
			String keyStoreLocation,
			String ksPassword,
			String[] pkAliasesList,
			String[] pkPasswordsList,
			String configuredAliases,
			String bitarray,
			String isHsm,
			String keyStoreProviderClass) {
			
		Values in = new Values();
		IDataCursor cur = in.getCursor();
		
		cur.insertAfter("mode", "edit");
		cur.insertAfter("type", "key");
		cur.insertAfter("keyStoreName", ksAliasName);
		cur.insertAfter("keyStoreDescription", ksDesc);
		cur.insertAfter("keyStoreType", keyStoreType);
		cur.insertAfter("keyStoreProvider", keyStoreProvider);
        cur.insertAfter("keyStoreProviderClass", keyStoreProviderClass);
		cur.insertAfter("keyStoreLocation", keyStoreLocation);
		cur.insertAfter("keyStorePassword", ksPassword);
		cur.insertAfter("keyStorePasswordChanged", "true");
		cur.insertAfter("isHsm", isHsm);
		cur.insertAfter("pkAliasesList", pkAliasesList);
		cur.insertAfter("pkPasswordsList", pkPasswordsList);
		cur.insertAfter("configuredAliases", configuredAliases);
		cur.insertAfter("bitarray", bitarray);
		cur.destroy();

		_createAndEditStore(in);
		cur = in.getCursor();
		cur.first("result");
		return Boolean.parseBoolean((String) cur.getValue());
	}
	
	/**
	 * Checks only that the alias config file exists, without reading it. For example, isDir "/srv"
	 * and "MyKS" give "/srv/config/security/keystore/myks_ks_config.xml". Names are lower-cased,
	 * so aliases that differ only by case collide.
	 */
	public static boolean isKeyStoreAliasExists(String isDir , String ksAliasName) {
        String configFileName = isDir + File.separator + "config"
                + File.separator + "security" + File.separator + "keystore"
                + File.separator + ksAliasName.toLowerCase() + "_ks_config.xml";
        if(new File(configFileName).exists()) {
        	   return true;
        }
		return false;
	}

    /**
     * Matches with endsWith, not equality: a requested name "x_key" is found when the store lists
     * "key". A null or empty alias list and any exception all yield false.
     */
    public static boolean isKeyAliasExists(String isDir, String ksAliasName,
            String keyAliasName) {
        boolean keyAliasFound = false;
        try {
            String[] keyAliases = getKeyAliases(isDir, ksAliasName,
                    keyAliasName);
            if (keyAliases != null && keyAliases.length > 0) {
                for (String oneKeyAlias : keyAliases) {
                    if (keyAliasName != null && keyAliasName.endsWith(oneKeyAlias)) {
                        keyAliasFound = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return keyAliasFound;
    }

    /**
     * Reads the alias config file, parses the XML held in its "securityConfigParams" string as
     * UTF-8, and looks up the key store config under ksAliasName to return its key alias names.
     * The keyAliasName argument is not used in this lookup. Returns null when the file is missing
     * or any step throws.
     */
    public static String[] getKeyAliases(String isDir, String ksAliasName,
            String keyAliasName) {
        String[] keyAliases = null;
        try {
            String configFileName = isDir + File.separator + "config"
                    + File.separator + "security" + File.separator + "keystore"
                    + File.separator + ksAliasName.toLowerCase() + "_ks_config.xml";
            if (new File(configFileName).exists()) {
                XMLCoder coder = new XMLCoder(true);
                Values completeConfig = coder.readFromFile(new File(configFileName));

                String secConfigStr = (String) completeConfig
                        .get("securityConfigParams");
                Node secConfigNode = DocHelper.parse(secConfigStr.getBytes("UTF-8"));
                SecurityConfigParams secConfig = XmlParamsConverter
                        .configFromXml(secConfigNode);
                KeyStoreConfig ksConfig = secConfig
                        .getKeyStoreConfig(ksAliasName);
                keyAliases = ksConfig.getKeyAliasNames();
            }
        } catch (Exception e) {
        }
        return keyAliases;
    }
	
	/**
	 * Trust store counterpart of isKeyStoreAliasExists: it uses the "_ts_config.xml" suffix in the
	 * same directory, with the same lower-casing.
	 */
	public static boolean isTrustStoreAliasExists(String isDir , String tsAliasName) {
        String configFileName = isDir + File.separator + "config"
                + File.separator + "security" + File.separator + "keystore"
                + File.separator + tsAliasName.toLowerCase() + "_ts_config.xml";
        if(new File(configFileName).exists()) {
        	   return true;
        }
		return false;
	}
	
	/**
	 * Registers a trust store alias in add mode. Because the type is "trust", _createAndEditStore
	 * skips key-alias filtering, and no key lists are supplied.
	 */
	public static boolean createTrustStoreAlias(
			String ksAliasName,
			String ksDesc,
			String ksType,
			String ksProvider,
			String keyStoreLocation,
			String ksPassword) throws Exception {
		
		Values in = new Values();
		IDataCursor cur = in.getCursor();
		cur.insertAfter("mode", "add"); 
		cur.insertAfter("type", "trust");
		cur.insertAfter("keyStoreName", ksAliasName);
		cur.insertAfter("keyStoreDescription", ksDesc);
		cur.insertAfter("keyStoreType", ksType);
		cur.insertAfter("keyStoreProvider", ksProvider);
		cur.insertAfter("keyStoreLocation", keyStoreLocation);
		cur.insertAfter("keyStorePassword", ksPassword);
		cur.insertAfter("keyStorePasswordChanged", "true");	
		cur.destroy();
		_createAndEditStore(in);
		
		cur = in.getCursor();
		cur.first("result");
		return Boolean.parseBoolean((String) cur.getValue());
	}	
		
	/**
	 * A missing file is first written with an empty Values map and then read back, so the caller
	 * gets an empty map and the file exists afterwards. Object IDs are off here and in save so
	 * both use the same encoding.
	 */
	public static Values load(File configFile) throws IOException {
		if (!configFile.exists()){
			Values vals = new Values();
		    save(configFile, vals);
		}
		XMLCoder coder = new XMLCoder(true);
		coder.setUseOIDs(false);
		return (Values) coder.readFromFile(configFile);
	}

	public static void save(File configFile, Values vals) throws IOException {
		XMLCoder coder = new XMLCoder(true);
		coder.setUseOIDs(false);
		coder.writeToFile(configFile, vals); 
	}

    /**
     * Takes the file name without its last extension, lower-cased and normalised. For example,
     * "CA.Root-1.pem" gives "ca.root-1" and then "ca_root_1". A null file gives null, and a name
     * with no dot is kept whole before normalising.
     */
    public static String extractKeystoreName(File filePath) {
        if (filePath == null) {
            return null;
        }
        String fileName = filePath.getName();

        if (fileName.length() > 0) {
            int extension = fileName.lastIndexOf('.');
            if (extension != -1) {
                fileName = fileName.substring(0, extension);
            }
        }
        return normalize(fileName.toLowerCase());
    }
    
	/**
	 * Replaces every occurrence of each listed character with "_", searching again from the start
	 * after each replacement. Different inputs can collapse to the same result, for example "a-b"
	 * and "a b" both give "a_b", which matters wherever this produces aliases or file names.
	 */
	public static String normalize(String data){
		String illegalChars = "- #&@^!%*:$./\\`;,~+=)(|}{][><\"?";
		StringBuffer sb = new StringBuffer(data);
		for(int i=0;i<illegalChars.length();i++){
			int index = sb.indexOf(""+illegalChars.charAt(i));
			while(index >= 0){
				sb.replace(index, index+1, "_");
				index = sb.indexOf(""+illegalChars.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Maps a normalised alias to the absolute path for each regular file in the directory. A
	 * missing path or a plain file gives an empty map. Subdirectories and ".jks" files are
	 * excluded, which also keeps a truststore that createTruststore wrote into the same directory
	 * out of the set. Files whose names normalise to the same alias keep only the one listed last.
	 */
	public static Map<String,String> getCertificates(File caDirAsFile) {
		Map<String,String> certs = new HashMap<String,String>();
		if(!caDirAsFile.exists() ||  !caDirAsFile.isDirectory()) {
			return certs;		
		}
		File[] caCerts = caDirAsFile.listFiles(new FilenameFilter(){
			public boolean accept( File dir, String name ){
				File tempFile = new File( dir, name );
				if(tempFile.isFile() && !name.toLowerCase().endsWith(".jks")) {
					return true;
				}
				return false;
			}
		});
		
		if(caCerts!=null) {
			for(File caCert : caCerts) {
				String caCertAlias = extractKeystoreName(caCert);
				certs.put(caCertAlias,caCert.getAbsolutePath());
			}
		}
		return certs;
	}
	
	/**
	 * Returns null for a null handle or when the manager returns no entry. Otherwise the secure
	 * value is turned into an ordinary String.
	 */
	public static String retrievePassword(String inHandle) throws PasswordManagerException {
    	WmSecureString secPw = null;
    	if(inHandle != null) {
        	secPw = OutboundPasswordManager.retrievePassword(inHandle);
    	}
    	String returnPw = null;
    	if (secPw != null) {
    		returnPw = secPw.toString();
    	}
    	return returnPw;
	}
	
	/**
	 * Same as the nine-argument createKeyStoreAlias but also passes a provider class, and it does
	 * not declare a checked exception.
	 */
	public static boolean createKeyStoreAlias(
            String ksAliasName,
            String ksDesc,
            String keyStoreType,
            String keyStoreProvider,
            String keyStoreLocation,
            String ksPassword,
            String keyAlias,
            String keyPassword,
            String isHsm,
            String keyStoreProviderClass) {

        Values in = new Values();
        IDataCursor cur = in.getCursor();
        cur.insertAfter("mode", "add"); 
        cur.insertAfter("type", "key");
        cur.insertAfter("keyStoreName", ksAliasName);
        cur.insertAfter("keyStoreDescription", ksDesc);
        cur.insertAfter("keyStoreType", keyStoreType);
        cur.insertAfter("keyStoreProvider", keyStoreProvider);
        cur.insertAfter("keyStoreProviderClass", keyStoreProviderClass);
        cur.insertAfter("keyStoreLocation", keyStoreLocation);
        cur.insertAfter("keyStorePassword", ksPassword);
        cur.insertAfter("keyStorePasswordChanged", "true");
        cur.insertAfter("isHsm", isHsm);
        String[] pkAliasesList = new String[1];
        pkAliasesList[0] = keyAlias;
        String[] pkPasswordsList = new String[1];
        pkPasswordsList[0] = keyPassword;
        String configuredAliases = "";
        String bitarray = "1";
        cur.insertAfter("pkAliasesList", pkAliasesList);
        cur.insertAfter("pkPasswordsList", pkPasswordsList);
        cur.insertAfter("configuredAliases", configuredAliases);
        cur.insertAfter("bitarray", bitarray);
        cur.destroy();
        _createAndEditStore(in);

        cur = in.getCursor();
        cur.first("result");
        return Boolean.parseBoolean((String) cur.getValue());
    }

    public static void removeTempKeystores(List<String> tempKeystores) {
            removeTempStores(tempKeystores);
    }
    
    /**
     * Deletes each listed path if it exists. A failed delete is ignored, so a file may remain
     * without any error being reported.
     */
    public static void removeTempStores(List<String> tempStores) {
        for (String oneStore : tempStores) {
            removeFile(oneStore);
        }
    }
    /**
     * Builds the same config path as isKeyStoreAliasExists, so an alias removed here no longer
     * counts as existing.
     */
    public static void removetempKeystoreAliases(List<String> tempKeystoreAliases, String isDir) {
        for (String oneAlias : tempKeystoreAliases) {
            String aliasFileName = isDir + File.separator + "config"
                    + File.separator + "security" + File.separator + "keystore"
                    + File.separator + oneAlias.toLowerCase() + "_ks_config.xml";
            removeFile(aliasFileName);
        }
    }

    public static void removeTempTruststores(List<String> tempTruststores) {
        removeTempStores(tempTruststores);
    }

    public static void removeTempTruststoreAliases(List<String> tempTruststoreAliases,
            String isDir) {
        for (String oneAlias : tempTruststoreAliases) {
            String aliasFileName = isDir + File.separator + "config"
                    + File.separator + "security" + File.separator + "keystore"
                    + File.separator + oneAlias.toLowerCase() + "_ts_config.xml";
            removeFile(aliasFileName);
        }
    }
    
    private static void removeFile(String oneStore) {
        File file = new File(oneStore);
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * Derives the alias from the text between the first and last path separator. On a "/" system,
     * "/opt/certs/ca_truststore.jks" gives "opt/certs" and then "opt_certs". A path with one
     * separator or none uses the fixed name instead. Returns the alias with "false" when its
     * config file already exists, or "true" after creating it.
     */
    public static String[] createTruststoreAlias(String tsLocationPath, String homeDirName) throws Exception {
        String tsAliasName = null;
        int fsFirstIndex = tsLocationPath.indexOf(File.separatorChar);
        int fsLastIndex = tsLocationPath.lastIndexOf(File.separatorChar);
        if (fsFirstIndex == fsLastIndex) {
            tsAliasName = "T_R_U_S_T_S_T_O_R_E__A_L_I_A_S";
        } else {
            tsAliasName = tsLocationPath.substring(fsFirstIndex + 1, fsLastIndex); 
        }
        tsAliasName = normalize(tsAliasName);
    	if(isTrustStoreAliasExists(homeDirName, tsAliasName)) {
            MigrationUtil.recordMessage("trustStoreAliasAlreadyCreated", tsAliasName);
            return new String[]{tsAliasName, "false"};
    	}
        String tsDesc = tsAliasName;
        try {
            // A false result is turned into an exception inside the try, so the catch below
            // records the error once for both a false result and a thrown failure before
            // rethrowing.
            if (!ISKeyStoreUtil.createTrustStoreAlias(tsAliasName, tsDesc, DEFAULT_KEYSTORE_TYPE, DEFAULT_KEYSTORE_PROVIDER, tsLocationPath, new String(DEFAULT_PASSWORD))) {
                throw new Exception(MigrationUtil.formatMessage("trustStoreAliasCreationFailed", new Object[] {tsAliasName, ""}));
            }
        } catch(Exception exc) {
            MigrationUtil.recordError("trustStoreAliasCreationFailed", new Object[] {tsAliasName, exc.getLocalizedMessage()}, exc);
            throw exc;
        }
        MigrationUtil.recordMessage("trustStoreAliasCreated", tsAliasName);
        return new String[]{tsAliasName, "true"};
    }
    
    /**
     * The directory must exist, relative to homeDirName if not absolute. The truststore is written
     * inside it, named after the directory: "config/CA" gives "ca_truststore.jks" there. An
     * existing file is reported and returned with "false" without being rebuilt. Otherwise every
     * certificate file in the directory is imported using the default type and password.
     */
    public static String[] createTruststore(String caDir, String homeDirName) throws Exception {
        File caFile = resolveFilePath(homeDirName, caDir.trim(), "trustStoreCreationFailed1");
        String trustStoreName = ISKeyStoreUtil.extractKeystoreName(caFile);
        File tsLocation = new File(caFile, trustStoreName + "_truststore.jks");
        if(tsLocation.exists()) {
            MigrationUtil.recordMessage("trustStoreAlreadyCreated", tsLocation);
            return new String[]{tsLocation.getCanonicalPath(), "false"};
        }
        Map<String, String> certificates = ISKeyStoreUtil.getCertificates(caFile);
        try {
            ISKeyStoreUtil.createTrustStore(tsLocation,null,null,ISKeyStoreUtil.DEFAULT_PASSWORD,certificates);
        } catch(Exception exc) {
            MigrationUtil.recordError("trustStoreCreationFailed", new Object[] {tsLocation, exc.getLocalizedMessage()}, exc);
            throw exc;
        }
        MigrationUtil.recordMessage("trustStoreCreated", tsLocation);
        return new String[]{tsLocation.getCanonicalPath(), "true"};
    }
    
    /**
     * A signer certificate is required and is placed first in the chain, followed by any CA paths.
     * For example, signer "s.pem" and CA list "a.pem, b.pem" become ["s.pem","a.pem","b.pem"]
     * after parseCertChain. Only this overload trims the key path.
     */
    public static String[] createKeystore(String privateKeyFilePath, String signerCertFilePath, String caCertChainPaths, String homeDirName) throws Exception {
        if(signerCertFilePath == null || signerCertFilePath.trim().length() == 0) {
            throw new Exception(MigrationUtil.formatMessage("keyStoreCreationFailed2"));
        }

        if(caCertChainPaths != null && caCertChainPaths.trim().length() != 0) {
            caCertChainPaths = signerCertFilePath + "," + caCertChainPaths;
        } else {
            caCertChainPaths = signerCertFilePath;
        }
        return ISKeyStoreUtil.createKeystore(privateKeyFilePath.trim(),ISKeyStoreUtil.parseCertChain(caCertChainPaths), homeDirName);
    }

    public static String[] createKeystore(String privateKeyFilePath, String certChainPaths, String homeDirName) throws Exception {
        return createKeystore(privateKeyFilePath, ISKeyStoreUtil.parseCertChain(certChainPaths), homeDirName);
    }

    /**
     * Returns null for null or blank input. The array is sized by the raw token count, and
     * whitespace-only tokens are skipped, which leaves null slots at the end: "a, ,b" gives
     * ["a","b",null]. createKeystore skips those null slots.
     */
    public static String[] parseCertChain(String caCertChainPaths) {
        String[] certChain = null;
        if(caCertChainPaths != null && caCertChainPaths.trim().length() != 0) {
            StringTokenizer pathTokens = new StringTokenizer(caCertChainPaths,",");
            certChain = new String[pathTokens.countTokens()];
            int count = 0;
            String cert = null;
            while(pathTokens.hasMoreTokens()) {
                cert = pathTokens.nextToken().trim();
                if(cert.length() != 0) {
                    certChain[count++] = cert;
                }
            }
        }
        return certChain;
    }

    /**
     * A relative path is joined to homeDir with the platform separator. A path that does not exist
     * is recorded under the caller's message key and then thrown, so callers need not log it
     * again.
     */
    public static File resolveFilePath(String homeDir, String path, String messageKey) throws Exception {
        // a relative path is resolved against homeDir
        File f = new File(path);
        if(!f.isAbsolute()) {
            f = new File(homeDir + File.separator + path);
        }
        if(!f.exists()) {
            MigrationUtil.recordError(messageKey, new Object[] {f.getAbsolutePath()});
            throw new Exception(MigrationUtil.formatMessage(messageKey, new Object[] {f.getAbsolutePath()}));
        }
        return f;
    }
    
    /**
     * Only the first chain entry must be non-blank; later blank or null entries are skipped, and
     * every remaining path must exist. The key's normalised file name becomes both the entry alias
     * and the file name beside the key: "keys/Server.key" gives alias "server" and
     * "keys/server_keystore.jks". Returns the store path, the alias and "true" or "false".
     */
    public static String[] createKeystore(String privateKeyFilePath, String[] certChainPaths, String homeDirName) throws Exception {
        File pkFile = resolveFilePath(homeDirName, privateKeyFilePath, "keyStoreCreationFailed1");
        if(certChainPaths == null || certChainPaths[0].trim().length() == 0) {
            throw new Exception(MigrationUtil.formatMessage("keyStoreCreationFailed3"));
        }
        List<String> certChainList = new LinkedList<String>();
        for(int i=0;i<certChainPaths.length;i++) {
            if(certChainPaths[i] == null || certChainPaths[i].trim().length() == 0) {
                continue;
            }
            certChainList.add(ISKeyStoreUtil.resolveFilePath(homeDirName, certChainPaths[i],"keyStoreCreationFailed1").getAbsolutePath());
        }
        if (certChainList.size() < 1){
            throw new Exception(MigrationUtil.formatMessage("keyStoreCreationFailed3"));
        }
        certChainPaths = (String[])certChainList.toArray(new String[certChainList.size()]);
        String keyAlias = ISKeyStoreUtil.extractKeystoreName(pkFile);
        File ksLocation = new File(pkFile.getParentFile(), keyAlias + "_keystore.jks");
        KeyStore ks = null;
        if(ksLocation.exists()) {
            MigrationUtil.recordMessage("keyStoreAlreadyCreated", ksLocation);
            return new String[] {ksLocation.getCanonicalPath(), keyAlias, "false"};
        }
        
        // The store is built in memory with the default type and password before the output file
        // is opened, so a bad key or certificate leaves no partial file.
        ks = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
        ks.load(null, DEFAULT_PASSWORD);
        PrivateKey key = Util.loadRSAPrivateKey(pkFile);
        X509Certificate[] certChain = Util.loadX509Chain(certChainPaths);
        ks.setKeyEntry(keyAlias, key, DEFAULT_PASSWORD, certChain);

        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(ksLocation);
            ks.store(fs,DEFAULT_PASSWORD);
        } finally {
            if(fs != null) {
                try {
                    fs.close(); 
                } catch(Exception exc) {
                    //do nothing.
                }
            }
        }
        MigrationUtil.recordMessage("keyStoreCreated", ksLocation);
        return new String[] {ksLocation.getCanonicalPath(), keyAlias, "true"};
        
    }

    
    /**
     * Builds the alias from the directory part of the location plus the key alias, then normalises
     * it. For example, "/opt/keys/server_keystore.jks" with "server" gives "opt/keys/server" and
     * then "opt_keys_server". With one separator or none the key alias alone is used. The key
     * password passed on is the same default as the store password, and the HSM flag is "false".
     */
    public static String[] createKeystoreAlias(String keystoreLocation, String keyAlias, String homeDirName) throws Exception {
        String ksAliasName = null;
        int fsFirstIndex = keystoreLocation.indexOf(File.separatorChar);
        int fsLastIndex = keystoreLocation.lastIndexOf(File.separatorChar);
        if (fsFirstIndex == fsLastIndex) {
            ksAliasName = keyAlias;
        } else {
            ksAliasName = keystoreLocation.substring(fsFirstIndex + 1, fsLastIndex) + File.separator + keyAlias; 
        }
        ksAliasName = normalize(ksAliasName);
        if(isKeyStoreAliasExists(homeDirName, ksAliasName)) {
            MigrationUtil.recordMessage("keyStoreAliasAlreadyCreated", ksAliasName);
            return new String[] {ksAliasName, keyAlias, "false"};
        }
        String ksDesc = ksAliasName;
        try {
            if (!ISKeyStoreUtil.createKeyStoreAlias(ksAliasName, ksDesc, DEFAULT_KEYSTORE_TYPE, DEFAULT_KEYSTORE_PROVIDER, keystoreLocation, new String(DEFAULT_PASSWORD), keyAlias, new String(DEFAULT_PASSWORD), "false")) {
                throw new Exception(MigrationUtil.formatMessage("keyStoreAliasCreationFailed", new Object[] {ksAliasName, ""}));
            }
        } catch(Exception exc) {
            MigrationUtil.recordError("keyStoreAliasCreationFailed", new Object[] {ksAliasName, exc.getLocalizedMessage()}, exc);
            throw exc;
        }
        MigrationUtil.recordMessage("keyStoreAliasCreated", ksAliasName);
        return new String[] {ksAliasName, keyAlias, "true"};
    }
}
