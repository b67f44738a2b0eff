package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.sin.jaas.util.JaasConfigUtil;
import com.zallador.security.sin.jaas.util.SAGLoginContextEntry;
import com.wm.app.b2b.server.Server;

import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.Configuration;

/**
 * Edits the JAAS login configuration file as plain text and refreshes the JAAS Configuration
 * afterwards.
 */
public class ConfigFileUtil {
	
	public static final String DEFAULT_IS_JAAS_REALMS = "watt.server.security.jaas.jaasRealms";
	/**
	 * Holds the file contents from the last load; revertToOriginalFile writes these back, so it
	 * must be loaded before any write.
	 */
	static String fileString = null;

	/**
	 * Takes the JAAS Configuration context entry to be added to the configuration
	 * file and inserts it in the proper location in the final output file.
	 * 
	 * @param contextName - JAAS Context Name
	 * @param contextEntries - JAAS Context Entries as text
	 * 
	 * @throws Exception - If any of the configuration entries provided are invalid an
	 *                     exception will be thrown.
	 */
	public static void addToConfigFile(String contextName, String contextEntries) throws Exception  {
		// Targets the file named by the java.security.auth.login.config system property.
		addToConfigFile(System.getProperty("java.security.auth.login.config"), contextName, contextEntries);
	}
	
	/**
	 * Takes the JAAS Configuration context entry to be added to the configuration
	 * file and inserts it in the proper location in the final output file.
	 * 
	 * @param filename - JAAS Config File
	 * @param contextName - JAAS Context Name
	 * @param contextEntries - JAAS Context Entries as text
	 * 
	 * @throws Exception - If any of the configuration entries provided are invalid an
	 *                     exception will be thrown.
	 */
	public static void addToConfigFile(String filename, String contextName, String contextEntries) throws Exception  {
		
		// Null input is ignored silently and the file is left untouched.
		if(contextName == null || contextEntries == null) {
			return;
		}
		
		//Load the file contents
		loadConfigFile(filename);
		
		//Look for contextName and its context entries
		Matcher contextMatcher = Pattern.compile("(?<![^\\s;}])" + Pattern.quote(contextName) + "\\s*\\{").matcher(fileString);
		int pos = contextMatcher.find() ? contextMatcher.start() : -1;
		if(pos < 0) {
			//Add this new configuration at the end of the file
			StringBuilder sb = new StringBuilder(fileString);
			sb.append("\n");
			sb.append(contextEntries);
			sb.append('\n');
			
			writeToFile(filename, sb.toString());
		} else {
			//Replace existing context
			String preString = fileString.substring(0, pos);
			
			// The existing context is assumed to end at the first "};" after its name; the new
			// text replaces everything up to and including it.
			int endPos = fileString.indexOf("};", pos);
			// endPos cannot be 0 here because it is searched from pos onward; a missing terminator
			// gives -1.
			if(endPos <= 0) {
				throw new Exception ("Unable to save context entries because this context already exists but, it is not terminated by \"};\" ");
			}
			String postString = fileString.substring(endPos+2);
			
			StringBuilder sb = new StringBuilder(preString);
			
			sb.append(contextEntries);
			sb.append(postString);
			
			writeToFile(filename, sb.toString());
		}
		
		// If JAAS rejects the new file, the pre-edit contents are restored and the original error
		// is rethrown.
		try {
			Configuration.getConfiguration().refresh();
		} catch(Exception e) {
			revertToOriginalFile(filename);
			throw e;
		}
	}
	
	
	/**
	 * Returns the current contents of the file specified by the
	 * <i>java.security.auth.login.config</i> system property.
	 * 
	 * @return The contents of the JAAS Configuration file.
	 * 
	 * @throws IOException If any I/O exceptions occur while reading the JAAS Configuration file.
	 */
	public static String getFileContents() throws IOException {
		loadConfigFile(System.getProperty("java.security.auth.login.config"));
	
		return fileString;
	}
	
	/**
	 * Takes the complete JAAS config file and replaces the original specified by the
	 * <i>java.security.auth.login.config</i> system property.
	 * 
	 * @param content - JAAS Configuration Entries as text
	 * 
	 * @throws IOException If any I/O exceptions occur while writing the JAAS Configuration file.
	 */
	public static void writeToFile(String content) throws IOException {
		writeToFile(System.getProperty("java.security.auth.login.config"), content);
	}
	
	private static void writeToFile(String filename, String content) throws IOException {
		FileWriter fw = null;
		
		try {
			fw = new FileWriter(filename);
			
			fw.write(content);
			fw.flush();
		} finally {
			if(fw != null) {
				fw.close();
			}
		}
	}
	
	private static void revertToOriginalFile(String filename) throws IOException {
		writeToFile(filename, fileString);
	
		Configuration.getConfiguration().refresh();
	}
	
	
	private static void loadConfigFile(String filename) throws IOException {
		RandomAccessFile raf = null;
		
		try {
			raf = new RandomAccessFile(filename, "r");
			
			// File length is narrowed to int; the whole file is read into memory at once.
			int length = Long.valueOf(raf.length()).intValue();
			
			byte origialFile [] = new byte[length];
			
			raf.readFully(origialFile);
			
			// Decoded with the platform default charset; writeToFile uses FileWriter, which
			// encodes with that same default charset.
			fileString = new String(origialFile);
		} finally {
			if(raf != null) {
				raf.close();
			}
		}
	}
	
	/**
	 * Returns context names from is_jaas.cnf in file order, since the set is a LinkedHashSet.
	 */
	public static String[] getAllrealms() throws Exception{
		LinkedHashSet<SAGLoginContextEntry> enteries;
		try {
			enteries = JaasConfigUtil.getSAGLoginContextEntrys(Server.getResources().getConfigFile("is_jaas.cnf"));
		} catch (Exception e) {
			throw e;
		}
		String []  isJaasRealms= new String[enteries.size()];
		int i = 0;
		for (SAGLoginContextEntry realm : enteries) {
			isJaasRealms[i] = realm.getName();
			i++;
		}
		
		return isJaasRealms;
	}
	
	
	/**
	 * Reads sub.cnf from the working directory and merges it into is_jaas.cnf as one context.
	 */
	public static void main(String[] args) {
		String filename = "is_jaas.cnf";
		String subfile = "sub.cnf";
		
		String contextName = "CentraSiteIntegratorLogin";
		System.setProperty("java.security.auth.login.config", filename);
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(subfile, "r");
			
			int length = Long.valueOf(raf.length()).intValue();
			
			byte origialFile [] = new byte[length];
			
			raf.readFully(origialFile);
			addToConfigFile(filename, contextName, new String(origialFile));
		} catch(Exception e) {
			Server.logError(e);
		} finally {
			if(raf != null) {
				try {
					raf.close();
				} catch(IOException ioe) {
					Server.logError(ioe);
				}
			}
		}
	}
	
}
