/*
 * Keeps named SFTP server aliases (host, port, host key, algorithm lists, proxy) and user aliases
 * (credentials and session settings that point at a server alias by name), saves them to disk, and
 * opens SSH sessions from them. Version "v1" aliases connect through JSch and version "v2" aliases
 * through the Maverick SSH2 API. A single instance is built by initialize or initializeOffline,
 * and getInstance returns null until one of them has run. When inILive() is true, most calls read
 * a tenant ID from the "packageName" field and use that tenant's TenantData, which
 * loadPackageAliases adds to tenantMap; otherwise they fall back to the global stores set up by
 * init. Passwords and passphrases are kept in a password manager under handles built from the
 * tenant ID and alias name, and the proxy host and port chosen last are kept in instance fields
 * for debug logging.
 */
package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.maverick.events.Event;
import com.maverick.events.EventListener;
import com.maverick.events.EventServiceImplementation;
import com.maverick.events.J2SSHEventCodes;
import com.maverick.ssh.LicenseManager;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshTransport;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.jce.JCEProvider;
import com.maverick.ssh2.Ssh2Context;
import com.zallador.net.IPAddressUtil;
import com.zallador.util.IDataMap;
import com.sshtools.net.HttpProxyTransport;
import com.sshtools.net.SocketTransport;
import com.sshtools.net.SocksProxyTransport;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.sftp.client.common.ISFTPTempRepo;
import com.wm.app.b2b.server.sftp.client.common.SFTPClientSelfMigrator;
import com.wm.app.b2b.server.sftp.client.resources.SFTPClientExceptionBundle;
import com.wm.app.b2b.server.sftp.client.v2.SFTPHostKeyVerifierV2;
import com.wm.app.b2b.server.sftp.client.v2.SFTPTempHostVerifierV2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.ISProxy;
import com.wm.net.ISProxySelector;
import com.wm.net.NetException;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.Config;
import com.wm.util.FileUtil;
import com.wm.util.IDataRegistry;
import com.wm.util.ISProxyManager;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.resources.ValidationExceptionBundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Final, and only ever built inside initialize or initializeOffline, so every caller shares the
 * one instance returned by getInstance.
 */
public final class SFTPClientManager {
	/**
	 * The shared instance, null until initialize or initializeOffline runs; it is read and written
	 * only inside synchronized static methods.
	 */
	private static SFTPClientManager instance;
	
	/**
	 * Global server alias repository, used for a null or empty tenant ID and for tenants that have
	 * no TenantData loaded; init creates it only when inILive() is false, so it stays null
	 * otherwise.
	 */
	private SFTPServerAliasRepository sftpSvrAliasManager;
	/**
	 * Global directory for copied private key files; user aliases store only a file name that
	 * getPrivateKeyFile resolves against this directory or a tenant's own.
	 */
	private File identitiesDir;
	/**
	 * Global directory for host key files fetched by getSFTPServerHostKey; addServerAlias deletes
	 * such a file once the alias that uses it has been saved.
	 */
	private File sftpTempDir;
	/**
	 * Registry that saves the global user alias list; null until init loads it, and never loaded
	 * when inILive() is true.
	 */
	private IDataRegistry userAliasesRegistry = null;
	/**
	 * Global user aliases by name; the LinkedHashMap keeps insertion order, so listUserAliases
	 * returns aliases in the order they were loaded or added, and init replaces this empty map
	 * with the loaded one.
	 */
	private Map<String, SFTPUserAlias> userAliases = Collections
			.synchronizedMap(new LinkedHashMap<String, SFTPUserAlias>());
	/**
	 * Per-tenant alias stores keyed by tenant ID (the package name); loadPackageAliases fills
	 * entries and unloadPackageAliases removes them, and a concurrent map lets those calls run
	 * alongside lookups.
	 */
	private Map<String, TenantData> tenantMap = new ConcurrentHashMap<>();
	/**
	 * Host of the proxy chosen most recently; connect and setupProxyAlias set it and _proxyPort
	 * before connecting, and the debug log calls read both back.
	 */
	private String _proxyHost = null;
	private int _proxyPort;
	/**
	 * Maverick event listener, created and registered the first time setMaverickLogger sees
	 * logging on, and unregistered and cleared when it is off.
	 */
	SftpLogger sftpLog = null;
	/**
	 * Resource locator rooted at the directory given to init; loadPackageAliases passes it to each
	 * new TenantData.
	 */
	private Resources resources = null;

	/**
	 * Creates and initializes the instance from the server home directory on the first call only;
	 * later calls return at once and keep the existing instance.
	 */
	public static synchronized void initialize() throws IOException {
		if (null == instance) {
			instance = new SFTPClientManager();
			instance.init(Server.getHomeDir());
		}
	}

	/**
	 * Registers the license from sftpLicenseKey.cnf in the SFTP config directory when that file
	 * exists, reading the whole file as one UTF-8 string; when the file is absent, nothing is
	 * registered.
	 */
	private void initLicense(File sftpConfigDir) throws IOException {
		File licFile = new File(sftpConfigDir, "sftpLicenseKey.cnf");
		if(licFile.exists()) {
			//read the license key from the file and register it
			byte[] licBytes = Files.readAllBytes(Paths.get(licFile.getAbsolutePath()));
			LicenseManager.addLicense(new String(licBytes, "UTF-8"));
		}
	}

	/**
	 * Offline counterpart of initialize that takes an explicit root directory and runs
	 * SFTPClientSelfMigrator.migrate on it before init, so init loads whatever files the migration
	 * leaves there.
	 */
	public static synchronized void initializeOffline(File rootDir) throws IOException {
		if (null == instance) {
			instance = new SFTPClientManager();
			SFTPClientSelfMigrator.migrate(rootDir, null);
			instance.init(rootDir);
		}
	}
	
	/**
	 * Returns null until initialize or initializeOffline has completed its first call.
	 */
	public static synchronized SFTPClientManager getInstance() {
		return instance;
	}
	
	/**
	 * Order matters: the license is registered first, then the default algorithm settings are
	 * loaded, and the global directories and alias stores are set up only when inILive() is false.
	 * When inILive() is true, only the license and defaults are loaded here, and each tenant's
	 * stores arrive later through loadPackageAliases.
	 */
	private void init(File rootDir) throws IOException {
		resources = new Resources(rootDir, true);
		File sftpConfigDir = resources.getSFTPDir();
		initLicense(sftpConfigDir);
		SFTPClientCommonConfig.loadDefaultConfiguration();
		if (!inILive()) { // TODO: Not sure we want to disallow this
			identitiesDir = resources.getDir(sftpConfigDir, "identities");
			sftpTempDir = resources.getDir(sftpConfigDir, "temp");
			// Runs SFTPClientUtil.cleanupDir on the temp directory at startup; this is where
			// getSFTPServerHostKey writes fetched host key files.
			SFTPClientUtil.cleanupDir(sftpTempDir);
			String sftpUserAliasesConfigFile = sftpConfigDir
					+ SFTPClientConstants.FILE_SEPARATOR + "sftpUserAliases.cnf";
			sftpSvrAliasManager = new SFTPServerAliasRepository(sftpConfigDir);
			userAliasesRegistry = new IDataRegistry(
					sftpUserAliasesConfigFile, new IDataXMLCoder());
			// Replaces the empty map made at field initialization with the aliases read from
			// sftpUserAliases.cnf.
			userAliases = SFTPClientUtil.loadUserAliases(userAliasesRegistry);
		}
	}

	/**
	 * Lists all SFTP User Aliases.
	 *
	 * @return the array of IData to list all the User Aliases.
	 */
	public IData[] listUserAliases() {
		// A null tenant ID makes getUserAliases return the global map.
		return listUserAliases(null);
	}
	/**
	 * 
	 * Lists all SFTP User Aliases.
	 * 
	 * @param tenantID
	 * @return the array of IData to list all the User Aliases.
	 */
	public IData[] listUserAliases(String tenantID) {
		// Builds one new IData per alias and fills it by IDataUtil.copy from the alias's
		// getIData(), in map iteration order. A tenant that has no TenantData loaded gets an empty
		// map from getUserAliases, so the result is an empty array rather than an error.
		Map<String, SFTPUserAlias> aliases = getUserAliases(tenantID);
		IData[] iDataUserAliases = new IData[aliases.size()];
		Set<String> keySet = aliases.keySet();
		int i = 0;

		for (String key : keySet) {
			SFTPUserAlias valObj = aliases.get(key);
			iDataUserAliases[i] = IDataFactory.create();
			IDataUtil.copy(valObj.getIData(), iDataUserAliases[i]);
			i++;
		}
		return iDataUserAliases;
	}

	/**
	 * Gets SFTP User Alias by name.
	 *
	 * @param data
	 *            the user alias name is required
	 *            <ul>
	 *            <li>alias
	 *
	 *            <li>packageName (Only required in IS package deployement case)
	 *            </ul>
	 * @return the SFTP User Alias object
	 * @throws ValidationException
	 * @throws SFTPClientException
	 */
	public SFTPUserAlias getUserAlias(IData data) throws SFTPClientException,
			ValidationException {
		// The tenant ID comes from "packageName" only when inILive() is true; otherwise it is null
		// and the global map is searched.
		IDataMap userAliasMap = new IDataMap(data);
		String tenantID = getTenantId(userAliasMap);
		String alias = ValidationsUtil.getString(userAliasMap,
				"alias");
		Map<String, SFTPUserAlias> aliases = getUserAliases(tenantID);
		SFTPUserAlias userAlias = aliases.get(alias);

		// An unknown alias, and any alias of a tenant whose data is not loaded, ends in
		// ERROR_USER_ALIAS_DOES_NOT_EXIST with the alias name as argument.
		if (userAlias == null) {
			throw new SFTPClientException(SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST,
					null, new Object[] { alias });
		}
		return userAlias;
	}
	/**
	 * Convenience form that builds the IData itself; "packageName" is added only when tenantID is
	 * non-null.
	 */
	public SFTPUserAlias getUserAlias(String alias, String tenantID) throws SFTPClientException, ValidationException{
		IDataMap map = new IDataMap();
		map.put("alias", alias);
		if (tenantID != null) {
			map.put("packageName", tenantID);
		}
		return getUserAlias(map.getIData());
	}
	/**
	 * Creates new SFTP User Alias.
	 * Before creating an SFTPClientException will be thrown
	 * if a user alias with the same name exists
	 *
	 * @param data
	 *            Required Parameters are:
	 *            <ul>
	 *            <li>alias
	 *            <li>packageName (Only required in IS package deployement case)
	 *            <li>userName
	 *            <li>authenticationType
	 *            <li>password (Required if authenticationType is password)
	 *            <li>privateKeyFileLocation (Required if authenticationType is
	 *            publickey)
	 *            <li>passPhrase (Optional if authenticationType is
	 *            publickey)
	 *            <li>compression
	 *            <li>maximumRetries
	 *            <li>connectionTimeout
	 *            <li>compressionLevel (Optional - Required if compression
	 *            is not the default)
	 *            <li>sftpServerAlias
	 *            <li>strictHostKeyChecking
	 *            </ul>
	 * @throws SFTPClientException
	 * @throws PasswordManagerException
	 * @throws IOException 
	 */
	public SFTPUserAlias createUserAlias(IData data)
			throws SFTPClientException, PasswordManagerException, IOException,
			ValidationException {
		// Refuses a name that is already in the tenant's map with ERROR_USER_ALIAS_ALREADY_EXISTS,
		// then lets addUserAlias build and save a new SFTPUserAlias.
		IDataMap userAliasMap = new IDataMap(data);
		String alias = ValidationsUtil.getString(userAliasMap,
				"alias");
		String tenantID =getTenantId(userAliasMap);
		Map<String, SFTPUserAlias> aliases = getUserAliases(tenantID);
		SFTPUserAlias userAlias = aliases.get(alias);

		if (userAlias != null) {
			throw new SFTPClientException(SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_USER_ALIAS_ALREADY_EXISTS,
					null, new Object[] { alias });
		}
		return addUserAlias(data, false);
	}

	/**
	 * Updates a SFTP User Alias.
	 * Before updating an SFTPClientException will be thrown
	 * if a user alias with the same name does not exist
	 *
	 * @param data
	 *            Required Parameters are:
	 *            <ul>
	 *            <li>alias
	 *            <li>packageName (Only required in IS package deployement case)
	 *            <li>userName
	 *            <li>authenticationType
	 *            <li>password (Required if authenticationType is password)
	 *            <li>privateKeyFileLocation (Required if authenticationType is
	 *            publickey)
	 *            <li>passPhrase (Optional if authenticationType is
	 *            publickey)
	 *            <li>compression
	 *            <li>maximumRetries
	 *            <li>connectionTimeout
	 *            <li>compressionLevel (Optional - Required if compression
	 *            is not the default)
	 *            <li>sftpServerAlias
	 *            <li>strictHostKeyChecking
	 *            </ul>
	 * @return the SFTP User Alias object
	 * @throws PasswordManagerException
	 * @throws IOException
	 * @throws SFTPClientException
	 */
	public SFTPUserAlias updateUserAlias(IData data)
			throws PasswordManagerException, IOException, SFTPClientException,
			ValidationException {
		// Requires the alias to exist already, then lets addUserAlias change that same stored
		// object in place and save the list again.
		IDataMap userAliasMap = new IDataMap(data);
		String alias = ValidationsUtil.getString(userAliasMap,
				"alias");
		String tenantID =getTenantId(userAliasMap);
		SFTPUserAlias userAlias = getUserAliases(tenantID).get(alias);

		if (userAlias == null) {
			throw new SFTPClientException(SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST,
					null, new Object[] { alias });
		}
		return addUserAlias(data, true);
	}

	/**
	 * Shared body of create and update. It validates the name, stores the key file or password for
	 * the chosen authentication type, checks that the server alias exists, reads the numeric
	 * settings within their ranges, copies everything onto the alias object, puts it in the
	 * tenant's map and saves the whole list. Any old key file is deleted last, only after the save
	 * has returned.
	 */
	private SFTPUserAlias addUserAlias(IData data, boolean isEdit)
			throws PasswordManagerException, IOException, SFTPClientException,
			ValidationException {
		IDataMap userAliasMap = new IDataMap(data);
		// JSch's global defaults supply the fallback retry count, compression algorithm and
		// compression level; MaxAuthTries and compression_level are parsed as integers further
		// down.
		String defaultMaxAuthTries = JSch.getConfig("MaxAuthTries");
		String defaultCompressionAlgo = JSch.getConfig("compression.c2s");
		String defaultCompressionLevel = JSch.getConfig("compression_level");
		String alias = userAliasMap
				.getAsString("alias");
		// The name is read without a required-field check here because validateAliasName rejects
		// null and empty values itself, along with listed special characters and names over 255
		// characters.
		validateAliasName("alias", alias);
		String tenantID = getTenantId(userAliasMap);
		String userName = ValidationsUtil.getString(userAliasMap,
				"userName");
		String authenticationType = ValidationsUtil.getString(userAliasMap,
				"authenticationType");
		SFTPUserAlias userAliasObj = null;

		// On edit, the object already in the map is changed in place; on create, a new object is
		// filled and put into the map at the end.
		if (isEdit) {
			userAliasObj = getUserAliases(tenantID).get(alias);
		} else {
			userAliasObj = new SFTPUserAlias();
		}

		String oldPrivateKeyFileLocation = null;
		File oldPrivateKeyFile = null;
		boolean deleteOldKeyFile = false;
		// Both type strings are matched exactly and case-sensitively; any other type skips both
		// branches and the alias is saved with no key file and no password handle.
		if ("publicKey".equals(authenticationType)) {
			String keyFileLocation = null;
			String privateKeyFileName = null;
			File sourceKeyFile = null;
			byte[] keyFileBytes = null;
			// When inILive() is true, a key arrives as a file name plus its bytes, and both are
			// optional on edit (meaning keep the current key) but required on create; otherwise a
			// filesystem path to an existing key file is required.
			if (inILive()) {
				if(isEdit) {
					privateKeyFileName = userAliasMap.getAsString("privateKeyFileName");
					keyFileBytes = (byte[]) userAliasMap.get("privateKeyBytes");
				} else {
					privateKeyFileName = ValidationsUtil.getString(userAliasMap, "privateKeyFileName");
					keyFileBytes = (byte[]) ValidationsUtil.getObject(userAliasMap, "privateKeyBytes");
				}
			} else {
				keyFileLocation = ValidationsUtil.getString(userAliasMap, "privateKeyFileLocation");
			}
			File destKeyFile = null;
			// On edit, the current key file is remembered under the tenant's identities directory,
			// so that it can be reused or deleted after the save.
			if(isEdit) {
				oldPrivateKeyFileLocation = userAliasObj.getKeyFileLocation();
				if(!Strings.isEmpty(oldPrivateKeyFileLocation)) {
					oldPrivateKeyFile = new File(getIdentitiesDir(tenantID), oldPrivateKeyFileLocation);
				}
			}
			if (inILive()) {
				// A new key is written under its bare file name plus "_" and the current
				// milliseconds, for example "keys/id_rsa" becomes "id_rsa_1234", and the previous
				// key is marked for deletion after the save.
				if (!Strings.isEmpty(privateKeyFileName) && keyFileBytes != null) {
					//add new Key or update Key
					StringBuilder destFileNm = new StringBuilder(new File(privateKeyFileName).getName());
					destFileNm.append('_').append(System.currentTimeMillis());
					destKeyFile = new File(getIdentitiesDir(tenantID), destFileNm.toString());
					FileUtils.writeByteArrayToFile(destKeyFile, keyFileBytes);
					deleteOldKeyFile = true;
				} else {
					//update user alias.. but using the same Key
					if (oldPrivateKeyFile == null || !oldPrivateKeyFile.exists()) {
						throw new SFTPClientException(
								SFTPClientExceptionBundle.class,
								SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_FILE_NOT_FOUND,
								null, new Object[] { oldPrivateKeyFileLocation });
					}
					destKeyFile = oldPrivateKeyFile;
				}
			} else {
				// When the given location equals the stored bare file name, the current file in
				// the identities directory is used; on create the stored location is null, so the
				// location is always taken as a path.
				if (keyFileLocation.equals(oldPrivateKeyFileLocation)) {
					sourceKeyFile = oldPrivateKeyFile;
				} else {
					sourceKeyFile = new File(keyFileLocation);
				}
				if (!sourceKeyFile.exists()) {
					throw new SFTPClientException(
							SFTPClientExceptionBundle.class,
							SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_FILE_NOT_FOUND,
							null, new Object[] { keyFileLocation });
				}

				String keyFileName = sourceKeyFile.getName();
				// On edit, the old key is deleted later only when no file with the source's name
				// is already in the identities directory, which is the case where editPrivateKey
				// makes a new timestamped copy; when the name is present, editPrivateKey accepts
				// it only if it is the alias's own key.
				if (isEdit) {
					destKeyFile = new File(getIdentitiesDir(tenantID), keyFileName);
					deleteOldKeyFile = !destKeyFile.exists();
					destKeyFile = editPrivateKey(tenantID, alias, sourceKeyFile, destKeyFile);
				} else {
					// On create, the copy always gets a timestamped name such as "id_rsa_1234",
					// and addPrivateKey refuses to overwrite an existing file of that name.
					StringBuilder destFileNm = new StringBuilder(keyFileName);
					destFileNm.append('_').append(System.currentTimeMillis());
					destKeyFile = new File(getIdentitiesDir(tenantID), destFileNm.toString());
					addPrivateKey(sourceKeyFile, destKeyFile);
				}
			}
			String handle = null;
			// A passphrase is stored only when non-empty; on edit, an empty passphrase leaves any
			// existing handle on the object untouched.
			String passPhrase = userAliasMap.getAsString("passPhrase");

			if (!ValidationsUtil.isNullOREmpty(passPhrase)) {
				handle = generatePassPhraseHandle(tenantID, alias);
				storePassword(tenantID, handle, passPhrase);
				userAliasObj.setPassPhraseHandle(handle);
			}
			// Only the bare file name is saved; getPrivateKeyFile turns it back into an absolute
			// path under the tenant's identities directory when connecting.
			userAliasObj.setKeyFileLocation(destKeyFile.getName());
		} else if ("password".equals(authenticationType)) {

			// Switching an existing alias from public key to password marks its key file for
			// deletion after the save.
			if (isEdit) {
				String pvtKeyFileLocation;
				pvtKeyFileLocation = getUserAliases(tenantID).get(alias)
						.getKeyFileLocation();

				if (pvtKeyFileLocation != null) {
					oldPrivateKeyFile = new File(getIdentitiesDir(tenantID), pvtKeyFileLocation);
					deleteOldKeyFile = true;
				}
			}
			String password = null;
			// The handle is derived from tenant and alias alone, so the same handle is overwritten
			// on every save and can be rebuilt in removeUserAlias without being read from the
			// alias.
			String handle = generatePasswordHandle(tenantID, alias);
			// On edit with inILive() true, an empty password means "unchanged": the current one is
			// fetched from the store and written back under the same handle; in every other case a
			// password must be supplied.
			if (isEdit && inILive()) {
				password = userAliasMap.getAsString("password");
				if(Strings.isEmpty(password)) {
					//the password was not edited so fetch it from the store
					password = retrivePasswordAsString(tenantID, handle);
				}
			} else {
				password = ValidationsUtil.getString(userAliasMap, "password");
			}

			storePassword(tenantID, handle, password);
			userAliasObj.setPasswordHandle(handle);
		}
		// The referenced server alias must exist in the same tenant's repository; this check comes
		// after the secrets have already been stored.
		String sftpServerAlias = ValidationsUtil.getString(userAliasMap,
				"sftpServerAlias");
		if (!getSftpServerManager(tenantID).serverAliasExists(sftpServerAlias)) {
			throw new SFTPClientException(SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST,
					null, new Object[] { sftpServerAlias });
		}
		// Compression falls back to JSch's compression.c2s default when absent.
		String compression = userAliasMap.getAsString(
				"compression", defaultCompressionAlgo);
		// Retries must lie in 1..6 and default to JSch's MaxAuthTries; connectionTimeout (in
		// seconds, which login multiplies by 1000) defaults to 0, and sessionTimeout (in minutes,
		// which loginV2 multiplies by 60) defaults to 30.
		int noOfRetries = ValidationsUtil.getIntegerInRange(userAliasMap,
				"maximumRetries", 1, 6,
				Integer.parseInt(defaultMaxAuthTries));
		int connTimeout = ValidationsUtil.getIntegerInRange(userAliasMap,
				"connectionTimeout", 0, Integer.MAX_VALUE, 0);
		int sessionTimeout = ValidationsUtil.getIntegerInRange(userAliasMap,
				"sessionTimeout", 0, Integer.MAX_VALUE, 30);

		int compressionLevel = Integer.parseInt(defaultCompressionLevel);

		// Defaults to "yes"; when it is copied onto the alias below, any value other than "no" in
		// any letter case is saved as "yes".
		String strictHostKeyChecking = ValidationsUtil.getString(userAliasMap,
				"strictHostKeyChecking",
				"strictHostKeyChecking", "yes");

		// When compression equals the JSch default algorithm, compressionLevel is optional in 1..9
		// with the JSch default level; for any other algorithm it is read in 1..9 with no default
		// value.
		if (defaultCompressionAlgo.equalsIgnoreCase(compression)) {
			compressionLevel = ValidationsUtil.getIntegerInRange(userAliasMap,
					"compressionLevel", 1, 9,
					compressionLevel);
		} else {
			compressionLevel = ValidationsUtil.getIntegerInRange(userAliasMap,
					"compressionLevel", 1, 9);
		}
		userAliasObj.setAlias(alias);
		userAliasObj.setUserName(userName);
		userAliasObj.setAuthenticationType(authenticationType);
		userAliasObj.setNoOfRetries(noOfRetries);
		userAliasObj.setConnTimeout(connTimeout);
		userAliasObj.setSessionTimeout(sessionTimeout);
		userAliasObj.setCompression(compression);
		userAliasObj.setCompressionLevel(compressionLevel);
		userAliasObj.setSftpServerAlias(sftpServerAlias);
		userAliasObj
				.setStrictHostKeyChecking("no".equalsIgnoreCase(strictHostKeyChecking) ? "no"
						: "yes");

		// The map is updated before the save so that the list written to the registry includes
		// this alias; the registry always receives the whole list for the tenant.
		getUserAliases(tenantID).put(alias, userAliasObj);
		SFTPClientUtil.saveUserAliases(getUserAliasRegistry(tenantID), SFTPClientUtil
				.getUserAliasList(getUserAliases(tenantID)));

		// The old key file is deleted only after a successful save, so an exception earlier leaves
		// the previous key file on disk.
		if(deleteOldKeyFile && oldPrivateKeyFile != null && oldPrivateKeyFile.exists()) {
			oldPrivateKeyFile.delete();
		}
		return userAliasObj;
	}

	/**
	 * Copies a key file into the identities directory, failing with
	 * ERROR_PRIVATE_KEY_ALREADY_EXISTS (naming the source file) instead of overwriting a file that
	 * already has the target name.
	 */
	private void addPrivateKey(File sourceKeyFile, File destKeyFile)
			throws SFTPClientException, IOException {
		if (destKeyFile.exists()) {
			throw new SFTPClientException(SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_ALREADY_EXISTS,
					null, new Object[] { sourceKeyFile.getName() });
		}
		FileUtil.copyTo(sourceKeyFile, destKeyFile);
	}

	/**
	 * Reuses the current key file when the chosen file is the alias's own key. Otherwise it
	 * copies the source under a timestamped name and leaves the old key for the caller to delete
	 * after the save. Returns the file the alias should store.
	 */
	private File editPrivateKey(String tenantID, String alias, File sourceKeyFile,
			File destKeyFile) throws SFTPClientException, IOException {
		String sourceAbsloultePath = sourceKeyFile.getAbsolutePath();
		String destAbsolutePath = destKeyFile.getAbsolutePath();
		StringBuilder destkeyFileName = new StringBuilder(destKeyFile.getName());
		// The alias's stored key name becomes an absolute path under the identities directory, or
		// null when the alias has no key yet.
		String pvtKeyFileName = getUserAliases(tenantID).get(alias).getKeyFileLocation();
		String pvtKeyFileLocation = getPrivateKeyFile(tenantID, pvtKeyFileName);
		File filePathBeforeEdit = null;

		// A file with the source's name is already present: this is allowed only when it is the
		// alias's current key, matched case-insensitively by absolute path or by file name; an
		// alias with no current key is always refused.
		if (destKeyFile.exists()) {
			if (pvtKeyFileLocation == null) {
				throw new SFTPClientException(
						SFTPClientExceptionBundle.class,
						SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_ALREADY_EXISTS,
						null, new Object[] { sourceKeyFile.getName() });
			}
			filePathBeforeEdit = new File(pvtKeyFileLocation);
			if ((!destAbsolutePath.equalsIgnoreCase(filePathBeforeEdit
					.getAbsolutePath()))
					&& !(destKeyFile.getName()
							.equalsIgnoreCase(filePathBeforeEdit.getName()))) {
				throw new SFTPClientException(
						SFTPClientExceptionBundle.class,
						SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_ALREADY_EXISTS,
						null, new Object[] { sourceKeyFile.getName() });
			}

		} else {
			// A new key replaces the old one; the caller removes the old file after the save.
			if (pvtKeyFileLocation != null) {
				filePathBeforeEdit = new File(pvtKeyFileLocation);
			}
			// A new file name gets "_" plus the current milliseconds, so "id_rsa" becomes
			// something like "id_rsa_1234" and cannot collide with an earlier copy of the same
			// source.
			destkeyFileName.append('_').append(System.currentTimeMillis());
		} 
		// In the existing-file branch the name is unchanged, so this rebuilds the same file; in
		// the other branch it is the new timestamped file.
		destKeyFile = new File(getIdentitiesDir(tenantID), destkeyFileName.toString());
		// The copy is skipped only when the source path equals the original destination path,
		// ignoring case, which is the case where the user chose the alias's current key file
		// inside the identities directory.
		if (!sourceAbsloultePath.equalsIgnoreCase(destAbsolutePath)) {
			FileUtil.copyTo(sourceKeyFile, destKeyFile);
		}
		return destKeyFile;
	}

	/**
	 * Removes SFTP User Alias.
	 *
	 * @param data
	 *            Required Parameters are:
	 *            <ul>
	 *            <li>alias
	 *            <li>packageName (Only required in IS package deployement case)
	 *            </ul>
	 * @throws PasswordManagerException
	 * @throws SFTPClientException
	 */
	public SFTPUserAlias removeUserAlias(IData data)
			throws PasswordManagerException, SFTPClientException,
			ValidationException {
		// The alias is taken out of the tenant's map first; a null result means it did not exist,
		// and ERROR_USER_ALIAS_DOES_NOT_EXIST is thrown.
		IDataMap userAliasMap = new IDataMap(data);
		String alias = ValidationsUtil.getString(userAliasMap,
				"alias");
		String tenantID = getTenantId(userAliasMap);
		SFTPUserAlias userAlias = getUserAliases(tenantID).remove(alias);

		if (userAlias == null) {
			throw new SFTPClientException(SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST,
					null, new Object[] { alias });
		}
		String handle = null;

		// Handles are rebuilt from tenant and alias rather than read from the alias; for a public
		// key alias the passphrase handle is removed even when no passphrase was stored, and the
		// key file is deleted from the identities directory.
		if ("password".equals(userAlias.getAuthenticationType())) {
			handle = generatePasswordHandle(tenantID, alias);
		} else if ("publicKey".equals(userAlias.getAuthenticationType())) {
			handle = generatePassPhraseHandle(tenantID, alias);
			String keyFileNm = userAlias.getKeyFileLocation();
			keyFileNm = getPrivateKeyFile(tenantID, keyFileNm);
			File keyFile = new File(keyFileNm);
			keyFile.delete();
		}

		if (handle != null) {
			PasswordManager passman = getPasswordManager(tenantID);
			passman.removePassword(handle);
		}
		// The remaining list is saved after the secrets are removed, so the saved file no longer
		// contains the alias.
		SFTPClientUtil.saveUserAliases(getUserAliasRegistry(tenantID), SFTPClientUtil
				.getUserAliasList(getUserAliases(tenantID)));
		return userAlias;
	}

	/**
	 * Wraps the plain text in a WmSecureString and stores it under the handle in the password
	 * manager that getPasswordManager picks for the tenant, replacing any earlier value stored
	 * under that handle.
	 */
	private void storePassword(String tenantID, String handle, String password)
			throws PasswordManagerException {
		PasswordManager passman = getPasswordManager(tenantID);
		WmSecureString pass = new WmSecureString(password);
		passman.storePassword(handle, pass);
	}


	/**
	 * The password store handle is used to save a password in
	 * PasswordManager. Format:
	 * <code>wm.is.admin.sftpclient.password.<i>userAliasName</i></code>
	 * Example : wm.is.admin.sftpclient.password.User123
	 *
	 * @param alias
	 * @return the password store handle for the user alias
	 */
	private String generatePasswordHandle(String tenantID, String alias) {
		// With a tenant, the tenant ID is put between prefix and alias, for example tenant "PkgA"
		// and alias "User123" give "wm.is.admin.sftpclient.password.PkgA.User123".
		if(!Strings.isEmpty(tenantID)) {
			return "wm.is.admin.sftpclient.password." + tenantID + "." + alias;
		} else {
			return "wm.is.admin.sftpclient.password." + alias;
		}
	}

	/**
	 * The passPhrase store handle is used to save a passPhrase in
	 * PasswordManager. Format:
	 * <code>wm.is.admin.sftpclient.pass.phrase.<i>userAliasName</i></code>
	 * Example : wm.is.admin.sftpclient.pass.phrase.User123
	 *
	 * @param alias
	 * @return the passPhrase store handle for the user alias
	 */
	private String generatePassPhraseHandle(String tenantID, String alias) {
		// With a tenant, for example "PkgA" and "User123", the result is
		// "wm.is.admin.sftpclient.pass.phrase.PkgA.User123".
		if(!Strings.isEmpty(tenantID)) {
			return "wm.is.admin.sftpclient.pass.phrase." + tenantID + "." + alias;
		} else {
			return "wm.is.admin.sftpclient.pass.phrase." + alias;
		}
	}

	/**
	 * Adds a SFTP server alias.
	 * This method will not allow if alias name contains null string, special characters and spaces.
	 *
	 *
	 * @param data
	 *            with following parameters:
	 *            <ul>
	 *            <li>packageName (Only required in IS package deployement case)
	 *            <li>alias - Any unique name
	 *            <li>version - v1 or v2
	 *            <li>hostName
	 *            <li>port
	 *            <li>hostKeyLocation - Required outside of IS
	 *            <li>hostKeyBytes - Used in IS if no host key file is given
	 *            <li>proxyAlias (optional)
	 *            <li>preferredKeyExchangeAlgorithm (optional)
	 *            <li>preferredMACS2C (optional)
	 *            <li>preferredMACC2S (optional)
	 *            <li>preferredCiphersC2S (optional)
	 *            <li>preferredCiphersS2C (optional)
	 *            <li>minDHKeySize (optional, v2 only)
	 *            <li>maxDHKeySize (optional, v2 only)
	 *            </ul>
	 * @throws SFTPClientException
	 * @throws ValidationException
	 * @throws IOException
	 */
	public void addServerAlias(IData data) throws IOException,
			SFTPClientException, ValidationException {
		// The version defaults to "v1", and getVersion turns any value other than exactly "v1" or
		// "v2" into "v1"; the default algorithm lists are then chosen for that version.
		IDataMap svrAliasMap = new IDataMap(data);
		String version = svrAliasMap.getAsString("version",
				"v1");
		version = getVersion(version.trim());
		String defaultKeyExchangeAlgo = SFTPClientCommonConfig.getKex(version);
		String defaultMACS2C = SFTPClientCommonConfig.getMac_s2c(version);
		String defaultMACC2S = SFTPClientCommonConfig.getMac_c2s(version);
		String defaultCiphersS2C = SFTPClientCommonConfig.getCiphersS2C(version);
		String defaultCiphersC2S = SFTPClientCommonConfig.getCiphersC2S(version);

		String aliasName = svrAliasMap
				.getAsString("alias");
		String tenantID = getTenantId(svrAliasMap);

		// The alias name is validated only after the version and defaults are read, but before any
		// other field.
		validateAliasName("alias", aliasName);

		String hostName = ValidationsUtil.getString(svrAliasMap,
				"hostName");
		// Ports 0 through 65535 are accepted.
		int port = ValidationsUtil.getIntegerInRange(svrAliasMap,
				"port", 0, 65535);
		String preferredKeyExchangeAlgo = svrAliasMap.getAsString(
				"preferredKeyExchangeAlgorithm",
				defaultKeyExchangeAlgo);
		// An empty value also falls back to the version default, so the saved alias never holds an
		// empty algorithm list.
		preferredKeyExchangeAlgo = (preferredKeyExchangeAlgo.length() == 0) ? defaultKeyExchangeAlgo
				: preferredKeyExchangeAlgo;
		String preferredMACS2C = svrAliasMap.getAsString(
				"preferredMACS2C", defaultMACS2C);
		preferredMACS2C = (preferredMACS2C.length() == 0)
				? defaultMACS2C
				: preferredMACS2C;
		String preferredMACC2S = svrAliasMap.getAsString(
				"preferredMACC2S", defaultMACC2S);
		preferredMACC2S = (preferredMACC2S.length() == 0)
				? defaultMACC2S
				: preferredMACC2S;
		String preferredCiphersC2S = svrAliasMap.getAsString(
				"preferredCiphersC2S", defaultCiphersC2S);
		preferredCiphersC2S = (preferredCiphersC2S.length() == 0)
				? defaultCiphersC2S
				: preferredCiphersC2S;
		String preferredCiphersS2C = svrAliasMap.getAsString(
				"preferredCiphersS2C", defaultCiphersS2C);
		preferredCiphersS2C = (preferredCiphersS2C.length() == 0)
				? defaultCiphersS2C
				: preferredCiphersS2C;
		// Version v1 aliases simply store the configured DH sizes. For v2 the inputs must be
		// positive, the minimum is checked against the floor of 1024, and the minimum is checked
		// against the maximum.
		int minDHKeySize = SFTPClientCommonConfig.getMinDHKeySize();
		int maxDHKeySize = SFTPClientCommonConfig.getMaxDHKeySize();
		
		if("v2".equals(version)) {
			minDHKeySize = ValidationsUtil.getPositiveInteger(svrAliasMap, "minDHKeySize",
					"minDHKeySize", minDHKeySize);
			maxDHKeySize = ValidationsUtil.getPositiveInteger(
					svrAliasMap, "maxDHKeySize",
					"maxDHKeySize", maxDHKeySize);
			ValidationsUtil.isValueLessThanMinLimit(minDHKeySize, "minDHKeySize", 1024); // the bottom limit
			ValidationsUtil.isValue1LessThanValue2(minDHKeySize, maxDHKeySize, "minDHKeySize",
					"maxDHKeySize");
		}

		// A blank proxy alias is stored as null; a non-blank one must be known to ISProxyManager,
		// otherwise an IOException with PROXY_INVALID is thrown.
		String proxyAlias = svrAliasMap.getAsString("proxyAlias");
		proxyAlias = (proxyAlias == null || proxyAlias.trim().isEmpty()) ? null : proxyAlias;

		if (!Strings.isEmpty(proxyAlias)) {
			// validate proxyAlias
			Values proxyDetail = ISProxyManager
					.getProxyDetails(proxyAlias);
			if (proxyDetail == null) {
				throw new IOException(new NetException(
						NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID,
						"", new Object[] { proxyAlias }).getLocalizedMessage());
			}
		}
		// The host key is read from the given file first. When inILive() is true and the file
		// gives nothing, the required hostKeyBytes are read as UTF-8 text and parsed into a key;
		// otherwise a missing file is an ERROR_PARAM_EMPTY validation error for hostKeyLocation.
		String hostKeyFileName = svrAliasMap.getAsString("hostKeyLocation");
		byte[] hostKey = SFTPClientUtil.getHostKeyFromFile(version, hostKeyFileName);

		if (inILive()) {
			if (hostKey == null || hostKey.length <= 0) {
				byte[] hostKeyBytes = (byte[]) ValidationsUtil.getObject(
						svrAliasMap, "hostKeyBytes");
				hostKey = SFTPClientUtil.getPublicKeyFromString(new String(hostKeyBytes, "UTF-8"));
			}
		} else {
			if (hostKey == null) {
				throw new ValidationException(
						ValidationExceptionBundle.class,
						ValidationExceptionBundle.ERROR_PARAM_EMPTY, "",
						"hostKeyLocation");
			}
		}

		SFTPServerAlias serverAlias = new SFTPServerAlias();
		serverAlias.setVersion(version);
		serverAlias.setAliasName(aliasName);
		serverAlias.setHostName(hostName);
		serverAlias.setPort(port);
		serverAlias.setHostKey(hostKey);
		serverAlias
				.setPreferredKeyExchangeAlgo(preferredKeyExchangeAlgo);
		// The fingerprint is computed once here from the key and version and stored with the
		// alias.
		String fingerprint = SFTPClientUtil.getFingetprintForKey(version,
				hostKey);
		serverAlias.setFingerprint(fingerprint);
		serverAlias.setProxyAlias(proxyAlias);
		serverAlias.setPreferredMACS2C(preferredMACS2C);
		serverAlias.setPreferredMACC2S(preferredMACC2S);
		serverAlias.setPreferredCiphersS2C(preferredCiphersS2C);
		serverAlias.setPreferredCiphersC2S(preferredCiphersC2S);
		serverAlias.setMinDHKeySize(minDHKeySize);
		serverAlias.setMaxDHKeySize(maxDHKeySize);
				
		// The alias is added to the tenant's repository, or to the global one when the tenant has
		// no TenantData.
		getSftpServerManager(tenantID).addSFTPServerAlias(serverAlias);

		// A host key file that sits directly in the tenant's temp directory, which is where
		// getSFTPServerHostKey writes them, is deleted once the alias holds the key; File.equals
		// compares paths as given, so a relative path does not match.
		File tempDir = getTenantSftpTempDir(tenantID);
		if (!Strings.isEmpty(hostKeyFileName)) {
			File keyFile = new File(hostKeyFileName);
			File keyFileParent = keyFile.getParentFile();

			//if the tempdir and keyFileParent are same then keyfile belongs to
			//the temp dir and can be deleted.
			if (keyFile.exists() && tempDir.equals(keyFileParent)) {
				keyFile.delete();
			}
		}
	}

	/**
	 * Deletes a SFTP server alias.
	 * This method will not allow if alias name contains null string, special characters and spaces.
	 *
	 * @param data
	 *            with following parameters:
	 *            <ul>
	 *            <li>packageName (Only required in IS package deployement case)
	 *            <li>alias
	 *            </ul>
	 * @throws SFTPClientException
	 * @throws ValidationException
	 * @throws IOException
	 */
	public void deleteServerAlias(IData data) throws IOException, SFTPClientException, ValidationException {
		// Refuses to delete a server alias while any user alias of the same tenant still names it;
		// the check compares names exactly.
		IDataMap svrAliasMap = new IDataMap(data);
		String aliasName = svrAliasMap.getAsString("alias");
		String tenantID = getTenantId(svrAliasMap);

		StringBuilder aliasesSb = new StringBuilder();
		String sep = null;
		Map<String, SFTPUserAlias> userAliases = getUserAliases(tenantID);
		Set<String> keySet = userAliases.keySet();

		// The separator is written before every name except the first, so two users give "u1, u2"
		// in the ERROR_SERVER_ALIAS_IN_USE message.
		for (String userAlias : keySet) {

			if (userAliases.get(userAlias).getSftpServerAlias().equals(aliasName)) {
				if (sep != null) {
					aliasesSb.append(sep);
				}
				aliasesSb.append(userAlias);
				sep = ", ";
			}

		}
		String aliasesStr = aliasesSb.toString().trim();

		if (!aliasesStr.isEmpty()) {
			throw new SFTPClientException(
					SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_IN_USE,
					null, new Object[] { aliasName, aliasesStr });
		}
		validateAliasName("alias", aliasName);

		getSftpServerManager(tenantID).deleteSFTPServerAlias(aliasName);
	}

	/**
	 * Updates a SFTP server alias.
	 * Before updating an SFTPClientException will be thrown if a server alias with the same name does not exist
	 * or if its version differs from the given one.
	 *
	 *
	 * @param data
	 *            with following parameters:
	 *            <ul>
	 *            <li>packageName (Only required in IS package deployement case)
	 *            <li>alias
	 *            <li>version - v1 or v2
	 *            <li>hostName
	 *            <li>port
	 *            <li>hostKeyLocation (optional)
	 *            <li>hostKeyBytes (optional, used in IS if no host key file is given)
	 *            <li>proxyAlias (optional)
	 *            <li>preferredKeyExchangeAlgorithm
	 *            <li>preferredMACS2C
	 *            <li>preferredMACC2S
	 *            <li>preferredCiphersC2S
	 *            <li>preferredCiphersS2C
	 *            <li>minDHKeySize (optional, v2 only)
	 *            <li>maxDHKeySize (optional, v2 only)
	 *            </ul>
	 * @throws SFTPClientException
	 * @throws ValidationException
	 * @throws IOException
	 */
	public void updateServerAlias(IData data) throws IOException, SFTPClientException, ValidationException {
		// The alias must already exist and keep its version: a stored v2 alias cannot be updated
		// as v1. The other fields are re-read with the same defaults and ranges as in
		// addServerAlias, and the stored object is changed in place before being passed back to
		// the repository.
		IDataMap svrAliasMap = new IDataMap(data);
		String aliasName = svrAliasMap.getAsString("alias");

		validateAliasName("alias", aliasName);

		String tenantID = getTenantId(svrAliasMap);

		if (!getSftpServerManager(tenantID).serverAliasExists(aliasName)) {
			throw new SFTPClientException(
					SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST,
					null, new Object[] { aliasName });
		} 
		SFTPServerAlias serverAlias = getSftpServerManager(tenantID)
				.getSFTPServerAliasInfo(aliasName);
		String version = svrAliasMap.getAsString("version",
				"v1");
		version = getVersion(version.trim());
		
		if (!version.equals(serverAlias.getVersion())) {
			throw new SFTPClientException(
					SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_VERSION_DOES_NOT_EXIST,
					null, new Object[] { aliasName, version });
		}
		String defaultKeyExchangeAlgo = SFTPClientCommonConfig.getKex(version);
		String defaultMACS2C = SFTPClientCommonConfig.getMac_s2c(version);
		String defaultMACC2S = SFTPClientCommonConfig.getMac_c2s(version);
		String defaultCiphersS2C = SFTPClientCommonConfig.getCiphersS2C(version);
		String defaultCiphersC2S = SFTPClientCommonConfig.getCiphersC2S(version);

		String hostName = ValidationsUtil.getString(svrAliasMap,
				"hostName");
		int port = ValidationsUtil.getIntegerInRange(svrAliasMap,
				"port", 0, 65535);
		String preferredKeyExchangeAlgo = svrAliasMap.getAsString(
				"preferredKeyExchangeAlgorithm",
				defaultKeyExchangeAlgo);
		preferredKeyExchangeAlgo = (preferredKeyExchangeAlgo.length() == 0)
				? defaultKeyExchangeAlgo
				: preferredKeyExchangeAlgo;
		String preferredMACS2C = svrAliasMap.getAsString(
				"preferredMACS2C", defaultMACS2C);
		preferredMACS2C = (preferredMACS2C.length() == 0)
				? defaultMACS2C
				: preferredMACS2C;
		String preferredMACC2S = svrAliasMap.getAsString(
				"preferredMACC2S", defaultMACC2S);
		preferredMACC2S = (preferredMACC2S.length() == 0)
				? defaultMACC2S
				: preferredMACC2S;
		String preferredCiphersC2S = svrAliasMap.getAsString(
				"preferredCiphersC2S", defaultCiphersC2S);
		preferredCiphersC2S = (preferredCiphersC2S.length() == 0)
				? defaultCiphersC2S
				: preferredCiphersC2S;
		String preferredCiphersS2C = svrAliasMap.getAsString(
				"preferredCiphersS2C", defaultCiphersS2C);
		preferredCiphersS2C = (preferredCiphersS2C.length() == 0)
				? defaultCiphersS2C
				: preferredCiphersS2C;
		int minDHKeySize = SFTPClientCommonConfig.getMinDHKeySize();
		int maxDHKeySize = SFTPClientCommonConfig.getMaxDHKeySize();
		if("v2".equals(version)) {
			minDHKeySize = ValidationsUtil.getPositiveInteger(svrAliasMap, "minDHKeySize",
					"minDHKeySize", minDHKeySize);
			maxDHKeySize = ValidationsUtil.getPositiveInteger(svrAliasMap, "maxDHKeySize",
					"maxDHKeySize", maxDHKeySize);
			ValidationsUtil.isValueLessThanMinLimit(minDHKeySize, "minDHKeySize", 1024);
			ValidationsUtil.isValue1LessThanValue2(minDHKeySize, maxDHKeySize, "minDHKeySize",
					"maxDHKeySize");
		}
		String proxyAlias = svrAliasMap.getAsString("proxyAlias");
		proxyAlias = (proxyAlias == null || proxyAlias.trim().isEmpty()) ? null : proxyAlias;
		
		String hostKeyFileName = svrAliasMap
				.getAsString("hostKeyLocation");
		byte[] hostKey = SFTPClientUtil.getHostKeyFromFile(version,
				hostKeyFileName);

		// When inILive() is true, hostKeyBytes are optional here; with no file and no bytes,
		// hostKey stays null and the stored key is kept.
		if (inILive() && hostKey == null) {
			byte[] hostKeyBytes = (byte[]) svrAliasMap
					.get("hostKeyBytes");
			if (hostKeyBytes != null && hostKeyBytes.length > 0) {
				hostKey = SFTPClientUtil.getPublicKeyFromString(new String(
						hostKeyBytes, "UTF-8"));
			}
		}

		serverAlias.setVersion(version);
		serverAlias.setAliasName(aliasName);
		serverAlias.setHostName(hostName);
		serverAlias.setPort(port);
		if (hostKey != null) {
			// if the user wants to update the hostKey
			serverAlias.setHostKey(hostKey);
		}
		serverAlias
				.setPreferredKeyExchangeAlgo(preferredKeyExchangeAlgo);
		serverAlias.setProxyAlias(proxyAlias);
		
		serverAlias.setPreferredMACS2C(preferredMACS2C);
		serverAlias.setPreferredMACC2S(preferredMACC2S);
		serverAlias.setPreferredCiphersS2C(preferredCiphersS2C);
		serverAlias.setPreferredCiphersC2S(preferredCiphersC2S);
		serverAlias.setMinDHKeySize(minDHKeySize);
		serverAlias.setMaxDHKeySize(maxDHKeySize);
		getSftpServerManager(tenantID).updateSFTPServerAlias(serverAlias);

	}

	/**
	 * Lists all SFTP Server Aliases
	 *
	 * @return the array of IData which contains all the SFTP server aliases
	 *         along with the fingerprint.
	 */
	public IData[] listServerAliases() {
		return listServerAliases(null);
	}
	
	/**
	 * 
	 * Lists all SFTP Server Aliases
	 * @param tenantID
	 * @return the array of IData which contains all the SFTP server aliases
	 * along with the fingerprint.
	 */
	public IData[] listServerAliases(String tenantID) {
		// Delegates to the tenant's repository, which also supplies the fingerprints.
		return getSftpServerManager(tenantID).listServerAliasesWithFingerprints();
	}
	
	/**
	 * Returns the required "packageName" value when inILive() is true and null otherwise, so
	 * callers outside that mode always use the global stores; the same method serves both user
	 * alias and server alias maps.
	 */
	public String getTenantId(IDataMap userAliasMap) throws ValidationException {
		if(Server.inILive()) {
			return ValidationsUtil.getString(userAliasMap, "packageName");
		}
		else {
			return null;
		}
	}

	/**
	 * Gets SFTP Server Alias info.
	 *
	 * @param data
	 *            Required Parameters are:
	 *            <ul>
	 *            <li>alias
	 *            <li>packageName (Only required in IS package deployement case)
	 *            </ul>
	 * @return the SFTP server alias info object
	 * @throws SFTPClientException
	 * @throws ValidationException
	 */
	public SFTPServerAlias getServerAliasInfo(IData data)
			throws SFTPClientException, ValidationException {
		// The name is validated before lookup, and a missing alias ends in
		// ERROR_SERVER_ALIAS_DOES_NOT_EXIST instead of a null result.
		IDataMap svrAliasMap = new IDataMap(data);
		String aliasName = svrAliasMap
				.getAsString("alias");

		validateAliasName("alias", aliasName);

		String tenantID = getTenantId(svrAliasMap);

		if (!getSftpServerManager(tenantID).serverAliasExists(aliasName)) {
			throw new SFTPClientException(
					SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST,
					null, new Object[] { aliasName });
		}
		return getSftpServerManager(tenantID).getSFTPServerAliasInfo(aliasName);
	}
	/**
	 * Unlike getUserAlias(String, String), "packageName" is added even when tenantID is null.
	 */
	public SFTPServerAlias getServerAliasInfo(String alias, String tenantID) throws SFTPClientException, ValidationException{
		IDataMap map = new IDataMap();
		map.put("alias", alias);
		map.put("packageName", tenantID);
		return getServerAliasInfo(map.getIData());
	}
	/**
	 * Gets SFTP Server hostKey and returns the location of hostKey File. <br>
	 * Throws a SFTPClientException if cannot connect to the host and get the hostKey or if a fatal error
	 * occurs while adding the hostKey to the file repository.
	 *
	 * @param data
	 *            with following parameters:
	 *
	 *            <ul>
	 *            <li>alias
	 *            <li>version
	 *            <li>hostName
	 *            <li>port
	 *            <li>preferredKeyExchangeAlgorithm
	 *            <li>preferredMACS2C
	 *            <li>preferredMACC2S
	 *            <li>preferredCiphersC2S
	 *            <li>preferredCiphersS2C
	 *            </ul>
	 *
	 *            <p>
	 *            Example:
	 *            <p>
	 *
	 *            <pre>
	 *            <code>
	 *
	 *            <b>alias</b>     - Any unique name
	 *            <b>version</b>     - v1 or v2
	 *            <b>hostName</b>  - Host Name
	 *            <b>port</b>      - port number, e.g. 22
	 *            <b>preferredKeyExchangeAlgorithm</b> - e.g. ecdh-sha2-nistp521
	 *            <b>preferredMACS2C</b>               - e.g. hmac-sha1-etm@openssh.com
	 *            <b>preferredMACC2S</b>               - e.g. hmac-sha1-etm@openssh.com
	 *            <b>preferredCiphersC2S</b>           - e.g. aes128-ctr
	 *            <b>preferredCiphersS2C</b>           - e.g. aes128-ctr
	 *            
	 *            </code>
	 *            </pre>
	 *
	 * @return returns the location of file where host key is stored
	 * @throws SFTPClientException
	 * @throws ValidationException
	 */
	public String getSFTPServerHostKey(IData data)
			throws SFTPClientException, ValidationException {

		// Connects to the server only far enough to receive its host key, which the temporary
		// repository writes to a file in the tenant's temp directory, and returns that file's
		// absolute path. The version is not passed through getVersion, so any value other than
		// "v2", including null, takes the JSch path.
		IDataMap svrAliasMap = new IDataMap(data);
		String version = svrAliasMap.getAsString("version");
		String defaultKeyExchangeAlgo = SFTPClientCommonConfig.getKex(version);
		String defaultMACS2C = SFTPClientCommonConfig.getMac_s2c(version);
		String defaultMACC2S = SFTPClientCommonConfig.getMac_c2s(version);
		String defaultCiphersS2C = SFTPClientCommonConfig.getCiphersS2C(version);
		String defaultCiphersC2S = SFTPClientCommonConfig.getCiphersC2S(version);
		
		String hostKeyLocation = null;

		String aliasName = svrAliasMap
				.getAsString("alias");
		String hostName = ValidationsUtil.getString(svrAliasMap,
				"hostName");
		int port = ValidationsUtil.getIntegerInRange(svrAliasMap,
				"port", 0, 65535);
		String preferredKeyExchangeAlgo = svrAliasMap.getAsString(
				"preferredKeyExchangeAlgorithm",
				defaultKeyExchangeAlgo);
		preferredKeyExchangeAlgo = (preferredKeyExchangeAlgo.length() == 0)
				? defaultKeyExchangeAlgo
				: preferredKeyExchangeAlgo;
		String preferredMACS2C = svrAliasMap.getAsString(
				"preferredMACS2C", defaultMACS2C);
		preferredMACS2C = (preferredMACS2C.length() == 0)
				? defaultMACS2C
				: preferredMACS2C;
		String preferredMACC2S = svrAliasMap.getAsString(
				"preferredMACC2S", defaultMACC2S);
		preferredMACC2S = (preferredMACC2S.length() == 0)
				? defaultMACC2S
				: preferredMACC2S;
		String preferredCiphersC2S = svrAliasMap.getAsString(
				"preferredCiphersC2S", defaultCiphersC2S);
		preferredCiphersC2S = (preferredCiphersC2S.length() == 0)
				? defaultCiphersC2S
				: preferredCiphersC2S;
		String preferredCiphersS2C = svrAliasMap.getAsString(
				"preferredCiphersS2C", defaultCiphersS2C);
		preferredCiphersS2C = (preferredCiphersS2C.length() == 0)
				? defaultCiphersS2C
				: preferredCiphersS2C;
		
		String proxyAlias = svrAliasMap.getAsString("proxyAlias");
		proxyAlias = (proxyAlias == null || proxyAlias.trim().isEmpty()) ? null : proxyAlias;

		String tenantID = getTenantId(svrAliasMap);

		String tempHostName = hostName.replaceAll("\\.", "_");
		tempHostName = tempHostName.replaceAll(":", "_"); // for ipv6
		String tempAliasName = !ValidationsUtil.isNullOREmpty(aliasName)
				? aliasName
				: Long.toString(System.currentTimeMillis());

		StringBuilder sb = new StringBuilder();
		String pubKeyFile = sb
				.append(getTenantSftpTempDir(tenantID)).append(SFTPClientConstants.FILE_SEPARATOR)
				.append(tempAliasName).append("_").append(tempHostName)
				.append("_").append(port).toString();
		sb = null;
		// The repository class follows the version, and the casts in each branch below depend on
		// this same choice.
		ISFTPTempRepo hkrepo = "v2".equals(version)
				? new SFTPTempHostVerifierV2(pubKeyFile)
				: new SFTPServerTempRepository(pubKeyFile);

		SFTPClientException jschExp = null;

		try {
			// The v2 context is set up as in loginV2, but the DH sizes are validated and applied
			// here from the request instead of from a stored alias.
			if ("v2".equals(version)) {

				SshConnector con = SshConnector.createInstance();
				Ssh2Context ssh2Context = (Ssh2Context) con
						.getContext(2);
				setMaverickLogger();

				ssh2Context
						.setHostKeyVerification((SFTPTempHostVerifierV2) hkrepo);

				List<String> kexList = Arrays.asList(
						preferredKeyExchangeAlgo.split("\\s*,\\s*"));
				setKEXV2(ssh2Context, kexList);
				
				List<String> macSCList = Arrays.asList(
						preferredMACS2C.split("\\s*,\\s*"));
				setMacSCV2(ssh2Context, macSCList);
				
				List<String> macCSList = Arrays.asList(
						preferredMACC2S.split("\\s*,\\s*"));
				setMacCSV2(ssh2Context, macCSList);
				
				List<String> ciphersCSList = Arrays.asList(
						preferredCiphersC2S.split("\\s*,\\s*"));
				setCiphersCSV2(ssh2Context, ciphersCSList);
				
				List<String> ciphersSCList = Arrays.asList(
						preferredCiphersS2C.split("\\s*,\\s*"));
				setCiphersSCV2(ssh2Context, ciphersSCList);
				
				int minDHKeySize = SFTPClientCommonConfig.getMinDHKeySize();
				minDHKeySize = ValidationsUtil.getPositiveInteger(svrAliasMap, "minDHKeySize",
								"minDHKeySize", minDHKeySize);
				ValidationsUtil.isValueLessThanMinLimit(minDHKeySize, "minDHKeySize", 1024);
				int maxDHKeySize = SFTPClientCommonConfig.getMaxDHKeySize();

				maxDHKeySize = ValidationsUtil.getPositiveInteger(svrAliasMap, "maxDHKeySize",
										"maxDHKeySize", maxDHKeySize);
				ValidationsUtil.isValue1LessThanValue2(minDHKeySize, maxDHKeySize, "minDHKeySize",
										"maxDHKeySize");

				ssh2Context.setMinDHGroupSize(minDHKeySize);
				ssh2Context.setMaxDHGroupSize(maxDHKeySize);

				// only the connection is needed to receive the host key
				SFTPUserAlias userAliasObj = new SFTPUserAlias();
				userAliasObj.setUserName("dummy");
				userAliasObj.setConnTimeout(0);

				SFTPServerAlias sftpServerAlias = new SFTPServerAlias();
				sftpServerAlias.setAliasName(tempAliasName);
				sftpServerAlias.setHostName(hostName);
				sftpServerAlias.setPort(port);
				sftpServerAlias.setProxyAlias(proxyAlias);

				SshClient ssh = connectV2(tenantID, userAliasObj, sftpServerAlias, con,
						ssh2Context);
				ssh.disconnect();
			} else {
				ConnectionDetails connDetails = new ConnectionDetails();
				connDetails.host = hostName;
				connDetails.user = "dummy";
				connDetails.port = port;
				Map<String, String> config = new HashMap<String, String>();
				// StrictHostKeyChecking "no" lets the handshake continue with a key that is not
				// yet known, so the temp repository can record it; null credentials are enough
				// because only the handshake is needed.
				config.put("StrictHostKeyChecking", "no");
				config.put("compression.s2c", "none,zlib");
				config.put("compression.c2s", "none,zlib");
				config.put("kex", preferredKeyExchangeAlgo);

				config.put("cipher.s2c", preferredCiphersS2C);
				config.put("cipher.c2s", preferredCiphersC2S);
				config.put("mac.s2c", preferredMACS2C);
				config.put("mac.c2s", preferredMACC2S);
				config.put("PreferredAuthentications", "publickey,password");

				connDetails.config = config;
				connDetails.authType = "password";
				connDetails.password = null;
				connDetails.proxyAlias = proxyAlias;
				connDetails.connTimeout = 0; 

				setJSchLogger();

				// the temp repository receives the host key during the handshake
				JSch jsch = new JSch();
				jsch.setHostKeyRepository(
						(SFTPServerTempRepository) hkrepo);
				Session jschSession = connect(connDetails, jsch, tenantID);
				logout(jschSession);
			}

		} catch (UnknownHostException e) {
			String hostportStr = "[" + hostName + "]:" + port;
			jschExp = new SFTPClientException(
					SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER,
					null, new Object[] { hostportStr, e });
		} catch (ConnectException e) {
			String hostportStr = "[" + hostName + "]:" + port;
			jschExp = new SFTPClientException(SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER,
					null, new Object[] { hostportStr, e });
		} catch (Exception e) {
			String hostportStr = "[" + hostName + "]:" + port;
			String message = e.getLocalizedMessage();
			// For SshException, the cause's message, when non-empty, replaces the outer message in
			// the error text.
			if (e instanceof SshException) {
				Throwable cause = e.getCause();
				if (cause != null) {
					String mm = cause.getLocalizedMessage();
					if (!Strings.isEmpty(mm)) {
						message = mm;
					}
				}
			}

			jschExp = new SFTPClientException(SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER,
					null, new Object[] { hostportStr, message });
		}

		SFTPClientException addEx = hkrepo.getAddExecption();
		// this exception will be thrown only if there is a fatal issue while
		// adding the host key to the file
		if (addEx != null) {
			throw addEx;
		}

		// The error is thrown only when no usable key file exists: a non-empty file wins even if
		// the connection failed. When there is neither a file nor an error, null is returned.
		pubKeyFile = hkrepo.getPublicKeyFile();
		if (pubKeyFile == null && jschExp != null) {
			throw jschExp;
		}
		File pubKey = new File(pubKeyFile);
		if (pubKey != null && pubKey.exists() && pubKey.length() > 0) {
			hostKeyLocation = pubKey.getAbsolutePath();
		} else if (jschExp != null) {
			//if pubKey is not there and jschExp is there throw exception
			throw jschExp;
		}
		return hostKeyLocation;
	}

	/**
	 * Validates the algorithm and DH key size settings of a server alias by
	 * applying them to an SSH2 context; no connection is made. <br>
	 * Throws SFTPClientException if the configuration is invalid.
	 *
	 * @param data
	 *            with following parameters:
	 *
	 *            <ul>
	 *            <li>alias - optional
	 *            <li>version - optional
	 *            <li>hostName
	 *            <li>port
	 *            <li>preferredKeyExchangeAlgorithm
	 *            <li>preferredMACS2C
	 *            <li>preferredMACC2S
	 *            <li>preferredCiphersC2S
	 *            <li>preferredCiphersS2C
	 *            </ul>
	 *
	 *            <p>
	 *            Example:
	 *            <p>
	 *
	 *            <pre>
	 *            <code>
	 *
	 *            <b>alias</b>     - Any unique name
	 *            <b>version</b>     - v1 or v2 (optional)
	 *            <b>hostName</b>  - Host Name
	 *            <b>port</b>      - port number, e.g. 22
	 *            <b>preferredKeyExchangeAlgorithm</b> - e.g. ecdh-sha2-nistp521
	 *            <b>preferredMACS2C</b>               - e.g. hmac-sha1-etm@openssh.com
	 *            <b>preferredMACC2S</b>               - e.g. hmac-sha1-etm@openssh.com
	 *            <b>preferredCiphersC2S</b>           - e.g. aes128-ctr
	 *            <b>preferredCiphersS2C</b>           - e.g. aes128-ctr
	 *            </code>
	 *            </pre>
	 *
	 * @throws SFTPClientException
	 * @throws ValidationException
	 */
	public void validateSFTPKey(IData data) throws SFTPClientException,
			ValidationException {
		// Checks a v2 configuration without connecting, by applying the algorithm lists and DH
		// sizes to a fresh SSH2 context so that invalid names or sizes fail there. For any other
		// version, only the parameter reads are checked. Every failure is reported as
		// ERROR_INVALID_SERVER_ALIAS_CONFIGURATION with the alias name and message.
		IDataMap svrAliasMap = new IDataMap(data);
		String version = svrAliasMap.getAsString("version");
		String defaultKeyExchangeAlgo = SFTPClientCommonConfig.getKex(version);
		String defaultMACS2C = SFTPClientCommonConfig.getMac_s2c(version);
		String defaultMACC2S = SFTPClientCommonConfig.getMac_c2s(version);
		String defaultCiphersS2C = SFTPClientCommonConfig.getCiphersS2C(version);
		String defaultCiphersC2S = SFTPClientCommonConfig.getCiphersC2S(version);
		
		String hostKeyLocation = null;

		String aliasName = svrAliasMap.getAsString("alias");
		String hostName = ValidationsUtil.getString(svrAliasMap, "hostName");
		int port = ValidationsUtil.getIntegerInRange(svrAliasMap, "port", 0, 65535);
		String preferredKeyExchangeAlgo = svrAliasMap.getAsString(
				"preferredKeyExchangeAlgorithm", defaultKeyExchangeAlgo);
		preferredKeyExchangeAlgo = (preferredKeyExchangeAlgo.length() == 0)
				? defaultKeyExchangeAlgo
				: preferredKeyExchangeAlgo;
		String preferredMACS2C = svrAliasMap.getAsString(
				"preferredMACS2C", defaultMACS2C);
		preferredMACS2C = (preferredMACS2C.length() == 0)
				? defaultMACS2C
				: preferredMACS2C;
		String preferredMACC2S = svrAliasMap.getAsString(
				"preferredMACC2S", defaultMACC2S);
		preferredMACC2S = (preferredMACC2S.length() == 0)
				? defaultMACC2S
				: preferredMACC2S;
		String preferredCiphersC2S = svrAliasMap.getAsString(
				"preferredCiphersC2S", defaultCiphersC2S);
		preferredCiphersC2S = (preferredCiphersC2S.length() == 0)
				? defaultCiphersC2S
				: preferredCiphersC2S;
		String preferredCiphersS2C = svrAliasMap.getAsString(
				"preferredCiphersS2C", defaultCiphersS2C);
		preferredCiphersS2C = (preferredCiphersS2C.length() == 0)
				? defaultCiphersS2C
				: preferredCiphersS2C;
		
		String proxyAlias = svrAliasMap.getAsString("proxyAlias");
		proxyAlias = (proxyAlias == null || proxyAlias.trim().isEmpty()) ? null : proxyAlias;
		
		String tenantID = getTenantId(svrAliasMap);

		String tempHostName = hostName.replaceAll("\\.", "_");
		tempHostName = tempHostName.replaceAll(":", "_"); // for ipv6
		String tempAliasName = !ValidationsUtil.isNullOREmpty(aliasName)
				? aliasName
				: Long.toString(System.currentTimeMillis());

		StringBuilder sb = new StringBuilder();
		String pubKeyFile = sb
				.append(getTenantSftpTempDir(tenantID)).append(SFTPClientConstants.FILE_SEPARATOR)
				.append(tempAliasName).append("_").append(tempHostName)
				.append("_").append(port).toString();
		sb = null;
		ISFTPTempRepo hkrepo = "v2".equals(version)
				? new SFTPTempHostVerifierV2(pubKeyFile)
				: new SFTPServerTempRepository(pubKeyFile);

		SFTPClientException jschExp = null;

		try {
			if ("v2".equals(version)) {

				SshConnector con = SshConnector.createInstance();
				Ssh2Context ssh2Context = (Ssh2Context) con
						.getContext(2);
				setMaverickLogger();

				ssh2Context
						.setHostKeyVerification((SFTPTempHostVerifierV2) hkrepo);

				List<String> kexList = Arrays.asList(
						preferredKeyExchangeAlgo.split("\\s*,\\s*"));
				setKEXV2(ssh2Context, kexList);
				
				List<String> macSCList = Arrays.asList(
						preferredMACS2C.split("\\s*,\\s*"));
				setMacSCV2(ssh2Context, macSCList);
				
				List<String> macCSList = Arrays.asList(
						preferredMACC2S.split("\\s*,\\s*"));
				setMacCSV2(ssh2Context, macCSList);
				
				List<String> ciphersCSList = Arrays.asList(
						preferredCiphersC2S.split("\\s*,\\s*"));
				setCiphersCSV2(ssh2Context, ciphersCSList);
				
				List<String> ciphersSCList = Arrays.asList(
						preferredCiphersS2C.split("\\s*,\\s*"));
				setCiphersSCV2(ssh2Context, ciphersSCList);
				
				int minDHKeySize = SFTPClientCommonConfig.getMinDHKeySize();
				minDHKeySize = ValidationsUtil.getPositiveInteger(svrAliasMap, "minDHKeySize",
								"minDHKeySize", minDHKeySize);
				ValidationsUtil.isValueLessThanMinLimit(minDHKeySize, "minDHKeySize", 1024);
				int maxDHKeySize = SFTPClientCommonConfig.getMaxDHKeySize();

				maxDHKeySize = ValidationsUtil.getPositiveInteger(svrAliasMap, "maxDHKeySize",
										"maxDHKeySize", maxDHKeySize);
				ValidationsUtil.isValue1LessThanValue2(minDHKeySize, maxDHKeySize, "minDHKeySize",
										"maxDHKeySize");

				ssh2Context.setMinDHGroupSize(minDHKeySize);
				ssh2Context.setMaxDHGroupSize(maxDHKeySize);

			}

		} catch (Exception e) {
			String hostportStr = "[" + hostName + "]:" + port;
			String message = e.getLocalizedMessage();
			if (e instanceof SshException) {
				Throwable cause = e.getCause();
				if (cause != null) {
					String mm = cause.getLocalizedMessage();
					if (!Strings.isEmpty(mm)) {
						message = mm;
					}
				}
			}

			throw new SFTPClientException(SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_INVALID_SERVER_ALIAS_CONFIGURATION, null,
					new Object[] { aliasName, message });
		}
	}
	

	/**
	 * Lists all SFTP Server Aliases names.
	 *
	 * @return the array that contains all the SFTP Server Aliases name only.
	 */
	public String[] listSFTPServerAliasNameOnly() {
		// A null tenant ID selects the global repository.
		return listSFTPServerAliasNameOnly(null);
	}
	
	/**
	 * 
	 * Lists all SFTP Server Aliases from a specific package.
	 * @param tenantID
	 *
	 * @return the array that contains all the SFTP Server Aliases name only.
	 */
	public String[] listSFTPServerAliasNameOnly(String  tenantID) {
		return getSftpServerManager(tenantID).listServerAliasesNameOnly();
	}

	/**
	 * Gets JSCH session object
	 *
	 * @param userAlias
	 * @return the JSch Session object
	 * @throws Exception
	 */
	public Session login(String userAlias) throws Exception {
		// Uses the global user alias of that name, since the tenant ID is null.
		return login(null, userAlias);
	}

	/**
	 * Builds a JSch session from a user alias and its server alias. The host key alias is the
	 * server alias name, so the repository looks host keys up by alias name rather than by host.
	 * When isDirectLogin is true, the key bytes come from the object itself, and the server alias
	 * is registered in the repository only for the duration of connect.
	 */
	public Session login(String tenantID, SFTPUserAlias userAliasObj,
			SFTPServerAlias sftpServerAlias, boolean isDirectLogin) throws Exception {
		ConnectionDetails connDetails = new ConnectionDetails();
		connDetails.host = sftpServerAlias.getHostName();
		connDetails.user = userAliasObj.getUserName();
		connDetails.port = sftpServerAlias.getPort();
		connDetails.hostKeyAlias = userAliasObj.getSftpServerAlias();

		Map<String, String> config = createConfigMap(userAliasObj);

		config.put("kex", sftpServerAlias.getPreferredKeyExchangeAlgo());
		config.put("cipher.s2c", sftpServerAlias.getPreferredCiphersS2C());
		config.put("cipher.c2s", sftpServerAlias.getPreferredCiphersC2S());
		config.put("mac.s2c", sftpServerAlias.getPreferredMACS2C());
		config.put("mac.c2s", sftpServerAlias.getPreferredMACC2S());
		connDetails.config = config;

		connDetails.authType = userAliasObj.getAuthenticationType();

		/* If authentication type is publickey then passPhrase is used as password for getting private key so
			that same approach can be used like private key location for multi-tenancy*/
		String handle = null;
		byte[] secureBytes = null;
		// The passphrase comes from the password store when a handle is set, otherwise from the
		// plain passphrase on the object, and may stay null; getJSchSession passes it to JSch as
		// the key passphrase.
		if ("publicKey".equals(userAliasObj.getAuthenticationType())) {
			handle = userAliasObj.getPassPhraseHandle();
			String passPhrase = userAliasObj.getPassPhrase();
			secureBytes = handle != null
					? retrivePasswordAsBytes(tenantID, handle)
					: passPhrase != null ? passPhrase
							.getBytes(StandardCharsets.UTF_8) : secureBytes;
			connDetails.password = secureBytes;
			connDetails.privateFileLocation = getPrivateKeyFile(tenantID, userAliasObj.getKeyFileLocation());
		} else if ("password".equals(userAliasObj.getAuthenticationType())) {
			handle = userAliasObj.getPasswordHandle();

			secureBytes = handle != null
					? retrivePasswordAsBytes(tenantID, handle)
					: userAliasObj.getPassword().getBytes(StandardCharsets.UTF_8);
			connDetails.password = secureBytes;
		}

		// The alias holds seconds and JSch takes milliseconds, so 30 becomes 30000.
		connDetails.connTimeout = userAliasObj.getConnTimeout() * 1000;
		connDetails.proxyAlias = sftpServerAlias.getProxyAlias();

		setJSchLogger();

		JSch jsch = new JSch();

		if (isDirectLogin) {
			connDetails.privateKeyBytes = userAliasObj.getPrivateKey();
			getSftpServerManager(tenantID).addServerAliasForDirectLogin(sftpServerAlias);
		}

		// A new JSch per login means identities added by getJSchSession do not build up across
		// logins.
		jsch.setHostKeyRepository(getSftpServerManager(tenantID));
		Session jschSession = null;
		try {
			jschSession = connect(connDetails, jsch, tenantID);
		} finally {
			// The temporary direct-login server alias is removed whether connect succeeds or
			// throws.
			if (isDirectLogin) {
				getSftpServerManager(tenantID).removeServerAliasForDirectLogin(sftpServerAlias.getAliasName());
			}
		}
		return jschSession;
	}	
	
	/**
	 * Uses the global user alias of that name, since the tenant ID is null.
	 */
	public SshClient loginV2(String userAlias) throws Exception {
		return loginV2(null, userAlias);
	}

	/**
	 * Builds a Maverick SSH2 context from the server alias (host key check, algorithm order and DH
	 * limits) and the user alias (timeouts, compression), connects, then authenticates. A new
	 * SshConnector is made on every call, so settings from one login do not carry over to the
	 * next.
	 */
	public SshClient loginV2(String tenantID, SFTPUserAlias userAlias, SFTPServerAlias sftpServerAlias) throws Exception {

		SshConnector con = SshConnector.createInstance();
		setMaverickLogger();

		Ssh2Context ssh2Context = (Ssh2Context) con
				.getContext(2);
		boolean strictHostKeyChecking = !"no".equalsIgnoreCase(userAlias.getStrictHostKeyChecking());
		ssh2Context.setHostKeyVerification(
				new SFTPHostKeyVerifierV2(sftpServerAlias, strictHostKeyChecking));

		// Lists are split on commas with any surrounding whitespace, so "aes128-ctr , aes256-ctr"
		// becomes ["aes128-ctr", "aes256-ctr"].
		List<String> kexList = Arrays
				.asList(sftpServerAlias.getPreferredKeyExchangeAlgo()
						.split("\\s*,\\s*"));
		setKEXV2(ssh2Context, kexList);
		
		List<String> macSCList = Arrays
				.asList(sftpServerAlias.getPreferredMACS2C()
						.split("\\s*,\\s*"));
		setMacSCV2(ssh2Context, macSCList);
		
		List<String> macCSList = Arrays
				.asList(sftpServerAlias.getPreferredMACC2S()
						.split("\\s*,\\s*"));
		setMacCSV2(ssh2Context, macCSList);
		
		List<String> ciphersCSList = Arrays
				.asList(sftpServerAlias.getPreferredCiphersC2S()
						.split("\\s*,\\s*"));
		setCiphersCSV2(ssh2Context, ciphersCSList);
		
		List<String> ciphersSCList = Arrays
				.asList(sftpServerAlias.getPreferredCiphersS2C()
						.split("\\s*,\\s*"));
		setCiphersSCV2(ssh2Context, ciphersSCList);

		int minDHKeySize = sftpServerAlias.getMinDHKeySize();

		// A stored DH size of 0 or less leaves the library default in place.
		if(minDHKeySize > 0) {
			ssh2Context.setMinDHGroupSize(minDHKeySize);
		}
		int maxDHKeySize = sftpServerAlias.getMaxDHKeySize();
		if(maxDHKeySize > 0) {
			ssh2Context.setMaxDHGroupSize(maxDHKeySize);
		}

		// The session timeout is in minutes: 30 gives an idle timeout of 1800 seconds and a socket
		// timeout of 1,800,000 milliseconds.
		ssh2Context.setIdleConnectionTimeoutSeconds(userAlias.getSessionTimeout() * 60);
		ssh2Context.setSocketTimeout(userAlias.getSessionTimeout() * 60 * 1000);

		// Only the exact value "zlib" turns compression on; every other value turns it off.
		if ("zlib".equals(userAlias.getCompression())) {
			ssh2Context.enableCompression();
		} else {
			ssh2Context.disableCompression();
		}

		SshClient ssh = connectV2(tenantID, userAlias, sftpServerAlias, con, ssh2Context);
		try {
			return authenticateV2(tenantID, userAlias, ssh);
		} catch (Exception e) {
			ssh.disconnect();
			throw e;
		}

	}

	/**
	 * Gives each requested server-to-client cipher the position of its index in the list, so the
	 * first entry is the most preferred. It then removes from the supported set every cipher in
	 * the configured v2 default list that was not requested. For example, defaults "a,b,c" and
	 * request "c,a" put c first and a second and remove b. Ciphers the library supports that are
	 * not in the default list are not removed.
	 */
	private void setCiphersSCV2(Ssh2Context ssh2Context, List<String> ciphersSCList) throws SshException {
		for (int i = 0; i < ciphersSCList.size(); i++) {
			ssh2Context.setCipherPreferredPositionSC(ciphersSCList.get(i), i);
		}

		List<String> excluded = Arrays.asList(SFTPClientCommonConfig.getCiphersS2C("v2")
				.split("\\s*,\\s*")).stream()
				.filter(e -> !ciphersSCList.contains(e))
				.collect(Collectors.toList());

		for (String cipherSC : excluded) {
			ssh2Context.supportedCiphersSC().remove(cipherSC);
		}
	}

	/**
	 * Same scheme as setCiphersSCV2 for client-to-server ciphers, with the configured v2 C2S
	 * default list deciding what is removed.
	 */
	private void setCiphersCSV2(Ssh2Context ssh2Context, List<String> ciphersCSList) throws SshException {
		for (int i = 0; i < ciphersCSList.size(); i++) {
			ssh2Context.setCipherPreferredPositionCS(ciphersCSList.get(i), i);
		}

		List<String> excluded = Arrays.asList(SFTPClientCommonConfig.getCiphersC2S("v2")
				.split("\\s*,\\s*")).stream()
				.filter(e -> !ciphersCSList.contains(e))
				.collect(Collectors.toList());

		for (String cipherCS : excluded) {
			ssh2Context.supportedCiphersCS().remove(cipherCS);
		}
	}

	/**
	 * Same scheme as setCiphersSCV2 for client-to-server MACs, with unrequested entries of the v2
	 * MAC default list removed.
	 */
	private void setMacCSV2(Ssh2Context ssh2Context, List<String> macCSList) throws SshException {
		for (int i = 0; i < macCSList.size(); i++) {
			ssh2Context.setMacPreferredPositionCS(macCSList.get(i), i);
		}

		List<String> excluded = Arrays.asList(SFTPClientCommonConfig.getMac_c2s("v2")
				.split("\\s*,\\s*")).stream()
				.filter(e -> !macCSList.contains(e))
				.collect(Collectors.toList());

		for (String macCS : excluded) {
			ssh2Context.supportedMacsCS().remove(macCS);
		}
	}

	/**
	 * Same scheme as setCiphersSCV2 for server-to-client MACs.
	 */
	private void setMacSCV2(Ssh2Context ssh2Context, List<String> macSCList) throws SshException {
		for (int i = 0; i < macSCList.size(); i++) {
			ssh2Context.setMacPreferredPositionSC(macSCList.get(i), i);
		}

		List<String> excluded = Arrays.asList(SFTPClientCommonConfig.getMac_s2c("v2")
				.split("\\s*,\\s*")).stream()
				.filter(e -> !macSCList.contains(e))
				.collect(Collectors.toList());

		for (String macSC : excluded) {
			ssh2Context.supportedMacsSC().remove(macSC);
		}
	}
	/**
	 * Same scheme for key exchange: requested algorithms are ranked by list index, and unrequested
	 * algorithms from the v2 default list are removed from the supported set.
	 */
	private void setKEXV2(Ssh2Context ssh2Context, List<String> kexList) throws SshException {
		for (int i = 0; i < kexList.size(); i++) {
			ssh2Context.setKeyExchangePreferredPosition(kexList.get(i), i);
		}

		List<String> excluded = Arrays.asList(SFTPClientCommonConfig.getKex("v2")
				.split("\\s*,\\s*")).stream()
				.filter(e -> !kexList.contains(e))
				.collect(Collectors.toList());

		for (String kex : excluded) {
			ssh2Context.supportedKeyExchanges().remove(kex);
		}
	}
	/**
	 * Resolves the user alias and then the server alias it names in the same tenant; a user alias
	 * that points at a deleted server alias fails here with ERROR_SERVER_ALIAS_DOES_NOT_EXIST.
	 */
	public SshClient loginV2(String tenantID, String userAlias) throws Exception {

		SFTPUserAlias userAliasObj = getUserAliases(tenantID).get(userAlias);
		if (userAliasObj == null) {
			throw new SFTPClientException(
					SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST,
					null, new Object[] { userAlias });
		}
		SFTPServerAlias sftpServerAlias = getSftpServerManager(tenantID).getSFTPServerAliasInfo(
				userAliasObj.getSftpServerAlias());
		if (sftpServerAlias == null) {
			throw new SFTPClientException(
					SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST,
					null, new Object[] { sftpServerAlias });
		}
		return loginV2(tenantID, userAliasObj, sftpServerAlias);

	}
	/**
	 * JSch counterpart of loginV2 by name; it always calls the full login with isDirectLogin
	 * false, so the stored key file and stored server alias are used.
	 */
	public Session login(String tenantID, String userAlias) throws Exception {
		SFTPUserAlias userAliasObj = getUserAliases(tenantID).get(userAlias);

		if (userAliasObj == null) {
			throw new SFTPClientException(
					SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST,
					null, new Object[] { userAlias });
		}
		SFTPServerAlias sftpServerAlias = getSftpServerManager(tenantID).getSFTPServerAliasInfo(
				userAliasObj.getSftpServerAlias());
		if (sftpServerAlias == null) {
			throw new SFTPClientException(
					SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST,
					null, new Object[] { sftpServerAlias });
		}

		return login(tenantID, userAliasObj, sftpServerAlias, false);
	}
	/**
	 * Reads the system property watt.ssh.jsch.logging on every connection, so turning it on or off
	 * takes effect at the next login. At most one SftpLogger is registered with the global event
	 * service, and it is unregistered when the property is off.
	 */
	private void setMaverickLogger() {
		boolean isLoggingEnabled = Boolean.getBoolean("watt.ssh.jsch.logging");

		if (isLoggingEnabled) {

			if (sftpLog == null) {
				sftpLog = new SftpLogger();
				EventServiceImplementation.getInstance().addListener(sftpLog);
			}
		} else {

			if (sftpLog != null) {
				EventServiceImplementation.getInstance().removeListener(sftpLog);
				sftpLog = null;
			}
		}

	}

	/**
	 * Logs in with the given user alias and tests the connection
	 *
	 * @param userAlias
	 *            the user alias name
	 * @throws SFTPClientException
	 *             Throws SFTPClientException if a connection cannot be made
	 *             with the supplied details.
	 * @return returns 1 if successful
	 */
	public int testConnection(String userAlias) throws SFTPClientException {
		return testConnection(null, userAlias);
	}
	
	/**
	 * 
	 * Logs in with the given user alias and tests the connection
	 * @param tenantID
	 * @param userAlias the user alias name
	 * @throws SFTPClientException Throws SFTPClientException if a connection cannot
	 * be made with the supplied details.
	 * @return returns 1 if successful
	 */

	public int testConnection(String tenantID, String userAlias) throws SFTPClientException {
		// Picks the v2 or JSch login by the server alias version, disconnects at once, and returns
		// 1. SFTPClientException passes through unchanged; any other exception becomes
		// ERROR_TEST_CONN_FAILED with the alias name and the exception's message.
		int status = 0;
		SFTPUserAlias userAliasObj = getUserAliases(tenantID).get(userAlias);
		if (userAliasObj == null) {
			throw new SFTPClientException(
					SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST,
					null, new Object[] { userAlias });
		}

		String sftpServerAlias = userAliasObj.getSftpServerAlias();

		SFTPServerAlias sftpServerAliasInfo = getSftpServerManager(tenantID).getSFTPServerAliasInfo(sftpServerAlias);
		String version = sftpServerAliasInfo.getVersion();

		try {

			if ("v2".equals(version)) {
				SshClient sshClient = loginV2(tenantID, userAlias);
				sshClient.disconnect();
				status = 1;
			} else {
				Session session = login(tenantID, userAlias);
				logout(session);
				status = 1;
			}
			return status;
		} catch (Exception e) {
			if (e instanceof SFTPClientException) {
				throw (SFTPClientException) e;
			} else {
				throw new SFTPClientException(
						SFTPClientExceptionBundle.class,
						SFTPClientExceptionBundle.ERROR_TEST_CONN_FAILED,
						null, e, new Object[] { userAlias,
								e.getLocalizedMessage() });
			}
		}

	}

	/**
	 * Does nothing; the instance and its state stay in place.
	 */
	public static void shutdown() {

	}

	/**
	 * Check whether an sftp server alias exists within the asset. <br>
	 * Returns true if yes, else returns false.
	 *
	 * @param tenantID
	 * @param assetName
	 * @return true if the server alias exists
	 */
	public boolean sftpServerAliasExists(String tenantID, String assetName) {
		// Returns false when no repository is found, which happens for the global repository when
		// init ran with inILive() true.
		SFTPServerAliasRepository sftpServerManager = getSftpServerManager(tenantID);
		if (sftpServerManager != null) {
			return sftpServerManager.serverAliasExists(assetName);
		}
		return false;
	}

	/**
	 * Check whether an sftp server alias exists within the asset. <br>
	 * Returns true if yes, else returns false.
	 *
	 * @param assetName
	 * @return true if the server alias exists
	 */
	public boolean sftpServerAliasExists(String assetName) {
		return sftpServerAliasExists(null, assetName);
	}

	/**
	 * Check whether an sftp user alias exists within the asset. <br>
	 * Returns true if yes, else returns false.
	 *
	 * @param tenantID
	 * @param assetName
	 * @return true if the user alias exists
	 */
	public boolean sftpUserAliasExists(String tenantID, String assetName) {
		// A tenant without loaded data gets an empty map from getUserAliases, so the answer is
		// false.
		Map<String, SFTPUserAlias> userAliases = getUserAliases(tenantID);
		if (userAliases != null) {
			return userAliases.containsKey(assetName);
		}
		return false;
	}
	/**
	 *
	 * Check whether an sftp user alias exists within the asset. <br>
	 * Returns true if yes, else returns false.
	 *
	 * @param assetName
	 * @return true if the user alias exists
	 */
	public boolean sftpUserAliasExists(String assetName) {
		return sftpUserAliasExists(null, assetName);
	}

	/**
	 * Lists all the SFTP Server Aliases within the asset with the details
	 * needed for deployment.
	 *
	 * @return array of server aliases.
	 * @throws IOException
	 * @throws SFTPClientException
	 */
	public IData[] listServerAliasesForDeployment() throws IOException,
			SFTPClientException {
		return listServerAliasesForDeployment(null);
	}
	
	/**
	 * 
	 * Lists all the SFTP Server Aliases within the asset with the details
	 * needed for deployment.
	 * @param tenantID
	 * @return array of server aliases.
	 * @throws IOException
	 * @throws SFTPClientException
	 */
	public IData[] listServerAliasesForDeployment(String tenantID) throws IOException,
	SFTPClientException {
		// The tenant ID is passed on to the repository as well as used to pick it.
		return getSftpServerManager(tenantID).listSFTPServerAliasesForDeployment(tenantID);
	}

	/**
	 * Returns SFTP Temporary Directory location
	 *
	 * @param tenantID
	 * @return the absolute path of the temporary directory
	 * @throws SFTPClientException
	 */
	public String getSFTPTempDir(String tenantID) throws SFTPClientException {
		// The tenant's own temp directory when it is loaded, otherwise the global one.
		return getTenantSftpTempDir(tenantID).getAbsolutePath();
	}

	public String getPrivateKeyFile(String keyFileName) {
		return getPrivateKeyFile(null, keyFileName);
	}

	/**
	 * A null name is returned as null; otherwise the name is resolved against the tenant's
	 * identities directory, so "id_rsa_1234" becomes the absolute path of that file inside it.
	 */
	public String getPrivateKeyFile(String tenantID, String keyFileName) {
		if (keyFileName == null) {
			return keyFileName;
		}
		File privateKeyFile = new File(getIdentitiesDir(tenantID), keyFileName);
		return privateKeyFile.getAbsolutePath();
	}

	/**
	 * Every tenant branch in this class goes through this method, so it decides for all of them
	 * whether "packageName" is read and which stores are used.
	 */
	public boolean inILive() {
		return Server.inILive();
	}

	/**
	 * Unloads first, so calling this again replaces the tenant's stores with a fresh load. If
	 * building the TenantData fails, the tenant stays unloaded and ERROR_CREATE_TENANT is thrown
	 * with the tenant ID and error text.
	 */
	public void loadPackageAliases(String tenantID) throws SFTPClientException {
		unloadPackageAliases(tenantID);
		try {
			TenantData tenantConfig = new TenantData(tenantID, resources);
			tenantMap.put(tenantID, tenantConfig);
		} catch (IOException e) {
			throw new SFTPClientException(SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_CREATE_TENANT, null,
					new Object[] { tenantID, e.toString()});
		}
	}

	private void logout(Session session) {
		session.disconnect();
	}

	/**
	 * A null handle gives null; otherwise the stored secret's bytes are read from the tenant's
	 * password manager.
	 */
	private byte[] retrivePasswordAsBytes(String tenantID, String passHandle)
			throws PasswordManagerException {
		byte[] password = null;
		if (null != passHandle) {
			PasswordManager passman = getPasswordManager(tenantID);
			WmSecureString secureString = passman.retrievePassword(passHandle);
			password = secureString.toByteArray();
		}
		return password;
	}

	/**
	 * A null handle gives null; otherwise the stored secret is returned as a String from the
	 * tenant's password manager.
	 */
	public String retrivePasswordAsString(String tenantID, String passHandle) throws PasswordManagerException {
		String password = null;
		if (null != passHandle) {
			PasswordManager passman = getPasswordManager(tenantID);
			WmSecureString secureString = passman.retrievePassword(passHandle);
			password = secureString.toString();
		}
		return password;
	}

	/**
	 * A name must be non-empty, contain none of the characters in regExp (blank space and the
	 * listed punctuation), and be at most 255 characters. For example "srv_1.prod" passes because
	 * underscore and dot are not listed, while "my-alias" fails on "-".
	 */
	private void validateAliasName(String paramKey, String aliasName)
			throws SFTPClientException, ValidationException {
		ValidationsUtil.validateForNullAndEmpty(paramKey, aliasName);
		final String regExp = " |\\?|\\~|`|\\!|@|#|\\$|\\%|\\^|\\&|\\*|\\(|\\)|\\-|\\+|=|\\{|\\}|\\||\\[|\\]|\\\\|:|\"|;|'|\\<|\\>|,|/";
		ValidationsUtil.validateForSpecialChars(paramKey, aliasName, regExp,
				"(blank space) ? ~ ` ! @ # $ % ^ & * ( ) - + = { } | [ ] \\ : \" ; ' < > , /");
		ValidationsUtil.validateForLength(paramKey, aliasName, 255);

		// TODO: add validation to check duplicates (not sure if we need to
		// in-memory if it exists)
	}

	/**
	 * Creates a JSch session for {@code connectionDetails.host} with user name
	 * {@code connectionDetails.user} and connects it.
	 * <p>
	 * The connection is made through the configured proxy alias, through the
	 * proxies selected for the host, or directly.
	 *
	 * @param connectionDetails
	 * @param jsch
	 * @param tenantID
	 * @return the connected JSch session
	 * @throws Exception
	 *             on connection failure.
	 */
	private Session connect(ConnectionDetails connectionDetails, JSch jsch, String tenantID)
			throws Exception {
		Session jschSession = null;
		try {
			if (connectionDetails.proxyAlias != null
					&& connectionDetails.proxyAlias.length() != 0) {
				// hosts on the bypass list are connected directly, all others through the proxy alias
				if(ISProxySelector.bypassProxy(connectionDetails.host)) {
					jschSession = connectWithoutProxy(connectionDetails, jsch);
					return jschSession;
				}
				jschSession = getJSchSession(connectionDetails, jsch);
				setupProxyAlias(tenantID, connectionDetails.proxyAlias, jschSession);
				connectWithProxy(connectionDetails, jschSession);
			} else {
				// Try with known proxy.
				ISProxySelector proxyselector = ISProxySelector
						.getDefault();
				String hostAndPortStr = IPAddressUtil.concatHostAndPortString(connectionDetails.host, connectionDetails.port);
				URI uri = new URI("sftp://" + hostAndPortStr);
				// An empty proxy list skips the loop, and the method then returns null.
				Iterator<Proxy> iter = proxyselector.select(uri).iterator();
				boolean fallbackToDirect = Config.getBooleanProperty(true,
						"watt.net.proxy.fallbackToDirectConnection");

				while (iter.hasNext()) {
					Proxy proxyObj = iter.next();
					if (proxyObj == Proxy.NO_PROXY) {
						jschSession = connectWithoutProxy(connectionDetails, jsch);
						return jschSession;
					} else {
						ISProxy proxyIS = (ISProxy) proxyObj;
						_proxyHost = proxyIS.getHostName();
						_proxyPort = proxyIS.getPort();
						String proxyUser = proxyIS.getUsername();
						String proxyPasswd = proxyIS.getPassword();
						// Each proxy attempt builds a new session from the same JSch object,
						// because a session that failed to connect is closed before the next
						// attempt.
						jschSession = getJSchSession(connectionDetails, jsch);

						if (Proxy.Type.SOCKS == proxyIS.type()) {
							String version = proxyIS.getSocksVersion();

							if ("4"
									.equalsIgnoreCase(version)) {
								ProxySOCKS4 jschSOCKS4Proxy = new ProxySOCKS4(_proxyHost,
										_proxyPort);
								jschSession.setProxy(jschSOCKS4Proxy);
							} else if ("5"
									.equalsIgnoreCase(version)) {
								ProxySOCKS5 jschSOCKS5Proxy = new ProxySOCKS5(_proxyHost,
										_proxyPort);
								if (proxyUser != null
										&& proxyUser.trim().length() != 0) {
									jschSOCKS5Proxy.setUserPasswd(proxyUser,
											proxyPasswd);
								}
								jschSession.setProxy(jschSOCKS5Proxy);
							}
						} else {
							ProxyHTTP jschHTTPProxy = new ProxyHTTP(_proxyHost, _proxyPort);
							if (proxyUser != null
									&& proxyUser.trim().length() != 0) {
								jschHTTPProxy.setUserPasswd(proxyUser,
										proxyPasswd);
							}
							jschSession.setProxy(jschHTTPProxy);

						}

						try {
							connectWithProxy(connectionDetails, jschSession);
							break; // connected using proxy - quit the loop
						} catch (Exception ioe) {
							closeJschSession(jschSession);
							if (JournalLogger
									.isLogEnabledDebugPlus(
											5,
											29,
											64)) {
								Object[] args = new Object[] {
										IPAddressUtil.concatHostAndPortString(_proxyHost, _proxyPort),ioe };
								JournalLogger
										.logDebugPlus(
												5,
												29,
												64,
												args);
							}

							if (!iter.hasNext()) {// if this is last
								// known proxy and the
								// "fallbackToDirect"
								// flag is set
								if (fallbackToDirect) {
									jschSession = connectWithoutProxy(
											connectionDetails, jsch);
								} else {// no fallback, so rethrow
									throw ioe;
								}
							}
						}
					}
				}
			}
		} catch (Exception ee) {
			// Any failure closes whatever session was built so far before the exception is passed
			// up.
			closeJschSession(jschSession);
			throw ee;
		}
		return jschSession;
	}

	/**
	 * Clean up the jsch session.
	 * @param jschSession
	 */
	private void closeJschSession(Session jschSession) {
		if (jschSession != null) {
			try {
				jschSession.disconnect();
			} catch (Exception e) {
				// ignore any error while disconnecting
			}
		}
	}


	/**
	 * Connects a session whose proxy is already set. Callers must set _proxyHost and _proxyPort
	 * first, because both debug messages read them; the args array is reused for the second
	 * message.
	 */
	private void connectWithProxy(ConnectionDetails connectionDetails,
			Session jschSession) throws JSchException {
		Object[] args = new Object[2];
		if (JournalLogger.isLogEnabledDebugPlus(
				5,
				14,
				64)) {
			args[0] = IPAddressUtil.concatHostAndPortString(connectionDetails.host, connectionDetails.port);
			args[1] = IPAddressUtil.concatHostAndPortString(_proxyHost, _proxyPort);
			JournalLogger.logDebugPlus(
					5,
					14,
					64, args);
		}

		jschConnect(connectionDetails.connTimeout, jschSession);

		if (JournalLogger.isLogEnabledDebugPlus(
				5,
				21,
				64)) {
			args[0] = _proxyHost;
			args[1] = Integer.toString(_proxyPort);
			JournalLogger.logDebugPlus(5,
					21,
					64, args);
		}
	}

	/**
	 * Builds a new session and connects it with no proxy, logging before and after.
	 */
	private Session connectWithoutProxy(
			ConnectionDetails connectionDetails,
			JSch jsch) throws JSchException {
		if (JournalLogger.isLogEnabledDebugPlus(
				5,
				15,
				64)) {
			Object[] args = new Object[] { IPAddressUtil.concatHostAndPortString(connectionDetails.host, connectionDetails.port) };
			JournalLogger.logDebugPlus(5,
					15,
					64, args);
		}

		Session jschSession = getJSchSession(connectionDetails, jsch);
		jschConnect(connectionDetails.connTimeout, jschSession);
		if (JournalLogger.isLogEnabledDebugPlus(
				5,
				21,
				64)) {
			Object[] args = new Object[] { connectionDetails.host, Integer.toString(connectionDetails.port) };
			JournalLogger.logDebugPlus(5,
					21,
					64, args);
		}
		return jschSession;
	}

	/**
	 * The timeout is in milliseconds, copied from ConnectionDetails.connTimeout.
	 */
	private void jschConnect(int connectionTimeout, Session jschSession)
			throws JSchException {
		jschSession.connect(connectionTimeout);
	}

	/**
	 * Creates an unconnected session with socket timeout, host key alias, credentials and config.
	 * For public key auth, the identity is added to the JSch object rather than the session,
	 * either from the key file path or, when there is none, from in-memory key bytes under a name
	 * made from host, port, user and the current milliseconds, such as "h22u1234". The password
	 * bytes serve as the key passphrase in that case.
	 */
	private Session getJSchSession(ConnectionDetails connectionDetails, JSch jsch) throws JSchException {
		Session session = jsch.getSession(connectionDetails.user,
				connectionDetails.host, connectionDetails.port);
		session.setTimeout(connectionDetails.connTimeout);
		session.setHostKeyAlias(connectionDetails.hostKeyAlias); // this is
		// required for gettting the
		// host key.

		if ("publicKey".equals(
				connectionDetails.authType)) {
			if (!Strings.isEmpty(connectionDetails.privateFileLocation)) {
				jsch.addIdentity(connectionDetails.privateFileLocation, connectionDetails.password);
			} else {
				jsch.addIdentity(
						connectionDetails.host + connectionDetails.port + connectionDetails.user + System.currentTimeMillis(),
						connectionDetails.privateKeyBytes, null, connectionDetails.password);
			}
		} else if ("password".equals(
				connectionDetails.authType)) {
			session.setPassword(connectionDetails.password);
		}

		// Every entry of the config map is copied onto the session, so keys here override JSch's
		// defaults for this session only.
		Set<String> set = connectionDetails.config.keySet();

		for (String key : set) {
			session.setConfig(key, connectionDetails.config.get(key));
		}

		return session;
	}

	/**
	 * Sets a JSch proxy on the session from a named proxy alias. Its protocol must be http, https
	 * or socks and its status "Enabled", otherwise an IOException is thrown with PROXY_INVALID or
	 * PROXY_DISABLED. The alias's host and port are stored in _proxyHost and _proxyPort for
	 * connectWithProxy's logging, and its password is read from the tenant's password manager
	 * through its handle.
	 */
	private void setupProxyAlias(String tenantID, String proxyAlias, Session jschSession)
			throws IOException, PasswordManagerException {
		// some proxy provided - determine if SOCKS or HTTP proxy
		Values proxyDetails = ISProxyManager
				.getProxyDetails(proxyAlias);
		Object[] errArgs = new Object[] { proxyAlias };

		if (proxyDetails != null) {
			String proxyProtocol = proxyDetails.getString("protocol");
			String proxyStatus = proxyDetails.getString("status");

			if (!("http".equalsIgnoreCase(proxyProtocol))
					&& !("https".equalsIgnoreCase(proxyProtocol))
					&& !("socks".equalsIgnoreCase(proxyProtocol))) {
				// non-compatible proxy type for sftp
				throw new IOException(new NetException(
						NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID,
						"", errArgs).getLocalizedMessage());
			} else if ("Enabled".equalsIgnoreCase(proxyStatus)) {
				_proxyHost = proxyDetails.getString("host");
				_proxyPort = proxyDetails.getInt("port");
				String proxyUser = proxyDetails.getString("username");
				String passHandle = proxyDetails.getString("handle");
				String proxyPasswd = null;

				if (null != passHandle && 0 != passHandle.length()) {
					proxyPasswd = retrivePasswordAsString(tenantID, passHandle);
				}
				Session session = jschSession;

				// A SOCKS5 proxy gets credentials only when the user name is non-blank, and a
				// SOCKS4 proxy never gets them; the HTTP proxy below always gets setUserPasswd,
				// even with null values.
				if ("socks".equalsIgnoreCase(proxyProtocol)) {
					String socksVersion = proxyDetails.getString("socksVersion");

					if ("4"
							.equalsIgnoreCase(socksVersion)) {
						ProxySOCKS4 jschSOCKS4Proxy = new ProxySOCKS4(_proxyHost,
								_proxyPort);
						session.setProxy(jschSOCKS4Proxy);
					} else if ("5"
							.equalsIgnoreCase(socksVersion)) {
						ProxySOCKS5 jschSOCKS5Proxy = new ProxySOCKS5(_proxyHost,
								_proxyPort);
						if (proxyUser != null
								&& proxyUser.trim().length() != 0) {
							jschSOCKS5Proxy.setUserPasswd(proxyUser,
									proxyPasswd);
						}
						session.setProxy(jschSOCKS5Proxy);

					}
				} else {// HTTP proxy
					ProxyHTTP jschHTTPProxy = new ProxyHTTP(_proxyHost, _proxyPort);
					jschHTTPProxy.setUserPasswd(proxyUser, proxyPasswd);
					session.setProxy(jschHTTPProxy);
				}
			} else { // proxy in-active
				throw new IOException(new NetException(
						NetExceptionBundle.class, NetExceptionBundle.PROXY_DISABLED, "",
						errArgs).getLocalizedMessage());
			}
		} else {
			// invalid proxy alias
			throw new IOException(new NetException(
					NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID, "",
					errArgs).getLocalizedMessage());
		}
	}

	
	/**
	 * Maverick counterpart of connect. With no proxy alias it tries the selector's proxies in
	 * order, skips disabled ones, connects directly on NO_PROXY, and falls back to a direct
	 * connection after the last proxy fails if the fallback property allows it. With a proxy
	 * alias, a bypassed host is connected directly and any other host through that alias. Whenever
	 * no client results, including an empty proxy list or a failed last proxy without fallback,
	 * ERROR_CONNECT_USING_PROXIES is thrown.
	 */
	private SshClient connectV2(String tenantID, SFTPUserAlias userAliasObj,
			SFTPServerAlias sftpServerAlias, SshConnector con, Ssh2Context ssh2Context)
			throws Exception {

		SshClient ssh = null;
		String proxyAlias = sftpServerAlias.getProxyAlias();

		if (Strings.isEmpty(proxyAlias)) {

			// Try with known proxy.
			ISProxySelector proxyselector = ISProxySelector
					.getDefault();
			String hostAndPortStr = IPAddressUtil.concatHostAndPortString(sftpServerAlias.getHostName(), sftpServerAlias.getPort());
			URI uri = new URI("sftp://" + hostAndPortStr);
			Iterator<Proxy> iterator = proxyselector.select(uri).iterator();
			boolean fallbackToDirect = Config.getBooleanProperty(true,
					"watt.net.proxy.fallbackToDirectConnection");

			while (iterator.hasNext()) {
				Proxy proxyObj = iterator.next();
				if (proxyObj == Proxy.NO_PROXY) {
					ssh = connectWithoutProxyV2(tenantID, userAliasObj, 
							sftpServerAlias, con, ssh2Context);
					break;
				} else {
					try {
						// disabled proxies are skipped; continue for fallback
						if(!((ISProxy)proxyObj).isEnabled())
								continue;

						ssh = connectWithProxyV2(tenantID, userAliasObj, sftpServerAlias, con,
								ssh2Context, (ISProxy) proxyObj);
						if (ssh != null) {
							break;
						} 
					} catch (Exception ioe) {
						if (JournalLogger
								.isLogEnabledDebugPlus(
										5,
										29,
										64)) {
							Object[] args = new Object[] {
									IPAddressUtil.concatHostAndPortString(_proxyHost, _proxyPort), ioe };
							JournalLogger
									.logDebugPlus(
											5,
											29,
											64,
											args);
						}

						if (!iterator.hasNext()) {// if this is last
							// known proxy and the "fallbackToDirect"
							// flag is set
							if (fallbackToDirect) {
								ssh = connectWithoutProxyV2(tenantID,
										userAliasObj, sftpServerAlias, con,
										ssh2Context);
							} 
						}
					}
				}
			}
		} else if(ISProxySelector.bypassProxy(sftpServerAlias.getHostName())) {
			ssh = connectWithoutProxyV2(tenantID, userAliasObj, sftpServerAlias, con, ssh2Context);
		} else {
			ISProxy proxy = getProxyDetailsForAlias(proxyAlias);
			ssh = connectWithProxyV2(tenantID, userAliasObj, sftpServerAlias, con, ssh2Context, proxy);
		}

		if (ssh == null) {
			throw new SFTPClientException(
					SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_CONNECT_USING_PROXIES, null);
		}
		return ssh;
	}


	 /**
     * Use the given proxy details to connect.
     *
     * @param proxy the proxy to connect through.
     * @return the SSH client.
     * @throws Exception if cannot connect
     */
   private SshClient connectWithProxyV2(String tenantID, SFTPUserAlias userAliasObj,
		   SFTPServerAlias sftpServerAlias, SshConnector con, Ssh2Context ssh2Context, ISProxy proxy)
			throws Exception {

	   // Builds a proxy transport for the proxy's protocol and opens the SSH connection over it.
	   // SOCKS version "4" sends only the user name, and any other SOCKS version uses SOCKS5 with
	   // user name and password. The connection timeout, converted from seconds to milliseconds,
	   // is set on the transport class rather than on one transport. A protocol other than socks,
	   // http or https leaves transport null and ends in ERROR_CONNECT_USING_PROXY.
	   if(!proxy.isEnabled()) {
		// proxy in-active
			throw new IOException(new NetException(
					NetExceptionBundle.class, NetExceptionBundle.PROXY_DISABLED, "",
					new Object[] { proxy.getAlias()}).getLocalizedMessage());
	   }
	   SshTransport transport = null;
	   String protocol = proxy.getProtocol();

	   if ("socks".equalsIgnoreCase(protocol)) {
		   SocksProxyTransport.setConnectionTimeout(userAliasObj.getConnTimeout() * 1000);

		   if ("4".equals(proxy.getSocksVersion())) {
			   transport = SocksProxyTransport.connectViaSocks4Proxy(
					   sftpServerAlias.getHostName(), sftpServerAlias.getPort(),
					   proxy.getHostName(),
					   proxy.getPort(),
					   proxy.getUsername());
		   } else {
			   transport = SocksProxyTransport.connectViaSocks5Proxy(
					   sftpServerAlias.getHostName(), sftpServerAlias.getPort(),
					   proxy.getHostName(),
					   proxy.getPort(), proxy.getUsername(), proxy.getPassword());
		   }
	   } else if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
		   HttpProxyTransport.setConnectionTimeout(userAliasObj.getConnTimeout() * 1000);// in ms
		   transport = HttpProxyTransport.connectViaProxy(
				   sftpServerAlias.getHostName(), sftpServerAlias.getPort(), proxy.getHostName(),
				   proxy.getPort(),
				   proxy.getUsername(), proxy.getPassword(), "Integration Server SFTP Client");
	   }

	   if (transport == null) {
		   throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_CONNECT_USING_PROXY, proxy.getAlias()); 
	   }

	   SshClient ssh = con.connect(transport, userAliasObj.getUserName(), ssh2Context);
		return ssh;
	}


   
   /**
    * Turns a stored proxy alias into an ISProxy after the same protocol and status checks as
    * setupProxyAlias. The address is created unresolved, so the host name is looked up only when
    * connecting. The port passes through ISProxySelector.getValidPort for the protocol, and the
    * password comes from ISProxyManager by handle rather than from the tenant's password manager.
    */
   private ISProxy getProxyDetailsForAlias(String proxyAlias) throws Exception {
		Values proxyDetail = ISProxyManager.getProxyDetails(proxyAlias);
		if (proxyDetail == null) {
			throw new IOException(new NetException(
					NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID, "",
					new Object[] { proxyAlias}).getLocalizedMessage());
		} 
		
		String protocol = proxyDetail.getString("protocol");
		String proxyStatus = proxyDetail.getString("status");

		if (!("http".equalsIgnoreCase(protocol))
				&& !("https".equalsIgnoreCase(protocol))
				&& !("socks".equalsIgnoreCase(protocol))) {
			// non-compatible proxy type for sftp
			throw new IOException(new NetException(
					NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID, "",
					new Object[] { proxyAlias}).getLocalizedMessage());
		}
		
		if (!"Enabled".equalsIgnoreCase(proxyStatus)) {
			// proxy in-active
			throw new IOException(new NetException(
					NetExceptionBundle.class, NetExceptionBundle.PROXY_DISABLED, "",
					new Object[] { proxyAlias}).getLocalizedMessage());
		}

		String hostname = (String) proxyDetail.get("host");

		int port = ISProxySelector.getValidPort((Integer) proxyDetail.get("port"), protocol);
		InetSocketAddress isa = InetSocketAddress.createUnresolved(hostname,
				port);

		String username = (String) proxyDetail.get("username");
		String handle = (String) proxyDetail.get("handle");
		String password = ISProxyManager.getProxyPassword(handle);

		boolean enabled = ("Enabled".equalsIgnoreCase(proxyStatus));

		String ftpType = null;
		String socksVersion = null;
		if ("socks".equalsIgnoreCase(protocol)) {
			socksVersion = proxyDetail.getString("socksVersion");
		} 

		// The protocol check above means one of the first two branches is taken.
		if (protocol.equalsIgnoreCase("http")
				|| protocol.equalsIgnoreCase("https")) {
			// HTTP(s)
			return new ISProxy(proxyAlias, Proxy.Type.HTTP, isa, protocol, username, password, ftpType, socksVersion, enabled);

		} else if (protocol.equalsIgnoreCase("socks")) {
			// SOCKS
			return new ISProxy(proxyAlias, Proxy.Type.SOCKS, isa, protocol, username, password, ftpType, socksVersion, enabled);

		} else {
			// DIRECT (connection)
			return null;
		}
	}
   
   /**
    * Establish a connection to a SFTP server without any proxy.
    *
    * @param sftpServerAlias the server alias with host and port.
    * @return the SSH client.
    * @throws Exception if cannot connect
    */
   private SshClient connectWithoutProxyV2(String tenantID, SFTPUserAlias userAliasObj,
		   SFTPServerAlias sftpServerAlias, SshConnector con, Ssh2Context ssh2Context)
		   throws Exception {

	   // Opens a plain socket transport to the server's host and port, then the SSH connection
	   // over it with the user name.
	   SocketTransport transport = new SocketTransport(sftpServerAlias.getHostName(), sftpServerAlias.getPort());
	   SshClient ssh = con.connect(transport, userAliasObj.getUserName(), ssh2Context);

	   return ssh;
   }

   /**
    * Authenticates an open client by public key or password, choosing the stored secret by handle
    * first and the object's own plain value second. The key comes from the object's bytes when no
    * key file location is set, and from the file otherwise; an empty passphrase is passed as null.
    * Success is judged only by ssh.isAuthenticated(); otherwise ERROR_AUTH_FAIL carries the last
    * status, which stays -1 when the type matched neither branch and nothing was tried.
    */
   private SshClient authenticateV2(String tenantID, SFTPUserAlias userAliasObj, SshClient ssh)
		   throws Exception {

	   String handle = null;
	   String password = null;
	   int authStatus = -1;
	   
	   if ("publicKey".equals(userAliasObj.getAuthenticationType())) {
		   handle = userAliasObj.getPassPhraseHandle();
		   password = handle != null ? retrivePasswordAsString(tenantID, handle) : userAliasObj.getPassPhrase();
		   PublicKeyAuthentication auth = new PublicKeyAuthentication();
		   // BouncyCastle is turned off while the key file is parsed and turned on again
		   // afterwards, and the key stream is closed, whether or not parsing throws.
		   boolean bcEnabled = JCEProvider.isBCEnabled();
		   if(bcEnabled) {
			   JCEProvider.disableBouncyCastle();
		   }

		   InputStream stream = null;
		   try {
			   if (userAliasObj.getKeyFileLocation() == null) {
				   stream = new ByteArrayInputStream(userAliasObj.getPrivateKey());
			   } else {
				   stream = new FileInputStream(getPrivateKeyFile(tenantID, userAliasObj.getKeyFileLocation()));
			   }
			   SshPrivateKeyFile pkfile = SshPrivateKeyFileFactory.parse(stream);
			   SshKeyPair pair = null;
			   if(!Strings.isEmpty(password)) {
				   pair = pkfile.toKeyPair(password);
			   } else {
				   pair = pkfile.toKeyPair(null);
			   }
			   auth.setPrivateKey(pair.getPrivateKey());
			   auth.setPublicKey(pair.getPublicKey());
		   } catch (Exception e) {
			   if(e instanceof RuntimeException) {
				   throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_INVALID_PRIVATE_KEY, "");
			   } else {
				   throw new SFTPClientException(e);
			   }
		   } finally {
			   if(bcEnabled) {
				   JCEProvider.enableBouncyCastle(false);
			   }
			   if (stream != null) {
				   stream.close();
			   }
		   }


		   authStatus = ssh.authenticate(auth);
	   } else if ("password".equals(userAliasObj.getAuthenticationType())) {
		   handle = userAliasObj.getPasswordHandle();

		   password = handle != null ? retrivePasswordAsString(tenantID, handle) : userAliasObj.getPassword();

		   PasswordAuthentication pwd = new PasswordAuthentication();
		   pwd.setPassword(password);
		   authStatus = ssh.authenticate(pwd);
	   }

	   if (ssh.isAuthenticated()) {
		   return ssh;
	   } else {
		   throw new SFTPClientException(
				   SFTPClientExceptionBundle.class,
				   SFTPClientExceptionBundle.ERROR_AUTH_FAIL, "", "" + authStatus);
	   }
   }

	/**
	 * Keeps exactly "v1" or "v2" and turns everything else into "v1", so matching is
	 * case-sensitive and "V2" becomes "v1".
	 */
	private String getVersion(String version) {
		if(!"v1".equals(version) && !"v2".equals(version)) {
			return "v1";
		}            
		return version;
	}
	
	/**
	 * When inILive() is true, secrets go to the per-package manager for tenantID; otherwise one
	 * global outbound password store is used, whatever the tenant ID.
	 */
	private PasswordManager getPasswordManager(String tenantID)
			throws PasswordManagerException {
		PasswordManager passman = null;
		if (inILive()) {
			passman = OutboundPasswordAdministrator
					.getPkgPassMan(tenantID);
		} else {
			passman = OutboundPasswordStore.getSCPasswordManager();
		}

		return passman;
	}

	/**
	 * JSch's logger is static, so this setting applies to every JSch session in the process; it is
	 * re-applied from the system property on every connection.
	 */
	private void setJSchLogger() {
		boolean isLoggingEnabled = Boolean.getBoolean("watt.ssh.jsch.logging");

		if (isLoggingEnabled) {
			JSch.setLogger(new JSchLogger());
		} else {
			JSch.setLogger(null);
		}
	}


	/**
	 * Only the exact value "zlib" gives "zlib,none" in both directions; any other value gives
	 * "none". Compression level, MaxAuthTries and StrictHostKeyChecking come from the user alias,
	 * and public key is offered before password.
	 */
	private Map<String, String> createConfigMap(SFTPUserAlias userAliasObj) {
		Map<String, String> config = new HashMap<String, String>();
		String compression = "none";

		if ("zlib".equals(userAliasObj.getCompression())) {
			compression = "zlib,none";
		}
		config.put("compression.s2c", compression);
		config.put("compression.c2s", compression);
		config.put("compression_level", Integer.toString(userAliasObj.getCompressionLevel()));
		config.put("MaxAuthTries", Integer.toString(userAliasObj.getNoOfRetries()));
		config.put("StrictHostKeyChecking", userAliasObj.getStrictHostKeyChecking());
		config.put("PreferredAuthentications", "publickey,password");
		return config;
	}

	/**
	 * Uses the tenant's temp directory only when inILive() is true, the tenant ID is non-empty and
	 * its data is loaded; every other case falls back to the global directory, which init leaves
	 * null when inILive() is true.
	 */
	private File getTenantSftpTempDir(String tenantID) {
		if (inILive() && (!Strings.isEmpty(tenantID))) {
			TenantData tenantConfig = getTenantInfo(tenantID);
			if (tenantConfig != null) {
				return tenantConfig.getSftpTempDir();
			}
			return sftpTempDir;
		}
		return sftpTempDir;
	}

	/**
	 * The global map is used when inILive() is false or the tenant ID is empty. A tenant with no
	 * TenantData gets a new empty map on each call, which is not stored anywhere.
	 */
	private Map<String, SFTPUserAlias> getUserAliases(String tenantID) {
		Map<String, SFTPUserAlias> aliases = Collections
				.synchronizedMap(new LinkedHashMap<String, SFTPUserAlias>());
		if (inILive() && (!Strings.isEmpty(tenantID))) {
			TenantData tenantConfig = getTenantInfo(tenantID);
			if (tenantConfig != null) {
				aliases = tenantConfig.getUserAliases();
			}
		} else {
			aliases = userAliases;
		}
		return aliases;
	}

	/**
	 * Same fallback rules as getTenantSftpTempDir, applied to the identities directory.
	 */
	private File getIdentitiesDir(String tenantID) {
		if (inILive() && (!Strings.isEmpty(tenantID))) {
			TenantData tenantConfig = getTenantInfo(tenantID);
			if (tenantConfig != null) {
				return tenantConfig.getIdentitiesDir();
			}
			return identitiesDir;
		}
		return identitiesDir;
	}

	/**
	 * Same fallback rules as getTenantSftpTempDir, applied to the registry that saves the user
	 * alias list.
	 */
	private IDataRegistry getUserAliasRegistry(String tenantID) {
		if (inILive() && (!Strings.isEmpty(tenantID))) {
			TenantData tenantConfig = getTenantInfo(tenantID);
			if (tenantConfig != null) {
				return tenantConfig.getUserAliasesRegistry();
			}
			return userAliasesRegistry;
		}
		return userAliasesRegistry;
	}


	
	/**
	 * Get the SFTP server alias repository for a given tenant. This
	 * method receives "null" for "tenant ID" value
	 * when user is trying to use SFTPClientSevice from the context of
	 * Integartion Server's Global folder.
	 *
	 * @param tenantID
	 *            Tenant ID
	 *
	 * @return the SFTP server alias repository of the tenant, or the global one.
	 */
	public SFTPServerAliasRepository getSftpServerManager(String tenantID) { 
		if(inILive()) {
			if(!Strings.isEmpty(tenantID)) {
				TenantData data = getTenantInfo(tenantID);
				if(data!=null)
					return data.getSftpSvrAliasManager();
			}
			return sftpSvrAliasManager;
		} else {
			return sftpSvrAliasManager;
		}
	}

	/**
	 * Callers only pass non-empty IDs here, which matters because ConcurrentHashMap throws on a
	 * null key.
	 */
	private TenantData getTenantInfo(String tenantID) {
		return tenantMap.get(tenantID);
	}


	/**
	 * Mutable bundle passed from login and getSFTPServerHostKey to connect and getJSchSession. For
	 * public key auth, password holds the key passphrase bytes; connTimeout is in milliseconds;
	 * config holds JSch option keys and values.
	 */
	private class ConnectionDetails {
		String host;
		String user;
		String authType;
		String privateFileLocation;
		byte[] privateKeyBytes;
		String proxyAlias;
		String hostKeyAlias;
		int port;
		int connTimeout;
		byte[] password;
		Map<String, String> config;
	}
	
	/**
	 * Drops the tenant's entry; an unknown tenant is a no-op, and errors are only logged.
	 */
	public void unloadPackageAliases(String tenantID) {
		TenantData tenantConfig = tenantMap.get(tenantID);
		if(tenantConfig != null) {
			try {
				tenantMap.remove(tenantID);
			}catch(Exception e) {
				Server.logError(e);
			}
		}
	}
	
	/**
	 * Package lifecycle hook: the package name serves as the tenant ID, and loading replaces any
	 * earlier entry.
	 */
	public void postload(String pkgName) throws Exception {
		loadPackageAliases(pkgName);	
	}

	/**
	 * Package lifecycle hook that drops the stores of the unloaded package.
	 */
	public void postunload(String pkgName) throws Exception {			
		unloadPackageAliases(pkgName);			
	}
	/**
	 * Returns the live global map itself, so callers see later changes and can change it; tenant
	 * aliases are not included.
	 */
	public Map<String, SFTPUserAlias> getAllUserAliases() {		
		return userAliases;
	}
	/**
	 * Prints the Maverick SSH events to standard output.
	 */
	class SftpLogger implements EventListener {

		@Override
		public void processEvent(Event evt) {

			if (evt.getId() != 0
					&& evt.getId() != 1
					&& evt.getId() != 2) {
				System.out.println((String) J2SSHEventCodes.messageCodes.get(Integer.valueOf(evt.getId()))
						+ evt.getAllAttributes());

			} else {
				System.out.println((String) J2SSHEventCodes.messageCodes.get(Integer.valueOf(evt.getId())));

			}
		}

	}

	
}
