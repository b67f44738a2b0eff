package com.wm.app.b2b.server;

import com.zallador.is.alert.AlertConstants;
import com.talrero.sc.security.passman.impl.PassMan;
import com.talrero.sc.security.passman.impl.PassManConfig;
import com.talrero.sc.security.passman.impl.PassManFactory;
import com.talrero.sc.security.passman.masterpw.MasterPassword;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/** A class that administers passwords and encryption
 *  used in storing and retreiving outbound system passwords.
 */
public class OutboundPasswordAdministrator {
	/** Prefix to be prepended to admin inbound handles */
	private static final String ADMIN_HANDLE_PREFIX = "wm.is.admin";

	/** Prefix to be prepended to password digest handles */
	private static final String DIGEST_HANDLE_PREFIX = "wm.is.digest";
	

	/** Date format for the expiration date of the master password.
	 */
	public static final String		EXPIRE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";



	/** These are the message ids in the B2B message bundle
	 *  that are to be used in returning messages about
	 *  the master password.
	 */
	private static final int MSG_MAJOR_CODE = 14;
	private static final String EXPIRED_MSG_CODE = String.valueOf(MSG_MAJOR_CODE)
			 + "." + String.valueOf(25);
	private static final String EXPIRE_SOON_MSG_CODE = String.valueOf(MSG_MAJOR_CODE)
			 + "." + String.valueOf(26);
	private static final String MPW_STATE_INVALID_CODE = String.valueOf(MSG_MAJOR_CODE)
			 + "." + String.valueOf(40);
	private static final String MPW_STATE_EXPIRED_CODE = String.valueOf(MSG_MAJOR_CODE)
			 + "." + String.valueOf(41);
	private static final String MPW_STATE_EXPIRING_SOON_CODE = String.valueOf(MSG_MAJOR_CODE)
			 + "." + String.valueOf(42);
	private static final String MPW_STATE_ACTIVE_CODE = String.valueOf(MSG_MAJOR_CODE)
			 + "." + String.valueOf(43);
	private static final String MSG_CODE_PREFIX = String.valueOf(MSG_MAJOR_CODE) + ".";

	/** This is the bundle name to extract message strings from.
	 */
	private static final String EMAIL_BUNDLE_NAME =
					"com.wm.app.b2b.server.resources.EmailMessageBundle";
	private static final ResourceBundle EMAIL_BUNDLE =
					ResourceBundle.getBundle(EMAIL_BUNDLE_NAME);


	private static final String SVR_BUNDLE_NAME =
					"com.wm.resources.B2BServMsgBundle";
	private static final ResourceBundle SVR_BUNDLE =
					ResourceBundle.getBundle( SVR_BUNDLE_NAME);


	/**
	 * Cache of per-package password managers keyed by "wm.is.pkg." plus the package name; access
	 * is not synchronized.
	 */
	private static Map<String, PassMan> _pkgPassManagers = new HashMap<String, PassMan>();
	private static final String PKG_PASSMAN_ID_PREFIX = "wm.is.pkg.";
	private static final int MPW_STATE_ACTIVE = 0;
	private static final int MPW_STATE_EXPIRED = 1;
	private static final int MPW_STATE_EXPIRING_SOON = 2;
	private static final int MPW_STATE_INVALID = 3;
	/**
	 * Both isMasterDefault and initializePkgPassman compare against or start from this value.
	 */
	private static final String DEFAULT_MASTER_PASSWORD = "manage";
	/** The singleton instance */
	static PassMan gPassman = null;



	


	/** Init the Password Manager library using
	 *  the default location for its metadata.
	 */
	public static void init()
					throws PasswordManagerException {
		init(Server.getConfDir());
	}


	/** Initialize the Password Manager library using
	 *  the specified location for its metadata files.
	 */
	public static synchronized void init(File inConfigDir)
					throws PasswordManagerException {
		

		// Only the first call creates the manager; later calls, even with another directory,
		// return at once.
		if (gPassman != null) {
			return;
		}

		// Note that conductSanityCheck also calls init if gPassman is still null, so gPassman must
		// be set before it runs.
		PassManConfig configData = getConfigData(inConfigDir);
		try {
			gPassman = PassManFactory.create(configData);
		}
		catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
			logExceptionError("PasswordManagerFactory.create()",pme);
			throw new PasswordManagerException(pme);
		}

		// perform a startup sanity check on the password decryption key
		conductSanityCheck();

		// The outbound manager is given the instance only after the sanity check, which in this
		// path reports failure without throwing.
		OutboundPasswordManager.init(gPassman);
	}
	private static PassMan createPassMan(String passmanID, PassManConfig configData) throws PasswordManagerException {
		PassMan passman =null;
		try {
			passman = PassManFactory.create(passmanID,configData);
		} catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
			logExceptionError("PasswordManagerFactory.create()",pme);
			throw new PasswordManagerException(pme);
		}
		return passman;
	}
	public static boolean isPkgPassManExist(String pkgName) throws PasswordManagerException {
		Package pkg = getPackage(pkgName);
		
		String pkgPassManId = getPkgPassManId(pkg.getName());
		return _pkgPassManagers.containsKey(pkgPassManId);
		
	}
	
	public static PassMan getPkgPassMan(String pkgName) throws PasswordManagerException {
		Package pkg = getPackage(pkgName);
		
		String pkgPassManId = getPkgPassManId(pkg.getName());
		// Returns the cached manager, so the package config directory is read once per package
		// until removePkgPassMan.
		if (isPkgPassManExist(pkg.getName())) return _pkgPassManagers.get(getPkgPassManId(pkg.getName()));
		
		File pkgConfigDir = Server.getResources().getPackageConfigDir(pkg.getName());
		PassManConfig configData = new OPMConfig(pkgConfigDir,Server.inILive()).asPassManConfig();
		PassMan pkgPassMan = createPassMan(pkgPassManId, configData);
		// On iLive, package master passwords are forced to never expire by setting an interval of
		// 0.
		if( Server.inILive() ) {
			// If package master password has an expiry interval configured, then  
			// change to no expiry
			int interval = pkgPassMan.getMasterExpirationInterval();
			if( interval != 0 ) {
				pkgPassMan.setMasterExpirationInterval(0);
			}
		}
		_pkgPassManagers.put(pkgPassManId, pkgPassMan);
		return pkgPassMan;
		
	}
	private static String getPkgPassManId(String pkgName) {
		return PKG_PASSMAN_ID_PREFIX + pkgName;
	}
	/**
	 * Removes from both the factory and the local cache so the next getPkgPassMan builds a fresh
	 * manager.
	 */
	public static void removePkgPassMan(String pkgName) {
		PassManFactory.removePassMan(getPkgPassManId(pkgName));
		_pkgPassManagers.remove(getPkgPassManId(pkgName));
	}
	/** Initialize the Password Manager library using
	 *  the specified location for its metadata files.
	 */
	public static void initWithAbsolutePathnames(File inConfigDir)
					throws PasswordManagerException {
		PassManConfig configData = getConfigData(inConfigDir);

		// convert the datastore filename to an absolute pathname
		Map datastoreMap = configData.getDataStoreParams();
		String datastoreClass = configData.getDataStoreClass();

		String opwStore = (String)datastoreMap.get("fileName");
		// For example, "config/x.cnf" with config dir /is/config becomes /is/config/x.cnf, since
		// the parent of the config dir is the server dir.
		datastoreMap.put("fileName",getAbsoluteFilename(inConfigDir,opwStore));
		configData.setDataStore(datastoreClass,datastoreMap);

		// convert the mpw filename to an absolute pathname
		Map mpwMap = configData.getMasterPasswordParams();
		String mpwClass = configData.getMasterPasswordClass();

		String mpwFile = (String)mpwMap.get("fileName");
		mpwMap.put("fileName",getAbsoluteFilename(inConfigDir,mpwFile));
		configData.setMasterPassword(mpwClass,mpwMap);

		// allocate and initialize the password manager
		try {
			gPassman = PassManFactory.create(configData);
		}
		catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
			logExceptionError("PasswordManagerFactory.create()",pme);
			throw new PasswordManagerException(pme);
		}

		// perform a startup sanity check on the password decryption key
		conductSanityCheck(true);

		OutboundPasswordManager.init(gPassman);
	}

	/** Coverts a filename assumed to be in
	 *  a relative directory from the location of
	 *  the default configuration dir to an
	 *  absolute path to the file.
	 */
	private static String getAbsoluteFilename(File configDir, String fName) {
		// configDir must have a parent; a bare relative name with no parent makes getParent return
		// null.
		String serverDir = new File(configDir.getParent()).getAbsolutePath();
		// Only paths starting with "config" are treated as relative
		// to the server directory; anything else is returned unchanged
		if (fName.startsWith("config")) {
			StringBuffer newName = new StringBuffer(serverDir);
			newName.append(File.separatorChar);
			newName.append(fName);
			return newName.toString();
		}
		return fName;
	}


	/** Returns the message saying that the master
	 *  password has expired.
	 */
	public static String getMasterExpiredMessage()
					throws PasswordManagerException {

		Date expDate = getMasterLastChangedDate();
		int expireInterval = getMasterExpirationInterval();

		Object[] params = {expDate, String.valueOf(expireInterval)};
		String msgForm = SVR_BUNDLE.getString(EXPIRED_MSG_CODE);
		String msg = MessageFormat.format(msgForm, params);
		return msg;
	}



	/** Returns the message saying that the master
	 *  password expires in x days.
	 */
	public static String getMasterExpiringSoonMessage()
					throws PasswordManagerException {
		int daysToExpire = getDaysUntilMasterExpires();
		Object[] params = {String.valueOf(daysToExpire)};
		String msgForm =  SVR_BUNDLE.getString(EXPIRE_SOON_MSG_CODE);
		String msg = MessageFormat.format(msgForm, params);
		return msg;
	}



	/** List all undeleted handle names, excluding admin
	 *  and password digest handles.
	 */
	public static String[] listHandles()
					throws PasswordManagerException {
		return listHandles(null);
	}




	/** A special function that can be used by the Admin functions to
	 *  list all the handles that will be skipped by the
	 *  listHandles() function.
	 */
	public static String[] listAdminHandles()
					throws PasswordManagerException {
		return listHandles(ADMIN_HANDLE_PREFIX);
	}


	/** Lists the handles with the given prefix. Admin handles are
	 *  left out unless the prefix selects them.
	 */
	public static String[] listHandles(String inPrefix)
					throws PasswordManagerException {
		

		// Each public accessor lazily initializes from the default config dir, so it may throw on
		// first use.
		if (gPassman == null) {
			init();
		}

		String[] tempArray = new String[0];

		try {
			
			// Digest handles are always removed, whatever the prefix.
			tempArray = removePasswdDisgestHandles(gPassman.listHandles(
				inPrefix));
		
		}
			
		catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
			
			logExceptionError("listHandles(" + inPrefix + ")",pme);
			
			throw new PasswordManagerException(pme);
		}

		// Make sure that if this method wasn't called by
		// listAdminHandles that the 'wm.is.admin' entries
		// get removed.
		String[] returnArray = tempArray;
		// Admin handles are dropped unless the prefix itself starts with the admin prefix; with a
		// null prefix they are always dropped.
		if (inPrefix == null || !inPrefix.startsWith(ADMIN_HANDLE_PREFIX)) {
			ArrayList<String> newList = new ArrayList<String>();
			for (int ndx = 0; ndx < tempArray.length; ndx += 1) {
				if (!tempArray[ndx].startsWith(ADMIN_HANDLE_PREFIX)) {
					newList.add(tempArray[ndx]);
				}
			}
			// load it back
			returnArray = newList.toArray(new String[0]);
		}
		
		return returnArray;
	}


	/** Lists all of the undeleted internal handles
	 *  in the password manager.
	 */ 
	public static String[] listInternalHandles()
					throws PasswordManagerException {
		

		if (gPassman == null) {
			init();
		}
		
		String[] returnArray = new String[0];
		try {
			returnArray = removePasswdDisgestHandles(gPassman.listInternalHandles());
		}
		
		catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
			logExceptionError("listHandles()",pme);
			throw new PasswordManagerException(pme);
		}

		return returnArray;
	}


	/** Retrieves a list of the encryptor names from
	 *  the password manager.
	 */ 
	public static String[] listEncryptors()
					throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}
		return gPassman.listEncryptors();
	}


	/** Calls on the password manager to reset all
	 *  of the passwords in the password manager.
	 */ 
	public static int resetAllPasswords()
					throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}

		int returnCount = 0;
		try {
			returnCount = gPassman.resetAllPasswords();
		}
		catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
			logExceptionError("resetAllPasswords()",pme);
			throw new PasswordManagerException(pme);
		}

		return returnCount;
	}


	/** Determines if the given password verifies correctly
	 *  with the master password.
	 */
	public static boolean verifyMasterPassword(WmSecureString inPw)
					throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}
		return gPassman.verifyMasterPassword(
			new com.talrero.sc.WmSecureString(inPw.getChars()));
	}


	public static void initializePkgPassman(String pkgName, WmSecureString inNewPw) throws PasswordManagerException {
		// Package managers exist only on iLive; elsewhere this call fails at once.
		if( !Server.inILive() ) throw new UnsupportedOperationException("initializePkgPassman supported only in iLive server");
		
			// A new package manager is assumed to still use the default master password, which is
			// replaced with the new one.
			updateMasterPassword(pkgName,new WmSecureString(DEFAULT_MASTER_PASSWORD),inNewPw);
		
	}
	/** Attempts to change the password that controls
	 *  the "Master Password". This involves changing all entries
	 *  to use the new "Master Password" value.
	 */ 
	public static int updateMasterPassword(WmSecureString inOldPw,
							WmSecureString inNewPw)
					throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}

		int rc = gPassman.updateMasterPassword(
			new com.talrero.sc.WmSecureString(inOldPw.getChars()),
				new com.talrero.sc.WmSecureString(inNewPw.getChars()));

		// Acknowledge previous alert as the master password has changed
		Server.autoAcknowledgeNotifications(new int[]{AlertConstants.Channel.MasterPassword.getId()});		
		// Log that the master/outbound password has changed
		Object[] params = new Object[0];
		JournalLogger.logCritical(30, MSG_MAJOR_CODE, params);	
		
		return rc;
	}

	/**
	 * Null name, unknown package and disabled package each fail with their own message code.
	 */
	private static Package getPackage(String pkgName) throws PasswordManagerException {
		if( pkgName == null ) {
			throw new PasswordManagerException(MSG_CODE_PREFIX + String.valueOf(62), 
					SVR_BUNDLE_NAME);
		}
		// The lookup ignores case, while the cache key uses the package's own name, so differently
		// cased inputs share one manager.
		Package pkg = PackageManager.getPackageIgnoreCase(pkgName);
		if( pkg == null ) {
			throw new PasswordManagerException(MSG_CODE_PREFIX + String.valueOf(59), 
					SVR_BUNDLE_NAME, new String[]{pkgName});
		}
		
		if( !pkg.getState().isEnabled() ) {
			throw new PasswordManagerException(MSG_CODE_PREFIX + String.valueOf(61), 
					SVR_BUNDLE_NAME, new String[]{pkgName});
		}
		return pkg;
	}
	public static int updateMasterPassword(String pkgName, WmSecureString inOldPw, WmSecureString inNewPw)
			throws PasswordManagerException {
		if( !Server.inILive() ){
			// Outside iLive the package name is ignored and the server-wide master password is
			// changed.
			return updateMasterPassword(inOldPw, inNewPw);
		}
		
		PassMan pkgPassMan = getPkgPassMan(pkgName);
		
		int rc = pkgPassMan.updateMasterPassword(
				new com.talrero.sc.WmSecureString(inOldPw.getChars()),
					new com.talrero.sc.WmSecureString(inNewPw.getChars()));

		JournalLogger.logInfo(60, MSG_MAJOR_CODE, pkgName);	
		
		return rc;
	}
		
		


	/** Special function for changing the master password,
	 *  initializing the password manager from the given
	 *  configuration directory if necessary.
	 */ 
	public static int migrateMasterPassword(WmSecureString inOldPw,
							WmSecureString inNewPw,
							String ISConfigDir,
							boolean isOverInstall)
					throws PasswordManagerException {
		// Initializes from the given directory with absolute paths, since this can run without the
		// server's normal working directory.
		if (gPassman == null) {
			initWithAbsolutePathnames(new File(ISConfigDir));
		}

		
		int rc = gPassman.updateMasterPassword(
			new com.talrero.sc.WmSecureString(inOldPw.getChars()),
				new com.talrero.sc.WmSecureString(inNewPw.getChars()));

		// Log that the master/outbound password has changed
		Object[] params = new Object[0];
		JournalLogger.logCritical(30, MSG_MAJOR_CODE, params);	
		
		return rc;
		
	}


	/** Retreives the current master password expiration days
	 *  from the password manager.
	 */
	public static int getMasterExpirationInterval()
					throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}

		return gPassman.getMasterExpirationInterval();
	}


	/** Sets the master password expiration days
	 *  in the password manager.
	 */
	public static void setMasterExpirationInterval(int inInterval)
					throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}

		gPassman.setMasterExpirationInterval(inInterval);
	}


	/** Returns the date/time the master password was last changed.
	 */ 
	public static Date getMasterLastChangedDate()
				throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}
		return gPassman.getMasterLastChangedDate();
	}


	/** Returns the expiraton date/time for the master password.
	 */ 
	public static Date getMasterExpirationDate()
				throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}
		return gPassman.getMasterExpirationDate();
	}


	/** Returns the number of days remaining until expiration
	 *  of the master password.
	 */ 
	public static int getDaysUntilMasterExpires()
					throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}

		return gPassman.daysToMasterExpiration();
	}



	/** Returns a boolean indicating whether the
	 *  master password for the password manager has
	 *  expired and require changing.
	 */
	public static boolean isMasterExpired()
					throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}

		int mpwState = gPassman.getMasterPasswordState();
		// Only the exact expired state counts; invalid or expiring-soon states return false.
		return (mpwState == MPW_STATE_EXPIRED);
	}
	
	/** Returns a boolean indicating whether the
	 *  master password for the password manager is default
	 *  and require changing.
	 */
	public static boolean isMasterDefault()
					throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}
		try {
			// Reads the private "_mpw" field by reflection; any failure, such as a renamed field,
			// is logged and reported as not default.
			Field field = gPassman.getClass().getDeclaredField("_mpw");
			field.setAccessible(true);
			Object value = field.get(gPassman);       
			if(!(value instanceof MasterPassword)){
				return false;
			}
			MasterPassword mpw = (MasterPassword)value;
			com.talrero.sc.WmSecureString currentPwd = mpw.retrieve();
			WmSecureString defaultPwd = new WmSecureString(DEFAULT_MASTER_PASSWORD);
			// Compares string forms of both passwords, which puts the current password into an
			// ordinary String.
			return defaultPwd.toString().equals(currentPwd.toString());
		} catch (Exception e) {
			Server.logError(e);
		}
		return false;
	}


	/** Returns a boolean indicating whether the
	 *  master password for the password manager
	 *  will expire soon.
	 */
	public static boolean doesMasterExpireSoon()
					throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}

		int mpwState = gPassman.getMasterPasswordState();
		return (mpwState == MPW_STATE_EXPIRING_SOON);
	}


	/** Returns a string representing the status
	 *  of the master password to be localized
	 *  and shown to the user.
	 */
	public static String getMasterStatusMessage()
				throws PasswordManagerException {
		if (gPassman == null) {
			init();
		}

		int mpwState = gPassman.getMasterPasswordState();

		// set the message code
		String returnMsgId = MPW_STATE_ACTIVE_CODE;
		// Unknown state values fall back to the active message.
		switch (mpwState) {
			case MPW_STATE_EXPIRED:
				returnMsgId = MPW_STATE_EXPIRED_CODE;
				break;
			case MPW_STATE_EXPIRING_SOON:
				returnMsgId = MPW_STATE_EXPIRING_SOON_CODE;
				break;
			case MPW_STATE_INVALID:
				returnMsgId = MPW_STATE_INVALID_CODE;
				break;
			default:
				returnMsgId = MPW_STATE_ACTIVE_CODE;
				break;
		}

		return SVR_BUNDLE.getString(returnMsgId);
	}


	/** Returns the result of the password manager's sanity check.
	 */
	public static boolean getSanityFlag() {
		// Does not initialize; calling this before init throws NullPointerException.
		return gPassman.sanityCheck();
	}





	/** Dumps the outbound password manager configuration
	 *  into a new IData.
	 */
	public static IData dumpConfigData()
					throws PasswordManagerException {
		// A null directory makes getConfigData use the server's default config dir.
		PassManConfig passManConfig = getConfigData(null);
		IData returnData = IDataFactory.create();
		OPMConfig.dump(passManConfig, returnData);
		return returnData;
	}


	/** Checks that the password manager can decrypt
	 *  outbound passwords.
	 */ 
	private static final void conductSanityCheck()
					throws PasswordManagerException {
		conductSanityCheck(false);
	}


	/** Checks that the password manager can decrypt
	 *  outbound passwords; when offline a failure is
	 *  reported by exception instead of mail and alert.
	 */ 
	private static final void conductSanityCheck(boolean offline)
					throws PasswordManagerException	{
		
		// Callers reach here only after setting gPassman; if it were null, init would run this
		// check again.
		if (gPassman == null) {
			init();
		}

		// Acknowledge previously raised alert (if any)
		Server.autoAcknowledgeNotifications(new int[]{AlertConstants.Channel.MasterPassword.getId()});
		
		
		if (!gPassman.sanityCheck()) {
			if (offline) {
				// Offline callers have no mail or alert channel, so failure is reported by
				// exception.
				throw new PasswordManagerException(new Exception("Password Manager sanity check failed. No outbound passwords can be decrypted."));
			} else {
				Object[] params = new Object[0];

				// a failed sanity check means we won't be able to get access
				// to outbound passwords, so report it by mail, alert and log.
				String msgId = EmailMessageBundle.OPE_MASTER_FAILS_SANITY_SUBJECT;
				String subjectForm = EMAIL_BUNDLE.getString(msgId);
				String subject = MessageFormat.format(subjectForm, params);
				
				// generate body
				msgId = EmailMessageBundle.OPE_MASTER_FAILS_SANITY_BODY;
				String bodyForm = EMAIL_BUNDLE.getString(msgId);
				String body = MessageFormat.format(bodyForm, params);
				// Mail, alert and journal entry are all produced, but the method returns normally
				// and startup continues.
				Server.sendMail(subject, body);
				Server.emitAlert(AlertConstants.Channel.MasterPassword.getId(),
								 AlertConstants.Severity.Critical,
								 subject,
								 body);
				
			
				JournalLogger.logCritical(29, MSG_MAJOR_CODE);
			}
		}
	
	}


	/** Retrieves the passmanconfig reading file names from
	 *  the supplied dir.
	 */
	private static final PassManConfig
		getConfigData(File inConfigDir)
					throws PasswordManagerException {
		// A null directory means the server's default config dir.
		File dir = inConfigDir == null ? Server.getConfDir() : inConfigDir;
		return new OPMConfig(dir).asPassManConfig();
	}


	/** Utility method that logs exceptions thrown from the
	 *  interface to the journal log.
	 */
	private static final void logExceptionError(String inSource,
						Exception inCause) {
		String[] msgParams = {inSource,
					inCause.getClass().getName(),
					inCause.getMessage()};
		JournalLogger.logCritical(39, MSG_MAJOR_CODE, msgParams);
	}

	// Removes the handles for password digests
	private static String[] removePasswdDisgestHandles(String[] handles) {
		ArrayList<String> newList = new ArrayList<String>();
		for (int ndx = 0; ndx < handles.length; ndx += 1) {			
			// Filters by prefix only, so any handle that begins with the digest prefix is hidden.
			if (!handles[ndx].startsWith(DIGEST_HANDLE_PREFIX)) {
				newList.add(handles[ndx]);
			}
		}		
		return newList.toArray(new String[0]);
	}
}
