/*
 * Holds the JWT configuration in memory and keeps it in step with one XML-coded registry file. The
 * file has four sections: trusted issuers keyed by issuer name, issuer-to-certificate mappings
 * keyed by a composite string, a maximum skew per issuer, and one global settings object. init
 * loads all sections into the maps, and getInstance hands out the single instance only after that
 * load succeeds. Each change method checks its input against the maps, updates the map, then
 * rewrites that whole section from the map and writes the file. An issuer must exist before a
 * mapping can name it, and it cannot be removed while any mapping still names it.
 */
package com.wm.app.b2b.server.jwt;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jwt.resources.JWTExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.IDataRegistry;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class JWTConfigManager {

	private Resources resources = null;
	private File jwtConfigDir;
	private IDataRegistry jwtConfigRegistry;
	private JWTGlobalConfig jwtGlobalConfig;
	/**
	 * Keyed by getKey, so a certificate mapping is unique per issuer, truststore alias and
	 * certificate alias.
	 */
	private Map<String, JWTIssuerCertificateMapping> isserCertMappings = new ConcurrentHashMap<>();
	private Map<String, TrustedIssuer> trustedIssuers = new ConcurrentHashMap<>();
	private File jwtConfigFile;
	/**
	 * Static, so it is set once for the single instance; it stays false until init has loaded the
	 * file.
	 */
	private static boolean isInitilized = false;
	/**
	 * Maps issuer name to its maximum skew; a file entry without a skew value loads as -1.
	 */
	private Map<String, Integer> issuerSkewMappings = new ConcurrentHashMap<>();

	private JWTConfigManager() {
		// To avoid external instance creation.
	}

	/**
	 * Holder idiom: the instance is built on first access to this class, which happens in
	 * initialize, initializeOffline or an initialized getInstance.
	 */
	private static class InstaceHolder {
		private static final JWTConfigManager instance = new JWTConfigManager();
	}

	/**
	 * Returns null before initialize or initializeOffline has loaded the file, so callers must check
	 * for null.
	 */
	public static JWTConfigManager getInstance() {
		if (!isInitilized) {
			return null;
		}
		return InstaceHolder.instance;
	}

	public static void initialize() throws IOException {
		InstaceHolder.instance.init(Server.getHomeDir());
	}

	/**
	 * Same load as initialize, but it resolves the JWT directory under the given root instead of
	 * the server home directory.
	 */
	public static void initializeOffline(File rootDir) throws IOException {
		InstaceHolder.instance.init(rootDir);
	}

	/**
	 * The maps are not cleared here, so a second call puts file entries over whatever the maps
	 * already hold.
	 */
	private void init(File homeDir) {
		resources = new Resources(homeDir, true);
		jwtConfigDir = resources.getJWTDir();
		jwtConfigFile = resources.getFile(jwtConfigDir, JWTConstants.JWT_CNF);
		jwtConfigRegistry = new IDataRegistry(jwtConfigFile, new IDataXMLCoder());

		// Issuers load before the mappings that refer to them. A failure is only logged and later
		// loaders are skipped; the manager is then not marked initialized, so no change rewrites a
		// section of the file from a partly loaded map.
		try {
			loadTrustedIssuers();
			loadIssuerCertMappings();
			loadIssuerSkewMappings();
			loadGlobalConfig();
			isInitilized = true;
		} catch (Exception e) {
			JWTException je = new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INIT_ERROR,
					null, new Object[] { e.getMessage() });
			Server.logError(je);
		}
	}

	private void loadGlobalConfig() throws ValidationException, UnknownHostException {
		// Global settings are stored as a single IData, while the other three sections are IData
		// arrays.
		IData globalConfigData = (IData) jwtConfigRegistry.get(JWTConstants.GLOBAL_SETTINGS);
		// A config object is always created, so the global getters have an object to read even
		// when the file has no global section.
		jwtGlobalConfig = new JWTGlobalConfig();
		if (globalConfigData != null) {
			jwtGlobalConfig.setIData(globalConfigData);
		}
	}

	private void loadIssuerCertMappings() throws ValidationException {
		IData[] mappingDataArray = (IData[]) jwtConfigRegistry.get(JWTConstants.ISSUER_CERT_MAPPINGS);
		if (mappingDataArray == null)
			return;
		JWTIssuerCertificateMapping jwtIssuerCertificateMapping = null;
		for (IData mapping : mappingDataArray) {
			jwtIssuerCertificateMapping = new JWTIssuerCertificateMapping();
			jwtIssuerCertificateMapping.setIData(mapping);
			// If two file entries produce the same key, the later one replaces the earlier.
			isserCertMappings.put(getKey(jwtIssuerCertificateMapping), jwtIssuerCertificateMapping);
		}
	}

	private void loadIssuerSkewMappings() throws ValidationException {
		IData[] mappingDataArray = (IData[]) jwtConfigRegistry.get(JWTConstants.ISSUER_SKEW_MAPPINGS);
		if (mappingDataArray == null)
			return;
		for (IData mapping : mappingDataArray) {
			// Each getCursor call gives a fresh cursor. For example, an entry with issuer "a" and
			// no skew value becomes a -> -1.
			issuerSkewMappings.put(IDataUtil.getString(mapping.getCursor(), JWTConstants.ISSUER),
					IDataUtil.getInt(mapping.getCursor(), JWTConstants.MAX_ISSUER_SKEW, -1));
		}
	}

	private void loadTrustedIssuers() throws ValidationException {
		IData[] issuerDataArray = (IData[]) jwtConfigRegistry.get(JWTConstants.TRUSTED_ISSUERS);
		if (issuerDataArray == null)
			return;
		TrustedIssuer issuer = null;
		for (IData issuerData : issuerDataArray) {
			issuer = new TrustedIssuer();
			issuer.setIData(issuerData);
			// Entries are keyed by issuer name, so a repeated name keeps the last entry read.
			trustedIssuers.put(issuer.getIssuer(), issuer);
		}
	}

	private String getKey(JWTIssuerCertificateMapping mapping) {
		// For example, issuer "iss", truststore alias "ts" and certificate alias "c1" give the key
		// "iss_ts_c1". A null part is appended as the text "null".
		return new StringBuilder().append(mapping.getIssuer()).append("_").append(mapping.getTruststoreAlias())
				.append("_").append(mapping.getCertificateAlias()).toString();
	}

	public void addIssuerCertMapping(IData data) throws ValidationException, JWTException {
		JWTIssuerCertificateMapping mapping = new JWTIssuerCertificateMapping();
		IDataMap map = new IDataMap(data);
		// The issuer is read from the raw input before setIData, so an unknown issuer is rejected
		// before the mapping object is filled.
		String issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		if (!issuerExists(issuer)) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST,
					null, new Object[] { issuer });
		}
		mapping.setIData(data);
		String key = getKey(mapping);
		// An identical issuer, truststore and certificate triple is rejected rather than
		// overwritten.
		if (isserCertMappings.containsKey(key)) {
			throw new JWTException(JWTExceptionBundle.class,
					JWTExceptionBundle.JWT_ISSUER_CERT_MAPPING_ALREADY_PRESENT, null,
					new Object[] { mapping.getIssuer(), mapping.getCertificateAlias() });
		}
		// The map is updated first, because the saved section is rebuilt entirely from the current
		// map values.
		isserCertMappings.put(key, mapping);
		saveToRegistry(JWTConstants.ISSUER_CERT_MAPPINGS, certMappingsToArray());
	}

	public void removeCertMapping(IData data) throws ValidationException, JWTException {
		// The key is rebuilt from the input, so the caller must supply the same issuer, truststore
		// alias and certificate alias that were used when the mapping was added.
		JWTIssuerCertificateMapping mapping = new JWTIssuerCertificateMapping();
		mapping.setIData(data);
		String mappingKey = getKey(mapping);
		if (isserCertMappings.get(mappingKey) == null) {
			throw new JWTException(JWTExceptionBundle.class,
					JWTExceptionBundle.JWT_ISSUER_CERT_MAPPING_NOT_FOUND, null,
					new Object[] { mapping.getIssuer(), mapping.getCertificateAlias() });
		}
		isserCertMappings.remove(mappingKey);
		saveToRegistry(JWTConstants.ISSUER_CERT_MAPPINGS, certMappingsToArray());
	}

	public void addIssuerSkewMapping(IData data) throws ValidationException, JWTException {
		JWTIssuerSkewMapping mapping = new JWTIssuerSkewMapping();
		IDataMap map = new IDataMap(data);
		String issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		if (!issuerExists(issuer)) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST,
					null, new Object[] { issuer });
		}
		mapping.setIData(data);
		// Unlike certificate mappings there is no duplicate check, so adding a skew for an issuer
		// that already has one replaces the old value.
		issuerSkewMappings.put(issuer, mapping.getMaxIssuerSkew());
		saveToRegistry(JWTConstants.ISSUER_SKEW_MAPPINGS, skewMappingsToArray());
	}

	public void removeIssuerSkewMapping(IData data) throws ValidationException, JWTException {
		IDataMap map = new IDataMap(data);
		// A missing issuer comes back as null here instead of failing validation, and both a null
		// issuer and an unknown one get the same does-not-exist error.
		String issuer = map.getAsString(JWTConstants.ISSUER, null);
		if (issuer == null || !issuerSkewMappings.containsKey(issuer)) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST,
					null, new Object[] { issuer });
		}
		issuerSkewMappings.remove(issuer);
		saveToRegistry(JWTConstants.ISSUER_SKEW_MAPPINGS, skewMappingsToArray());
	}

	public void removeCertMappingForKey(IData data) throws ValidationException, JWTException {
		// Takes the composite key as built by getKey, for example "iss_ts_c1", instead of its
		// three parts.
		String key = ValidationsUtil.getString(new IDataMap(data), "key", "key");
		if (isserCertMappings.get(key) == null) {
			throw new JWTException(JWTExceptionBundle.class,
					JWTExceptionBundle.JWT_ISSUER_CERT_MAPPING_NOT_FOUND_FOR_KEY, null,
					new Object[] { key });
		}
		isserCertMappings.remove(key);
		saveToRegistry(JWTConstants.ISSUER_CERT_MAPPINGS, certMappingsToArray());
	}

	/**
	 * Writes the current mappings into the caller's pipeline; their order follows the map's
	 * iteration order, not the order of insertion.
	 */
	public void listCertMapping(IData pipeline) {
		IData[] mappingDataList = certMappingsToArray();
		IDataMap dataMap = new IDataMap(pipeline);
		dataMap.put(JWTConstants.ISSUER_CERT_MAPPINGS, mappingDataList);
	}

	private IData[] certMappingsToArray() {
		Collection<JWTIssuerCertificateMapping> mappings = isserCertMappings.values();
		IData[] mappingDataList = new IData[mappings.size()];
		int i = 0;
		for (JWTIssuerCertificateMapping mapping : mappings) {
			mappingDataList[i] = mapping.getIData();
			i++;
		}
		return mappingDataList;
	}

	private IData[] skewMappingsToArray() {
		// Each entry is rebuilt with the ISSUER and MAX_ISSUER_SKEW fields, the same shape that
		// loadIssuerSkewMappings reads back.
		Set<String> keySet = issuerSkewMappings.keySet();
		IData[] mappingDataList = new IData[issuerSkewMappings.size()];
		int i = 0;
		for (String key : keySet) {
			IDataMap map = new IDataMap();
			map.put(JWTConstants.ISSUER, key);
			map.put(JWTConstants.MAX_ISSUER_SKEW, issuerSkewMappings.get(key));
			mappingDataList[i] = map.getIData();
			i++;
		}
		return mappingDataList;
	}

	public void updateGlobalSettings(IData pipeline) throws ValidationException {
		// Applies the pipeline to the existing config object, then saves the whole object as the
		// global section.
		jwtGlobalConfig.setIData(pipeline);
		saveToRegistry(JWTConstants.GLOBAL_SETTINGS, jwtGlobalConfig.getIData());
	}

	public void getGlobalSettings(IData pipeline) {
		// Copies the audience and global skew values into the caller's pipeline.
		IDataMap map = new IDataMap(pipeline);
		map.put(JWTConstants.AUDIENCE_CLAIM, jwtGlobalConfig.getAudience());
		map.put(JWTConstants.MAX_GLOBAL_SKEW, jwtGlobalConfig.getMaxGlobalSkew());
	}

	public String getAudienceValue() {
		return jwtGlobalConfig.getAudience();
	}

	public Integer getMaxGlobalSkew() {
		return jwtGlobalConfig.getMaxGlobalSkew();
	}

	public void listIssuers(IData pipeline) {
		IDataMap map = new IDataMap(pipeline);
		IData[] dataArray = issuersMapToArray();
		map.put(JWTConstants.TRUSTED_ISSUERS, dataArray);
	}

	private IData[] issuersMapToArray() {
		IData[] dataArray = new IData[trustedIssuers.size()];
		int i = 0;
		for (TrustedIssuer issuer : trustedIssuers.values()) {
			dataArray[i] = issuer.getIData();
			i++;
		}
		return dataArray;
	}

	public void getIssuer(IData pipeline) throws ValidationException, JWTException {
		IDataMap map = new IDataMap(pipeline);
		String issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		TrustedIssuer trustedIssuer = trustedIssuers.get(issuer);
		if (trustedIssuer == null) {
			throw new JWTException(JWTExceptionBundle.class,
					JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST, null, new Object[] { issuer });
		}
		// Copies the stored issuer's fields into the caller's pipeline.
		IDataUtil.merge(trustedIssuer.getIData(), pipeline);
	}

	public void addIssuer(IData pipeline) throws ValidationException, JWTException {
		TrustedIssuer issuer = new TrustedIssuer();
		// The issuer name used for the duplicate check comes from the object built by setIData.
		issuer.setIData(pipeline);
		if (trustedIssuers.get(issuer.getIssuer()) != null) {
			throw new JWTException(JWTExceptionBundle.class,
					JWTExceptionBundle.JWT_ISSUER_ALREADY_EXISTS, null,
					new Object[] { issuer.getIssuer() });
		}
		trustedIssuers.put(issuer.getIssuer(), issuer);
		saveToRegistry(JWTConstants.TRUSTED_ISSUERS, issuersMapToArray());
	}

	public void updateIssuer(IData pipeline) throws ValidationException, JWTException {
		IDataMap map = new IDataMap(pipeline);
		String issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		TrustedIssuer oldIssuer = trustedIssuers.get(issuer);
		if (oldIssuer == null) {
			throw new JWTException(JWTExceptionBundle.class,
					JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST, null, new Object[] { issuer });
		}
		// Updates the stored object in place; the put uses the unchanged name, so the map key
		// stays the same.
		oldIssuer.setIData(pipeline);
		trustedIssuers.put(issuer, oldIssuer);
		saveToRegistry(JWTConstants.TRUSTED_ISSUERS, issuersMapToArray());
	}

	public void removeIssuer(IData pipeline) throws ValidationException, JWTException {
		IDataMap map = new IDataMap(pipeline);
		String issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		TrustedIssuer oldIssuer = trustedIssuers.get(issuer);
		if (oldIssuer == null) {
			throw new JWTException(JWTExceptionBundle.class,
					JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST, null, new Object[] { issuer });
		}
		// Certificate mappings are checked before skew mappings, and both cases raise the same
		// in-use error.
		List<JWTIssuerCertificateMapping> mappingsForIssuer = getMappingsForIssuer(issuer);
		if (mappingsForIssuer != null && mappingsForIssuer.size() > 0) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_IN_USE, null,
					new Object[] { issuer, issuer });
		}
		Integer skewForIssuer = getSkewForIssuer(issuer);
		if (skewForIssuer != null) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_IN_USE, null,
					new Object[] { issuer, issuer });
		}
		trustedIssuers.remove(issuer);
		saveToRegistry(JWTConstants.TRUSTED_ISSUERS, issuersMapToArray());
	}

	/**
	 * The registry holds every section, so writeToFile rewrites the whole file, not only the
	 * section under this key.
	 */
	private void saveToRegistry(String key, IData[] dataAry) {
		jwtConfigRegistry.put(key, dataAry);
		jwtConfigRegistry.writeToFile();
	}

	private void saveToRegistry(String key, IData data) {
		jwtConfigRegistry.put(key, data);
		jwtConfigRegistry.writeToFile();
	}

	public List<JWTIssuerCertificateMapping> getMappingsForIssuer(String issuer) {
		// A linear scan over all certificate mappings; it returns an empty list when none match.
		return isserCertMappings.values().stream().filter(mapping -> mapping.getIssuer().equals(issuer))
				.collect(Collectors.toList());
	}

	public Integer getSkewForIssuer(String issuer) {
		return issuerSkewMappings.get(issuer);
	}

	/**
	 * Reads the issuer from the pipeline and puts its skew back, or null when there is none, into
	 * the same pipeline data that it returns.
	 */
	public IData getSkewForIssuer(IData pipeline) {
		IDataMap pipelineMap = new IDataMap(pipeline);
		String issuer = pipelineMap.getAsString(JWTConstants.ISSUER);
		Integer skew = issuerSkewMappings.get(issuer);
		pipelineMap.put(JWTConstants.MAX_ISSUER_SKEW, skew);
		return pipelineMap.getIData();
	}

	public boolean issuerExists(String issuer) {
		return trustedIssuers.get(issuer) != null;
	}

	public boolean issuerCertMappingExists(String mapping) {
		return isserCertMappings.get(mapping) != null;
	}

	/**
	 * Takes an issuer name, not a composite key, because skew mappings are keyed by issuer alone.
	 */
	public boolean issuerSkewMappingExists(String mapping) {
		return issuerSkewMappings.get(mapping) != null;
	}

	/**
	 * @return <code>true</code> if audience or max global skew global claims
	 *         are configured, otherwise <code>false</code>
	 */
	public boolean isGlobalClaimsConfigured() {
		// Either value being set is enough to return true.
		return getAudienceValue() != null || getMaxGlobalSkew() != null;
	}

	public void listIssuerSkewMappings(IData pipeline) {
		// Lists the skew mappings in the same issuer and skew shape that is written to the file.
		IData[] mappingDataList = skewMappingsToArray();
		IDataMap dataMap = new IDataMap(pipeline);
		dataMap.put(JWTConstants.ISSUER_SKEW_MAPPINGS, mappingDataList);
	}
}
