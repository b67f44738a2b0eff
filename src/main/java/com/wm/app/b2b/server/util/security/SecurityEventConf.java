package com.wm.app.b2b.server.util.security;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.resources.SecurityMsgBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public final class SecurityEventConf {
	private static SecurityEventConf conf = null;
	private final String secAuditConf = "secAudit.cnf";
	private static Properties props = null;
	private final Map<Locale,List<String>> localizedDefaultCategoriesMap = new HashMap<Locale,List<String>>();
	private static final String CATEGORIES = "CATEGORIES";
	private static final String RESULT = "RESULT";
	private static final String AUDIT_STARTUP = "AUDIT_STARTUP";
	
	/** get the configuration for events to be audited **/
	public static SecurityEventConf getInstance() {
		// This check is not synchronized, so two threads racing on first use can each build and
		// load an instance.
		if (conf == null) {
			conf = new SecurityEventConf();
			// props is static and is replaced here, so it is shared with, and overwrites, any
			// earlier instance.
			props = new Properties();
			conf.loadConfigData();
		}
		
		return conf;
	}

	private SecurityEventConf() {
	}
	
	// Default categories of actions to audit.
	private static final List<String> DEFAULT_CATEGORIES = Arrays.asList(
		new String[] { 
			"Authentication",
			"Authorization",
			"Certificates",
			"Configuration",
			"CSRFGuard",
			"Custom",
			"Enterprise Gateway",
			"JDBC Pools",
			"Keystore",
			"Packages",
			"Passwords",
			"Ports",
			"Proxy Servers",
			"Remote Servers",
			"Services",
			"SSL",
			"Web Services" });
	
	// Local variables to hold the user-configured (or default) configuration data.
	// Store the event category values in English (see DEFAULT_CATEGORIES).
	private String[] categories = null;
	private String result = null;
	private String DEFAULT_RESULT = "Success or Failure";
	public static String AUDITING = "AUDITING";

	//Holds the Down-Up Boolean attribute, indicating if Auditing should start at Server Startup
	private String auditOnStartup = "false";
	
	/** check if this event is designated for auditing **/
	public boolean isEventAllowed(String type, String aResult) {
		boolean tStatus = false;
		boolean rStatus = false;
		
		//Always audit the AUDITING events 
		if(type != null && type.equalsIgnoreCase(AUDITING))
			return true;
		//check if this type is track worthy		
		if (type != null && categories != null) {
			for (int i=0; i<categories.length; ++i) {
				//Matches type List
				if (type.equalsIgnoreCase(categories[i])) {
					tStatus = true;
				}
			}
		}
		
		//check if the result is correct
		if (aResult != null){
			//Always report the event if the configured result is the default (Success or Failure)
			if( result.equals(DEFAULT_RESULT)){
				rStatus = true;
			}
			//otherwise match the result
			else if( aResult.equalsIgnoreCase(result)){
				rStatus = true;
			}
			
		}
			
		return tStatus && rStatus;
	}

    // Get the current Session Locale, default to Locale.getDefault()
    // If null or if Session does not exist.
    private Locale getSessionLocale()
    {
        Session session = Service.getSession();
        Locale locale = session == null ? null : session.getLocale();
        // A missing session or session locale falls back to the JVM default locale.
        return locale == null ? Locale.getDefault() : locale;
    }

    /**
	 * Build the list of default event categories.
	 * The resource bundle lookups are done for each Session Locale,
	 * so the Locale is used as a discriminator.
	 */
	private List<String> getLocalizedDefaultCategories() {
		final Locale currentLocale = getSessionLocale();
		// Check if there is an entry in the map for the currentLocale.
		List<String> localizedDefaultCategories = localizedDefaultCategoriesMap.get(currentLocale);
		if (localizedDefaultCategories == null) {
			// No entry for the currentLocale, so let's 'make one'...
			// This will be used as a 'template' to get the translations of
			// the DEFAULT_CATEGORIES.
			final ResourceBundle bundle = ResourceBundle.getBundle(SecurityMsgBundle.class.getName(), currentLocale);
			// Get the value of the translation string.
			final StringTokenizer tokens = new StringTokenizer(bundle.getString("SECURITY_ACTIONS_TO_AUDIT"), ",");
			// Pre-allocate the exact size for the list.
			localizedDefaultCategories = new ArrayList<String>(tokens.countTokens());
			// Fill up the list with the translated entries.
			while(tokens.hasMoreTokens()) {
				localizedDefaultCategories.add(tokens.nextToken().trim());
			}
			// Just 'memorize' that one.
			localizedDefaultCategoriesMap.put(currentLocale, localizedDefaultCategories);
		}
		return localizedDefaultCategories;
	}

	// Returns the localized default categories list.
	public String[] getDefaultEventCategories() {
		return getLocalizedDefaultCategories().toArray(new String[0]);
	}

	// Returns the configured categories, translated to the session locale.
	public String[] getEventCategories() {
		// Get the current localized list of default categories.
		final List<String> localizedDefaultCategories = getLocalizedDefaultCategories();
		// Build the array of localized categories from the internal event categories, viz. DEFAULT_CATEGORIES.
		final String[] localizedCategories = new String[categories.length];
		int i = 0;
		for(String category: categories) {
			// A category not found in DEFAULT_CATEGORIES gives index -1, and get throws
			// IndexOutOfBoundsException.
			localizedCategories[i++] = localizedDefaultCategories.get(DEFAULT_CATEGORIES.indexOf(category));
		}
		return localizedCategories;
	}

	// Sets the event categories list from localized category names.
	public synchronized void setEventCategories(String[] areas) {
		// A null array leaves the current categories unchanged; an empty array clears them.
		if (areas == null)
			return;
		
		categories = new String[areas.length];
		// Get the current localized list of default categories.
		final List<String> localizedDefaultCategories = getLocalizedDefaultCategories();
		// Build the internal array of event categories from the localized categories.
		int i = 0;
		for(String area: areas) {
			// Localized names map back to English by position; an unknown name gives -1 and
			// throws. categories has already been replaced, so a failure part-way leaves it partly
			// filled.
			categories[i++] = DEFAULT_CATEGORIES.get(localizedDefaultCategories.indexOf(area));
		}
	}

	// Used in this class to load the configured (English) category list.
	private void loadEventCategories (String areas) {
		// Example: "SSL, Ports" gives ["Ports","SSL"] after the trim and the sort below.
		StringTokenizer typeTokenizer = new StringTokenizer(areas, ",");
		int size = typeTokenizer.countTokens();
		categories = new String [size];
		for (int i=0; i<size; ++i) {
			categories[i] = typeTokenizer.nextToken().trim();
		}
		// Sorting keeps the categories in a stable order, whatever order the file lists them in.
		Arrays.sort(categories);
	}

	/**
	 * Names are joined with "," and no spaces; a null array gives "".
	 */
	private String saveCategories(String [] areas){
		StringBuffer buffer = new StringBuffer();
		int length = areas == null ? 0 : areas.length;
		
		if (areas != null) {
			for (int i=0; i<length; ++i) {
				buffer.append(areas[i]);
				if (i != (length-1))
					buffer.append(",");
			}
		}	

		return buffer.toString();	
	}
	
	public String getEventResult() {
		return result;
	}

	public String getAuditOnStartup() {
		return auditOnStartup;
	}

	public void setAuditOnStartup(String val) {
		this.auditOnStartup = val;
	}
	
	public void setEventResult(String result) {
		this.result = result;
	}

	private void loadConfigData() {
		FileInputStream fis = null;
		boolean save = false;
		try {
			File confDirPath = Server.getConfDir().getAbsoluteFile();
			String filePath = confDirPath.getAbsolutePath()+ File.separator + secAuditConf;
			File confFile = new File(filePath);
			if(confFile.exists()){
				fis = new FileInputStream(confFile);
				props.load(fis);
				// A missing key falls back to its default and sets save, so the file is rewritten
				// with every key present.
				if(props.containsKey(RESULT))
					setEventResult(props.getProperty(RESULT));
				else {
					setEventResult(DEFAULT_RESULT);
					save = true;
				}
				if(props.containsKey(CATEGORIES))
					loadEventCategories(props.getProperty(CATEGORIES));
				else {
					categories = DEFAULT_CATEGORIES.toArray(new String[0]);
					save = true;
				}
				if(props.containsKey(AUDIT_STARTUP))
					setAuditOnStartup(props.getProperty(AUDIT_STARTUP));
				else {
					// This keeps the field's current value, which is "false" on a new instance.
					setAuditOnStartup(auditOnStartup);
					save = true;
				}
				if(save)
					saveConfigData();
			}
			else {
				// With no file, the defaults are applied to the fields and written out at once,
				// creating the file.
				props = new Properties();
				HashMap<String,Object> p = new HashMap<String,Object>();
				// The array put here is replaced with a joined string by saveConfigData before it
				// is stored.
				p.put(CATEGORIES,DEFAULT_CATEGORIES.toArray(new String[0]));
				p.put(RESULT,DEFAULT_RESULT);
				p.put(AUDIT_STARTUP,auditOnStartup);
				setEventResult(DEFAULT_RESULT);
				categories = DEFAULT_CATEGORIES.toArray(new String[0]);
				setAuditOnStartup(auditOnStartup);
				props.putAll(p);
				saveConfigData();
			}			
		} catch (IOException e) {
			Server.logError(e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ioe) {
				// ignore...
			}
		}
	}

	public void saveConfigData(){
		// Properties.store needs String values, so categories are joined before they are stored.
		props.put(CATEGORIES,saveCategories(categories));
		props.put(RESULT,result);
		props.put(AUDIT_STARTUP,auditOnStartup);
		FileOutputStream fos = null;
		try {
		    File confDirPath = Server.getConfDir().getAbsoluteFile();
		    String filePath = confDirPath.getAbsolutePath()+ File.separator + secAuditConf; 
			// This overwrites the file in place; a failure part-way can leave it truncated.
			fos = new FileOutputStream(filePath);
			props.store(fos, "Integration Server Security Auditing settings");
			fos.flush();
		} catch (IOException e) {
			// A failed save is ignored.
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ioe) {
				// ignore...
			}
		}		
	}

	static String[] getDefaultCategories() {
		return DEFAULT_CATEGORIES.toArray(new String[0]);
	}
}
