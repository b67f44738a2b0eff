package com.wm.app.b2b.server.migrate;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Messages, prompts and file helpers shared by the migrators and their command line clients.
 * Messages are looked up by key in the MigrationMessages bundle of this package; a key that the
 * bundle lacks is shown as it is, followed by its arguments.
 */
public class MigrationUtil {

	public static final String ALL = "All";
	public static final String NONE = "None";
	public static final String INDIVIDUAL = "Individual";

	/** Suffix of the copy that backup() keeps of a file before it is replaced. */
	public static final String BACKUP_SUFFIX = ".bak";

	private static final String BUNDLE = "com.wm.app.b2b.server.migrate.MigrationMessages";
	private static ResourceBundle bundle;
	private static boolean bundleLoaded;
	private static BufferedReader consoleReader;

	private MigrationUtil() {
	}

	private static synchronized ResourceBundle getBundle() {
		if (!bundleLoaded) {
			bundleLoaded = true;
			try {
				bundle = ResourceBundle.getBundle(BUNDLE);
			} catch (MissingResourceException e) {
				bundle = null;
			}
		}
		return bundle;
	}

	// ---- messages

	public static String formatMessage(String key) {
		return formatMessage(key, (Object[]) null);
	}

	public static String formatMessage(String key, Object arg) {
		return formatMessage(key, new Object[] { arg });
	}

	public static String formatMessage(String key, Object[] args) {
		if (key == null) {
			return "";
		}
		ResourceBundle rb = getBundle();
		String pattern = null;
		if (rb != null && rb.containsKey(key)) {
			pattern = rb.getString(key);
		}
		if (pattern == null) {
			if (args == null || args.length == 0) {
				return key;
			}
			return key + " " + Arrays.toString(args);
		}
		return (args == null || args.length == 0) ? pattern : MessageFormat.format(pattern, args);
	}

	public static void recordMessage(String key) {
		display(formatMessage(key));
	}

	public static void recordMessage(String key, Object arg) {
		display(formatMessage(key, arg));
	}

	public static void recordMessage(String key, Object[] args) {
		display(formatMessage(key, args));
	}

	public static void recordDebugMessage(String key) {
		debug(formatMessage(key));
	}

	public static void recordDebugMessage(String key, Object arg) {
		debug(formatMessage(key, arg));
	}

	public static void recordDebugMessage(String key, Object[] args) {
		debug(formatMessage(key, args));
	}

	public static void recordWarning(String key, Object arg) {
		recordWarning(key, new Object[] { arg });
	}

	public static void recordWarning(String key, Object[] args) {
		display(formatMessage("migrationWarning", formatMessage(key, args)));
	}

	public static void recordError(String key, Object arg) {
		recordError(key, new Object[] { arg }, null);
	}

	public static void recordError(String key, Object[] args) {
		recordError(key, args, null);
	}

	public static void recordError(String key, Object arg, Throwable cause) {
		recordError(key, new Object[] { arg }, cause);
	}

	public static void recordError(String key, Object[] args, Throwable cause) {
		String msg = formatMessage(key, args);
		UserFeedbackProvider p = MigrationApp.getUserFeedbackProvider();
		if (p != null) {
			p.displayError(msg, cause);
		} else {
			System.err.println(msg);
			if (cause != null) {
				cause.printStackTrace();
			}
		}
	}

	private static void display(String msg) {
		UserFeedbackProvider p = MigrationApp.getUserFeedbackProvider();
		if (p != null) {
			p.displayMessage(msg);
		} else {
			System.out.println(msg);
		}
	}

	private static void debug(String msg) {
		UserFeedbackProvider p = MigrationApp.getUserFeedbackProvider();
		if (p != null) {
			p.logDebugMessage(msg);
		}
	}

	/** Asks the front end whether to go on after an error; without one the migration stops. */
	public static boolean continueOnError(String errorMessage) {
		UserFeedbackProvider p = MigrationApp.getUserFeedbackProvider();
		return p != null && p.continueOnError(errorMessage);
	}

	// ---- prompts

	public static synchronized BufferedReader getBufferedReader() {
		UserFeedbackProvider p = MigrationApp.getUserFeedbackProvider();
		if (p != null && p.getReader() != null) {
			return p.getReader();
		}
		if (consoleReader == null) {
			consoleReader = new BufferedReader(new InputStreamReader(System.in));
		}
		return consoleReader;
	}

	public static void promptMessage(String message) {
		System.out.println(message);
	}

	/** Returns the trimmed answer, or null when the input has ended. */
	public static String promptForMessage(String message) throws IOException {
		System.out.print(message + " ");
		System.out.flush();
		String line = getBufferedReader().readLine();
		return line == null ? null : line.trim();
	}

	/** Asks again until the answer is not empty; fails when the input ends first. */
	public static String promptForMandatoryMessage(String message) throws IOException {
		while (true) {
			String answer = promptForMessage(message);
			if (answer == null) {
				throw new IOException(formatMessage("migrationInputEnded"));
			}
			if (answer.length() > 0) {
				return answer;
			}
		}
	}

	/** Reads a password without echo where a console is there. */
	public static char[] promptForPasswordMessage(String message) throws IOException {
		Console console = System.console();
		UserFeedbackProvider p = MigrationApp.getUserFeedbackProvider();
		if (console != null && (p == null || p.getReader() == null)) {
			return console.readPassword("%s ", message);
		}
		String answer = promptForMessage(message);
		return answer == null ? null : answer.toCharArray();
	}

	public static boolean promptForYesOrNo(String message) throws IOException {
		return promptForYesOrNo(message, true);
	}

	/** Accepts y, yes, n and no in any case; an empty answer takes the default. */
	public static boolean promptForYesOrNo(String message, boolean defaultValue) throws IOException {
		String choices = defaultValue ? "[Y/n]" : "[y/N]";
		while (true) {
			String answer = promptForMessage(message + " " + choices);
			if (answer == null || answer.length() == 0) {
				return defaultValue;
			}
			if ("y".equalsIgnoreCase(answer) || "yes".equalsIgnoreCase(answer)) {
				return true;
			}
			if ("n".equalsIgnoreCase(answer) || "no".equalsIgnoreCase(answer)) {
				return false;
			}
		}
	}

	/** Returns All, None or Individual; an empty answer means All. */
	public static String promptForAllOrNoneOrIndividual(String message) throws IOException {
		return promptForChoice(message, new String[] { ALL, NONE, INDIVIDUAL });
	}

	/** Returns New, Existing or Choose; an empty answer means New. */
	public static String promptForNewOrExistingOrChoose(String message) throws IOException {
		return promptForChoice(message, new String[] { "New", "Existing", "Choose" });
	}

	private static String promptForChoice(String message, String[] choices) throws IOException {
		StringBuilder sb = new StringBuilder(message).append(" [");
		for (int i = 0; i < choices.length; i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(choices[i].charAt(0)).append(')').append(choices[i].substring(1));
		}
		sb.append(']');
		while (true) {
			String answer = promptForMessage(sb.toString());
			if (answer == null || answer.length() == 0) {
				return choices[0];
			}
			for (String choice : choices) {
				if (choice.equalsIgnoreCase(answer) || choice.substring(0, 1).equalsIgnoreCase(answer)) {
					return choice;
				}
			}
		}
	}

	/**
	 * Asks for the value of a new or changed server property; the answer must be one of values,
	 * an empty answer takes the new default.
	 */
	public static String promptForPropertySetting(String name, boolean newProp, String[] values,
			String oldDefault, String newDefault) throws IOException {
		String message = formatMessage(newProp ? "cmdCfgMigrationPromptNewProp" : "cmdCfgMigrationPromptChangedProp",
				new Object[] { name, Arrays.toString(values), oldDefault, newDefault });
		while (true) {
			String answer = promptForMessage(message);
			if (answer == null || answer.length() == 0) {
				return newDefault;
			}
			if (values == null || Arrays.asList(values).contains(answer)) {
				return answer;
			}
		}
	}

	public static boolean isAll(String choice) {
		return ALL.equalsIgnoreCase(choice);
	}

	public static boolean isNone(String choice) {
		return NONE.equalsIgnoreCase(choice);
	}

	public static boolean isIndividual(String choice) {
		return INDIVIDUAL.equalsIgnoreCase(choice);
	}

	// ---- files

	/** All files below dir, at any depth. */
	public static List<File> getFiles(File dir) {
		List<File> files = new ArrayList<File>();
		File[] entries = dir.listFiles();
		if (entries != null) {
			for (File f : entries) {
				if (f.isDirectory()) {
					files.addAll(getFiles(f));
				} else {
					files.add(f);
				}
			}
		}
		return files;
	}

	/** The entries of dir that the filter accepts; none when dir cannot be listed. */
	public static List<File> getFiles(File dir, FilenameFilter filter) {
		File[] entries = dir.listFiles(filter);
		return entries == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(entries));
	}

	/**
	 * The path of file below baseDir, with "/" separators, e.g. config/server.cnf. A file outside
	 * baseDir gives its absolute path.
	 */
	public static String getRelativeFileName(File baseDir, File file) {
		String base = baseDir.getAbsolutePath().replace('\\', '/');
		String path = file.getAbsolutePath().replace('\\', '/');
		if (!base.endsWith("/")) {
			base = base + "/";
		}
		if (path.startsWith(base)) {
			return path.substring(base.length());
		}
		return path;
	}

	/** Copies file to file.bak, replacing an earlier copy. */
	public static void backup(File file) throws IOException {
		if (file.isDirectory()) {
			copy(file, new File(file.getPath() + BACKUP_SUFFIX));
		} else if (file.exists()) {
			Files.copy(file.toPath(), new File(file.getPath() + BACKUP_SUFFIX).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Copies src (a file or a whole directory) to dest; a dest file that is already there is first
	 * kept as dest.bak.
	 */
	public static void backup(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			dest.mkdirs();
			File[] entries = src.listFiles();
			if (entries != null) {
				for (File f : entries) {
					backup(f, new File(dest, f.getName()));
				}
			}
			return;
		}
		if (dest.exists()) {
			backup(dest);
		}
		File parent = dest.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Backs up the file that file's canonical path names (links resolved); null does nothing. */
	public static void backupUsingCanonicalFilePath(File file) throws IOException {
		if (file == null) {
			return;
		}
		backup(file.getCanonicalFile());
	}

	/** Puts back the copy that backup(file) made, if there is one. */
	public static boolean restore(File file) throws IOException {
		File copy = new File(file.getPath() + BACKUP_SUFFIX);
		if (!copy.isFile()) {
			return false;
		}
		Files.copy(copy.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}

	private static void copy(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			dest.mkdirs();
			File[] entries = src.listFiles();
			if (entries != null) {
				for (File f : entries) {
					copy(f, new File(dest, f.getName()));
				}
			}
		} else {
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Reads a server.cnf style file; a missing file gives no properties. */
	public static Properties loadWattProperties(File file) throws IOException {
		Properties props = new Properties();
		if (file != null && file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		}
		return props;
	}

	public static void saveWattProperties(File file, Properties props) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, null);
		} finally {
			out.close();
		}
	}
}
