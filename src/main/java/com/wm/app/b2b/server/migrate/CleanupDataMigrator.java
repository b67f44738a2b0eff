package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.util.SortedPropertiesWriter;
import com.wm.util.text.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This Migrator deletes files from
 *
 * watt.server.dir\config\auditing\transient.sql.errors.xml
 * watt.server.dir\config\dynamicvariables\processors\processors.cnf
 *
 * It removes entries from:
 *
 * server.cnf
 *
 */
public class CleanupDataMigrator extends MigrationBase {

    private static final String SERVER_CNF_EXTENDED_KEY = "watt.server.extendedSettingsList";

    /**
     * Finds the audit log files under
     * watt.server.audit.logDir (default is logs) and add them to the cleanup list.
     *
     * @param isDir The installation directory (watt.server.dir)
     */
    private void gatherAuditLogFiles(File isDir, List<File> files) {

        FilenameFilter filter = new FilenameFilter() {

            public boolean accept(File dir, String name) {
                //Pattern for audit files currently are: (WmRepository, WmDocument, WmEvent, WmDescriptor, WmJMS, WmProcedure)
                //or failed audit files
	       	    return name.matches("WM[A-Z]*_[0-9]*_[0-9]*.log") || name.startsWith("FailedAudit");
            }
        };

        //	logDir is a property always defined from server.cnf
        File temp = new File(System.getProperty("watt.server.audit.logDir", "logs"));
        // A relative log directory keeps only its last name element under isDir. For example,
        // "a/logs" resolves to isDir/logs, not isDir/a/logs.
        File logDir = temp.isAbsolute() ? temp :
            (new File(isDir, temp.getName()));
        File[] auditFiles = logDir.listFiles(filter);
        // listFiles returns null when the directory is missing or unreadable. In that case no
        // audit files are added.
        if (auditFiles != null) {
            for (File auditFile : auditFiles) {
                files.add(auditFile);
            }
        }
    }

    /**
     * Deletes Files specified in the list of files from the installation directory.
     *
     * @param isDir The installation directory (watt.server.dir)
     * @return whether or not the migration was successful
     */
    private boolean cleanupFiles(File isDir, String migratorName) {
	
        List<File> files = new ArrayList<File>(30);

        files.add(new File(isDir, "config/codegen.cnf"));
        files.add(new File(isDir, "config/auditing/transient.sql.errors.xml"));
		files.add(new File(isDir, "config/Caching/coherence-cache-config.xml"));
		files.add(new File(isDir, "config/Caching/log4j.properties"));
		files.add(new File(isDir, "config/Caching/tangosol-coherence.xml"));
		files.add(new File(isDir, "config/Caching/tangosol-coherence-override.xml"));
		files.add(new File(isDir, "config/Caching/webm-cache-config.xml"));
		files.add(new File(isDir, "config/Caching/ZallaDor-IS-TN.xml"));
        files.add(new File(isDir, "config/security/keystore/default_wmcloud_truststore_ts_config.xml"));
        files.add(new File(isDir, "config/dynamicvariables/processors/processors.cnf"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/catalina-optional.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/catalina-i18n-es.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/catalina-i18n-fr.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/catalina-i18n-ja.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/commons-dbcp-1.2.1.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/jasper-compiler.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/jasper-runtime.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/jakarta-regexp-1.3.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/naming-common.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/naming-factory.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/naming-java.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/naming-resources.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/servlets-default.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/servlets-invoker.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/servlets-ssi.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/servlets-cgi.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/servlets-common.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/tomcat-jk2.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/tomcat-http11.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/tomcat-util.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/mx4j-jmx.jar "));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/tools.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/ecj-3.7.2.jar"));
        files.add(new File(isDir, "packages/WmTomcat/code/jars/ecj-4.2.2.jar"));

        gatherAuditLogFiles(isDir, files);

        for (File f : files) {

            String relativeFileName = MigrationUtil.getRelativeFileName(isDir, f);
            // Only existing files are backed up. Deleting a missing file just returns false, and
            // no message or event is recorded for it.
            if (f.exists())
                try {
                    MigrationUtil.backup(f);
                } catch (IOException ex) {
                    // A backup failure may stop the whole cleanup, and the files after it are then
                    // not deleted. When processing continues, the file is still deleted without a
                    // backup.
                    if (!recordExceptionAndContinue(ex, relativeFileName))
               	    return false;
                }
            // A failed delete is not reported. The file is simply left in place.
            if (f.delete()) {
                MigrationUtil.recordMessage("cleanupMigratorDeletingFileSuccessMsg", relativeFileName);
                MigrationEvent event = new MigrationEvent(migratorName, relativeFileName, MigrationUtil.formatMessage("cleanupMigratorDeletingFileSuccessMsg", relativeFileName));
                MigrationApp.addMigrationEvent(event);
            }
        }

        // This returns true even when some deletions failed. Only a backup failure that stops
        // processing returns false.
        return true;
    }

    /**
     * Removes the properties from config/server.cnf.
     *
     * @param srcDir  the directory where we'll find the source files
     * @param isDir The installation directory (watt.server.dir)
     * @return whether or not the migration was successful
     * @throws com.wm.app.b2b.server.migrate.MigrationException
     */
    private boolean cleanupProperties(File srcDir, File isDir, String migratorName) throws MigrationException {
        // each property maps to a set of property names
        Map<String, List<String>> properties = new HashMap<String, List<String>>();

        // properties in config/server.cnf
        List<String> serverCnfProperties = new ArrayList<String>();

        // The order of these entries is not significant.
        serverCnfProperties.add("watt.server.auditGuaranteed");
        serverCnfProperties.add("watt.server.auditRetryCount");
        serverCnfProperties.add("watt.server.auditSync");
        serverCnfProperties.add("watt.server.enablePG");
        serverCnfProperties.add("watt.server.jdbc.derbyISI");
        serverCnfProperties.add("watt.server.jdbc.extendedDerby");

        serverCnfProperties.add("watt.server.logRotateInterval");
        serverCnfProperties.add("watt.server.oldkey");
        serverCnfProperties.add("watt.security.caCert");
        serverCnfProperties.add("watt.security.CADir");
        serverCnfProperties.add("watt.security.privateKey");
        serverCnfProperties.add("watt.security.signedCert");
        serverCnfProperties.add("watt.server.wsdl.ACLSet");
        serverCnfProperties.add("watt.server.logRotate");
        serverCnfProperties.add("watt.useCookies");
        serverCnfProperties.add("watt.tx.syncWrites");
        serverCnfProperties.add("watt.security.fips.provider");
        serverCnfProperties.add("watt.security.certProvider");
        serverCnfProperties.add("watt.server.cluster.cacheType");
        serverCnfProperties.add("watt.server.cluster.cacheName");
        serverCnfProperties.add("watt.server.cache.isPersistent");
        serverCnfProperties.add("watt.server.optimize.broker.name");
        serverCnfProperties.add("watt.server.optimize.broker.URL");
        serverCnfProperties.add("watt.server.SoapRPC.debug");
        serverCnfProperties.add("watt.server.SoapRPC.trace");
        serverCnfProperties.add("watt.server.SoapRPC.verbose");


        serverCnfProperties.add("watt.xslt.jaxp.properties");
		serverCnfProperties.add("watt.server.shutdown.maxWait");
        serverCnfProperties.add("watt.server.hostandport");
		serverCnfProperties.add("watt.server.homeDir");
        serverCnfProperties.add("watt.ssh.jsch.kex");
        serverCnfProperties.add("watt.net.defaultBufferSize");
        serverCnfProperties.add("watt.net.webapp.cookies.useRelevantPath");
        serverCnfProperties.add("watt.server.SOAP.HTTP.useMailWriter");
        String[] propertiesToRemove = {
			// NTP sync configurations
			"watt.security.pki.jnditimeout"
		  , "watt.security.pki.performSync"

			// Timer sync configurations
		  , "watt.server.scheduler.migratedToUTC"

			// Xslt debug configurations
		  , "watt.xslt.debug.facList"
		  , "watt.xslt.debug.level"
		  , "watt.xslt.debug.logfile"
  		  , "watt.server.jms.debugTrace"

			// Get file permission configurations
		  , "watt.server.getFile.checkReadAllowed"
		  
			// wm cloud truststore enablement configurations
		  , "watt.wmcloud.configureDefaultTruststore"

			// Remove all jsse related properties
		  , "watt.net.ssl.client.useJSSE"
		  , "watt.net.ssl.email.client.useJSSE"
		  , "watt.net.ssl.email.client.smtp.useJSSE"
		  , "watt.net.ssl.ftps.client.useJSSE"
		  , "watt.net.ssl.client.handshake.maxVersion"
		  , "watt.net.ssl.client.handshake.minVersion"
		  , "watt.net.ssl.server.handshake.maxVersion"
		  , "watt.net.ssl.server.handshake.minVersion"
          , "watt.net.ssl.client.cipherSuiteList"
          , "watt.net.ssl.server.cipherSuiteList"
          , "watt.net.ssl.client.strongcipheronly"
          , "watt.net.ssl.server.strongcipheronly"
		};

        serverCnfProperties.addAll(Arrays.asList(propertiesToRemove));
		
        properties.put("config/server.cnf", serverCnfProperties);

        Iterator<String> keys = properties.keySet().iterator();
        while (keys.hasNext()) {
 
            String fileName = null;
            String relativeFileName = null;
            try{
            fileName = keys.next();
            File confFile = new File(isDir, fileName);
            relativeFileName = MigrationUtil.getRelativeFileName(isDir, confFile);
            MigrationUtil.recordMessage("cleanupMigratorCleaningFileMsg", relativeFileName);

            Properties props = readPropsFromServerCnf(confFile);         
		    String brokerName=props.getProperty("watt.server.optimize.broker.name");
		    String brokerUrl =props.getProperty("watt.server.optimize.broker.URL");
			String jmsServerUrl =props.getProperty("watt.server.optimize.jms.server.url");
		    // The JMS URL is derived only when none is set yet and both broker settings are
		    // non-blank, so an existing JMS URL is never overwritten.
		    if (jmsServerUrl==null && brokerName!=null && !brokerName.trim().isEmpty()&& brokerUrl!=null && !brokerUrl.trim().isEmpty()){
			 StringBuffer jmsurl = new StringBuffer("broker://");
			 // if brokerUrl doesn't contain "/analysis", the whole URL is used
			 jmsurl.append(brokerUrl.substring(0, brokerUrl.indexOf("/analysis")==-1?brokerUrl.length():brokerUrl.indexOf("/analysis")));
			 jmsurl.append('/');
			 jmsurl.append(brokerName);
			 props.setProperty("watt.server.optimize.jms.server.url",jmsurl.toString());
			 // This writes the file straight away, whether or not any property is removed later.
			 // The broker keys are removed further down, so this value must be computed first.
			 MigrationUtil.saveWattProperties(confFile,props);
		    }
            
            String clusterAware = props.getProperty("watt.server.cluster.aware", "false");
            String cacheType=props.getProperty("watt.server.cluster.cacheType");
            boolean deletedProps = false;
			
			String oauthHostAndPort = props.getProperty("watt.server.hostandport");
			if(!Strings.isEmpty(oauthHostAndPort))
			{
				// This copies the value before the removal loop below drops
				// "watt.server.hostandport", so the setting survives under its new name.
				props.setProperty("watt.server.oauth.hostandport", oauthHostAndPort);
			}
			
			String createTrustStore = props.getProperty("watt.security.KeystoreAndTruststore.defaultAliasCreated");
			if(!Strings.isEmpty(createTrustStore))
			{
				// An existing non-empty flag is reset to "false". An absent flag stays absent.
				props.setProperty("watt.security.KeystoreAndTruststore.defaultAliasCreated", "false");
			}

			// Remove the terracota's location if it is pointing to the common configuration folder
			String wattTcLicenseLocation = props.getProperty("watt.server.terracotta.license.path");
			if(!Strings.isEmpty(wattTcLicenseLocation))
			{
				// This directory is resolved against the source installation, not the destination.
				File confDir = DirectoryProvider.getCommonConfDir(srcDir);
				String tcLicenseFilePath = new File(confDir, "terracotta-license.key").getAbsolutePath();
				// The path is removed only when it exactly matches, after trimming, the license
				// file in the common configuration folder. Any other location is kept.
				if(wattTcLicenseLocation.trim().equals(tcLicenseFilePath))
				{
					// serverCnfProperties is the same list that the map holds for this file.
					// Adding to it here, before the removal loop, is enough to have the license
					// path removed.
					serverCnfProperties.add("watt.server.terracotta.license.path");
				}
			}
			
			// Removing old properties from the list
			List<String> deleteProps = properties.get(fileName);
	        for (String property : deleteProps) {
	            // Properties.remove returns null when the key was absent, so the file is rewritten
	            // only when something was actually removed.
	            Object value = props.remove(property);
	            if (value != null) {
	                deletedProps = true;
	            }
	        }            
			
			String extendedList = props.getProperty("watt.server.extendedSettingsList");
			if (extendedList != null) {
				if (extendedList.contains("watt.server.enablePG")) {
				    // The "name;" form is replaced first so the separator goes with it. For
				    // example, "a;watt.server.enablePG;b" becomes "a;b". The bare form then covers
				    // a last entry that has no trailing separator.
				    extendedList = extendedList.replace("watt.server.enablePG;","");
				    extendedList = extendedList.replace("watt.server.enablePG","");
				    props.setProperty("watt.server.extendedSettingsList", extendedList);
				    deletedProps = true;
				    
				}
				if (extendedList.contains("watt.server.hostandport")){
					// This renames the entry in place rather than removing it, to match the
					// property copied to watt.server.oauth.hostandport above.
					extendedList = extendedList.replace("watt.server.hostandport","watt.server.oauth.hostandport");
					props.setProperty("watt.server.extendedSettingsList", extendedList);
					deletedProps = true;
				}
				if (extendedList.contains("watt.ssh.jsch.kex")){
					// The same two-step removal is used as for watt.server.enablePG: first
					// "name;", then the bare name.
					extendedList = extendedList.replace("watt.ssh.jsch.kex;","");
					extendedList = extendedList.replace("watt.ssh.jsch.kex","");
					props.setProperty("watt.server.extendedSettingsList", extendedList);
					deletedProps = true;
				}

			}
				
            if (deletedProps) {
                savePropsToServerCnf(confFile, relativeFileName, migratorName, props);
            } else {
                MigrationUtil.recordMessage("cleanupMigratorCleaningFileNotRequiredMsg", relativeFileName);
            }
            }catch (IOException ex) {
                // The first IOException ends the method. Any remaining files in the map are not
                // processed, whatever continueOnError returns.
                return recordExceptionAndContinue(ex, relativeFileName);
            }

        }
        return true;
    }
	
	
    /**
     * Returns whether the source version is 7.x, 8.0.x, 8.1.x or 8.2.1.
     *
     * @return true if the source installation predates Terracotta
     */
    private boolean sourceIsPreTerracotta() {
    	// The source version comes from the same installation data as migrate, so it must be set
    	// before this is called.
    	InstallationData installData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        String srcVer = installData.getSrcVersion();
        // The first three checks are prefix matches. The last one is a single exact,
        // case-insensitive version string.
        if(srcVer.startsWith("7.")||srcVer.startsWith("8.0.")||srcVer.startsWith("8.1.")||"8.2.1".equalsIgnoreCase(srcVer)){
        	return true;
        }
        return false;
    }



    /**
     * Checks to see if certain keys/value pairs exist in the installation.
     * If it finds a configuration property with a specific key/value, an
     * error is recorded.
     *
     * @param isDir The installation directory (watt.server.dir)
     * @return whether or not the migration was successful
     * @throws com.wm.app.b2b.server.migrate.MigrationException
     */
    private boolean checkProperties(File isDir, String migratorName) throws MigrationException {
        // each property maps to a set of property names
        Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();

        // properties in config/server.cnf
        Map<String, String> serverCnfProperties = new HashMap<String, String>();
        serverCnfProperties.put("watt.server.xml.ncname.encode.backward.compatibility", "true");

        properties.put("config/server.cnf", serverCnfProperties);

        Iterator<String> keys = properties.keySet().iterator();

        while (keys.hasNext()) {
            String fileName = null;
            String relativeFileName = null;
            try {
                fileName = keys.next();
                File confFile = new File(isDir, fileName);
                relativeFileName = MigrationUtil.getRelativeFileName(isDir, confFile);
                Properties props = readPropsFromServerCnf(confFile);

                Map<String, String> checkProps = properties.get(fileName);
                Iterator iter = checkProps.keySet().iterator();
                while (iter.hasNext()) {
                    String property = (String) iter.next();
                    String value = checkProps.get(property);
                    String storedValue = (String) props.get(property);
                    // Reports only an exact, case-sensitive match of the stored value. The
                    // property is reported but never changed.
                    if ((storedValue != null) && (storedValue.equals(value))) {
                        Object[] args = new Object[] {fileName, property, storedValue};
                        MigrationUtil.recordError("cleanupMi0gratorPropertyExistsMsg", args);
                    }
                }
            } catch (IOException ex) {
                MigrationEvent event = new MigrationEvent(migratorName,
                    relativeFileName,
                    MigrationUtil.formatMessage("cleanupMigrationErrDuringPropertyExists", new Object[] {
                    relativeFileName, ex.getLocalizedMessage() }), false,
                        ex.getLocalizedMessage(), ex);
                MigrationApp.addMigrationEvent(event);
                MigrationUtil.recordError("cleanupMigrationErrDuringPropertyExists", new Object[] {
                    relativeFileName, ex.getLocalizedMessage() }, ex);
                // Unlike recordExceptionAndContinue, this path records its own error message key
                // before asking whether to continue.
                boolean continueOnError =
                    MigrationUtil.continueOnError(ex.getLocalizedMessage());
                if (!continueOnError)
                    return false;
            }
        }
        return true;
    }


    /**
     * Removes the watt.server.jdbc.loginTimeout property unless it holds a value from 1 to 60.
     *
     * @param isDir The installation directory (watt.server.dir)
     * @return whether or not the migration was successful
     * @throws com.wm.app.b2b.server.migrate.MigrationException
     */
    private boolean changeLoginTimeout(File isDir, String migratorName)
            throws MigrationException {

        String property = "watt.server.jdbc.loginTimeout";
        String relativeFileName = null;

        try {
            File confFile = new File(isDir, "config/server.cnf");
            relativeFileName = MigrationUtil.getRelativeFileName(isDir, confFile);
            MigrationUtil.recordMessage("cleanupMigratorCleaningFileMsg", relativeFileName);

            Properties props = readPropsFromServerCnf(confFile);
            boolean deletedProps = false;

            String value = props.getProperty("watt.server.jdbc.loginTimeout");

            // remove it if it doesn't exist, if the value is 600, or if it is outside 1..60
            boolean removeProperty = false;
            // A missing value or exactly "600" is removed. Removing a missing value changes
            // nothing, so no write happens for it.
            if(value == null || value.equals("600")) { 
                removeProperty = true;
            } else {
                try {
                    int timeout = Integer.parseInt(value);

                    // Only 1 to 60 is kept. For example, "30" stays, while "0", "-5" and "120" are
                    // removed.
                    if (timeout <= 0 || timeout > 60)
                        removeProperty = true;
                } catch (NumberFormatException e) {
                    // number not in expected format, maybe the string "unlimited"
                    removeProperty = true;
                }
            }
            if (removeProperty) {
                // value is reused to hold what remove returned. A null here means nothing was in
                // the file.
                value = (String) props.remove("watt.server.jdbc.loginTimeout");
                if (value != null) {
                    deletedProps = true;
                }
            }
			
            if (deletedProps) {
                savePropsToServerCnf(confFile, relativeFileName, migratorName, props);
            } else {
                MigrationUtil.recordMessage("cleanupMigratorCleaningFileNotRequiredMsg", relativeFileName);
            }
        } catch (IOException ex) {
            boolean continueOnError = recordExceptionAndContinue(ex, relativeFileName);
            if (!continueOnError)
                return false;
        }
        return true;
    }

    /**
     * Removes watt.security.ssl.cacheClientSessions unless it is set to false,
     * so that client side SSL session caching is not kept enabled.
     *
     * @param isDir The installation directory (watt.server.dir)
     * @return whether or not the migration was successful
     * @throws com.wm.app.b2b.server.migrate.MigrationException
     */
    private boolean disableClientSSLSession(File isDir, String migratorName)
            throws MigrationException {

        String property = "watt.security.ssl.cacheClientSessions";
        String relativeFileName = null;

        try {
            File confFile = new File(isDir, "config/server.cnf");
            relativeFileName = MigrationUtil.getRelativeFileName(isDir, confFile);
            MigrationUtil.recordMessage("cleanupMigratorCleaningFileMsg", relativeFileName);

            Properties props = readPropsFromServerCnf(confFile);
            boolean deletedProps = false;

            String value = props.getProperty("watt.security.ssl.cacheClientSessions");

            boolean removeProperty = true;
            // Only "false", in any letter case, keeps the property. Any other value, such as
            // "true" or "no", is removed.
            if("false".equalsIgnoreCase(value)) { 
                removeProperty = false;
            }
            if (removeProperty) {
                value = (String) props.remove("watt.security.ssl.cacheClientSessions");
                if (value != null) {
                    deletedProps = true;
                }
            }
			
            if (deletedProps) {
                savePropsToServerCnf(confFile, relativeFileName, migratorName, props);
            } else {
                MigrationUtil.recordMessage("cleanupMigratorCleaningFileNotRequiredMsg", relativeFileName);
            }
        } catch (IOException ex) {
            boolean continueOnError = recordExceptionAndContinue(ex, relativeFileName);
            if (!continueOnError)
                return false;
        }
        return true;
    }

    /**
     * Changes the logRotateInterval property name to statsLogRotateInterval and value to minutes
     *
     * @param isDir the target Integration Server directory
     * @return whether or not the migration was successful
     * @throws com.wm.app.b2b.server.migrate.MigrationException
     */
    private boolean changeLogRotateInterval(File isDir) throws MigrationException {
        String OldPropName = "watt.server.logRotateInterval";
        String NewPropName = "watt.server.statsLogRotateInterval";

        // Fetch the list of properties in from the server.cnf file
        File confFile = new File(isDir, "config/server.cnf");
        String relativeFileName = MigrationUtil.getRelativeFileName(isDir, confFile);
        MigrationUtil.recordMessage("cleanupMigratorChangingFileMsg", relativeFileName);
        try {
            Properties props = readPropsFromServerCnf(confFile);

            // Read the property value if it exists (stored in ms)
            long intervalMs = 0;
            String intervalStr = props.getProperty(OldPropName);
            // A missing, empty or non-numeric value leaves the interval at 0, so only the old name
            // is removed and the file is not rewritten.
            if (intervalStr != null && !intervalStr.isEmpty()) {
                try {
                    intervalMs = Long.parseLong(intervalStr);
                } catch (NumberFormatException nfe) {
                    // ignore
                    intervalMs = 0;
                }
            }
            // Remove the old property
            props.remove(OldPropName);

            // Integer division truncates. For example, 3600000 ms gives 60 minutes, while 59999 ms
            // gives 0 minutes, which is still stored.
            if (intervalMs != 0) {
                // Calculate the new value (stored in Minutes)
                long intervalMins = (intervalMs / 1000) / 60;

                // Store the property with the new name and converted value
                props.put(NewPropName, Long.toString(intervalMins));

                // Save the new set of properties to the sever.cnf file
                savePropsToServerCnf(confFile, relativeFileName, migratorBean.getName(), props);
            }
        } catch (IOException ex) {
           boolean continueOnError = recordExceptionAndContinue(ex, relativeFileName);
            if (!continueOnError) {
               return false;
            }
        }
        return true;
    }

    /**
     * Reads properties from config/server.cnf.
     *
     * @param confFile - The file to read the Properties from
     * @return an Properties object which contains the set of properties contained in the file.
     * @throws IOException
     */
    private Properties readPropsFromServerCnf(File confFile) throws IOException {
        // read the Properties from config/server.cnf
        Properties props = new Properties();

        // The whole file is loaded into memory. The caller changes that copy and writes it back in
        // full.
        FileInputStream inStream = new FileInputStream(confFile);
        props.load(inStream);
        inStream.close();

        return props;
    }

    /**
     * Writes properties to the config/server.cnf file
     *
     * @param confFile the file to write to
     * @param relativeFileName  the relative path of the file for error reporting
     * @param migratorName name of the migrator using this method
     * @param props the Properties to write to the file
     * @throws IOException
     */
    private void savePropsToServerCnf(File confFile, String relativeFileName, String migratorName, Properties props) throws IOException {
        // back up the file, then write out the modified content
        MigrationUtil.backup(confFile);
        FileOutputStream svrcnfOs = new FileOutputStream(confFile);

        SortedPropertiesWriter spw =
            new SortedPropertiesWriter(props);
        // SortedPropertiesWriter writes the keys in sorted order, so the rewritten file's layout
        // can differ from the original.
        spw.store(svrcnfOs, "webMethods Integration Server Configuration");
        svrcnfOs.close();

        MigrationUtil.recordMessage("cleanupMigratorCleaningFileSuccessMsg", relativeFileName);
        MigrationEvent event = new MigrationEvent(migratorName, relativeFileName,
            MigrationUtil.formatMessage("cleanupMigratorCleaningFileSuccessMsg", relativeFileName));
        MigrationApp.addMigrationEvent(event);
    }

    /**
     * Records information about why the error occurred and determines whether or not we should continue.
     *
     * @param ex the exception that was generated
     * @param relativeFileName the relative path of the file that was being processed.
     * @return whether or not we should continue processing
     */
    private boolean recordExceptionAndContinue(Exception ex, String relativeFileName) {
        MigrationEvent event = new MigrationEvent(migratorBean.getName(),
            relativeFileName,
            MigrationUtil.formatMessage("cleanupMigrationErrDuringMigration", new Object[] {
            relativeFileName, ex.getLocalizedMessage() }), false, ex.getLocalizedMessage(), ex);
        MigrationApp.addMigrationEvent(event);
        MigrationUtil.recordError("cleanupMigrationErrDuringMigration", new Object[] {
            relativeFileName, ex.getLocalizedMessage() }, ex);
        // The decision to continue comes from MigrationUtil, based on the exception's message.
        boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());
        if (!continueOnError)
            return false;
        return true;
    }

    /**
     * Removes various files and properties from the destination installation.
     *
     * @param inputData  not used
     */
    public void migrate(IData inputData) throws MigrationException {

        InstallationData installationData =
            MigrationApp.getUserFeedbackProvider().getInstallationData();

        String destDir = installationData.getDestDir();
        File destISDir = new File(destDir);
        File srcDir = new File(installationData.getSrcDir());

        // The boolean results are ignored, so each step runs regardless of earlier failures.
        // The log rotate interval is converted first, as cleanupProperties removes
        // watt.server.logRotateInterval; properties are then cleaned before the files are deleted
        // and before the later server.cnf edits. Each later step rereads the file, so it sees the
        // earlier changes.
        changeLogRotateInterval(destISDir);
        cleanupProperties(srcDir, destISDir, migratorBean.getName());
        cleanupFiles(destISDir, migratorBean.getName());
        changeLoginTimeout(destISDir, migratorBean.getName());
        disableClientSSLSession(destISDir, migratorBean.getName());
        // initialize the outbound password store and JDBC connection manager for the destination
        try {
            // Initialisation targets the destination config directory, so it runs against the
            // already cleaned files.
            File destConfigDir = DirectoryProvider.getConfigDir(destISDir);
            OutboundPasswordAdministrator.initWithAbsolutePathnames(destConfigDir);
            JDBCOfflineConnectionMgr.init(destDir, false ,MigrationUtil.getBufferedReader(),getMigrationTargetCustomJarPaths());
        } catch (Exception ex) {
            // Any failure here is recorded only as a warning and does not abort the migration.
            MigrationUtil.recordWarning("cleanupMigratorInitJDBCMsg", new Object[] {
                ex.getLocalizedMessage() });
        }
    }
}
