package com.wm.app.b2b.server.certificate;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.net.EncodeURL;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public class CertificateMapDBUtil {
	
	private static IJDBCConnPool _connPool;
	private final static ResourceBundle _bundle = new B2BCoreMsgBundle();
	
	// Holder to store cert related information.
	private static class CertHolder {
		public X509Certificate x509Cert;
		public int certUsage;
		public String user;
		public String ski;
		public String thumb;
		public long updated;
		public long expiration;
		public Throwable thrown;
	}
	
	
	// Loaded certs, indexed for lookup by SKI, Thumbprint or Cert Composite Key.
	private static List<CertHolder> certsCache = null;
	private static Map<String, Integer> bySki = null;
	private static Map<String, Integer> byCertCompKey = null;
	private static Map<String, Integer> byThumb = null;
	private static boolean initialized = false;
	private static Map<String, String> byNormalCertKey = null;
	
	private CertificateMapDBUtil() {}
	
	
	/**
	 * Initializes the CerticiateMapDBUtil
	 * Loads Certificate MAP from db
	 * @throws SQLException
	 */
	static void init() throws SQLException {
		init(null);
	}
	
	/**
	 * Initializes the CerticiateMapDBUtil
	 * Loads Certificate MAP from db
	 * @param conn Connection to load database from.  If null, one will be fetched.
	 * @throws SQLException
	 */
	static void init(Connection conn) throws SQLException {
		// A supplied connection marks offline use: the pool is not looked up and the initialized
		// flag stays false, so later calls load again.
		boolean isOffline = conn != null;

		if (!initialized && !isOffline) {
			try {
				_connPool = JDBCConnectionManager.getConnPool("ISInternal");
				if(_connPool != null) {
					// Get a connection to execute queries in init method
					conn = _connPool.getConnection();
				}
				if(conn == null) {
					String msg = JournalLogger.getString(_bundle, 9, 16, (Object[]) null);
					Exception e = new IllegalStateException(msg);
					AuditLogManager.errorLog(e);
					throw e;
				}
			} catch(Exception e) {
				AuditLogManager.errorLog(e);
				SQLException sqlE = null;
				if( e instanceof SQLException) {
					sqlE = (SQLException)e;
				}
				
				// Every failure, SQLException included, is wrapped in a new SQLException, so
				// callers always see an SQLException whose cause is the original.
				sqlE = new SQLException(e);
				throw sqlE;
			}
		}
		
		// Load cert map to cache
		loadCertificateMap(conn);
		if (!isOffline) {
			initialized = true;
		}
	}
	
	/**
	 * Retrieves a certificate from db by issuer serial number.
	 * @param certKey the certificate composite key
	 * @return X509Certificate
	 * @throws GeneralSecurityException
	 * @throws SQLException
	 */
	static X509Certificate getCertificateByISN(String certKey) throws GeneralSecurityException, SQLException {
		if(!initialized) {
			init();
		}
		
		// Try to get the Certificate by its key
		X509Certificate theX509Cert = null;
		if(certKey != null) {
			Object objInt = byCertCompKey.get(certKey);
			if(objInt != null) {
				int pos = (Integer)objInt;
				// Guards against a stored position beyond the list; a null holder at that position
				// means the mapping was deleted.
				if(pos < getCertsCache().size()) {
					CertHolder ch = getCertsCache().get(pos);
					if(ch != null) {
						theX509Cert = ch.x509Cert;
						if(theX509Cert != null) {
							// If a GSE was thrown during cert creation, then throw it.
							checkForGeneralSecurityException(ch);
						}
					}
				}
			}
		}
		
		
		return theX509Cert;
	}
	
	/**
	 * Retrieves a certificte from db by SKI bytes.
	 * @param ski bytes
	 * @return X509Certificate
	 * @throws SQLException
	 * @throws GeneralSecurityException
	 */
	static X509Certificate getCertificateBySKI(byte[] ski) throws SQLException, GeneralSecurityException{
		if(!initialized) {
			init();
		}
		X509Certificate theX509Cert = null;
		if(ski != null) {
			String skiStr = new String(ski);
			// Try to get via interested index
			
			Object objInt = bySki.get(skiStr);
			if(objInt != null) {
				int pos = (Integer)objInt;
				if(pos < getCertsCache().size()) {
					CertHolder ch = getCertsCache().get(pos);
					if(ch != null) {
						theX509Cert = ch.x509Cert;
						if(theX509Cert != null) {
							// If a GSE was thrown during cert creation, then throw it.
							checkForGeneralSecurityException(ch);
						}
					}
				}
			}
		}
		
		return theX509Cert;
	}
	
	/**
	 * Retrieves a certificate from db by the certificate's thumbprint.
	 * @param thumbprint
	 * @return The certificate
	 * @throws SQLException
	 * @throws GeneralSecurityException
	 */
	static X509Certificate getCertificateByThumbprint(byte[] thumbprint) throws SQLException, GeneralSecurityException {
		if(!initialized) {
			init();
		}
		X509Certificate theX509Cert = null;
		if(thumbprint != null) {
			String thumbStr = new String(thumbprint);
			
			// Try to get from interested index
			
			Object objInt = byThumb.get(thumbStr);
			if(objInt != null) {
				int pos = (Integer)objInt;
				if(pos < getCertsCache().size()) {
					CertHolder ch = getCertsCache().get(pos);
					if(ch != null) {
						theX509Cert = ch.x509Cert;
						if(theX509Cert != null) {
							// If a GSE was thrown during cert creation, then throw it.
							checkForGeneralSecurityException(ch);
						}
					}
				}
			}
		}
		
		return theX509Cert;
	}
	
	/**
	 * Retrieves the CertificateMapEntry by the certificate's composite key.
	 * @param certCompositeKey Certificate Composite Key
	 * @param usage
	 * @param exactMatch If true, the certificate returned will have the exact usage asked for.  If false, any
	 * certificate whose usage covers the usage asked for matches. Candidates are checked in ascending usage
	 * order, latest expiration first.
	 *  @return CertificateMapEntry
	 *  @throws SQLException
	 *  @throws GeneralSecurityException
	 */
	static CertificateMapEntry getMappingByISN(String certCompositeKey, int usage, boolean exactMatch) 
			throws GeneralSecurityException, SQLException {
		
		
		if(!initialized) {
			init();
		}
		CertificateMapEntry cme = null;
		if(certCompositeKey != null) {
			int idx;
			CertHolder ch;
			// Sort CertsCache
			ArrayList<CertHolder> holders = new ArrayList<CertHolder>(getCertsCache());
			// Ordering puts null holders first, then ascending usage, then the latest expiration
			// first within one usage; e.g. usages 30 and 10 for the same key yield the 10 entry
			// first when both match.
			Collections.sort(holders, new Comparator<CertHolder>() {
				public int compare(CertHolder ch1, CertHolder ch2) {
					int compare = 0;
					if(ch1 == null) {
						compare = ch2 == null ? 0 : -1;
					} else if(ch2 == null) {
						compare = ch1 == null ? 0 : 1;
					} else {
						// Subtraction is safe only while usages stay small; with a stored usage of
						// Integer.MAX_VALUE and a negative usage the difference would overflow.
						compare = ch1.certUsage - ch2.certUsage;
						if(compare == 0) {
							// Arguments are swapped so the later expiration sorts earlier.
							compare = Long.compare(ch2.expiration, ch1.expiration);
						}
					}
					
		            return compare;
				}
			});
			
			CertHolder theCertHolder = null;
			for(idx = 0; idx < holders.size(); ++idx) {
				ch = holders.get(idx);
				if(ch == null) {
					continue;
				} else if(!certCompKeyMatches(certCompositeKey, ch)) {
					continue;
				} else if(isUsageMatch(exactMatch, usage, ch)) {
					// Winner
					theCertHolder = ch;
					break;
				}
			}
			
			if(theCertHolder != null) {
				cme = new CertificateMapEntry();
				cme.setUser(UserManager.getUser(theCertHolder.user));
				cme.setUsage(theCertHolder.certUsage);
				cme.setCertificate(theCertHolder.x509Cert);
			}
			return cme;
		}
		return cme;
	}
	
	/**
	 * Retrieves the CertificateMapEntry by the user
	 * @param user
	 * @param usage
	 * @return CertificateMapEntry
	 * @throws SQLException
	 * @throws GeneralSecurityException
	 */
	static CertificateMapEntry getMappingByUser(User user, int usage) 
			throws SQLException, GeneralSecurityException {
		
		if(!initialized) {
			init();
		}
		CertificateMapEntry cme = null;
		if(user != null) {
			int idx;
			CertHolder ch;
			// Sort CertsCache
			ArrayList<CertHolder> holders = new ArrayList<CertHolder>(getCertsCache());
			Collections.sort(holders, new Comparator<CertHolder>() {
				public int compare(CertHolder ch1, CertHolder ch2) {
					int compare = 0;
					if(ch1 == null) {
						compare = ch2 == null ? 0 : -1;
					} else if(ch2 == null) {
						compare = ch1 == null ? 0 : 1;
					} else {
						compare = ch1.certUsage - ch2.certUsage;
						if(compare == 0) {
							compare = Long.compare(ch2.expiration, ch1.expiration);
						}
					}
					
		            return compare;
				}
			});
			
			CertHolder theCertHolder = null;
			for(idx = 0; idx < holders.size(); ++idx) {
				ch = holders.get(idx);
				if(ch == null) {
					continue;
				} else if(!user.getName().equals(ch.user)) {
					continue;
				} else {
					// Found a match
					theCertHolder = ch;
					if(theCertHolder.x509Cert != null) {
						// If a GSE was thrown during cert creation, then throw it.
						checkForGeneralSecurityException(ch);
					}
					break;
				}
			}
			
			if(theCertHolder != null) {
				cme = new CertificateMapEntry();
				cme.setUser(user);
				cme.setUsage(theCertHolder.certUsage);
				cme.setCertificate(theCertHolder.x509Cert);
			}
			
			
			return cme;
		}
		return cme;
	}
	
	/**
	 * Retrieves a CertificateMapEntry by the SKI bytes
	 * @param ski
	 * @param usage
	 * @return
	 * @throws SQLException
	 * @throws GeneralSecurityException
	 */
	static CertificateMapEntry getMappingBySKI(byte[] ski, int usage) throws SQLException, GeneralSecurityException {
		if(!initialized) {
			init();
		}
		CertificateMapEntry cme = null;
		if(ski != null) {
			String skiStr = new String(ski);

			int idx;
			CertHolder ch, theCertHolder = null;
			// Unlike the ISN lookup, this scans in load order with no sorting, so among several
			// matches the earliest loaded row wins.
			for(idx = 0; idx < getCertsCache().size(); ++idx) {
				ch = getCertsCache().get(idx);
				if(ch == null) {
					continue;
				} else if(!skiStr.equals(ch.ski)) {
					continue;
				} else if(isUsageMatch(false, usage, ch)) {
					// found winner
					theCertHolder = ch;
					break;
				}
			}
			
			if(theCertHolder != null) {
				cme = new CertificateMapEntry();
				cme.setUser(UserManager.getUser(theCertHolder.user));
				cme.setUsage(theCertHolder.certUsage);
				cme.setCertificate(theCertHolder.x509Cert);
			}
		}
		return cme;
	}
	
	/**
	 * Retrieves a CertificateMapEntry entry by the thumbprint prt
	 * @param thumbprint thumbprint to search by
	 * @param usage
	 * @return
	 * @throws SQLException
	 * @throws GeneralSecurityException
	 */
	static CertificateMapEntry getMappingByThumbprint(byte[] thumbprint, int usage) throws SQLException, GeneralSecurityException{
		if(!initialized) {
			init();
		}
		CertificateMapEntry cme = null;
		if(thumbprint != null) {
			String thumbStr = new String(thumbprint);
			int idx;
			CertHolder ch, theCertHolder = null;

			for(idx = 0; idx < getCertsCache().size(); ++idx) {
				ch = getCertsCache().get(idx);
				if(ch == null) {
					continue;
				} else if(!thumbStr.equals(ch.thumb)) {
					continue;
				} else if(isUsageMatch(false, usage, ch)) {
					// found winner
					theCertHolder = ch;
					break;
				}
			}
			
			
			if(theCertHolder != null) {
				cme = new CertificateMapEntry();
				cme.setUser(UserManager.getUser(theCertHolder.user));
				cme.setUsage(theCertHolder.certUsage);
				cme.setCertificate(theCertHolder.x509Cert);
			}
		}
		return cme;
	}
	
	/**
	 * Finds if another user is mapped to the cert besides the oldUser 
	 * @param issuerSerialNumber
	 * @param oldUser
	 * @param oldUsage
	 * @return
	 * @throws SQLException
	 */
	static String getOtherUserOfCert(String issuerSerialNumber, String newUser, 
			String oldUser, int oldUsage) throws SQLException {
		if(!initialized) {
			init();
		}
		String theUser = null;
		if(oldUser != null && newUser != null) {
			int idx;
			CertHolder ch, theCertHolder = null;

			for(idx = 0; idx < getCertsCache().size(); ++idx) {
				ch = getCertsCache().get(idx);
				if(ch == null) {
					continue;
				} else if(ch.user == null) {
					continue;
				} else if(!certCompKeyMatches(issuerSerialNumber, ch)) {
					continue;
				} else if(ch.user.equals(oldUser) 
						&& ch.certUsage == oldUsage) {
					continue;
				} else {
					// Found match
					theCertHolder = ch;
					break;
				}
			}
			
			if(theCertHolder != null) {
				theUser = theCertHolder.user;
			}
		}
		
		return theUser;
	}
	
	/**
	 * Finds if another user is mapped to the cert besides the newUser
	 * @param issuerSerialNumber
	 * @param newUser
	 * @return
	 * @throws SQLException
	 */
	static String getOtherUserOfCert(String issuerSerialNumber, String newUser) throws SQLException {
		if(!initialized) {
			init();
		}
		String theUser = null;
		if(newUser != null) {
			int idx;
			CertHolder ch, theCertHolder = null;

			for(idx = 0; idx < getCertsCache().size(); ++idx) {
				ch = getCertsCache().get(idx);
				if(ch == null) {
					continue;
				} else if(ch.user == null) {
					continue;
				} else if(!certCompKeyMatches(issuerSerialNumber, ch)) {
					continue;
				} else if(ch.user.equals(newUser)) {
					continue;
				} else {
					// Found match
					theCertHolder = ch;
					break;
				}
			}
			
			if(theCertHolder != null) {
				theUser = theCertHolder.user;
			}
		}
		return theUser;
	}
	
	static CertificateMapEntry[] getAllMappings() throws SQLException, GeneralSecurityException {
		return getAllMappings(false);
	}
	
	/**
	 * Retrieves all CertificateMapEntries contained in the IS_CERTIFICATE_MAP table
	 * @param isOffline If true, users unknown to the user manager are simulated.  Should be used from 
	 * the Offline Certificat tool when a DB connection pool is not available.
	 * @return An array of CertificateMapEntries contained in the table.
	 * @throws SQLException
	 * @throws GeneralSecurityException
	 */
	static CertificateMapEntry[] getAllMappings(boolean isOffline) throws SQLException, GeneralSecurityException {
		return getAllMappings(null, isOffline);
	}
	
	/**
	 * Retrieves all CertificateMapEntries contained in the IS_CERTIFICATE_MAP table
	 * @param conn an active java.sql.Connection object to create a statement from and retrieve data from.
	 * @param isOffline If true, users unknown to the user manager are simulated.  Should be used from 
	 * the Offline Certificat tool when a DB connection pool is not available.
	 * @return An array of CertificateMapEntries contained in the table.
	 * @throws SQLException
	 * @throws GeneralSecurityException
	 */
	public static CertificateMapEntry[] getAllMappings(Connection conn, boolean isOffline) throws SQLException, GeneralSecurityException {
		// A supplied connection on first call runs the offline init path; after init each call
		// reloads the whole table from the database.
		if(!initialized) {
			// Initialize all certificates if not already initialized.
			init(conn);
		} else {
			// Already initialized, so reload the certificates.
			if(conn == null) {
				// Only create connection if not supplied.
				conn = _connPool.getConnection();
			}
			// Load updates if available
			loadCertificateMap(conn);
		}
		List<CertificateMapEntry> entries = new ArrayList<CertificateMapEntry>();
		CertHolder ch;
		int idx;
		for(idx = 0; idx < getCertsCache().size(); ++idx) {
			ch = getCertsCache().get(idx);
			if(ch != null) {
				User user = UserManager.getUser(ch.user);
				// Offline callers get a User built from the stored name when the user manager does
				// not know it; otherwise the entry carries a null user.
				if(user == null && isOffline) {
					// Used by offline cert tool which may not be able to access database.
					// Need to simulate username without being able to validate against user admin
					user = new User(ch.user);
				}
				
				// Rows whose certificate blob failed to parse are left out of the result.
				if(ch.x509Cert != null) {
					CertificateMapEntry cme = new CertificateMapEntry();
					cme.setCertificate(ch.x509Cert);
					cme.setUser(user);
					cme.setUsage(ch.certUsage);
					entries.add(cme);
				}
			}
		}
		return entries.toArray(new CertificateMapEntry[0]);
	}

	/**
	 * Load all certificates or updates to certificates on initialization
	 * @throws SQLException
	 */
	private static void loadCertificateMap(Connection conn) throws SQLException{
		// Populate CerticateMap data.
		String sql = "SELECT ISSUER_SERIAL_NUM, CERT_USAGE, CERT_USER, CERT_SKI, CERT_THUMBPRINT, CERT_BYTES, CERT_EXPIRATION, CTRL_INSERT_DT from IS_CERTIFICATE_MAP";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		if(conn == null) {
			throw new IllegalArgumentException("'conn' is a required parameter");
		}
		
		try {
			// The cache list is cleared in place but the index maps are replaced, so every reload
			// rebuilds positions from zero and stale positions from a prior load never survive.
			getCertsCache().clear();
			byCertCompKey = new HashMap<String, Integer>();
			bySki = new HashMap<String, Integer>();
			byThumb = new HashMap<String, Integer>();
			byNormalCertKey = new HashMap<String, String>();

			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while(rs.next()) {
				CertHolder ch = new CertHolder();
				int col = 1;
				// The ISSUER_SERIAL_NUM column is read only to advance the column counter; the
				// composite key is recomputed from the parsed certificate instead.
				rs.getString(col++);
				int certUsage = rs.getInt(col++);
				String user = rs.getString(col++);
				byte[] ski = rs.getBytes(col++);
				byte[] thumb = rs.getBytes(col++);
				
				X509Certificate x509Cert = null;
				// A parse failure is stored on the holder rather than thrown, so one bad row does
				// not stop the load; lookups rethrow it later through
				// checkForGeneralSecurityException.
				try (InputStream is = rs.getBinaryStream(col++)) {
					CertificateFactory certFac = CertificateFactory.getInstance("X.509", "IAIK");
					x509Cert = (X509Certificate)certFac.generateCertificate(is);
				} catch(IOException ioe) {
					AuditLogManager.errorLog(ioe);
					ch.thrown = ioe;
				} catch(NoSuchProviderException nspe) {
					AuditLogManager.errorLog(nspe);
					ch.thrown = nspe;
				} catch(CertificateException ce) {
					AuditLogManager.errorLog(ce);
					ch.thrown = ce;
				}
				Timestamp expirationTS = rs.getTimestamp(col++);
				Timestamp updatedTS = rs.getTimestamp(col++);

				ch.x509Cert = x509Cert;
				ch.user = user;
				ch.ski = ski != null ? new String(ski) : null;
				ch.thumb = thumb != null ? new String(thumb) : null;
				if(updatedTS != null) {
					ch.updated = updatedTS.getTime();
				}
				ch.certUsage = certUsage;
				if(expirationTS != null) {
					ch.expiration = expirationTS.getTime();
				}

				// Add to MAPS
				getCertsCache().add(ch);

				// Positions are list indexes stored in the maps; they stay valid only because
				// entries are never removed from the list, only set to null.
				int pos = getCertsCache().indexOf(ch);
				if(pos >= 0) {
					// A row whose certificate failed to parse has a null x509Cert, so it gets no
					// composite-key index and can still be found by SKI or thumbprint.
					String certKey = getCertificateKey(ch.x509Cert);
					if(ski != null) {
						bySki.put(new String(ski), pos);
					}
					if(thumb != null) {
						byThumb.put(new String(thumb), pos);
					}
					if(certKey != null) {
						byCertCompKey.put(certKey, pos);
					}
				}
			}
		} finally {
			if(rs != null) {
				rs.close();
			}
			if(stmt != null) {
				stmt.close();
			}
			
			// Return Connection if obtained from the connection pool
			if(_connPool != null && conn != null) {
				conn.close();
				_connPool.releaseConnection(conn);
			}
		}
	}
	
	/**
	 * Inserts a new Mapping into the certificate map
	 * @param entry
	 * @throws SQLException
	 * @throws GeneralSecurityException
	 */
	static void insertMapping(CertificateMapEntry entry) throws SQLException, GeneralSecurityException {
		if(!initialized)
			init();
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO IS_CERTIFICATE_MAP ");
		sql.append(" (ISSUER_SERIAL_NUM, CERT_USAGE, CERT_USER, CERT_SKI, ");
		sql.append("  CERT_THUMBPRINT, CERT_BYTES, CERT_EXPIRATION, CTRL_INSERT_DT) ");
		sql.append("  VALUES(?,?,?,?,?,?,?,?)");
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		X509Certificate cert = entry.getCertificate();
		CertificateMapper mapper = CertificateMapper.current();
		
		// Expiration and the keys are computed before the database call; a null certificate or
		// user fails here with a NullPointerException.
		Timestamp expiration = new Timestamp(cert.getNotAfter().getTime());
		byte[] thumb = mapper.getThumbprintFromCert(cert);
		byte[] ski = mapper.getSKIBytesFromCert(cert);
		String user = entry.getUser().getName();
		String certCompKey = getCertificateKey(cert);
		
		try {
			conn = _connPool.getConnection();
			if(!conn.getAutoCommit()) {
				conn.setAutoCommit(true);	
			}
			
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, certCompKey);
			stmt.setInt(2, entry.getUsage());
			stmt.setString(3, user);
			stmt.setBytes(4, ski); 
			stmt.setBytes(5, thumb);
			stmt.setBytes(6, cert.getEncoded());
			stmt.setTimestamp(7, expiration);
			stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
			
			// The new holder has no expiration set, so it sorts as expiring at epoch 0 until the
			// next reload.
			CertHolder ch = new CertHolder();
			ch.x509Cert = cert;
			ch.user = user;
			ch.thumb = thumb != null ? new String(thumb) : null;
			ch.ski = ski != null ? new String(ski) : null;
			ch.certUsage = entry.getUsage();
			
			getCertsCache().add(ch);
			
			// indexOf relies on identity equality of CertHolder, giving the position just
			// appended.
			int pos = getCertsCache().indexOf(ch);
			if(pos >= 0) {
				String certKey = getCertificateKey(ch.x509Cert);
				if(thumb != null) {
					byThumb.put(ch.thumb, pos);
				}
				
				if(ski != null) {
					bySki.put(ch.ski, pos);
				}
				
				if(certKey != null) {
					byCertCompKey.put(certKey, pos);
				}
			}

		} catch(SQLException sqle) {
			AuditLogManager.errorLog(sqle);
			throw sqle;
		} catch(GeneralSecurityException gse) {
			AuditLogManager.errorLog(gse);
			throw gse;
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
				
				if(conn != null) {
					_connPool.releaseConnection(conn);
				}
			} catch(SQLException e) {} 
		}
	}
	
	/**
	 * Updates an existing Mapping into the certificate map
	 * @param issuerSerialNumber
	 * @param entry
	 * @param oldUsage
	 * @throws SQLException
	 * @throws GeneralSecurityException
	 */
	static void updateMapping(String issuerSerialNumber, CertificateMapEntry entry, int oldUsage) throws SQLException, GeneralSecurityException {
		if(entry == null)
			return;
		
		if(!initialized)
			init();
		
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE IS_CERTIFICATE_MAP ");
		sql.append("  SET CERT_USER=?, CERT_USAGE=?, CERT_SKI=?, CERT_THUMBPRINT=?, ");
		sql.append("  CERT_BYTES=?, CERT_EXPIRATION=?, CTRL_UPDATE_DT=? ");
		// The row is found by composite key and old usage, so the usage itself can be changed by
		// this update.
		sql.append("  WHERE ISSUER_SERIAL_NUM=? AND CERT_USAGE=?");
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		X509Certificate cert = entry.getCertificate();
		CertificateMapper mapper = CertificateMapper.current();
		
		Timestamp expiration = new Timestamp(cert.getNotAfter().getTime());
		try {
			long update = System.currentTimeMillis();
			String user = entry.getUser().getName();
			byte[] ski = mapper.getSKIBytesFromCert(cert);
			byte[] thumb = mapper.getThumbprintFromCert(cert);
			String certMapComp = getCertificateKey(cert);
			
			conn = _connPool.getConnection();
			if(!conn.getAutoCommit()) {
				conn.setAutoCommit(true);	
			}
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, user);
			stmt.setInt(2, entry.getUsage());
			stmt.setBytes(3, ski);
			stmt.setBytes(4, thumb);
			stmt.setBytes(5, cert.getEncoded());
			stmt.setTimestamp(6, expiration);
			stmt.setTimestamp(7, new Timestamp(update));
			
			stmt.setString(8, certMapComp);
			stmt.setInt(9, oldUsage);
			stmt.executeUpdate();
			
			// Update cache
			int thePos = -1;
			// The cache entry is matched by composite key and old usage, so with several
			// usages for one certificate only the updated mapping is replaced.
			for(int idx = 0; idx < getCertsCache().size(); ++idx) {
				CertHolder ch = getCertsCache().get(idx);
				if(certCompKeyMatches(certMapComp, ch) && ch.certUsage == oldUsage) {
					thePos = idx;
					break;
				}
			}
			
			CertHolder new_ch = new CertHolder();
			// Index maps are not updated here; positions stay the same, but SKI or thumbprint keys
			// that changed still point at the old keys until reload.
			new_ch.ski = ski != null ? new String(ski) : null;
			new_ch.thumb = new String(thumb);
			new_ch.user = user;
			new_ch.expiration = expiration.getTime();
			new_ch.x509Cert = cert;
			new_ch.certUsage = entry.getUsage();
			
			if(thePos >= 0) {
				getCertsCache().set(thePos, new_ch);
			}
			
			return;

		} catch(SQLException sqle) {
			AuditLogManager.errorLog(sqle);
			throw sqle;
		} catch(GeneralSecurityException gse) {
			AuditLogManager.errorLog(gse);
			throw gse;
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
				
				if(conn != null) {
					_connPool.releaseConnection(conn);
				}
			} catch(SQLException e) {}
		}
	}
	
	/**
	 * Deletes the CertificateMapEntry whose composite key and usage parameters 
	 * match the values at the corresponding positions.
	 * @param certCompKey
	 * @param usage
	 * @throws SQLException
	 */
	static void deleteMapping(String certCompKey, int usage) throws SQLException {
		if(StringUtils.isEmpty(certCompKey)) {
			return;
		}
		String sql = "DELETE FROM IS_CERTIFICATE_MAP WHERE ISSUER_SERIAL_NUM=? AND CERT_USAGE=?";
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			if(!initialized)
				init();
			
			conn = _connPool.getConnection();
			if(!conn.getAutoCommit()) {
				conn.setAutoCommit(true);	
			}
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, certCompKey);
			stmt.setInt(2, usage);
			stmt.executeUpdate();
			
			// Delete from cache
			for(int idx = 0; idx < getCertsCache().size(); ++idx) {
				CertHolder ch = getCertsCache().get(idx);

				if(ch != null) {
					String certKey = getCertificateKey(ch.x509Cert);
					// Removal uses the two-argument Map.remove so an index key is dropped only if
					// it still points to this position.
					if(certCompKey.equals(getCertificateKey(ch.x509Cert)) && usage == ch.certUsage) {
						// Never use CacheList.remove(int) since that re-sequences the cache
						// which would invalidate our Maps which have objIds as their values
						getCertsCache().set(idx, null);
						byCertCompKey.remove(certKey, idx);
						byThumb.remove(ch.thumb, idx);
						bySki.remove(ch.ski, idx);
						byNormalCertKey.remove(certKey);
					}
				}
			}
		} catch(Exception e) {
			AuditLogManager.errorLog(e);
			throw e;
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
				
				if(conn != null) {
					_connPool.releaseConnection(conn);
				}
			} catch(SQLException sqlE) {}
		}
	}
	
	
	/**
	 * Returns the certificate cache, creating it on first use.
	 * @return
	 */
	private static List<CertHolder> getCertsCache() {
		if(certsCache == null) {
			certsCache = new ArrayList<CertHolder>();
		}
		return certsCache;
	}

	
	// A stored usage of Integer.MAX_VALUE matches every requested usage.
	private static boolean isUsageMatch(boolean exactMatch, int certUsage, CertHolder ch) {
		boolean usageMatch = false;
		
		if(ch != null) {
			if(exactMatch) {
				usageMatch = certUsage == ch.certUsage;
			} else if(certUsage == 10
					&& (ch.certUsage == 10
					|| ch.certUsage == 30
					|| ch.certUsage == Integer.MAX_VALUE)
					) {
				usageMatch = true;
			} else if(certUsage == 20
					&& (ch.certUsage == 20
					|| ch.certUsage == 30
					|| ch.certUsage == Integer.MAX_VALUE)
					) {
				usageMatch = true;
			} else if(certUsage == 30
					&& (ch.certUsage == 30
					|| ch.certUsage == Integer.MAX_VALUE)
					) {
				usageMatch = true;
			} else if(certUsage == 40
					&& (ch.certUsage == 40
					|| ch.certUsage == Integer.MAX_VALUE)
					) {
				usageMatch = true;
			} else if(certUsage == Integer.MAX_VALUE
					&& ch.certUsage == Integer.MAX_VALUE
					) {
				usageMatch = true;
			}
		}
		
		
		return usageMatch;
	}
	
	/**
	 * Generates the unique certificate composite key from a well known internal certificate formatting algorithm.
	 * @param cert The X509Certifict from which to create a key.
	 * @return String The unique composite key.
	 */
	static String getCertificateKey(X509Certificate cert) {
		if(cert == null) {
			return null;
		}
		
		return getCertificateKey(cert.getIssuerX500Principal().toString(), cert.getSerialNumber().toString());
	}
	
	
	/**
	 * Generates a uniquie certificate composite key from the issuer and serial number string components.
	 * @param issuer String that represents the certificates Issuer.
	 * @param serialNumber String rep of the certificates serial number
	 * @return String The unique composite key.
	 */
	static String getCertificateKey(String issuer, String serialNumber) {
		if(issuer == null || serialNumber == null) {
			return null;
		}
		
		// The raw issuer/serial pair keys a memo of the normalized encoded key, avoiding repeated
		// normalization; it needs byNormalCertKey to exist, so a load must have run first.
		String key = String.format("%s/%s", issuer, serialNumber);
		String certKey = byNormalCertKey.get(key);
		if (certKey == null) {
			// The key is the normalized issuer, an underscore, then the serial, all URL-encoded.
			StringBuffer isn = new StringBuffer(CertificateMapper.WmCertParser.normalize(issuer));
			isn.append('_');
			isn.append(serialNumber);
			certKey = EncodeURL.encode(isn.toString());
			byNormalCertKey.put(key, certKey);
		}
		
		return certKey;
	}
	
	/**
	 * Test the X509Certificate instance associated with the supplied CertificateCache entry.
	 * @param certCompositeKey
	 * @param ch
	 * @return boolean
	 */
	private static boolean certCompKeyMatches(String certCompositeKey, CertHolder ch) {
		boolean matches = false;
		if(ch != null) {
			if(ch.x509Cert != null && certCompositeKey != null) {
				matches = certCompositeKey.equals(getCertificateKey(ch.x509Cert));
			}
		}
		return matches;
	}
	
	/**
	 * Check the certificate cache for a stored GeneralSecurityException, and throw it.
	 * This is done so that this exception can be stored and thrown at lookup time, rather than update time.
	 * Stored GeneralSecurityException are created during the retrieval of a certificates blob.
	 * @param ch The certificate entry to test for a stored exception.
	 * @throws GeneralSecurityException If one was found and stored during cache setup.
	 */
	private static void checkForGeneralSecurityException(CertHolder ch) throws GeneralSecurityException {
		if(ch != null) {
			// If a GSE was thrown during cert creation, then throw it.
			if(ch.thrown != null) {
				if(ch.thrown instanceof GeneralSecurityException) {
					throw (GeneralSecurityException)ch.thrown;
				} else {
					// Non-security failures such as IOException are wrapped so callers only need
					// to handle GeneralSecurityException.
					throw new GeneralSecurityException(ch.thrown);
				}
			}
		}
	}
}
