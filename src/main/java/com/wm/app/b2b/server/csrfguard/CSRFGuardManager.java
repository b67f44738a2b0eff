/*
 * Keeps one process-wide CSRF guard manager that loads guard settings from csrfguard.cnf in the
 * resources CSRF directory and passes them to the CSRFGuardJS singleton. Most query methods
 * delegate to that singleton. initialize or initializeOffline must run before getInstance returns
 * anything but null. The offline path skips reading the header and footer script files. Saving
 * stores the pipeline in the config object, writes it as XML, clears the DSP cache and records a
 * security audit entry. processPackage builds each enabled package's landing-page set from its
 * CSRFLandingPages.cnf.
 */
package com.wm.app.b2b.server.csrfguard;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.security.csrf.CSRFGuardConfig;
import com.wm.security.csrf.CSRFGuardJS;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.text.UUID;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class CSRFGuardManager {
	
	 /**
	  * Joins the CSRF directory to the three file names this class reads: the header script, the
	  * footer script and csrfguard.cnf.
	  */
	 private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	 /**
	  * Static and shared by the instance: the constructor sets it and shutdown clears it, so the
	  * delegating methods need a live manager.
	  */
	 private static CSRFGuardJS csrfJSInstance = null;
	 private CSRFGuardConfig guardConfig;
	 private static CSRFGuardManager instance = null;
	 private String configFile;
	 public Resources resources; 
	 private File csrfConfigDir;
	
	/**
	 * CSRFGuardJS is obtained first because loadCSRFGuardConfig hands the loaded config to it, and
	 * configFile must be set before loadCSRFGuardConfig reads it.
	 */
	private CSRFGuardManager(File rootDir, boolean isOffline) throws IOException{
		CSRFGuardJS.initialize();
		csrfJSInstance = CSRFGuardJS.getInstance();
		resources = new Resources(rootDir, true);
		csrfConfigDir = resources.getCSRFDir();
		StringBuilder csrfDirBasePath = new StringBuilder();
		if(!isOffline){
			String hederJS = csrfDirBasePath.append(csrfConfigDir).append(FILE_SEPARATOR).append("csrf_header.js").toString();
			byte[] headerContent = readFileContent(hederJS);
			csrfJSInstance.setJsHeaderContent(headerContent);
			
			// Resets the builder between paths; without it the footer path would be appended to
			// the header path.
			csrfDirBasePath.setLength(0);
			String footerJS = csrfDirBasePath.append(csrfConfigDir).append(FILE_SEPARATOR).append("csrf_footer.js").toString();
			byte[] footerContent = readFileContent(footerJS);
			csrfJSInstance.setJsFooterContent(footerContent);
		}
		
		csrfDirBasePath.setLength(0);
		configFile = csrfDirBasePath.append(csrfConfigDir).append(FILE_SEPARATOR).append("csrfguard.cnf").toString();
		loadCSRFGuardConfig();
	}

	/**
	 * The synchronized null check lets only the first caller build the manager; later calls,
	 * including initializeOffline, are ignored.
	 */
	public static synchronized void initialize() throws IOException {
		if(instance == null){
			instance = new CSRFGuardManager(Server.getHomeDir(), false);
		}
  }
	
	/**
	 * Returns null before initialization or after shutdown.
	 */
	public static CSRFGuardManager getInstance(){
		return instance;
	}
	
	public static synchronized void initializeOffline(File rootDir) throws IOException {
		if(instance == null){
			instance = new CSRFGuardManager(rootDir, true);
		}
	}

	

	/**
	 * A missing or zero-length file leaves the new CSRFGuardConfig in whatever state its
	 * constructor gives, and that object still replaces the field and is pushed to CSRFGuardJS.
	 */
	private void loadCSRFGuardConfig() throws IOException{
		CSRFGuardConfig guardConfig = new CSRFGuardConfig();
		File configFile = new File(this.configFile);
		IDataXMLCoder coder = new IDataXMLCoder();
		IData oIData = null;
		if(checkFileExistence(configFile)){
			oIData = coder.readFromFile(configFile);
			guardConfig.setIData(oIData);
		}
		
		this.guardConfig = guardConfig;
		csrfJSInstance.setCSRFGuardConfig(guardConfig);
	}
	
	private byte[] readFileContent(String fileName) throws IOException{
		byte[] b = null;
		b = FileUtils.readFileToByteArray(new File(fileName));
		return b;
	}
	
	public String generateCSRFToken(){
		return UUID.generate();
	}
	
	/**
	 * Returns null when there is no session or when the session holds no "secureCSRFToken" entry.
	 */
	public String getTokenValue(){
		Session session = Service.getSession();
		if(session == null)
			return null;
		String tokenValue = (String) session.get("secureCSRFToken");
		return tokenValue;
	}
	
	public boolean needToCheckToken(String resource){
		return csrfJSInstance.needToCheckToken(resource);
	}
	
	public boolean isAgentAllowed(String userAgent){
		return csrfJSInstance.isAgentAllowed(userAgent);
	}
	
	public boolean needToInsertToken(String resource){
		return csrfJSInstance.needToInsertToken(resource);
	}
	
	public boolean isCSRFGuardEnabled(){
		return csrfJSInstance.isCSRFGuardEnabled();
	}
	
	public String getActionToPerform(){
		return guardConfig.getActionToPerform(); 
	}
	
	public IData getCSRFGuardConfig(){
		IData config = guardConfig.getIData();
		return config;
	}
	
	/** this method attempts to update the new config settings.
	 * 
	 * @param pipeline
	 * @throws Exception
	 */
	public void saveCSRFGuardSettings(IData pipeline) throws Exception{
		// The in-memory config is replaced before the file is written. A write failure therefore
		// skips the cache clear, records a FAILURE audit entry with the exception message and
		// rethrows.
		try{
			guardConfig.setIData(pipeline);
			saveSettings();
			csrfJSInstance.clearDSPCache();
			if (AuditLogManager.isSecurityLogEnabled())
			{
				AuditLogManager.securityLog("CSRFGUARD", "302","SUCCESS",
						new Object[]{guardConfig.toString()});
			}
	
		} catch (Exception th) {
		if (AuditLogManager.isSecurityLogEnabled())
		{
			AuditLogManager.securityLog("CSRFGUARD", "303", "FAILURE", new Object[]{th
					.getLocalizedMessage()});
		}
		throw th;
	}
	}
	
	private void saveSettings() throws IOException{
		IDataXMLCoder coder = new IDataXMLCoder();
		File configFile = new File(this.configFile);
		// A zero-length file counts as absent here too, so createNewFile runs only when the file
		// does not exist; writeToFile then writes the current config IData.
		if(false == checkFileExistence(configFile)){
			configFile.createNewFile();
		}
		coder.writeToFile(configFile, guardConfig.getIData());
	}
	
	public static void shutdown() {
		csrfJSInstance = null;
		instance = null;
	}
	
	/**
	 * Does nothing before initialization or for a disabled package. Names starting with "Wm" also
	 * get a bare "name/" entry. For package MyPkg with a file holding "a.dsp\r\nb.dsp", the set
	 * becomes {"MyPkg/a.dsp", "MyPkg/b.dsp"}. A read error leaves only the "Wm" entry, if any.
	 */
	public static void processPackage(String pkgNm){
		if(null == instance)return;
		boolean configExists = true;
		pkgNm = pkgNm.trim();
		Set<String> set = new HashSet<String>();
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkgNm);
		if(!pkg.getState().isEnabled()) return;
		
		if(pkgNm.startsWith("Wm")){
			set.add(pkgNm + "/");
		}
		
		File config = getListenerConfigFile(pkg.getName());
		if(!config.exists()) configExists = false;
		
		if(configExists){
			try {
				String ladingPages = FileUtils.readFileToString(config);
				if(ladingPages != null && ladingPages.length() != 0){
					// Splits on LF or CRLF, so files with either line ending give the same pages.
					String[] ladingPagesList = ladingPages.split("\\r?\\n"); 
					for(String page : ladingPagesList){
						set.add(pkgNm + "/" + page.trim());
					}
				}
			} catch (IOException e) {
			}
		}
		
		//Now set the white listed urls set
		csrfJSInstance.setDefaultLandingPages(set);
	}

	public boolean isConfigFileAvailable(){
		File configFile = new File(this.configFile);
		return checkFileExistence(configFile);
	}

	/**
	 * The CSRFGuardJS reset runs first, then the current guardConfig IData is written to disk.
	 */
	public void resetCSRFConfig() throws IOException {
		csrfJSInstance.resetCSRFConfig();
		saveSettings();	
	}
	
	/**
	 * Treats an empty file the same as a missing one.
	 */
	private boolean checkFileExistence(File configFile){
		return configFile.exists() && configFile.length() != 0;
	}

	public boolean isCSRFGuardConfigured() {
		return csrfJSInstance.isCSRFGuardConfigured();
	}

	private static File getListenerConfigFile(String pkg){
		// The per-package config directory comes from the server resources, not from the resources
		// object built in the constructor.
		File configDir = Server.getResources().getPackageConfigDir(pkg);
		File cfgFile = new File(configDir, "CSRFLandingPages.cnf");
		return cfgFile;
	}
}
