/*
 * Upgrades a sftpServerAliases.cnf file, tenant-specific or global: each server alias whose
 * version is not "v2" gets its key exchange, cipher, MAC and DH key size preferences filled from
 * watt properties checked against the SFTPClientCommonConfig v1 defaults, then every alias is
 * rebuilt through SFTPServerAlias and written back with isMigratedToV2 set to "yes". Properties
 * come from the Properties given to setServerConfiguration when one was set, otherwise from
 * Config. Calling setServerConfiguration also switches off self-migration mode, which changes how
 * client-to-server ciphers are chosen. This state is static, so it is shared by all callers and
 * must be set before migrate runs.
 */
package com.wm.app.b2b.server.sftp.client.common;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.sftp.client.SFTPClientCommonConfig;
import com.wm.app.b2b.server.sftp.client.SFTPServerAlias;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.IDataRegistry;
import com.wm.util.Strings;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class SFTPClientSelfMigrator {

	private static Properties serverConfiguration = null;

	/**
	 * Cleared by setServerConfiguration and never set back to true.
	 */
	private static boolean isSelfMigration = true;

	public static void setServerConfiguration(Properties props) {
		serverConfiguration = props;
		isSelfMigration = false;
	}

	private static String getWattProp(String prop) {
		if (serverConfiguration != null) {
			return serverConfiguration.getProperty(prop);
		}
		return Config.getProperty(prop);
	}

	public static void migrate(File rootDir, String tenant) {
		try {
			if (rootDir == null) {
				rootDir = Server.getHomeDir();
			}
			Resources resources = new Resources(rootDir, true);
			File sftpConfigDir = null;
			if (!Strings.isEmpty(tenant)) {
				File tenantConfigDir = resources.getPackageConfigDir(tenant);
				sftpConfigDir = resources.getDir(tenantConfigDir, "sftp");
			} else {
				sftpConfigDir = resources.getSFTPDir();
			}

			File serverAliasConfigFile = new File(sftpConfigDir, "sftpServerAliases.cnf");
			// Without the file nothing is written, so no isMigratedToV2 flag appears.
			if (!serverAliasConfigFile.exists()) {
				return;
			}

			IDataRegistry serverAliasesRegistry = new IDataRegistry(serverAliasConfigFile, new IDataXMLCoder());
			// Loads the defaults that the getKex, cipher, MAC and DH size lookups below read.
			SFTPClientCommonConfig.loadDefaultConfiguration();

			Map<String, SFTPServerAlias> serverAliases = new LinkedHashMap<>();

			IData[] svrAliasList = (IData[]) serverAliasesRegistry.get("SFTPServerAliases");
			// A missing or empty alias list also returns without writing.
			if (svrAliasList == null || svrAliasList.length == 0) {
				return;
			}

			for (IData serverAlias : svrAliasList) {
				IDataMap serverAliasMap = new IDataMap(serverAlias);
				// Updates the wrapped map in place, and setIData below is given the same IData
				// object that the map wraps.
				migrateJschWattProperties(serverAliasMap);
				SFTPServerAlias hostInfo = new SFTPServerAlias();
				hostInfo.setIData(serverAlias);
				// Aliases with the same name collapse to the last one read, kept at the position
				// of the first.
				serverAliases.put(hostInfo.getAliasName(), hostInfo);
			}
			save(serverAliasesRegistry, serverAliases);

		} catch (Exception e) {
			// Every failure is logged and swallowed; the file changes only if save completes.
			Server.logError(e, "Error while migrating SFTP server aliases to V2.");
		}
	}

	public static void migrateJschWattProperties(IDataMap serverAliasMap) {
		if ("v2".equals(serverAliasMap.getAsString("version"))) {
			// if the version is v2 then the server alias is already migrated
			return;
		}

		// Any version other than "v2" and empty, such as "v1", reaches the else branch and keeps
		// its key exchange value.
		if (Strings.isEmpty(serverAliasMap.getAsString("version"))) {
			// if the version is empty then it is treated as a v1 server alias
			serverAliasMap.put("version", "v1");
			setAllAlgorithms(serverAliasMap);
		} else {
			// if the version is v1 then only v1 related properties need to
			// migrated
			setOnlyV1RelatedAlgorithms(serverAliasMap);
		}
	}

	private static void setAllAlgorithms(IDataMap serverAliasMap) {
		String kex = getWattProp("watt.ssh.jsch.kex");
		String curKex = serverAliasMap.getAsString("preferredKeyExchangeAlgorithm");
		String defaultKex = SFTPClientCommonConfig.getKex("v1");
		// The four cases cover whether the watt value and the alias value exist. For example, with
		// no watt value, an alias value of "b,x" and a default of "a,b", the result is "b".
		if (Strings.isEmpty(kex) && Strings.isEmpty(curKex)) {
			serverAliasMap.put("preferredKeyExchangeAlgorithm", defaultKex);
		} else if (Strings.isEmpty(kex)) {
			kex = getValidValues(defaultKex, curKex);
			serverAliasMap.put("preferredKeyExchangeAlgorithm", kex);
		} else if (Strings.isEmpty(curKex)) {
			kex = getValidValues(defaultKex, kex);
			serverAliasMap.put("preferredKeyExchangeAlgorithm", kex);
		} else {
			kex = getValidValues(curKex, kex);
			serverAliasMap.put("preferredKeyExchangeAlgorithm", kex);
		}
		setOnlyV1RelatedAlgorithms(serverAliasMap);
	}

	/**
	 * Each cipher or MAC value is filled only when the alias lacks it. Both cipher directions get
	 * the same list, decided by the C2S key alone, and the DH sizes are added only when their keys
	 * are absent.
	 */
	private static void setOnlyV1RelatedAlgorithms(IDataMap serverAliasMap) {
		String ciphers = getWattProp("watt.ssh.jsch.ciphers");
		if (Strings.isEmpty((serverAliasMap.getAsString("preferredCiphersC2S")))) {
			// In self-migration when Server.inILive() is true, the remaining default ciphers are
			// appended after the configured ones instead of being dropped.
			if (isSelfMigration && Server.inILive()) {
				ciphers = mergeValidValues(ciphers, SFTPClientCommonConfig.getCiphersC2S("v1"));
			} else {
				ciphers = getValidValues(ciphers, SFTPClientCommonConfig.getCiphersC2S("v1"));
			}
			serverAliasMap.put("preferredCiphersC2S", ciphers);
			serverAliasMap.put("preferredCiphersS2C", ciphers);
		}

		String mac_c2s = getWattProp("watt.ssh.jsch.mac_c2s");
		if (Strings.isEmpty((serverAliasMap.getAsString("preferredMACC2S")))) {
			mac_c2s = getValidValues(mac_c2s, SFTPClientCommonConfig.getMac_c2s("v1"));
			serverAliasMap.put("preferredMACC2S", mac_c2s);
		}

		String mac_s2c = getWattProp("watt.ssh.jsch.mac_s2c");
		if (Strings.isEmpty((serverAliasMap.getAsString("preferredMACS2C")))) {
			mac_s2c = getValidValues(mac_s2c, SFTPClientCommonConfig.getMac_s2c("v1"));
			serverAliasMap.put("preferredMACS2C", mac_s2c);
		}

		if (!serverAliasMap.containsKey("minDHKeySize")) {
			serverAliasMap.put("minDHKeySize", SFTPClientCommonConfig.getMinDHKeySize());
		}

		if (!serverAliasMap.containsKey("maxDHKeySize")) {
			serverAliasMap.put("maxDHKeySize", SFTPClientCommonConfig.getMaxDHKeySize());
		}
	}

	/**
	 * Keeps entries of actual, in actual's order, that also appear in standard; commas may have
	 * surrounding spaces. For example, "x, b ,a" against "a,b" gives "b,a". An empty actual, or
	 * one with no matches, returns standard.
	 */
	private static String getValidValues(String actual, String standard) {
		if (Strings.isEmpty(actual)) {
			return standard;
		}
		List<String> actualList = Arrays.asList(actual.split("\\s*,\\s*"));
		List<String> standardList = Arrays.asList(standard.split("\\s*,\\s*"));
		actual = String.join(",", actualList.stream().filter(e -> standardList.contains(e)).collect(Collectors.toList()));
		if (Strings.isEmpty(actual)) {
			actual = standard;
		}
		return actual;
	}

	/**
	 * Merges the preferred algorithms: the entries of actual that are also in
	 * standard come first, followed by the remaining entries of standard.
	 */
	private static String mergeValidValues(String actual, String standard) {
		/*
		 * If actual is empty then return standard, as there are no
		 * algorithms preferred from the user's end.
		 */
		if (Strings.isEmpty(actual)) {
			return standard;
		}

		// Example: "c,z" against "a,b,c" keeps "c", and the set then adds "a,b" without repeating
		// "c", giving "c,a,b".
		List<String> actualList = Arrays.asList(actual.split("\\s*,\\s*"));
		List<String> standardList = Arrays.asList(standard.split("\\s*,\\s*"));
		actualList = actualList.stream().filter(e -> standardList.contains(e)).collect(Collectors.toList());
		Set<String> all = new LinkedHashSet<>();
		all.addAll(actualList);
		all.addAll(standardList);
		actual = String.join(",", all);

		if (Strings.isEmpty(actual)) {
			actual = standard;
		}
		return actual;
	}

	private static void save(IDataRegistry serverAliasesRegistry, Map<String, SFTPServerAlias> serverAliases) throws IOException {
		List<IData> aliases = serverAliases.values().stream().map(e -> e.getIData()).collect(Collectors.toList());
		// The flag and the rebuilt list, in map insertion order, go into the registry before a
		// single writeToFile persists both.
		serverAliasesRegistry.put("isMigratedToV2", "yes");
		serverAliasesRegistry.put("SFTPServerAliases", aliases.toArray(new IData[0]));
		serverAliasesRegistry.writeToFile();
	}

	/**
	 * A null tenant makes migrate use the global SFTP directory under the server home.
	 */
	public static void migrate() {
		migrate(Server.getHomeDir(), null);
	}
}
