/*
 * Loads the CORS settings from server configuration properties into one shared instance and
 * answers the per-request checks on host, origin, method and header. The constructor runs
 * populate, which rebuilds every field. The origin property may be a wildcard, a list separated by
 * commas or whitespace, or a "file:" path read one entry per line. Entries prefixed "r:" become
 * regular expressions and all others are exact strings. When no methods are configured, every
 * HTTPMethod value is allowed.
 */
package com.zallador.is.cors;

import com.wm.app.b2b.server.Server;
import com.wm.net.HTTPMethod;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CORSConfig {

	/**
	 * Created when the class initializes, so configuration is read on first use of the class.
	 */
	private static CORSConfig _instance = new CORSConfig();
	private Set<String> allowedOrigins;
	private List<Pattern> allowedRegexOrigins;
	private boolean allowAnyOrigin;
	private Set<String> supportedHeaders;
	private Set<String> exposedHeaders;
	private Set<HTTPMethod> supportedMethods;
	private boolean supportsCredntials;
	private int maxAge;
	private boolean corsEnabled;
	private final static String ALLOW_ORIGINS = "watt.server.cors.allowedOrigins";
	private final static String SUPPORT_METHODS = "watt.server.cors.supportedMethods";
	private final static String SUPPORT_HEADERS = "watt.server.cors.supportedHeaders";
	private final static String EXPOSED_HEADERS = "watt.server.cors.exposedHeaders";
	private final static String SUPPORT_CREDENTIALS = "watt.server.cors.supportsCredentials";
	private final static String MAX_AGE = "watt.server.cors.maxAge";
	private final static String CORS_HOST = "watt.server.cors.host";
	private final static String ENABLE_CORS = "watt.server.cors.enabled";
	

	private CORSConfig() {
		populate();
	}

	public static CORSConfig getInstance() {
		if (_instance == null) {
			_instance = new CORSConfig();
		}
		return _instance;
	}

	public boolean isValidHost(String host) {
		// The host property is read on every call rather than cached by populate. An empty value
		// accepts any host, and the comparison ignores case.
		String configHost = Config.getProperty("", CORS_HOST);
		if (configHost.isEmpty())
			return true;
		return configHost.equalsIgnoreCase(host);
	}

	public boolean isSupportedHeader(String header) {
		// A linear scan is used because the set's contains is case-sensitive, so "content-type"
		// still matches a configured "Content-Type".
		for (String hdr : supportedHeaders) {
			if (header.equalsIgnoreCase(hdr))
				return true;
		}
		return false;
	}

	public boolean isSupportedMethod(HTTPMethod method) {

		if (supportedMethods.contains(method))
			return true;

		return false;
	}

	public boolean isAllowedOrigin(String origin) {
		if (allowAnyOrigin)
			return true;
		// Check origin present in allowed list of origins
		else {
			if (!allowedOrigins.isEmpty()) {
				if (allowedOrigins.contains(origin)) {
					return true;
				}
			}
			
			if (!allowedRegexOrigins.isEmpty()) {
				for (Pattern allowed : allowedRegexOrigins) {
					Matcher matcher = allowed.matcher(origin);
					if (matcher.matches()) {
						return true;
					}
				}
			}			
			
		}
		return false;
	}

	public boolean isCorsEnabled() {
		return corsEnabled;
	}

	public void setCorsEnabled(boolean corsEnabled) {
		this.corsEnabled = corsEnabled;
	}

	public boolean isAllowAnyOrigin() {
		return allowAnyOrigin;
	}

	public Set<String> getSupportedHeaders() {
		return supportedHeaders;
	}

	public Set<String> getExposedHeaders() {
		return exposedHeaders;
	}

	public Set<HTTPMethod> getSupportedMethods() {
		return supportedMethods;
	}

	public boolean isSupportsCredntials() {
		return supportsCredntials;
	}

	public int getMaxAge() {
		return maxAge;
	}

	/**
	 * Can be called again to reload configuration, since each collection is replaced rather than
	 * appended to.
	 */
	public void populate() {

		String originConfig = Config.getProperty("", ALLOW_ORIGINS);

		allowedOrigins = new HashSet<String>();
		allowedRegexOrigins = new ArrayList<Pattern>();

		if (originConfig.isEmpty()) {
			allowAnyOrigin = false;
		} else {
			if (isAnyAllowed(originConfig)) {
				allowAnyOrigin = true;
			} else {
				allowAnyOrigin = false;

				String[] urls = null;
				// The prefix check ignores case, and substring(5) strips exactly "file:" to leave
				// the path.
				if (originConfig.toLowerCase().startsWith("file:")) {
					String filename = originConfig.substring(5);
					urls = parseFile(filename);
					// A wildcard on any line of the file turns on any-origin. If the file cannot
					// be read, parseFile returns no entries and no origin is allowed.
					for (String s : urls) {
						if (isAnyAllowed(s)) {
							allowAnyOrigin = true;
							break;
						}
					}
				} else {
					urls = parseString(originConfig);
				}

				if (!allowAnyOrigin) {
					for (String url : urls) {
						if (url.startsWith("r:")) {
							// A bare "r:" is skipped. An invalid expression throws
							// PatternSyntaxException out of populate.
							if(url.length() > 2) {
								Pattern pattern = Pattern.compile(url.substring(2));
								allowedRegexOrigins.add(pattern);
							}
						} else {
							allowedOrigins.add(url);
						}
					}
				}
			}
		}

		// Support Methods
		String methodConfig = Config.getProperty("", SUPPORT_METHODS);

		methodConfig = (methodConfig.isEmpty())? HTTPMethod.getValuesAsString(): methodConfig;
		
		String[] methodNames = parseString(methodConfig);

		supportedMethods = new HashSet<HTTPMethod>();
		for (String name : methodNames) {
			supportedMethods.add(HTTPMethod.valueOf(name));
		}

		String[] headers = parseString(Config.getProperty("", SUPPORT_HEADERS));
		supportedHeaders = new HashSet<String>();
		for (String header : headers) {
			supportedHeaders.add(header);
		}

		String[] expHeaderArray = parseString(Config.getProperty("", EXPOSED_HEADERS));
		exposedHeaders = new HashSet<String>();
		for (String expHeader : expHeaderArray) {
			exposedHeaders.add(expHeader);
		}

		supportsCredntials = Config.getBooleanProperty(false, SUPPORT_CREDENTIALS);

		// The default of -1 means CORSHandler emits no max-age header, since it only sends values
		// above zero.
		maxAge = Config.getIntProperty(-1, MAX_AGE);
		
		corsEnabled = Config.getBooleanProperty(false, ENABLE_CORS);
		
	}

	private boolean isAnyAllowed(String parm) {
		// Only these three exact strings count as any-origin. Other catch-all expressions go
		// through the regex list instead.
		if ("*".equals(parm) || "r:.*".equals(parm) || "r:.+".equals(parm))
			return true;
		return false;
	}

	private String[] parseFile(String fname) {
		String[] s = new String[0];
		try {
			ArrayList<String> urls = new ArrayList<String>();
			RandomAccessFile urlsFile = new RandomAccessFile(fname, "r");
			while (true) {
				String line = urlsFile.readLine();
				if (line == null)
					break;
				// Each trimmed line is one entry and is not split on commas. A blank line adds an
				// empty string.
				urls.add(line.trim());
			}
			urlsFile.close();
			return (String[]) urls.toArray(s);
		} catch (Exception e) {
			JournalLogger.logError(Integer.parseInt("8004"), 152, e.toString());
			Server.logError(e);
		}
		return s;
	}

	private String[] parseString(String str) {
		String str1 = str.trim();
		if (str1.isEmpty())
			return new String[0];
		// The input splits on a comma with surrounding spaces or on runs of whitespace, so "GET,
		// POST  PUT" gives GET, POST and PUT.
		return str1.split("\\s*,\\s*|\\s+");
	}

}
