package com.wm.app.b2b.server.certificate;

import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;

/**
 * A CertificateMapEntry associates a certificate with a User and has a "usage" which
 * defines for what the certificate is used for. 
 */
public class CertificateMapEntry implements Codable, IDataPortable {
  // certificate usages
	public static final int CERT_USAGE_VERIFY = 10; 
	/**
	 * Usage codes are spaced by ten and SSL uses Integer.MAX_VALUE, so SSL sorts after every other
	 * usage.
	 */
	public static final int CERT_USAGE_ENCRYPT = 20;
	public static final int CERT_USAGE_VERIFYENCRYPT = 30;
	public static final int CERT_USAGE_MESSAGEAUTH = 40;
	public static final int CERT_USAGE_SSL = Integer.MAX_VALUE;
	
	/**
	 * Order must match the CERT_USAGE_ constants in ascending order, since getUsageInt and
	 * getUsageString index this array by position.
	 */
	static final String[] USAGES = {"Verify", "Encrypt", "Verify and Encrypt", "Message Authentication", "SSL Authentication"};
	/**
	 * Field names used by getValue, setValue and the Values round trip; renaming one breaks
	 * decoding of data already stored under the old key.
	 */
	static final String[] KEYS = {"user", "certificate", "usage"};
	  
	protected CertificateMapEntry() {
	}
	
	public CertificateMapEntry(User user, X509Certificate cert) {
		this(user, cert, CERT_USAGE_SSL);
	}
	
	/**
	 * Values are not checked here, so a usage outside the CERT_USAGE_ constants can be stored.
	 */
	public CertificateMapEntry(User user, X509Certificate cert, int usage) {
		this();
		setUser(user);
		setCertificate(cert);
		setUsage(usage);
	}
	
	/**
	 * Returns the certificate usage constant for the given usage String
	 * @param usage the usage String of a CertificateMapEntry
	 * @return the integer value of the constant, or -1 if the String is unknown
	 */
	public static int getUsageInt(String usage) {
		// Null and empty strings share the -1 result with any unknown label.
		if (usage == null || usage.length() <= 0) {
			return -1;
		}
		
		if (USAGES[0].equals(usage)) {
			return CERT_USAGE_VERIFY;
		}
		else if (USAGES[1].equals(usage)) {
			return CERT_USAGE_ENCRYPT;
		}
		else if (USAGES[2].equals(usage)) {
			return CERT_USAGE_VERIFYENCRYPT;
		}
		else if (USAGES[3].equals(usage)) {
			return CERT_USAGE_MESSAGEAUTH;
		}
		else if (USAGES[4].equals(usage)) {
			return CERT_USAGE_SSL;
		}
		return -1;
	}
	
	/**
	 * Returns a human readable String of the given certificate usage constant's
	 * representation.
	 *
	 * @param usage - the constant representing the certificate usage
	 *        (see CERT_USAGE_X)
	 * @return a human readable String.
	 */
	public static String getUsageString(int usage) {
		if (usage == CERT_USAGE_VERIFY) {
			return USAGES[0];
		}
		else if (usage == CERT_USAGE_ENCRYPT) {
			return USAGES[1];
		}
		else if (usage == CERT_USAGE_VERIFYENCRYPT) {
			return USAGES[2];
		}
		else if (usage == CERT_USAGE_MESSAGEAUTH) {
			return USAGES[3];
		}
		// Any unrecognised code, including -1, falls through to the SSL label, so
		// getUsageInt(getUsageString(x)) returns CERT_USAGE_SSL for an unknown x.
		return USAGES[4];
	}
	
	public User getUser() {
		return _user;
	}
	public X509Certificate getCertificate() {
		return _cert;
	}
	public int getUsage() {
		return _usage;
	}
	
	public void setUser(User u) {
		_user = u;
	}
	public void setCertificate(X509Certificate c) {
		_cert = c;
	}
	public void setUsage(int u) {
		_usage = u;
	}
	
/////////////////////////////////////////////////////////////////////////////
// Overrides
///////////////////////////////////////////////////////////////////////////// 
	
	public boolean equals(Object o) {
		if(o == null) return false;
		if(!(o instanceof CertificateMapEntry)) return false;
		
		CertificateMapEntry that = (CertificateMapEntry) o;
		// Throws NullPointerException if this entry's user or certificate is null.
		return getUser().equals(that.getUser()) && 
			   getCertificate().equals(that.getCertificate()) &&
		       getUsage() == that.getUsage();
	}
	
	public int hashCode() {
		int h = (_user == null) ? 0 : _user.hashCode();
		h = 31 * h + ((_cert == null) ? 0 : _cert.hashCode());
		return 31 * h + _usage;
	}
	
/////////////////////////////////////////////////////////////////////////////
// Codable and IDataPortable Objects
///////////////////////////////////////////////////////////////////////////// 

	public String[] getValueKeys() {
		return KEYS;
	}
	
	public Object getValue(String key) {
		if(key.equals(KEYS[0])) return (Object)_user;
		if(key.equals(KEYS[1])) {
			try {
			  // The certificate travels as its DER encoding; if encoding fails the value is null
			  // and the entry cannot be rebuilt from it.
			  return (Object)_cert.getEncoded();
			}
			catch (Exception e) {
				return null;
			}
		}
		// Usage is stored as a decimal string, e.g. SSL becomes "2147483647".
		if(key.equals(KEYS[2])) return Integer.toString(_usage);
		return null;
	}
	
	public void setValue(String key, Object value) {
		if (key.equals(KEYS[0])) {
			_user = (User)value;
		}
		else if (key.equals(KEYS[1])) {
			try {
			  // The bytes are always parsed as an iaik certificate, whatever class the original
			  // was; on failure the old certificate is kept and only a log entry is written.
			  _cert = new iaik.x509.X509Certificate(new ByteArrayInputStream((byte[])value));
			}
			catch (Throwable t) {
				JournalLogger.logCritical(12, 9, t.getMessage());
			}
		}
		else if (key.equals(KEYS[2])) {
			// A missing usage value throws NumberFormatException here, which is not caught.
			_usage = Integer.parseInt((String)value);
		}
	}
	
	protected void setValues(Values v) {
		String[] keys = getValueKeys();
		for(int i = 0; i < keys.length; i++) {
			// Keys are applied in KEYS order; a missing key passes null to setValue.
			setValue(keys[i], v.get(keys[i]));
		}
	}
	
	protected Values getValues() {
		Values val = new Values();
		String[] keys = getValueKeys();
		for(int i = 0; i < keys.length; i++) {
			val.put(keys[i], getValue(keys[i]));
		}
		return val;
	}
	
	public IData getAsData() {
		Values v = getValues();
		return v.getIData();
	}

	public void setFromData(IData data) {
		setValues(Values.use(data));
	}
	
	//////////////////////////////////////////////////////////////////////
	// VARIABLES
	//////////////////////////////////////////////////////////////////////
	
	private User _user;
	private int _usage; // see CERT_USAGE_X constants
	private X509Certificate _cert;
}
