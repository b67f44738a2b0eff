package com.wm.app.b2b.server.certificate;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.util.JournalLogger;

import iaik.utils.Util;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The CertificateMapper keeps track of a list of CertificateMapEntry objects. Each
 * of these CertificateMapEntry objects associates a User to a certain X509Certificate
 * for a certain X509Certificate Usage.
 * The usages are defined in {@link CertificateMapEntry}.
 *
 */
public class CertificateMapper {

	static {
		// Runs before init so the iaik encoding is set before the database layer first loads.
		Util.setEncoding("ISO8859_1");
		init();
	}
	
	private CertificateMapper() {
	}
	
	private static void init() {
		Default = new CertificateMapper();
		// A failed initialize is logged only; Default is still set, and later calls fail in the
		// database layer.
		Default.initialize();
	}
	
	public boolean initialize() {
		try {
			CertificateMapDBUtil.init();
			return true;
		}
		catch (Exception e) {
			JournalLogger.logDebugPlus(1, 2, 9,
				"Failed to get connection pool for Certificate Map: " + e.getMessage());
			return false;
		}
	}
	
	public void shutdown() {
	}

	public static CertificateMapper current() {
		return Default;
	}
   
	/**
	 * Returns the certificate key built from an issuer and a serial number.
	 * @param issuerDN the X509Certificate issuer DN
	 * @param serialNumber the X509Certificate serial number
	 * @return the certificate key, or null if the issuer or serial number is null.
	 */
	static String getCertificateKey(String issuerDN, String serialNumber) {
		if (issuerDN == null || serialNumber == null) {
			return null;
		}
		// serialNumber is already a String, so toString returns the same text.
		return CertificateMapDBUtil.getCertificateKey(issuerDN, serialNumber.toString());
	}
	
   /**
    * Adds the certificate for the user for the given usage. Note: the user/certificate pair
    * must be unique as determined by {@link User#name}. In addition, the certificate needs to have 
    * only 1 mapping entry for a usage domain. That is, a certificate can be mapped 
    * to Verify, Encrypt, MessageAuth and / or SSL but only once per usage.  
    * @param u the User to add the certificate to
    * @param cert the X509Certificate
    * @param usage the usage for the certificate, see CERT_USAGE constants in {@link CertificateMapEntry}
    * @return true is successful, false otherwise
    */
	public boolean addMapping(User u, X509Certificate cert, int usage) throws CertificateException {
		if(u == null) {
			if(AuditLogManager.isSecurityLogEnabled())
				AuditLogManager.securityLog(secEventType, "106", FAILURE, null);
			return false;
		}
		
		if(cert == null) {
			if(AuditLogManager.isSecurityLogEnabled())
				AuditLogManager.securityLog(secEventType, "107", FAILURE, null);
			return false;
		}
		
		String certCompKey = CertificateMapDBUtil.getCertificateKey(cert);
		// Called before the null key check, so a certificate without a serial number throws
		// NullPointerException outside the try block.
		String isn = cert.getSerialNumber().toString();
		if (certCompKey == null) {
			return false;
		}
		
		// verify the existence of the cert sn pair. Then add a new row
		try {  
		  // does the cert already exist for the particular usage?
		  CertificateMapEntry entry = CertificateMapDBUtil.getMappingByISN(certCompKey, usage, true);
		  // One certificate may have only one mapping per usage, whoever the user is.
		  if (entry != null) {
			  throw newCertificateException("com.wm.resources.B2BCoreMsgBundle",
					  						9,
											14,
											new Object[] {entry.getUser().getSourceName()},
											new Exception().getStackTrace());
		  }
		  
		  // is the certificate mapped to a different user with the same usage
		  checkCertAlreadyMapped(isn, u.getName(), usage, null, 0);
		  		  
		  // add it
		  CertificateMapEntry newEntry = new CertificateMapEntry(u, cert, usage);
		  CertificateMapDBUtil.insertMapping(newEntry);
		  
		  if (AuditLogManager.isSecurityLogEnabled()) {
			  AuditLogManager.securityLog(secEventType, "108", SUCCESS, new Object[] {u.getName(), certCompKey});
		  }
		  
		  return true;		  
		  
		}
		catch (Exception e) {
			JournalLogger.logDebugPlus(2, 4,
					9,
					e.getMessage());
			
			if (AuditLogManager.isSecurityLogEnabled())
				AuditLogManager.securityLog(secEventType, "109", 
						FAILURE, new Object[] { e.getMessage() });
			
			// Every failure, including the duplicate checks above, reaches the caller as
			// CertificateException after being audit logged as failure.
			throw newCertificateException(e);
		}
	}
	
	/**
	 * Updates a certificate entry with new values. These values
	 * include a User for the certificate and the usage. The old usage must be
	 * included. In addition, the new user or usage must 
	 * not already exist for the certificate.For example, certificate 1234,6969 who 
	 * currently has usage "VerifyEncrypt" cannot be changed to "VerifySSL" if another 
	 * X509Certificate with serial number 1234,6969 has this usage. 
	 * @param newEntry the new entry to take values from
	 * @param oldUsage the old usage
	 * @throws CertificateException 
	 */
	public void updateMapping(CertificateMapEntry newEntry, int oldUsage) throws CertificateException {
		// verify arguments
		if (newEntry == null) {
			return;
		}
		
		String certCompKey = null;
		String isn = null;
		
		// is the cert already mapped to another user who does not have the same usage
		try {  
			// A null certificate throws NullPointerException, which is wrapped into
			// CertificateException below.
			X509Certificate cert = (X509Certificate) newEntry.getCertificate();
			certCompKey = CertificateMapDBUtil.getCertificateKey(cert);
			isn = cert.getSerialNumber().toString();
			if (certCompKey == null) {
				return;
			}
			
			CertificateMapEntry oldEntry = CertificateMapDBUtil.getMappingByISN(certCompKey, oldUsage, true);
			// is the old cert there?
			if (oldEntry == null || oldEntry.getUser() == null) {
				// add it
				CertificateMapDBUtil.deleteMapping(certCompKey, oldUsage);
				// The old row is deleted and the new one inserted, so here the certificate key and
				// usage in newEntry take effect without the duplicate check.
				CertificateMapDBUtil.insertMapping(newEntry);
			}
			else {
				// update it
				checkCertAlreadyMapped(isn, newEntry.getUser().getName(), newEntry.getUsage(),
						               oldEntry.getUser().getName(), oldUsage);
				
				// Only this branch runs checkCertAlreadyMapped, passing the current owner and
				// usage so the row being changed is not counted as a conflict.
				CertificateMapDBUtil.updateMapping(certCompKey, newEntry, oldUsage);
			}
			
			// success
			AuditLogManager.securityLog(secEventType, "90", SUCCESS, new Object[] {certCompKey, newEntry.getUser().getName(), 
					    CertificateMapEntry.getUsageString(newEntry.getUsage())});
			
		}
		catch (SQLException sqle) {
			JournalLogger.logDebugPlus(2, 4,
					9,
					sqle.getMessage());
			
			throw newCertificateException(sqle);
		}
		catch (Exception e) {
			JournalLogger.logDebugPlus(2, 3,
					9,
					e.getMessage());
			
			throw newCertificateException(e);
		}
	}
	
	/**
	 * Returns the entry given a serial number and an issuer and usage.
     * @param serialNum the X509Certificate serial number
     * @param issuerDN the X509Certificate IssuerDN
     * @param usage an int, the certificate usage (see CertificateMapEntry.CERT_USAGE_X)
	 * @return a CertificateMapEntry or null if not found for this cert/usage pair
	 */
	public CertificateMapEntry getMapEntry(String issuerDN, String serialNum, int usage) throws CertificateException {
		try {
		  // A null issuer or serial gives a null key, which is passed on to the lookup unchanged.
		  CertificateMapEntry entry = CertificateMapDBUtil.getMappingByISN(getCertificateKey(issuerDN, serialNum), usage, true);
		  return entry;
		}
		  catch (Exception e) {
			  throw newCertificateException(e);
		  }
	}
   
	/**
	 * Returns the user for the given certificate.
	 * @param cert
	 * @return the User for the certificate or null if not found
	 */
	public User getMapping(X509Certificate cert, int usage) {
		if(cert == null) {
			return null;
		}
		
		String name = CertificateMapDBUtil.getCertificateKey(cert);
		if (name == null) {
			return null;
		}
		CertificateMapEntry entry = null;
		try {
			// Lookup by issuer and serial alone is not enough, so the full certificate is compared
			// below.
			entry = CertificateMapDBUtil.getMappingByISN(name, usage, false);
			if (entry == null) {
				return null;
			}
			// the stored certificate differs from the given one
			else if (!cert.equals(entry.getCertificate())) {
				return null;
			}
			// success
			else {
				return entry.getUser();
			}
		}
		catch (SQLException sqle) {
			JournalLogger.logDebugPlus(2, 4,
					9,
					sqle.getMessage());
			return null;
		}
		catch (GeneralSecurityException gse) {
			JournalLogger.logDebugPlus(2, 13,
					9,
					gse.getMessage());
			return null;
		}
		catch (Throwable t) {
			JournalLogger.logDebugPlus(2, 3,
					   9,
					   t.getMessage());
			return null;
		}
	}
	   
	/**
	 * Returns the user for the given certificate. This method checks the Verify usage 
	 * first, then the SSL usage, then the Message Authentication usage. 
	 * Note: the stored certificate is compared to the given one with X509Certificate.equals().
	 * @param cert an X509Certificate to match against
	 * @return the User for the certificate or null if not found
	 */
	public User getMapping(X509Certificate cert) {
		// Order matters: the first usage with a match wins, and Encrypt and VerifyEncrypt mappings
		// are never consulted.
		User usr = getMapping(cert, CertificateMapEntry.CERT_USAGE_VERIFY);
		if (usr == null) {
			usr = getMapping(cert, CertificateMapEntry.CERT_USAGE_SSL);
		}
		if (usr == null) {
			usr = getMapping(cert, CertificateMapEntry.CERT_USAGE_MESSAGEAUTH);
		}
		return usr;
	}
	
	/**
	 * Removes the mapping for the given X509Certificate.
	 * @param cert the X509certificate
	 * @param usage the certificate usage as described in the constants
	 */
	public void removeMapping(X509Certificate cert, int usage) {
	
		if (cert == null) {
          return;      
		}
		
		String certCompKey = CertificateMapDBUtil.getCertificateKey(cert);
		if (certCompKey == null) {
			return;
		}
		
		try {
		  // Deleting a mapping that does not exist still writes a success audit entry; database
		  // errors are only logged, not thrown.
		  CertificateMapDBUtil.deleteMapping(certCompKey, usage);
		  if (AuditLogManager.isSecurityLogEnabled()) {
			  AuditLogManager.securityLog(secEventType, "86",
					  SUCCESS, new Object[] { cert.getIssuerDN().getName() });
		  }
		}
		catch (SQLException sqle) {
			JournalLogger.logDebugPlus(2, 4,
					   9,
					   sqle.getMessage());
		}
	}
	
	/**
	 * Returns a list of all mappings with any certificate usage.
	 * @return an array of CertificateMapEntry objects
	 */
	public CertificateMapEntry[] listMappings() throws CertificateException {
		try {
			return CertificateMapDBUtil.getAllMappings();
		}
		catch (Exception e) {
			if (e instanceof SQLException) {
				JournalLogger.logDebugPlus(2, 4, 
					   9,
					   e.getMessage());
			}
			else if (e instanceof IOException) {
				JournalLogger.logDebugPlus(2, 13, 
					   9,
					   e.getMessage());
			}
			else {
				JournalLogger.logDebugPlus(2, 3, 
					   9,
					   e.getMessage());
			}
			throw newCertificateException(e);
		}   
	}
	
	/**
	 * Returns the X509Certificate for the given user.
	 * @param user the User
	 * @throws CertificateException if a store issue occurs
	 */	
	public X509Certificate getMapping(User user, int usage) throws CertificateException {
		if(user == null) {
			return null;
		}
		
		CertificateMapEntry entry = null;
		try {
			entry = CertificateMapDBUtil.getMappingByUser(user, usage);
			if (entry == null) {
				return null;
			}
		
			return entry.getCertificate();
		}
		catch (Exception e) { 
			  throw newCertificateException(e);
		}
	}
	
	/**
	 * Returns the X509Certificate for the SSL usage of the given user.
	 * @param user the User
	 * @throws CertificateException if a store issue occurs
	 */	
	public X509Certificate getMapping(User user) throws CertificateException  {
		return getMapping(user, CertificateMapEntry.CERT_USAGE_SSL);
	}
		
	/**
	 * Returns the X509Certificate with the given serial number and issuer dn
	 * @param issuerDN the X509Certificate issuer DN
	 * @param serialNum the X509Certificate serial number
	 * @throws CertificateException if a store issue occurs
	 */	
	public X509Certificate getX509CertByIssuer(String issuerDN, BigInteger serialNum) throws CertificateException {
		try {
			// A null serialNum throws NullPointerException, which is wrapped as
			// CertificateException.
			return CertificateMapDBUtil.getCertificateByISN(getCertificateKey(issuerDN, serialNum.toString()));
		}
		catch (Exception e) {
			throw newCertificateException(e);
		}
	}
	
	/**
	 * Returns the X509Certificate with the given Subject Key Identifier
	 * @param ski the X509Certificate Subject Key Identifier
	 * @throws CertificateException if a store issue occurs
	 */	
	public X509Certificate getX509CertBySKI(byte[] ski) throws CertificateException {
		if (ski == null) {
			return null;
		}
		
		try {
			return CertificateMapDBUtil.getCertificateBySKI(ski);
		}
		catch (Exception e) {
			throw newCertificateException(e);
		}
	}
	
	/**
	 * Returns the X509Certificate with the given hashed Thumbprint
	 * @param thumb the X509Certificate hashed Thumbprint
	 * @throws CertificateException if a store issue occurs
	 */	
	public X509Certificate getX509CertByThumbprint(byte[] thumb) throws CertificateException {
		if (thumb == null) {
			return null;
		}
		
		try {
			return CertificateMapDBUtil.getCertificateByThumbprint(thumb);
		}
		catch (Exception e) {
			throw newCertificateException(e);
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// helper methods
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the byte array representation of the Subject Key Identifier in
	 * the given x509 cert.
	 * @param cert the X509Certificate
	 * @return the subject key identifier or null if it cannot be determined
	 */
	protected byte[] getSKIBytesFromCert(X509Certificate cert) {
	   	// getExtensionValue returns the extension wrapped in an OCTET STRING.
	   	byte[] derEncodedValue = cert.getExtensionValue(SKI_OID);
		if((cert.getVersion() >= 3) && derEncodedValue != null) {
			// skip the 4 leading bytes of the DER encoded extension value
			byte[] value = new byte[derEncodedValue.length - 4];
			System.arraycopy(derEncodedValue, 4, value, 0, value.length);
			return value;
		}
	
		// The certificate is X509v1 or has no Key identifier.
		// Therefore the key identifier is computed as the SHA-1 hash of the
		// public key value.
		PublicKey key = cert.getPublicKey();
	
	  // Only RSA keys are supported.
		if (!(key instanceof RSAPublicKey)) {
			return null;
		}
	
	  // Get the ASN1 encoded public key value.
	  byte[] encoded = key.getEncoded();
	
	  // Skip the SubjectPublicKeyInfo header, the AlgorithmIdentifier and the
	  // BIT STRING header with its unused-bits byte to get the subjectPublicKey.
	  int offset = derHeaderLength(encoded, 0);
	  offset += derHeaderLength(encoded, offset) + derContentLength(encoded, offset);
	  offset += derHeaderLength(encoded, offset) + 1;
	  byte[] value = new byte[encoded.length - offset];
	
	  System.arraycopy(encoded, offset, value, 0, value.length);
	
	  try {
		  MessageDigest sha = MessageDigest.getInstance("SHA-1");
		  sha.reset();
		  sha.update(value);
		  return sha.digest();
	  }
	  catch (java.security.NoSuchAlgorithmException ex) {
		  Server.logError(ex);
	  }
	  return null;
	}
	
	/**
	 * Returns the thumbprint for this certificate (SHA1 Digest)
	 * @param cert the X509Certificate to hash
	 * @return the byte [] thumbprint of the certificate
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateEncodingException 
	 */
	protected byte[] getThumbprintFromCert(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
	    if(cert == null) {
	      return null;
	    }
	    MessageDigest sha = MessageDigest.getInstance("SHA-1");
	    // Hashes the whole DER certificate, so the result is always 20 bytes.
	    sha.update(cert.getEncoded());
	    return sha.digest();
	}
	
	//////////////////////////////////////////////////////////////////////
	// private
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * For an certificate having the serial number mapped to a user other
	 * than the given newUsr, throw a CertificateException. In addition, there must be
	 * no other certificate with the same serial number that is mapped with the same
	 * usage.
	 * @param isn the certificate serial number
	 * @param newUsr the user to map the certificate to
	 * @param newUsage the usage to map
	 * @param oldUser the oldUser, may be null if adding.
	 * @param oldUsage 0 if the usage is new, the old certificate usage
	 * @throws CertificateException if the certificate is already mapped.
	 * @throws SQLException
	 */
	private static void checkCertAlreadyMapped(String isn, String newUsr, int newUsage, String oldUser, int oldUsage) throws SQLException, CertificateException {
		String otherUser = null;
		if (oldUser == null) { // adding
			// For an add there is no old owner to exclude from the search.
			otherUser = CertificateMapDBUtil.getOtherUserOfCert(isn, newUsr);
		}
		else { // updating
			otherUser = CertificateMapDBUtil.getOtherUserOfCert(isn, newUsr, oldUser, oldUsage);
		}
		if (otherUser != null) {
			throw newCertificateException("com.wm.resources.B2BCoreMsgBundle",
										  9,
										  15,
										  new Object[] {otherUser},
										  new Exception().getStackTrace());
		}
	}
	
	/*
	 * A helper method to create a CertificateException that keeps the given stack trace.
	 */
	private static CertificateException newCertificateException(Throwable t) {
	    // Existing CertificateExceptions are passed through, so messages built by the bundle
	    // variant are not wrapped again.
	    if(t instanceof CertificateException) {
	      return (CertificateException) t;
	    }
	
	    // Takes the cause of t rather than t, so t itself does not appear as the cause; its stack
	    // trace is copied instead.
	    CertificateException ce = new CertificateException(t.getLocalizedMessage(), t.getCause());
	    ce.setStackTrace(t.getStackTrace());
	    return ce;
	}
	
	private static CertificateException newCertificateException(String bundleNm, int facility, int code, Object[] params, StackTraceElement[] trace) {
	  // Needs a current session; called outside one, this throws NullPointerException.
	  Session session = InvokeState.getCurrentSession();
	  Locale locale = session.getLocale();
	  ResourceBundle bundle = ResourceBundle.getBundle(bundleNm, locale);
	  String msg = JournalLogger.getString(bundle, facility, code, params);
	  
	  CertificateException ce = new CertificateException(msg);
	  ce.setStackTrace(trace);
	  return ce;
	}
	
	private static void debug(String message) {
		System.out.println("CertificateMapper> " + message);
	}
	
	private static int derHeaderLength(byte[] der, int pos) {
		int first = der[pos + 1] & 0xff;
		return (first & 0x80) == 0 ? 2 : 2 + (first & 0x7f);
	}
	
	private static int derContentLength(byte[] der, int pos) {
		int first = der[pos + 1] & 0xff;
		if ((first & 0x80) == 0) {
			return first;
		}
		int len = 0;
		for (int i = 0; i < (first & 0x7f); i++) {
			len = (len << 8) | (der[pos + 2 + i] & 0xff);
		}
		return len;
	}
	
///////////////////////////////////////////////////////////////////////////////
	//
	// VARIABLES
	//
	///////////////////////////////////////////////////////////////////////////////

	//debug var
	static final boolean DEBUG = false;
	
	static final String SKI_OID = "2.5.29.14"; // Subject Key Identifier OID
	static CertificateMapper Default; 
	private static final String secEventType = "CERTIFICATES";
	private static final String SUCCESS = "SUCCESS";
	private static final String FAILURE = "FAILURE";
	
	
    public static class WmCertParser { 

    	public static String normalize(String name) {
            if(name == null || name.equals("")) {
              return "";
            }
            
            name = removeQuotes(name);
    
    	    try {
    	      String dn = semicolonToComma(name);
    	
    	      StringBuffer buf = new StringBuffer();
    	      int start = 0;
    	      int searchFrom = 0;
    	      int rdns = 0;
    	      int quotes = 0;
    	      // Splits on commas only outside quotes and not after a backslash; quotes counts
    	      // quote characters since the last split, so an odd count means we are inside a
    	      // quoted value.
    	      while((rdns = dn.indexOf(",", searchFrom)) >= 0) {
    	        int quoteCount = countQuotes(dn, searchFrom, rdns);
    	        quotes += quoteCount;
    	        searchFrom = rdns + 1;
    	
    	        // if it is the first char or it is an escaped comma we move on, do nothing.
    	        if(rdns <= 0 || dn.charAt(rdns-1) == '\\' || quotes % 2 == 1) {
    	            continue;
    	        }
    	        // A comma with no '=' before the next comma belongs to the current value, e.g.
    	        // "CN=a,b,O=c" keeps "a,b" together.
    	        boolean checkCommaComesBefore = checkCommaComesBeforeEquals(dn.substring(rdns+1));
    	        if(!checkCommaComesBefore) {
    	    	    buf.append(parseRDN(dn.substring(start, rdns).trim())+",");
    	    	    start = rdns + 1;
    	    	    quotes = 0;
    	        }
    	      }
    	
    	      buf.append(parseRDN(trim(dn.substring(start))));
    	      return buf.toString();
    	    }
    	    catch (IOException itr) {
    	      // IOException from StringReader cannot occur for in-memory strings; if it did, the
    	      // input would come back with quotes removed but not normalised.
    	      return name;
    	    }
    	}

    	static String parseRDN(String rdn) throws IOException {
    	    StringBuffer buf = new StringBuffer();
    	    int atav = 0;
    	    int searchFrom = 0;
    	    int start = 0;
    	    int quotes = 0;
    	    while((atav = rdn.indexOf("+", searchFrom)) >= 0) {
    	      int quoteCount = countQuotes(rdn, searchFrom, atav);
    	      quotes += quoteCount;
    	      searchFrom = atav + 1;
    		
    	      if(atav <= 0 || rdn.charAt(atav-1) == '\\' || quotes % 2 == 1) {
    	          continue;
    	      }    	      
    	
    	      // format attribute/value portions
    	      buf.append(parseATAV(trim(rdn.substring(start, atav)))+"+");
    	      start = atav + 1;
    	      quotes = 0;
    	    }
    	    buf.append(parseATAV(trim(rdn.substring(start))));
    
    	    return buf.toString();
    	}

    	static String parseATAV(String atav) throws IOException { 
    	    
    	    int eqIndex = atav.indexOf("="); 		   
    		// Splits at the first unescaped '='; an attribute with no '=' is returned unchanged.
    		if (eqIndex != -1 && (eqIndex <= 0 || atav.charAt(eqIndex-1) !='\\')) { //ignore an escaped = or no = at all 
    	      String name = normalizeAT(atav.substring(0, eqIndex));
    		  String val = normalizeV(atav.substring(eqIndex+1));
    		    
    		  return name + "="+ val;  
    		}
    		else {
    		  return atav;
    		}    
    		
    	}

        static String normalizeAT(String at) { 		
    		
    		at = at.toUpperCase().trim();
    		if(at.startsWith("OID")) {
    		  // Turns "OID.2.5.4.3" into ".2.5.4.3"; only the three letters are removed.
    		  at = at.substring(3);
    		}
    		if(at.equals("EMAILADDRESS")) {
    		  at = "EMAIL";
    		}
    		return at;
    	}

    	static String normalizeV(String val) throws IOException {	
    	    val = trim(val);		
    		
    	    if (val.startsWith("\"")) { 
    	        StringBuffer sb = new StringBuffer();
    	        // Quoted values lose their surrounding quotes and get their special characters
    	        // escaped, e.g. "\"a,b\"" becomes "a\,b".
    	        StringReader evaluateVal = new StringReader(val.substring(1, val.length() - 1));
    			int curChar = 0;
    			while ((curChar = evaluateVal.read()) > -1) {
    			  if (curChar == ',' || curChar == '=' || curChar == '+' || curChar == '<' || curChar == '>' || curChar == '#' || curChar == ';') {
    				sb.append('\\');
    			  }
    			  sb.append((char)curChar);
    		    }
    			val = sb.toString();
    			val = trim(val);
    		}
    		else {
    		  StringBuffer sb = new StringBuffer();
    		  StringReader evaluateVal = new StringReader(val);
    		  int curChar = 0;
    		  char prevChar = ' ';
    		  while ((curChar = evaluateVal.read()) > -1) {
    			// An already escaped character is not escaped again, so "a\,b" stays as it is.
    			if (prevChar != '\\') {
    			  if (curChar == ',' || curChar == '=' || curChar == '+' || curChar == '<' || curChar == '>' || curChar == '#' || curChar == ';') {
    				sb.append('\\');
    			  }
    		    }
    			sb.append((char)curChar);
    			prevChar = (char)curChar;
    		  }
    		  val = sb.toString();
    		  val = trim(val);
    		}
    		
    		if(val.startsWith("#")) {
     		  // A leading '#' is escaped so it is not read as a hex-encoded value.
     		  val = "\\" + val;
    		}
    		
    		return val;
    	}
    	
        static String semicolonToComma(String distinguishedHeader) {
     		return removeWSandReplace(distinguishedHeader, ";", ",");
    	}

    	static String removeWhiteSpace(String distinguishedHeader, String token) {
    		return removeWSandReplace(distinguishedHeader, token, token);
    	}

    	static String removeWSandReplace(String distinguishedheader, String token, String replacementToken) {
    	    StringBuffer sb = new StringBuffer();
    	    int start = 0;
    	    int searchFrom = 0;
    	    int rdns = 0;
    	    int quotes = 0;
    	    
    	    while ((rdns = distinguishedheader.indexOf(token, searchFrom)) >= 0) {
    	        int quoteCount = countQuotes(distinguishedheader, searchFrom, rdns);
    	        quotes += quoteCount;
    	        searchFrom = rdns + 1;
    	
    	        // if it is the first char or it is an escaped token we move on, do nothing.
    	        if (rdns <= 0 || distinguishedheader.charAt(rdns - 1) == '\\' || quotes % 2 == 1) {
    	            continue;
    	        }
    	
    	        sb.append(trim(distinguishedheader.substring(start, rdns)) + replacementToken);
    	        start = rdns + 1;
    	        quotes = 0;
    	    }
    	
    	    sb.append(trim(distinguishedheader.substring(start)));
    	    return sb.toString();
    	}

    	private static int countQuotes(String str, int start, int end) {
    		int quoteCount = 0;
    		for (int i = start; i < end; i++) {
    			if (str.charAt(i) == '"') {
    				quoteCount++;
    			}
    		}
    		return quoteCount;
    	}

    	static String trim(String str) {
    	    String trimStr = str.trim();
    		// Finds the end of the trimmed text inside the original string.
    		int index = str.indexOf(trimStr.substring(0)) + trimStr.length();
    	
    		if(str.length() > index) {
    		  // Keeps one trailing space if it is escaped by a single backslash, e.g. "a\ " stays
    		  // "a\ ", while "a\\ " becomes "a\\".
    		  if(trimStr.endsWith("\\") && !trimStr.endsWith("\\\\") && str.charAt(index) == ' ') {
    		    trimStr = trimStr + " ";
    		  } 
    		}
    	
    	    return trimStr;
    	}
    	
    	private static boolean checkCommaComesBeforeEquals(String str) {
    		boolean returnVal = false;
    		int length = str.length();
    		for(int i = 0; i < length; i ++) {
    			char c = str.charAt(i);
    			if(c == ',') {
    				returnVal = true;
    				break;
    			}
    			else if(c == '=') {
    				returnVal = false;
    				break;
    			}    			
    		}
    		return returnVal;
    	}
    	
    	private static String removeQuotes(String str) {
    		if(str.indexOf('"') < 0 ) {
    			return str;
    		}
    		
    		String returnVal = "";
    		// Removes every quote character, so normalize never sees quoted values and the quote
    		// counters above stay at zero.
    		String splitVal [] = str.split("\"");
    		for(int i = 0; i < splitVal.length; i++) {
    			returnVal = returnVal + splitVal[i];
    		}
    		return returnVal;		
    	} 	  	
    }
}
