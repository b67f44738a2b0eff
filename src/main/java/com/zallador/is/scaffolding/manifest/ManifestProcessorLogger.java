package com.zallador.is.scaffolding.manifest;

import com.zallador.is.scaffolding.resources.ManifestProcessingMsgBundle;
import com.zallador.util.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

/*
* This class implements optional logging for agent manifest processing
* and edge server refresh.
*
* init takes the log directory. Output goes to a log file in that directory
* and is echoed to the standard output stream. If the directory or the file
* cannot be created, output goes to the standard output stream only.
*
*/
public class ManifestProcessorLogger {
	
	// Message code prefix used for logger messages.
	private static final String MANIFEST_PROCESSING_FAC = "ISS.0178";
	
	// Name of the file where the log records are written to
	private static final String LOG_FILENAME = "serverstartup.log";
	
	// Resource bundle used to lookup messages
	private static final ResourceBundle bundle = new ManifestProcessingMsgBundle();
	
	// Code length in the log message (zero-padding to 4 characters for code 5 is 0005, etc...
	private static final int CODE_LENGTH = 4;
	
	// Create severity labels for logging.
	private static final String[] LEVEL_SUFFIX = {"C", "E", "W", "I", "D", "V"};
	
	// Logging destination and file logger
	private static LoggingDestination logDestination;
	private static DebugLogger fileLogger;
	
	// Enum listing possible logging destinations
	private enum LoggingDestination {
		FILE_ONLY, // Only a file
		CONSOLE_ONLY, // Only console (standard output)
		FILE_AND_CONSOLE // Both - this is the default
	}
	
	/**
	 * Initialize the logger and logging destination settings.
	 *
	 * @param logDir the directory in which the log file is created
	 */
	public static void init(final File logDir) throws IOException, SecurityException { 
		// Every call resets the destination first, so a repeated init after a console-only
		// fallback can return to file logging.
		logDestination = LoggingDestination.FILE_AND_CONSOLE;
		if(!logDir.exists()) {
			// If we could not create the directory, we have to log to console
			if(!logDir.mkdirs()) {
				// Code 1 is read without parameters, so its text is printed literally. This path
				// does not throw; the caller cannot tell it apart from success except by the
				// output.
				fileLogger = null;
				logDestination = LoggingDestination.CONSOLE_ONLY;
				// Log a warning message, standard log methods not available
				// because the file logger was not created
				String msg = getMessage(1, null);
				System.out.println(msg);
				return;
			}
		}
		File logFile = new File(logDir, LOG_FILENAME);
		
		// Now create the logger with the file name, handling exceptions.
		try {
			// If we could not create the file, we have to log to console
			if(!logFile.exists()) {
				// A false return means the file appeared between the exists check and the create
				// call. That case is treated as a failure and, unlike the other two fallbacks, no
				// message is printed.
				if(!logFile.createNewFile()) { 
					fileLogger = null;
					logDestination = LoggingDestination.CONSOLE_ONLY;
					return;
				}
			}
			
			fileLogger = new DebugLogger(logFile);	
			fileLogger.setUseThread(false);
			fileLogger.setUseTimestamp(false);		
			
			// Echo is only installed for the combined destination. At this point the destination
			// is always FILE_AND_CONSOLE, because every fallback has already returned or thrown.
			if(logDestination == LoggingDestination.FILE_AND_CONSOLE) fileLogger.setEcho(System.out); 			
		} catch(IOException | SecurityException e) {
			fileLogger = null;
			// The state is switched to console-only before the rethrow, so a caller that catches
			// the exception can keep logging through System.out.
			logDestination = LoggingDestination.CONSOLE_ONLY;
			// Log a warning message, standard log methods not available
			// because the file logger was not created
			String msg = getMessage(1, null);
			System.out.println(msg);
			
			// Rethrow exception
			throw e;
		}
	}
	
	/*
	 * Get the name of the log file.
	 */
	public static String getLogFileName() {
		return LOG_FILENAME;
	}
	
	/**
	 * Formats a message without the timestamp or code prefix. A null msgParams skips
	 * MessageFormat, so quotes and braces in the pattern come out verbatim; this differs from log,
	 * which always formats.
	 */
	public static String getMessage(int code, Object[] msgParams) {
		String message = bundle.getString(Integer.toString(code));
		if(msgParams != null) {
			MessageFormat mf = new MessageFormat(message);
			message = mf.format(msgParams);
		}
		return message;
	}
	
	/**
	 * Discard the file logger.
	 */
	
	public static void stop() {
		// Only drops the file logger and leaves logDestination unchanged. Once init has succeeded,
		// later log calls produce no output at all.
		fileLogger = null;
	}
	
	/**
	 * Log a critical message with no parameters.
	 *
	 * @param msgCode the message code
	 */
	
	public static void logCritical(final int msgCode) {
		log(msgCode, 0, null);
	}
	
	/**
	 * Log a critical message with parameters provided in an array.
	 *
	 * @param msgCode the message code
	 * @param params the array containing parameters
	 */

	public static void logCritical(final int msgCode, final Object[] params) {
		log(msgCode, 0, params);
	}

	/**
	 * Log a critical message with one parameter.
	 *
	 * @param msgCode the message code
	 * @param param the parameter
	 */
	
	public static void logCritical(final int msgCode, final Object param) {
		// A single argument is wrapped so it fills {0}. Passing an Object[] selects the array
		// overload instead, even when it is declared as Object.
		log(msgCode, 0, new Object[] { param });
	}
	
	/**
	 * Log a error message with no parameters.
	 *
	 * @param msgCode the message code.
	 */

	public static void logError(final int msgCode) {
		log(msgCode, 1, null);
	}
	
	/**
	 * Log a error message with parameters provided in an array.
	 *
	 * @param msgCode the message code
	 * @param params the array of parameters
	 */
	
	public static void logError(final int msgCode, final Object[] params) {
		log(msgCode, 1, params);
	}
	
	/**
	 * Log a error message with one parameter.
	 *
	 * @param msgCode the message code
	 * @param param the parameter
	 */

	public static void logError(final int msgCode, final Object param) {
		log(msgCode, 1, new Object[] { param });
	}

	/**
	 * Log a warning message with no parameters.
	 *
	 * @param msgCode the message code.
	 */

	public static void logWarning(final int msgCode) {
		log(msgCode, 2, null);
	}
	
	/**
	 * Log a warning message with parameters provided in an array.
	 *
	 * @param msgCode the message code
	 * @param params the array containing parameters
	 */

	public static void logWarning(final int msgCode, final Object[] params) {
		log(msgCode, 2, params);
	}

	/**
	 * Log a warning message with one parameter.
	 *
	 * @param msgCode the message code
	 * @param param the parameter
	 */

	public static void logWarning(final int msgCode, final Object param) {
		log(msgCode, 2, new Object[] { param });
	}

	/**
	 * Log an info message with no parameters.
	 *
	 * @param msgCode the message code.
	 */

	public static void logInfo(final int msgCode) {
		log(msgCode, 3, null);
	}

	/**
	 * Log an info message with parameters provided in an array.
	 *
	 * @param msgCode the message code
	 * @param params the array containing parameters
	 */

	public static void logInfo(final int msgCode, final Object[] params) {
		log(msgCode, 3, params);
	}
	
	/**
	 * Log an info message with one parameter.
	 *
	 * @param msgCode the message code
	 * @param param the parameter
	 */

	public static void logInfo(final int msgCode, final Object param) {
		log(msgCode, 3, new Object[] { param });
	}

	/**
	 * Log a debug message with one parameter.
	 *
	 * @param msgCode the message code
	 * @param param the parameter
	 */
	
	public static void logDebug(final int msgCode, final Object param) {
		log(msgCode, 4, new Object[] { param });
	}
	
	/**
	 * Log a debug message with array of parameters.
	 *
	 * @param msgCode the message code
	 * @param params the array of parameters
	 */
	
	public static void logDebug(final int msgCode, final Object[] params) {
		log(msgCode, 4, params);
	}
	
	/**
	 * This method is called to log any log message.
	 *
	 * @param msgCode unique message code.
	 * @param msgSeverityIndex the severity index 0 CRITICAL, 1 ERROR, 2 WARN, 3 INFO, 4 DEBUG
	 * @param params a sequence of parameters to insert into an internationalized message.
	 */

	public static void log(final int msgCode, final int msgSeverityIndex, final Object[] params) {
		// Severity indexes above 3 (debug, and the "V" suffix at index 5) are dropped before any
		// formatting, so logDebug never produces output. Indexes below 0 or above 5 would reach
		// getSeverity and throw ArrayIndexOutOfBoundsException, but only for values 0 to 3 here.
		if(msgSeverityIndex > 3) return; // Ignore debugging output.
		StringBuilder logLine = new StringBuilder();
		logLine.append(LocalDateTime.now());
		logLine.append(" [").append(MANIFEST_PROCESSING_FAC).append('.');
		// Left-pads the code to CODE_LENGTH digits: code 7 gives "00007" and keeps "0007", so the
		// tag reads "ISS.0178.0007E". Codes of five or more digits are truncated to their last
		// four, so 9999 is the largest code that prints unchanged.
		String msgNum = "0000" + msgCode;
		logLine.append(msgNum.substring(msgNum.length() - CODE_LENGTH)).append(getSeverity(msgSeverityIndex)).append("] ");
		
		String message = bundle.getString(Integer.toString(msgCode));
		// MessageFormat.format is applied even when params is null, so a pattern with a single
		// quote or a brace is still parsed and may be altered or rejected. A code missing from the
		// bundle throws MissingResourceException out of this call.
		message = MessageFormat.format(message, params);
		logLine.append(message);
		// If init was never called, logDestination is null and fileLogger is null, so the line is
		// silently discarded. After stop(), file output also stops while the destination stays
		// FILE_AND_CONSOLE, so nothing reaches the console either.
		if(logDestination == LoggingDestination.CONSOLE_ONLY) {
			System.out.println(logLine);
		} else if(fileLogger != null) {
			// In FILE_AND_CONSOLE mode the console copy comes from the echo set in init, not from
			// a separate println here.
			fileLogger.log(logLine.toString());
		}
	}
	
	// Return the log level corresponding to the severity index.
	private static String getSeverity(int msgSeverityIndex) {
		// Index 0 to 5 maps to C, E, W, I, D, V. This array's order must match the severity
		// numbers passed by the log* methods.
		return LEVEL_SUFFIX[msgSeverityIndex];
	}
}
