package com.wm.app.b2b.server.cache;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cache.config.EhcacheMessageFormatter;
import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;
import com.wm.util.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;

/**
 * Static helpers for cache manager names, configuration files and user-supplied name checks; most
 * calls delegate to CacheManagerConfig.
 */
public class CacheManagerUtil {

    /**
     * Relative path fragment, e.g. "IntegrationServer/config/Caching" on Unix; matched as a
     * substring of absolute paths, so it works under any install root.
     */
    private static String configDir = "IntegrationServer"+File.separatorChar+"config"+File.separatorChar+"Caching";
        
	public static boolean cacheManagerExists(String name) 
	{		
		return CacheManagerConfig.cacheManagerExists(name);
	}
	
	public static CacheManager getCacheManager(String name)
	{		
		return CacheManagerConfig.getCacheManager(name);
	}
	
	/**
	 * Uses the fixed container name "IS", so this equals generateCacheManagerName("IS",
	 * productName).
	 */
	public static String generateCacheManagerName(String productName)
	{
		return CacheManagerConfig.generateCacheManagerName("IS", productName);
	}
	
	public static String generateCacheManagerName(String containerName, String productName)
	{
		return CacheManagerConfig.generateCacheManagerName(containerName,productName);
	}
	
	/**
	 * Saves an ehcache configuration file, either by copying it into the Caching directory
	 * (copy set to true) or by using it from its current location.
	 * 
	 * If copy is true, Files.copy copies the file to the Caching directory.
	 * The configuration is then processed and validated using CacheManagerConfig.readConfiguration(file).
	 * A warning is logged if an uncopied file lies outside config/Caching.
	 * 
	 * @param file to save
	 * @param copy if true copy the file to config/Caching, otherwise the file exists outside of config/Caching
	 *  
	 * @throws CacheException, IOException
	 */
	public static void saveConfiguration(File file, boolean copy) throws CacheException, IOException 
	{
		// A null file and a missing or non-regular file both raise IllegalArgumentException rather
		// than IOException.
		if (file != null)
		{
			if(file.isFile() && file.exists())
			{
				if(copy)
				{			
					File destDir = Server.getResources().getCachingDir();					
			        // The copy keeps the source file name, so an existing file of that name in the
			        // Caching directory is the copy target.
			        File destFile = new File(destDir, file.getName());
			        //Throws IOException if we are unable to copy
			        Files.copy(file, destFile);    
				} else {
					String path = file.getAbsolutePath();
					// Only warns; a file outside config/Caching is still read and validated below.
					if (!path.contains(configDir))
						JournalLogger.logWarning(55, 17, path);
				}
				
				// Read the configuration to validate the file.
				CacheManagerConfig.readConfiguration(file);				
			} else {
				throw new IllegalArgumentException(file.getAbsolutePath() + " is not a valid file");
			}
			
		} 
		else 
		{
			throw new IllegalArgumentException("file is required");
		}		
	}
	
	public static boolean nameContainsSpecialChars(String name)
	{
		// Regex alternation of single characters; the pattern is only used to detect a match, not
		// to rewrite the name.
		String illegals = "\\?|\\[|\\]|/|\\\\|=|\\+|\\<|\\>|:|;|\"|,|\\*|\\||\\^|@";
		// replaceFirst changes the string only if at least one illegal character occurs, so
		// inequality means a match; a null name throws NullPointerException.
		String tester = name.replaceFirst(illegals, " ");
		// The explicit "@" suffix check is redundant with "@" in the pattern but keeps a trailing
		// "@" rejected if the pattern changes.
		if ((name.equals(tester)) && (!name.endsWith("@"))) {
			return false;
		}
		return true;
	}
	
	public static boolean nameStartOrEndWithInvalidChar(String name)
	{
		// A name is rejected if it starts with "." or ends with a space; an empty name passes.
		if ((!name.startsWith(".")) && (!name.endsWith(" "))) {
			return false;
		}
		return true;
	}
	
	public static boolean nameContainsOSDeviceName(String name)
	{
		// Exact, case-insensitive match only; "com1.xml" or "com10" are not reported.
		if ((name.equalsIgnoreCase("com1")) || (name.equalsIgnoreCase("com2")) || 
				(name.equalsIgnoreCase("com3")) || (name.equalsIgnoreCase("com4")) || 
				(name.equalsIgnoreCase("com5")) || (name.equalsIgnoreCase("com6")) || 
				(name.equalsIgnoreCase("com7")) || (name.equalsIgnoreCase("com8")) || 
				(name.equalsIgnoreCase("com9")) || (name.equalsIgnoreCase("lpt1")) || 
				(name.equalsIgnoreCase("lpt2")) || (name.equalsIgnoreCase("lpt3")) || 
				(name.equalsIgnoreCase("lpt4")) || (name.equalsIgnoreCase("lpt5")) || 
				(name.equalsIgnoreCase("lpt6")) || (name.equalsIgnoreCase("lpt7")) || 
				(name.equalsIgnoreCase("lpt8")) || (name.equalsIgnoreCase("lpt9")) || 
				
				(name.equalsIgnoreCase("con")) || (name.equalsIgnoreCase("nul")) || 
				(name.equalsIgnoreCase("aux")) || (name.equalsIgnoreCase("$clock")) || 
				(name.equalsIgnoreCase("prn"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Never throws: any lookup or formatting failure is turned into a descriptive string.
	 */
	public static String formatMessage(int inKeyId, int inFacCode, Object... inSubstitutions) {
		
		// Default result; only replaced on one of the paths below, so "UNKNOWN" is returned just
		// if format yields nothing else.
		String returnStr = "UNKNOWN";
		try {
			FacilityInfo facInfo = FacilityInfo.lookup(inFacCode);
			// An unknown facility code yields a readable fallback message instead of a null bundle
			// lookup.
			if(facInfo != null) {
				ResourceBundle bundle = BundleUtil.getBundle(facInfo.getBundleName(), 
						CacheManagerUtil.class.getClassLoader());
				MessageFormatter mf = new EhcacheMessageFormatter(bundle);
				returnStr = mf.format(inFacCode, inKeyId, inSubstitutions);
			}
			else {
				StringBuilder buff = new StringBuilder("Cache message lookup/format for (").append(inKeyId);
				buff.append(" failed, no ").append(inFacCode).append(" facility");
				returnStr = buff.toString();
			}	
		}
		catch(Exception e) {
			StringBuilder buff = new StringBuilder("Cache message lookup/format for (").append(inKeyId);
			buff.append(" in facility ").append(inFacCode).append(" failed; caught: ").append(e.toString());
			returnStr = buff.toString();
		}
		
		return returnStr;
	}
}
