/*
 * Holds one account's name, password, membership set, enabled flag and change-on-login setting,
 * and turns them to and from key/value data through getValueKeys, getValue and setValue. The keys
 * used depend on UserManager.useHash, which is read at each call. When hashing is on, setPassword
 * hashes the name plus the password, and checkPassword picks a comparison path by source and hash
 * mode. Membership links run both ways: add and remove with self set also update the other object.
 * Security audit events are logged when the password or enabled state actually changes.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.security.PasswordUtil;
import com.wm.security.Util;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.SecurityUtil;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.Codable;
import com.wm.util.text.Strings;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public abstract class UGClass implements Codable, IDataPortable {
	String name;
	String pass;
	String changeOnLogin = "No";
	boolean enabled = true;
	private static final String secEventType = "AUTHENTICATION";
	private static final String SUCCESS = "SUCCESS";
	private static final String FAILURE = "FAILURE";

	public String getChangeOnLogin() {
		return changeOnLogin;
	}

	public void setChangeOnLogin(String changeOnLogin) {
		this.changeOnLogin = changeOnLogin;
	}

	Values data;
	protected HashMap members = new HashMap();

	/* for User password handling */
	Credentials credentials;
	Credential dummy;

	protected static final String SECRET = "(secret)";
	public static final int WM = 1;
	public static final int NIS = 2;
	public static final int LDAP = 3;
	public static final int CDS = 4;
	public static final int OTHER = 5;
	public static final int I_LIVE = 6;
	public static final int I_LIVE_CONTAINER = 7;

	/**
	 * Read once at class load: only the exact text "true" in watt.server.debugFIPS turns on the
	 * FIPS diagnostics printed during hashed password checks.
	 */
	private static boolean DEBUG_FIPS = false;
	static {
		if ("true".equals(Config.getProperty("watt.server.debugFIPS"))) {
			DEBUG_FIPS = true;
		} else {
			DEBUG_FIPS = false;
		}
	}

	/**
	 * checkPassword uses this to choose a path: any value other than WM checks the guess against
	 * credentials instead of pass.
	 */
	int source = WM;

	protected UGClass() {
		credentials = new Credentials();
		dummy = new Credential(1, "hello");
	}

	protected UGClass(String n) {
		this();
		name = n;
	}

	/**
	 * Both key lists start with "name", so setValues sets the name before the password; this order
	 * matters because the password hash includes the name.
	 */
	private String[] oldValueKeys = { "name", "pass", "pass64", "members",
			"enabled", "changeOnLogin" };
	/**
	 * Differs from the old list only in the third key: passHash carries the stored value, possibly
	 * a hash, while pass64 carries the password bytes.
	 */
	private String[] newValueKeys = { "name", "pass", "passHash", "members",
			"enabled", "changeOnLogin" };

	public String[] getValueKeys() {
		return UserManager.useHash ? newValueKeys : oldValueKeys;
	}

	public Object getValue(String vn) {
		if (vn.equals("name"))
			return name;
		else if (vn.equals("pass"))
			return SECRET; // the real password is never written out here
		else if (vn.equals("pass64"))
			return EncUtil.getNetBytes(pass);
		else if (vn.equals("passHash"))
			return getPassword();
		else if (vn.equals("members"))
			return ValuesUtil.getValues(members);
		else if (vn.equals("enabled"))
			return String.valueOf(isEnabled());
		else if (vn.equals("changeOnLogin"))
			return getChangeOnLogin();
		// Unknown keys yield null.
		return null;
	}

	public void setValue(String vn, Object value) {
		if (vn.equals("name"))
			name = (String) value;
		else if (vn.equals("pass"))
			setPassword((String) value);// this will set to hash if using
		else if (vn.equals("pass64"))
			setPassword(Base64.decode((String) value)); // this will set to hash if using
		else if (vn.equals("passHash")) {
			// The value is stored unchanged because setPassword skips hashing for supported hashes
			// and for values starting with Credential.HASH.
			setPassword((String) value); // a known hash is stored as is
			// This switches hashing on for every account, so later getValueKeys calls return the
			// passHash key list.
			UserManager.setUseHash(true); // password is hashed already
		} else if (vn.equals("members"))
			members = ValuesUtil.getHashMap((Values) value);
		else if (vn.equals("enabled")) {
			// Any text other than "true" or "false" leaves the flag as it is.
			if (value.toString().equals("true")) {
				setEnabled(true);
			} else if (value.toString().equals("false")) {
				setEnabled(false);
			}
		} else if (vn.equals("changeOnLogin")) {
			setChangeOnLogin((String) value);
		}
	}

	/**
	 * Keys that are missing from values still reach setValue, carrying whatever values.get returns
	 * for them.
	 */
	protected void setValues(Values values) {
		String keys[] = getValueKeys();
		for (int i = 0; i < keys.length; i++)
			setValue(keys[i], values.get(keys[i]));
	}

	protected Values getValues() {
		Values val = new Values();
		String keys[] = getValueKeys();
		for (int i = 0; i < keys.length; i++)
			val.put(keys[i], getValue(keys[i]));
		return val;
	}

	public IData getAsData() {
		return getValues().getIData();
	}

	public void setFromData(IData data) {
		setValues(Values.use(data));
	}

	public Values getData() {
		return data;
	}

	public void setData(Values data) {
		this.data = data;
	}

	/**
	 * SECRET is what getValue writes for "pass", so feeding written values back in keeps the
	 * stored password. With hashing on, a plain password for name "bob" and password "x" is hashed
	 * as "bobx". If hashing throws, the error is logged and the plain text is stored.
	 */
	public void setPassword(String p) {
		if (p != null) {
			if (p.equals(SECRET)) // password not changed
				return;
			if (UserManager.useHash && !PasswordUtil.isPasswordSupported(p)
					&& !p.startsWith(Credential.HASH)) {
				try {
					String provider = null;
					if (SecurityUtil.isInFipsMode()) {
						provider = SecurityUtil.getFipsProvider();
					}
					p = PasswordUtil.getPasswordHash(name + p,
							EncUtil.getNetEncoding(), provider);
				} catch (Exception e) {
					Server.logError(e);
				}
			}
		}
		// Audit logging applies only to User objects, and only when the new value differs from the
		// stored one.
		if ((AuditLogManager.isSecurityLogEnabled())
				&& (this instanceof User)) {
			if (pass != null && pass.equals(p)) {
				// password unchanged - do nothing
				return;
			}
			AuditLogManager.securityLog(secEventType, "126", SUCCESS,
					new Object[] { getName() });
		}
		pass = p;
	}

	public String getPassword() {
		return pass;
	}

	/**
	 * On the WM path, a null stored password lets only the account named "Default" through when
	 * hashing is off.
	 */
	public boolean checkPassword(String guess) {
		if (source != WM) {
			return credentials.check(new Credential(1, guess));
		}
		if (UserManager.useHash) {
			return compareHashedPassword(guess);
		}
		// else if not using hashed passwords...
		return pass == null ? "Default".equals(name) : pass.equals(guess);
	}

	/**
	 * Returns false when the stored value is neither a supported hash nor starts with
	 * Credential.HASH, and also when hashing throws.
	 */
	private boolean compareHashedPassword(String password) {
		boolean match = false;
		String digest = null;
		String namedPass = this.name + password;
		// An empty stored password admits only "Default"; every other name is refused.
		if (Strings.isEmpty(pass)) {
			// only the Default user is accepted without a stored password;
			// any other user without a stored password cannot log in
			return "Default".equals(name);
		}
		if (PasswordUtil.isPasswordSupported(this.pass)) { // is a hash algorithm we know on runtime
			if (DEBUG_FIPS) {
				checkFipsProvider("SHA-256");
			}
			try {
				String provider = null;
				if (SecurityUtil.isInFipsMode()) {
					provider = SecurityUtil.getFipsProvider();
				}
				// The guess is prefixed with the account name, matching how setPassword built the
				// hash, and the FIPS provider is used when FIPS mode is on.
				match = PasswordUtil.checkPassword(namedPass, this.pass,
						EncUtil.getNetEncoding(), provider);
			} catch (Exception e) {
				match = false;
				if (Server.isRunning()) {
					Server.logError(e);
				}
				System.err.println("FATAL ERROR: Unable to check password");
				Server.logError(e);
			}
		} else if (this.pass.startsWith(Credential.HASH)) { // is an old, default hash
			if (DEBUG_FIPS) {
				checkFipsProvider("SHA");
			}
			try {
				// The old format is Credential.HASH followed by the Base64 digest of the
				// name+guess bytes, so it is recomputed and compared as a string.
				digest = Credential.HASH + new String(Base64.encode(Util.getDigest(EncUtil.getNetBytes(namedPass))));
			} catch (Exception e) {
				System.err.println("FATAL ERROR: Unable to check password");
				Server.logError(e);
			}
			// If computing the digest failed, digest is still null and the comparison is false.
			match = pass.equals(digest);
		}
		return match;
	}

	/**
	 * Diagnostics only: it prints the provider and digest, and swallows every exception so that
	 * debugging cannot change the result of a check.
	 */
	private static void checkFipsProvider(String hashAlgorithm) {
		try {
			MessageDigest digest = null;
			String fp = SecurityUtil.getFipsProvider();
			System.err.println("    FIPS provider: " + fp);
			digest = MessageDigest.getInstance(hashAlgorithm, fp);
			System.err.println("    digest: " + digest);
		} catch (Exception e) {
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UGClass add(UGClass ug) {
		// The self flag makes the other object record this one too; its reverse call passes false,
		// which stops the recursion.
		return add(ug, true);
	}

	/**
	 * Only this side is updated, with the name stored as both key and value.
	 */
	public synchronized String add(String ug_name) {
		members.put(ug_name, ug_name);
		return ug_name;
	}

	synchronized UGClass add(UGClass ug, boolean self) {
		members.put(ug.getName(), ug.getName());
		if (self)
			ug.add(this, false);
		return ug;
	}

	public boolean hasMember(UGClass ug) {
		return ug != null && hasMember(ug.getName());
	}

	public boolean hasMember(String ug_name) {
		return ug_name != null && members.get(ug_name) != null;
	}

	public String remove(UGClass ug) {
		return remove(ug, true);
	}

	/**
	 * Returns null if ug is null or not a member. With self set, the result is what the other
	 * side's removal returns, which is null if that side did not list this one.
	 */
	synchronized String remove(UGClass ug, boolean self) {
		if (ug == null)
			return null;
		String t = (String) members.get(ug.getName());
		if (t == null)
			return null;
		String ug_name = (String) members.remove(ug.getName());
		if (self)
			return ug.remove(this, false);
		return ug_name;
	}

	/**
	 * For Users return enumeration of UG Keys. For Groups or Roles, return enumeration of Users.
	 */
	public Enumeration membership() {
		// A copy is taken so that the enumeration is not tied to later changes of members. Users
		// list their member names; other types list what UserManager.listUsers returns.
		HashMap cloneHM = (HashMap) members.clone();
		if (this instanceof User) {
			return Collections.enumeration(cloneHM.keySet());
		} else {
			return Collections.enumeration(UserManager.listUsers(cloneHM));
		}
	}

	public Vector<String> membershipNames() {
		return new Vector<>(UserManager.listUsers(members));
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		// Values outside WM..I_LIVE_CONTAINER fall back to WM, for example setSource(9) stores 1.
		this.source = (source >= WM && source <= I_LIVE_CONTAINER) ? source
				: WM;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials creds) {
		credentials = creds;
	}

	public void addCredential(Credential credential) {
		credentials.add(credential);
	}

	public boolean check(Credential credential) {
		return credentials.check(credential);
	}

	public String toString() {
		return name;
	}

	public void setEnabled(boolean b) {
		// Event "17" is logged only on a real change, marked "enabled" or "disabled".
		if (!(this.enabled == b)) {
			if (AuditLogManager.isSecurityLogEnabled()) {
				if (b)
					AuditLogManager.securityLog(secEventType, "17", SUCCESS,
							new Object[] { getName(), "enabled" });
				else
					AuditLogManager.securityLog(secEventType, "17", SUCCESS,
							new Object[] { getName(), "disabled" });
			}
		}
		this.enabled = b;
	}

	public boolean isEnabled() {
		return this.enabled;
	}
}
