package com.zallador.is.docker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 *
 * Handles the parameters to create the appropriate command
 *
 */
public class Params {

	enum Command {
		BASE, PKG, HELP, BASEMSR, PKGMSR
	};

	enum JDKOptions {
		TRUE, FALSE, NONE
	};

	Command cmd;
	String instance;
	String[] packages;
	String filename;
	String targetEnv;
	String targetOS;
	boolean createUser = true;
	// to identify if it is an alpine base image or not
	boolean alpineBase = false;
	// identifies if the base image is RedHat ubi image or not
	boolean ubiBase = false;
	// to identify if it is an alpine ibit base image or not
	boolean alpineIbitBase = false;
	// identifies if the base image is Ibit base image or not
	boolean ubiIbitBase = false;
	String[] ports;
	String[] excludeComponents;
	JDKOptions includeJDK;
	String baseImage;
	String rootFolder = "/opt/zallador";
	boolean healthCheckRequired;
	String healthCheckInterval;
	String healthCheckTimeout;
	String healthCheckStartPeriod;
	int healthCheckRetry;

	protected Params() {
	}

	/**
	 * Any value other than "none" or "false", including null, means TRUE.
	 */
	protected JDKOptions getJDKOption(String s) {
		if ("none".equalsIgnoreCase(s)) {
			return JDKOptions.NONE;
		} else if ("false".equalsIgnoreCase(s)) {
			return JDKOptions.FALSE;
		} else {
			return JDKOptions.TRUE;
		}
	}

	/**
	 * The constructor for base and package commands. Parses the input and
	 * extracts the parameters.
	 * 
	 * @param args The string array of arguments
	 */
	public Params(String[] args) {

		// minimum of two mandatory parameters required
		if(args.length < 2 ) {
			DockerfileMaker.showUsage(System.out);
			System.exit(1);
		}
		
		if (args[0].equalsIgnoreCase("base") || args[0].equalsIgnoreCase("baseIS")) {
			cmd = Command.BASE;
		} else if (args[0].equalsIgnoreCase("baseMSR")) {
			cmd = Command.BASEMSR;
		} else if (args[0].equalsIgnoreCase("pkg") || args[0].equalsIgnoreCase("package") 
				|| args[0].equalsIgnoreCase("packageIS")) {
			cmd = Command.PKG;
		} else if (args[0].equalsIgnoreCase("packageMSR")) {
			cmd = Command.PKGMSR;
		} else if (args[0].equalsIgnoreCase("help")) {
			cmd = Command.HELP;
			DockerfileMaker.showUsage(System.out);
			return;
		} else {
			// An unknown command prints usage to stderr and returns with cmd still null and no
			// options parsed.
			DockerfileMaker.showUsage(System.err);
			return;
		}
		parseOptions(args);
	}
	
	/**
	 * Computes the list of ports for exposing in the Dockerfile. Tries to read the
	 * server.cnf file and extracts the port values. If not found, returns the
	 * defaults
	 * 
	 * @return the ports that need to be exposed
	 */
	private String[] getPortList() {
		// Defaults match the fallbacks used below when server.cnf lacks a property, so the result
		// has the same three entries either way.
		String portList[] = { "5555", "9999", "5543" };

		String sysPkgsDir = System.getProperty("packages.dir");

		if (sysPkgsDir != null) {
			File f = new File(sysPkgsDir);
			// The config directory is taken as a sibling of the packages directory, so
			// packages.dir must point to a folder directly under the server home.
			File isHomeDir = f.getParentFile();
			File configDir = new File(isHomeDir, "config");
			File serverCnf = new File(configDir, "server.cnf");
			if (serverCnf.exists()) {
				Properties props = new Properties();

				try {
					// The stream is not closed here; on a read error the defaults are kept
					// unchanged.
					props.load(new FileInputStream(serverCnf));
					String primaryPort = props.getProperty("watt.server.port", "5555");
					String diagnosticPort = props.getProperty("watt.server.diagnostic.port",
							"9999");
					String securePort = props.getProperty("watt.server.securePort", "5543");
					portList = new String[] { primaryPort, diagnosticPort, securePort };
				} catch (IOException e) {
					// use the default value
				}
			}
			return portList;
		}
		return portList;
	}

	// --file dockerFileName
	// -f dockerFileName
	// --instance myInstance
	// -i myInstance
	// --packages pkg1,pkg2,pkg3
	// --excludeComponents comp1,comp2,comp3
	// -jdk none|false|true
	// --target DC/OS
	// --targetOS
	// --rootDir
	// --createUser
	// --healthCheckInterval
	// --healthCheckTimeout
	// --healthCheckStartPeriod
	// --healthCheckRetry
	// --healthCheckRequired
	// 

	void parseOptions(String[] args) {
		// Index 0 is the command, so options start at 1.
		for (int i = 1; i < args.length; i++) {
			String key = args[i];
			String value = null;
			// A key takes a value only when the next argument does not start with "-"; a key
			// without a value is skipped, so negative numbers or a value starting with "-" cannot
			// be passed.
			if (i < args.length - 1 && !(args[i + 1].startsWith("-"))) { // next value exists
				value = args[++i];
				
				if ("-i".equals(key) || "--instance".equals(key)) {
					instance = value;
				} else if ("-pkg".equals(key) || "--packages".equals(key)) {
					packages = value.split(",");
				} else if ("--excludeComponents".equals(key)) {
					excludeComponents = value.split(",");
				} else if ("-f".equals(key) || "--file".equals(key)) {
					filename = value;
				} else if ("-p".equals(key) || "--ports".equals(key)) {
					// This branch only runs with a non-null value, so the null check never holds;
					// getPortList is used only for a blank value such as "".
					if (value == null || value.trim().length() == 0) {
						ports = getPortList();
					} else {
						ports = value.split(",");
					}
				} else if ("-m".equals(key) || "--from".equals(key)) {
					baseImage = value;
				} else if ("-jdk".equals(key)) {
					includeJDK = getJDKOption(value);
				} else if ("--target".equals(key)) {
					targetEnv = value;
				} else if ("--targetOS".equals(key)) {
					targetOS = value;
				} else if ("--rootDir".equals(key)) {
					rootFolder = value;
				} else if ("--createUser".equals(key)) {
					createUser = Boolean.valueOf(value);
				} else if ("--healthCheckInterval".equals(key)) {
					healthCheckInterval = value;
				} else if ("--healthCheckTimeout".equals(key)) {
					healthCheckTimeout = value;
				} else if ("--healthCheckStartPeriod".equals(key)) {
					healthCheckStartPeriod = value;
				} else if ("--healthCheckRetry".equals(key)) {
					// A non-numeric retry value throws NumberFormatException out of parsing.
					healthCheckRetry = Integer.valueOf(value);
				} else if ("--healthCheckRequired".equals(key)) {
					healthCheckRequired = Boolean.valueOf(value);
				}
			}
		}
		// For a "microsoft/" base image with no explicit target OS, Windows is assumed and the
		// default root folder is swapped for a Windows path; a root folder passed with --rootDir
		// is kept.
		if (baseImage != null && baseImage.startsWith("microsoft/") &&
				targetOS == null) {
			targetOS = "windows";
			if (rootFolder == null || rootFolder.equalsIgnoreCase("/opt/zallador")) {
				rootFolder = "c:/ZallaDor";
			}
		}
		// to identify if it is an alpine base image or not
		if (baseImage != null && baseImage.toLowerCase().contains("alpine")) {
			if (baseImage.toLowerCase().contains("ibit")) {
				alpineIbitBase = true;
				includeJDK = JDKOptions.NONE;
			} else {
				alpineBase = true;
			}
		}

		if (baseImage != null && baseImage.toLowerCase().contains("ubi")) {
			// A ubi7 image containing "ibit" still counts as a plain ubi base.
			if (baseImage.toLowerCase().contains("ibit") && !baseImage.toLowerCase().contains("ubi7")) {
				ubiIbitBase = true;
				includeJDK = JDKOptions.NONE;
			} else {
				ubiBase = true;
			}
		}

		// OpenShift always disables user creation, even if --createUser true was given.
		if ("OpenShift".equalsIgnoreCase(targetEnv)) {
			createUser = false;
		}
	}
}
