/*
 * Gathers recent server log files, and audit log records from the same span of hours, into a
 * caller-supplied ZIP stream under folder prefixes such as logs/. getLogData works out the
 * calendar dates the configured period spans and adds the main server, stats and HTTP logs and
 * their dated copies. It then adds files from several helper locations and modules, and finally
 * audit records written to temporary files that are deleted after zipping. Each file passes
 * through the two addFile overloads, which return false for a file larger than maxSize unless
 * maxSize is 0. The caller collects those names and writes them into a warning text file in the
 * archive.
 */
package com.wm.app.b2b.server.diagnostic;

import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.zallador.is.scaffolding.manifest.ManifestProcessorLogger;
import com.wm.app.audit.AuditException;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.Charsets;

/**
 * Provides the functionality of getting the server log files.
 *
 */
public final class LogDataCollector {
	
	/**
	 * Number of hours of server logs to collect; 0 disables log collection. Defaults to 6.
	 */
	public static final String DIAG_PROP_LOGPERIOD = "watt.server.diagnostic.logperiod";
	
	/**
	 * The maximum size, in MB, of the log files to gather. Defaults to {@link #DIAG_PROP_FILESMAXMB_DFLT}.
	 */
	public static final String DIAG_PROP_FILESMAXMB = "watt.server.diagnostic.logFiles.maxMB";
	public static final int DIAG_PROP_FILESMAXMB_DFLT = 250;
	
	//Registered log modules, keyed by module name.
	private static final Map<String,LogModule> registeredLogModules = new LinkedHashMap<String, LogModule>();
	/**
	 * Used both as the ZIP entry folder and as the relative path prefix, which addFile resolves
	 * against the server root directory.
	 */
	private static final String ZIP_FOLDER_NAME_LOGS = "logs/";
	/**
	 * Has no trailing slash, so appending ".log" gives logs/http.log and appending a date gives
	 * names like logs/httpyyyyMMdd.log.
	 */
	private static final String ZIP_FOLDER_NAME_LOGS_HTTP = ZIP_FOLDER_NAME_LOGS+ "http";
	private static final String ZIP_FOLDER_NAME_LOGS_STATS = ZIP_FOLDER_NAME_LOGS+ "stats";
	private static final String RETRIEVING_LOG_MESSAGE = "Retrieving Log file {0}.";
	/**
	 * Verbosity level passed to every logDebugPlus call in this class.
	 */
	private static final int DEBUG_VERBOSE_UPGRADE = 3;
	/**
	 * Smallest value convert leaves unpadded.
	 */
	private static final int TWO_DIGITS_AND_MORE_INT = 10;
	/**
	 * Step used to advance the date loop by one calendar day.
	 */
	private static final int HOURS_24 = 24;

	private LogDataCollector() {
		// Not instantiable
	}
	/**
	 * Retrieve log data.
	 *
	 * @param out The stream to which to write log data.
	 * @param maxSize max file size to add in zip.
	 * @throws IOException Thrown by streams.
	 */
	public static synchronized void getLogData(OutputStream out, long maxSize) throws IOException {
		// Collects the names of files that addFile rejected, so they can be listed in the warning
		// file at the end.
		List<String> filesNotAdded = new ArrayList<>();
		// Integer.getInteger reads the system property and falls back to 6 when it is absent or
		// not a number.
		int logperiod = Integer.getInteger(DIAG_PROP_LOGPERIOD, 6);

		// A period of 0 returns before anything is written to the stream.
		if (logperiod == 0) {
			return;
		}

    	/*
    	 * For each period, we want to find the log files that
    	 * are in it so we home in on which log files to include.
    	 * We only consider as much of the current day as the
    	 * period permits.
    	 */
    	GregorianCalendar today = new GregorianCalendar();
    	GregorianCalendar movingDay = new GregorianCalendar();
    	// The start of the window; for example a period of 6 at 03:00 puts movingDay at 21:00 on
    	// the previous day, so both that day and today are collected.
    	movingDay.add(GregorianCalendar.HOUR, -1 * logperiod);

    	// Holds each day in the window as a yyyyMMdd string, oldest first.
    	Vector<String> dates = new Vector<String>();
    	int curDay = today.get(GregorianCalendar.DAY_OF_YEAR);
    	int curYear = today.get(GregorianCalendar.YEAR);

    	// The do-while always records at least the start day, then steps a day at a time until it
    	// passes today's day-of-year in the current year.
    	do {
        	StringBuilder sb = new StringBuilder();
        	sb.append(movingDay.get(GregorianCalendar.YEAR));
        	// Calendar months are zero-based, so 1 is added before padding.
        	sb.append(convert(movingDay.get(GregorianCalendar.MONTH) + 1));
        	sb.append(convert(movingDay.get(GregorianCalendar.DAY_OF_MONTH)));
    		dates.addElement(sb.toString());
    		movingDay.add(GregorianCalendar.HOUR, HOURS_24);
    	} while (	(movingDay.get(GregorianCalendar.YEAR) < curYear) ||
    				((movingDay.get(GregorianCalendar.YEAR) <= curYear) && (movingDay.get(GregorianCalendar.DAY_OF_YEAR) <= curDay)));

    	// there will always be at least one date
    	ZipOutputStream zipout = (ZipOutputStream)out;

    	// A null or empty option, or "both", falls back to the relative logs/server.log.
    	String fname = JournalLog.getLogOption();

    	if(fname == null || fname.length() == 0 || "both".equalsIgnoreCase(fname)) {
    		fname = ZIP_FOLDER_NAME_LOGS+ "server.log";
    	}
    	JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , MessageFormat.format(RETRIEVING_LOG_MESSAGE, fname));

    	if (!addFile(zipout, fname, maxSize, ZIP_FOLDER_NAME_LOGS)) {
    		filesNotAdded.add(fname);
    	}
    	// Keeps the server log name so the loop below can build its dated copies as name.yyyyMMdd.
    	String fnameO = fname;
    	// The stats log name falls back to logs/stats.log when none is configured.
    	fname = Statistics.getLogFile();
    	if(fname == null || fname.length() == 0){
    		fname = ZIP_FOLDER_NAME_LOGS+ "stats.log";
    	}
    	JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , MessageFormat.format(RETRIEVING_LOG_MESSAGE, fname));
    	if (!addFile(zipout, fname, maxSize, ZIP_FOLDER_NAME_LOGS)) {
    		filesNotAdded.add(fname);
    	}
    	String httplog = ZIP_FOLDER_NAME_LOGS_HTTP+ ".log";
    	JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , MessageFormat.format(RETRIEVING_LOG_MESSAGE, httplog));
    	if (!addFile(zipout, httplog, maxSize, ZIP_FOLDER_NAME_LOGS)) {
    		filesNotAdded.add(httplog);
    	}
    	// For each day, three dated names are tried: the server log with a .yyyyMMdd suffix,
    	// logs/statsyyyyMMdd.log and logs/httpyyyyMMdd.log; names that do not exist are skipped
    	// without being recorded.
    	for (String date: dates) {
    		fname = fnameO + "." + date;
    		JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , MessageFormat.format(RETRIEVING_LOG_MESSAGE, fname));
    		if (!addFile(zipout, fname, maxSize, ZIP_FOLDER_NAME_LOGS)) {
    			filesNotAdded.add(fname);
    		}
        	fname = ZIP_FOLDER_NAME_LOGS_STATS + date + ".log";
        	JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , MessageFormat.format(RETRIEVING_LOG_MESSAGE, fname));
    		if (!addFile(zipout, fname, maxSize, ZIP_FOLDER_NAME_LOGS)) {
    			filesNotAdded.add(fname);
    		}
        	fname = ZIP_FOLDER_NAME_LOGS_HTTP + date + ".log";
        	JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , MessageFormat.format(RETRIEVING_LOG_MESSAGE, fname));
    		if (!addFile(zipout, fname, maxSize, ZIP_FOLDER_NAME_LOGS)) {
    			filesNotAdded.add(fname);
    		}
      	}

    	/*
    	 * Also data direct's log files, spy and snoop , only under logs directory
    	 * will be added.
    	 */
    	addDataDirectLogFiles(zipout, maxSize, filesNotAdded, "spy");

    	addDataDirectLogFiles(zipout, maxSize, filesNotAdded, "snoop");

    	/* The ehcache and terracotta logs */
    	addEhcacheLogFiles(zipout, maxSize, filesNotAdded);

    	/* The TCDB logs */
    	addTCDBLogFiles(zipout, maxSize, filesNotAdded);

    	/* The profile logs */
    	addProfileLogFiles(zipout, maxSize, filesNotAdded);

    	/*
    	 * The log files of registered layered products.
    	 */
    	addLayeredProductsLogFiles(zipout, maxSize, filesNotAdded);

    	/* The dynamic-variables log files */
    	addDynamicVariablesLogFiles(zipout, maxSize, filesNotAdded);

    	/* The server start-up log files */
    	addServerStartupLogFiles(zipout, maxSize, filesNotAdded);

    	/*
    	 * Audit log records of the same period, written to temporary files
    	 */
    	GregorianCalendar endCal = new GregorianCalendar();
    	// The audit queries use the same window as the dates above, but as exact timestamps rather
    	// than whole days.
    	GregorianCalendar startCal = new GregorianCalendar();
    	startCal.add(GregorianCalendar.HOUR, -1 * logperiod);
    	// The kk pattern prints hours as 1 to 24, not 0 to 23.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    	String startDate = sdf.format(startCal.getTime());
    	String endDate = sdf.format(endCal.getTime());

    	try {
        	IData[] logRecords = AuditLogManager.getAuditLog(Integer.MAX_VALUE, false, startDate, endDate);
        	// A query with no records adds no entry and counts as success.
        	if(!addTempFileToZip(zipout, "service.log", logRecords, maxSize)) {
        		filesNotAdded.add("service.log");
        	}

           	logRecords = AuditLogManager.getAuditAssocLog(Integer.MAX_VALUE, false, startDate, endDate);
           	if(!addTempFileToZip(zipout, "serviceassoc.log", logRecords, maxSize)) {
           		filesNotAdded.add("serviceassoc.log");
           	}

           	logRecords = AuditLogManager.getErrorLog(Integer.MAX_VALUE, false, startDate, endDate);
           	if(!addTempFileToZip(zipout, "error.log", logRecords, maxSize)) {
           		filesNotAdded.add("error.log");
           	}

           	logRecords = AuditLogManager.getSessionLog(Integer.MAX_VALUE, false, startDate, endDate);
           	if(!addTempFileToZip(zipout, "session.log", logRecords, maxSize)) {
           		filesNotAdded.add("session.log");
           	}

           	logRecords = AuditLogManager.getSecurityLog(Integer.MAX_VALUE, false, startDate, endDate);
           	if(!addTempFileToZip(zipout, "security.log", logRecords, maxSize)) {
           		filesNotAdded.add("security.log");
           	}

           	logRecords = AuditLogManager.getTxInLog(Integer.MAX_VALUE, false, startDate, endDate);
           	if(!addTempFileToZip(zipout, "txin.log", logRecords, maxSize)) {
           		filesNotAdded.add("txin.log");
           	}

           	logRecords = AuditLogManager.getTxOutLog(Integer.MAX_VALUE, false, startDate, endDate);
           	if(!addTempFileToZip(zipout, "txout.log", logRecords, maxSize)) {
           		filesNotAdded.add("txout.log");
           	}

           	logRecords = AuditLogManager.getLog("Process Logger", Integer.MAX_VALUE, false, startDate, endDate);
           	if(!addTempFileToZip(zipout, "process.log", logRecords, maxSize)) {
           		filesNotAdded.add("process.log");
           	}

           	// The warning file is written inside the try, so an AuditException from any audit
           	// query means the list of skipped files is never written.
           	if(!filesNotAdded.isEmpty()) {
           		addErrorFileToZip(zipout, filesNotAdded, maxSize);
           	}
    	} catch ( AuditException ae ) {
    		ae.printStackTrace();
    		com.wm.app.b2b.server.Server.logError(ae);
    	}
	}

	/**
	 * Adds each file named by each registered module, read from the module's folder, under an
	 * entry folder named after the module; the modules are visited in registration order.
	 */
	private static void addLayeredProductsLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded) {
		if(registeredLogModules.size() > 0) {
			Iterator <String> logIterator = registeredLogModules.keySet().iterator();
			while(logIterator.hasNext()) {
				String moduleName = logIterator.next();
				LogModule logModule = registeredLogModules.get(moduleName);
				if(logModule != null) {
					String folder = logModule.getModuleFolder();
					Set <String> set = logModule.getFileNames();
					Iterator <String> iterator = set.iterator();
					while(iterator.hasNext()) {
						// The path is built from the module folder and the file name.
						File logFile = new File(folder + File.separator + iterator.next());
						try {
							// The canonical path is absolute, so addFile uses it as is instead of
							// resolving it against the root directory.
							String absolute = logFile.getCanonicalPath();
							JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , "Retrieving Log file " + absolute);
							if (!addFile(zipout, absolute, maxSize, moduleName + File.separator)) {
								filesNotAdded.add(absolute);
							}
						} catch (Exception e) {
							// A failure on one file is logged, and the loop moves on to the
							// module's next file.
							JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , "Exception " + e.getMessage());
							Server.logError(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds every regular file directly inside the named subfolder of the log directory; subfolders
	 * are ignored.
	 */
	private static void addDataDirectLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded, String folderName) throws IOException {
		File folder = new File(DataCollector.RESOURCES.getLogDir(), folderName);
		if( !folder.isDirectory()) {
			return;
		}
		// listFiles returns null on an I/O error, and the method then adds nothing.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && !addFile(zipout, file, maxSize, ZIP_FOLDER_NAME_LOGS + folderName + "/")) {
					// Only the bare file name is recorded here, not the full path as the other
					// helpers record it.
					filesNotAdded.add(file.getName());
				}
			}
		}
	}

	/**
	 * Adds ehcache* files from the log directory, then terracotta* files from the directory given
	 * by a system property.
	 */
	private static void addEhcacheLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded) throws IOException {
		File folder = DataCollector.RESOURCES.getLogDir();
		if(folder == null || !folder.isDirectory()) {
			return;
		}
		// all local ehcache files are in logs directory
		String[] logFiles = folder.list((dir, name) -> {
			// The filter keeps regular files whose names start with "ehcache", ignoring case, and
			// logs every name it rejects.
			File tempFile = new File(dir, name);
			if(tempFile.isFile() && name.toLowerCase().startsWith("ehcache")) {
				return true;
			}

			JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , tempFile.getAbsolutePath() + " is not ehcache file, skipping." );
			return false;
		});

		if(logFiles == null) {
			return;
		}
		for( String file : logFiles) {
			if ( !addFile(zipout, folder.getPath() + "/" + file, maxSize, ZIP_FOLDER_NAME_LOGS) ) {
				filesNotAdded.add(folder.getPath() + "/" + file );
			}
		}
		// All terracotta files are in TC_Client-Logs directory
		String tclogsFolder = System.getProperty("com.zallador.tc.client.logs.directory");
		JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , "TC-Client Logs directory is " + tclogsFolder);
		if(Strings.isEmpty(tclogsFolder)) {
			return;
		}

		 folder = new File(tclogsFolder);
		if(!folder.isDirectory()) {
			return;
		}

		logFiles = folder.list((dir, name) -> {
			File tempFile = new File(dir, name);
			// Same filter as above, with the prefix "terracotta".
			if(tempFile.isFile() && name.toLowerCase().startsWith("terracotta")) {
				return true;
			}

			JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , tempFile.getAbsolutePath() + " is not terracotta file, skipping." );
			return false;
		});

		if(logFiles == null) {
			return;
		}

		for(String file : logFiles) {
			// These files go under logs/tc-client-logs/ in the archive.
			if( !addFile( zipout, tclogsFolder + "/" + file, maxSize, ZIP_FOLDER_NAME_LOGS + "tc-client-logs/" ) ) {
				filesNotAdded.add(tclogsFolder + "/" + file);
			}
		}
	}

	/**
	 * Adds the log directory's regular files whose names start with "tcdbclient", ignoring case.
	 */
	private static void addTCDBLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded) throws IOException {
		File folder = DataCollector.RESOURCES.getLogDir();
		if(folder == null || !folder.isDirectory()) {
			return;
		}
		String[] logFiles = folder.list((dir, name) -> {
			File tempFile = new File(dir, name);
			if(tempFile.isFile() && name.toLowerCase().startsWith("tcdbclient")) {
				return true;
			}

			JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , tempFile.getAbsolutePath() + " is not tcdbclient file, skipping." );
			return false;
		});
		if(logFiles == null) {
			return;
		}
		for( String file : logFiles) {
			if ( !addFile(zipout, folder.getPath() + "/" + file, maxSize, ZIP_FOLDER_NAME_LOGS) ) {
				filesNotAdded.add(folder.getPath() + "/" + file);
			}
		}
	}

	/**
	 * Tries three fixed file names in the profiles logs directory; addFile skips any that do not
	 * exist without recording them.
	 */
	private static void addProfileLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded) throws IOException {
		File folder = DataCollector.RESOURCES.getProfilesLogsDir();
		if(folder == null || !folder.isDirectory()) {
			return;
		}
		String[] logFileNames = { "platform.log", "sag-osgi.log", "wrapper.log" };
		for( String file : logFileNames) {
			if ( !addFile(zipout, folder.getPath() + "/" + file, maxSize, "profiles/logs/") ) {
				filesNotAdded.add(folder.getPath() + "/" + file);
			}
		}
	}

	/**
	 * Add dynamic variables log files to the ZIP file.
	 *
	 * @param zipout ZIP file to add files to
	 * @param maxSize max size of any file to add (larger files are ignored)
	 * @param filesNotAdded list of files skipped because too large
	 * @throws IOException I/O error adding files
	 */
	private static void addDynamicVariablesLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded) throws IOException {
		// If this path is relative, addFile resolves it against the server root directory.
		File logFile = new File(DataCollector.RESOURCES.getLogDir(), DynamicVariablesLogger.getLogFilename());
		if (!addFile(zipout, logFile.getPath(), maxSize, ZIP_FOLDER_NAME_LOGS)) {
			filesNotAdded.add(logFile.getPath());
		}
	}

	/**
	 * Add server start-up log files to the ZIP file.
	 *
	 * @param zipout ZIP file to add files to
	 * @param maxSize max size of any file to add (larger files are ignored)
	 * @param filesNotAdded list of files skipped because too large
	 * @throws IOException I/O error adding files
	 */
	private static void addServerStartupLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded) throws IOException {
		// Same handling as the dynamic variables log, using the start-up log's file name.
		File logFile = new File(DataCollector.RESOURCES.getLogDir(), ManifestProcessorLogger.getLogFileName());
		if (!addFile(zipout, logFile.getPath(), maxSize, ZIP_FOLDER_NAME_LOGS)) {
			filesNotAdded.add(logFile.getPath());
		}
	}

	/**
	 * Returns true when the records are empty or the file fits, and false when it is too large;
	 * only a false result adds the name to the skipped list.
	 */
	private static boolean addTempFileToZip(ZipOutputStream zos, String fname, IData[] records, long maxSize) throws IOException {
		// do not write empty files
		if (records == null || records.length == 0) {
			return true;
		}

		// The temporary file is written in the server's logs folder under its home.
		File file = createTempFile(DataCollector.RESOURCES.getLogDir().getPath(), fname, records);
		// The temporary file's entry name is its bare name under logs/, for example
		// logs/service.log.
		boolean isFileAdded = addFile(zos, file, maxSize, ZIP_FOLDER_NAME_LOGS);
		// The file is deleted whether or not it was added to the archive.
		Files.delete(file.toPath());
		return isFileAdded;
	}

	/**
	 * Writes diagnosticwarning.txt into the log directory, adds it to the archive and deletes it
	 * afterwards.
	 */
	private static void addErrorFileToZip(ZipOutputStream zos, List<String> filesNotAdded, long maxSize) throws IOException {
		if(!filesNotAdded.isEmpty()) {
			File file = new File(DataCollector.RESOURCES.getLogDir(), "diagnosticwarning.txt");
			PrintWriter pw = new PrintWriter(new FileWriter(file, Charsets.UTF_8));
			String msg = "Following log files are not added in the zip file, as it exceeds maximum size specified in bytes - " + maxSize + ".";
			pw.println(msg);
			// The list prints through its toString, as a bracketed, comma-separated line such as
			// [a, b].
			pw.println(filesNotAdded);
			// Flushing puts the text on disk before addFile reads the file.
			pw.flush();
			// A maxSize of 0 turns off the size check, so the warning file itself is never
			// rejected.
			addFile(zos, file, 0, ZIP_FOLDER_NAME_LOGS);
			pw.close();
			Files.delete(file.toPath());
		}
	}

	/**
	 * Writes one line per record; its non-null values are joined by tabs, and each String[] value
	 * has its elements joined by newlines.
	 */
	private static File createTempFile(String dir, String fname, IData[] records) throws IOException {
		File file = new File(dir, fname);
		PrintWriter pw = new PrintWriter(new FileWriter(file, Charsets.UTF_8));
		try {
			StringBuilder sb = new StringBuilder();
			for (IData record : records) {
				// The builder is reused, so it is cleared for each record.
				sb.setLength(0);
				IDataCursor cur = record.getCursor();
				while (cur.next()) {
					Object val = cur.getValue();

					if (val == null) {
						continue;
					}

					if (val instanceof String) {
						sb.append(val);
					} else if (val instanceof String[]){
						for(String str : (String[])val){
							sb.append(str);
							sb.append('\n');
						}
						// Removes the newline added after the array's last element.
						sb.setLength(sb.length() - 1);
					} else {
						// Any other value type stops the write with an IOException, and the
						// finally block still closes the writer.
						throw new IOException("Unexpected datatype: "+val.getClass().getName());
					}

					// A tab follows a value only when the cursor has more entries after it.
					if (cur.hasMoreData()) {
						sb.append('\t');
					}
				}
				pw.println(sb);
				// The cursor is released once the record's line has been written.
				cur.destroy();
			}
		} finally {
			pw.close();
		}
		return file;
	}

	/**
	 * Returns true for a missing file or a directory, so such names are never reported as too
	 * large.
	 */
	private static boolean addFile(ZipOutputStream zipout, String filename, long maxSize, String zipFolderName) throws IOException {
		File f = new File(filename);
		if (!f.isAbsolute()) {
			// a relative log name (logs/server.log) is under the server's home
			f = new File(DataCollector.RESOURCES.getRootDir(), filename);
		}
        if (f.exists() && !f.isDirectory()) {
        	return addFile(zipout, f, maxSize, zipFolderName);
        }
        return true;
    }

	/**
	 * Copies the file into a new entry named zipFolderName plus the file's bare name, so its own
	 * directory path is not kept.
	 */
	private static boolean addFile(ZipOutputStream zipout, File file, long maxSize, String zipFolderName) throws IOException {
		// A maxSize of 0 means no limit; with maxSize 1000, a 1500-byte file returns false and is
		// not added.
		if (file.length() > maxSize && maxSize != 0) {
			JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , "File " + file.getAbsolutePath() + " size " + file.length() + " is > maxSize defined " + maxSize);
    		return false;
    	}
		JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , "File " + file.getAbsolutePath() + " size " + file.length() + " is added in the archive file.");
		StringBuilder entryName = new StringBuilder(zipFolderName);
		entryName.append(file.getName());
		zipout.putNextEntry(new ZipEntry(entryName.toString()));
		// Reads through a 40000-byte buffer, and copies in 40000-byte chunks too.
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 40000);
		DiagUtil.pipeStreams(bis, zipout, 40000);
		// The entry is closed before the input stream, and only after the whole file has been
		// copied.
		zipout.closeEntry();
		bis.close();
		return true;
    }

	/** Used to convert the month and day provided by a GregorianCalendar to an
	 * entry in the log period. For consistency this should be in the format
	 * yyyyMMdd. Therefore, we have to pad the fields from GregorianCalendar */
	private static String convert(int value) {
		// Pads single digits to two characters, for example 7 gives "07" and 12 stays "12".
		if (value >= TWO_DIGITS_AND_MORE_INT) {
			return Integer.toString(value);
		} else{
			return "0" + value;
		}
	}

	/**
	 * Compares names ignoring case, while addLogModule and removeLogModule use exact map keys; a
	 * module stored as "Foo" is reported for "foo", but removeLogModule("foo") leaves it in place.
	 */
	public static boolean isLogModuleRegistered(String moduleName) {
		Set <String> keySet = registeredLogModules.keySet();
		for(String s : keySet) {
			if(s.equalsIgnoreCase(moduleName)) {
				return true;
			}
		}
		return false;
	}

	public static void addLogModule(String moduleName, LogModule logModule) {
		// A second put under the same exact name replaces the module but keeps its place in the
		// map's insertion order.
		registeredLogModules.put(moduleName, logModule);
		JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , "Module " + moduleName + " is registered successfully.");
	}

	public static void removeLogModule(String moduleName) {
		// Removing a name that is not registered leaves the map unchanged, but the message is
		// still logged.
		registeredLogModules.remove(moduleName);
		JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , "Module " + moduleName + " is de-registered successfully");
	}
}
