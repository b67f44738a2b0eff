package com.zallador.is.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.proc.JWSVerifierFactory;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.wm.app.b2b.server.jwt.JWTConfigManager;
import com.wm.app.b2b.server.jwt.JWTGlobalConfig;
import com.wm.app.b2b.server.jwt.JWTIssuerCertificateMapping;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class is a point of entry into JWT processing. Methods in this class
 * help in parsing a JWT token, verifying the signature and claims of a JWT
 * token
 * 
 * 
 */
public class JWTTokenValidator {

	public static final int THOUSAND = 1000;

	/**
	 * This method takes a JWT as input and processes it until an userID
	 * extracted from the "subject"
	 * 
	 * @param strJWT
	 * @return user id in String format, or null if the JWT is not valid
	 */
	public static String processJWT(String strJWT) {
		// Null is the single failure result for an unparsable token, a failed signature or claim
		// check, or a missing subject.
		String userID = null;
		boolean blnVerify = false;
		SignedJWT signedJWT = parseToken(strJWT);
		if (null != signedJWT) {
			blnVerify = verifyJWT(signedJWT);
			if (blnVerify) {
				userID = extractUserIDFromJWT(signedJWT);
			}
		}
		return userID;
	}

	/**
	 * This method returns SignedJWT from a string. If the string is not a valid
	 * JWT returns null
	 * 
	 * @param strJWT
	 *            as String
	 * @return SignedJWT
	 */
	public static SignedJWT parseToken(String strJWT) {
		SignedJWT signedJWT = null;
		// Null and empty input skip parsing and yield null, the same as a parse failure.
		if (!Strings.isEmpty(strJWT)) {
			try {
				signedJWT = SignedJWT.parse(strJWT);
			} catch (ParseException pe) {
				JournalLogger.logDebug(9999, 163, pe.getLocalizedMessage());
			}
		}

		return signedJWT;
	}

	/**
	 * This method attempts to verify the signature of a JWT to check whether it
	 * was signed by an Issuer who is trusted. This method is used internally to
	 * verify JWT when it comes when an incoming request. If the signature is
	 * verified, the JWT is trusted.
	 * 
	 * 
	 * WARNING: Apply method from "verifyJWT(
	 * String strJWT,PublicKey publicKey,JWTGlobalConfig jwtGlobalConfig) in all
	 * other scenarios
	 * 
	 * @param strJWT
	 *            as String
	 * @return boolean true for a successful verification and false otherwise
	 */
	public static boolean verifyJWT(String strJWT) {
		boolean verifyJWT = false;
		SignedJWT signedJWT = parseToken(strJWT);
		if (null != signedJWT) {
			verifyJWT = verifyJWT(signedJWT);
		}
		return verifyJWT;
	}

	/**
	 * This method can be used to verify the signature of the JWT as well as
	 * claims (audience, not before time and expiration time) against the
	 * publicKey and JWTGlobalConfig provided.
	 * 
	 * WARNING: Please use this method after deciding how you will fetch the
	 * corresponding publicKey for a JWT and the appropriate JWTGlobalConfig
	 * 
	 * @param strJWT
	 *            - JWT in string format to be verified
	 * @param publicKey
	 *            - publicKey to purportedly verify the signature of the JWT
	 * @param jwtGlobalConfig
	 *            - audience and maximum skew used for the claim checks
	 * @return true if signature and claims are valid, false otherwise
	 */

	public static boolean verifyJWT(String strJWT, PublicKey publicKey, JWTGlobalConfig jwtGlobalConfig) {
		boolean verifyJWT = false;
		SignedJWT signedJWT = parseToken(strJWT);
		if (null != signedJWT) {
			// An unparsed token leaves verifyJWT false, so the claim check below never runs with a
			// null signedJWT.
			verifyJWT = verifyJWTSignature(signedJWT, publicKey);
		}

		Integer skew = null;
		String issuer = null != signedJWT ? extractIssuerFromSignedJWT(signedJWT) : null;

		if (!Strings.isEmpty(issuer)) {
			// An issuer-specific skew, when one is configured, replaces the maxGlobalSkew of the
			// given config in verifyClaims.
			skew = JWTConfigManager.getInstance().getSkewForIssuer(issuer);
		}

		if (verifyJWT) {
			verifyJWT = verifyClaims(signedJWT, jwtGlobalConfig, skew);
		}

		return verifyJWT;

	}

	/**
	 * This method loops through possible certificates that could be used to
	 * verify the JWT and tries verifying the signature of JWT
	 * 
	 * @param signedJWT
	 * @return true if signature and claims are valid, false otherwise
	 */

	private static boolean verifyJWT(SignedJWT signedJWT) {

		boolean verifyJWT = false;
		String issuer = extractIssuerFromSignedJWT(signedJWT);

		if (!Strings.isEmpty(issuer)) {
			List<JWTIssuerCertificateMapping> certStores = JWTConfigManager.getInstance().getMappingsForIssuer(issuer);
			// Every mapped certificate is tried in turn, and the first one whose key verifies the
			// signature ends the loop.
			for (JWTIssuerCertificateMapping certificateMapping : certStores) {
				String truststoreAlias = certificateMapping.getTruststoreAlias();
				String keyAlias = certificateMapping.getCertificateAlias();

				JournalLogger.logDebugPlus(3, 163, new Object[]{truststoreAlias, keyAlias});

				PublicKey publicKey = null;

				try {
					Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(truststoreAlias, keyAlias);
					publicKey = cert.getPublicKey();
					verifyJWT = verifyJWTSignature(signedJWT, publicKey);

					// The validity check runs only when debug logging is on, and it only logs, so
					// an expired certificate that verifies is still accepted.
					if (!verifyJWT && cert instanceof X509Certificate && JournalLogger.isLogEnabledDebugPlus(1, 0, 163)) {
						X509Certificate x509Cert = (X509Certificate) cert;
						logIfExpired(x509Cert, truststoreAlias, keyAlias);
					}
				} catch (ServerException se) {

					// A certificate that cannot be loaded is logged and skipped, and the next
					// mapping is tried.
					JournalLogger.logDebug(9999, 163, se.getLocalizedMessage());

				}
				if (verifyJWT) {
					break;
				}
			}

			if (!verifyJWT) {
				JournalLogger.logDebugPlus(13, 163, issuer);
			}
		} else {
			JournalLogger.logDebug(10, 163);
		}

		// This runs even when the issuer is empty and the signature failed; claims are checked
		// only after a successful signature check.
		Integer skew = JWTConfigManager.getInstance().getSkewForIssuer(issuer);
		// A fresh config is built from the current manager values on every call, so configuration
		// changes apply to the next token.
		JWTGlobalConfig jwtGlobalConfig = new JWTGlobalConfig();
		jwtGlobalConfig.setAudience(JWTConfigManager.getInstance().getAudienceValue());
		jwtGlobalConfig.setMaxGlobalSkew(JWTConfigManager.getInstance().getMaxGlobalSkew());

		if (verifyJWT) {
			verifyJWT = verifyClaims(signedJWT, jwtGlobalConfig, skew);
		}

		return verifyJWT;
	}

	/**
	 * Method extracts the issuer claim from the JWT object
	 * 
	 * @param signedJWT
	 * @return issuerName as String
	 */
	public static String extractIssuerFromSignedJWT(SignedJWT signedJWT) {
		// The empty default covers a claims parse failure, which callers treat like a missing
		// issuer.
		String issuer = "";
		try {
			JWTClaimsSet claimSet = signedJWT.getJWTClaimsSet();
			issuer = claimSet.getIssuer();
		} catch (ParseException pe) {
			JournalLogger.logDebug(9999, 163, pe.getLocalizedMessage());
		}

		return issuer;
	}

	public static void logIfExpired(X509Certificate cert, String truststoreAlias, String keyAlias) {
		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			JournalLogger.logDebugPlus(11, 163, new Object[]{truststoreAlias, keyAlias});
		} catch (CertificateNotYetValidException e) {
			JournalLogger.logDebugPlus(12, 163, new Object[]{truststoreAlias, keyAlias});
		}

	}

	/**
	 * This method can be used to verify the signature of a JWT
	 * 
	 * @param signedJWT
	 *            - JWT that needs to be verified
	 * @param publicKey
	 *            - public key against which the JWT should be verified
	 * @return true if the signature is valid, false otherwise
	 */

	public static boolean verifyJWTSignature(SignedJWT signedJWT, PublicKey publicKey) {

		boolean verifyJWTSignature = false;

		JWSVerifierFactory factory = new DefaultJWSVerifierFactory();

		try {
			JWSHeader header = signedJWT.getHeader();
			JWSVerifier createJWSVerifier = factory.createJWSVerifier(header, publicKey);
			verifyJWTSignature = signedJWT.verify(createJWSVerifier);

		} catch (JOSEException je) {

			JournalLogger.logDebug(9999, 163, je.getLocalizedMessage());
		}

		return verifyJWTSignature;
	}

	/**
	 * This method is to verify certain claims of JWT: audience, not before
	 * time and expiration time.
	 * 
	 * @param signedJWT
	 * @param jwtGlobalConfig
	 * @param skew
	 *            - issuer specific skew in seconds, overrides the global one
	 * @return true if all checked claims are valid, false otherwise
	 */
	
	private static boolean verifyClaims(SignedJWT signedJWT, JWTGlobalConfig jwtGlobalConfig, Integer skew) {
		boolean verifyJWTClaims = false;

		JWTClaimsSet claimsSet = extractJWTClaimsSet(signedJWT);
		if (null != claimsSet) {
			String audience = jwtGlobalConfig.getAudience();
			verifyJWTClaims = verifyAudienceClaim(claimsSet.getAudience(), audience);
			if (verifyJWTClaims) {
				JournalLogger.logDebugPlus(4, 163, " Audience ");

				Integer maxGlobalSkew = jwtGlobalConfig.getMaxGlobalSkew();
				// Precedence is issuer skew, then global skew, then 0 when neither is set, so a
				// missing skew means no tolerance.
				Integer skewToApply = maxGlobalSkew;

				if (skew != null) {
					skewToApply = skew;
					JournalLogger.logDebugPlus(16, 163, new Object[]{skew, maxGlobalSkew});
				}

				if (skewToApply == null) {
					skewToApply = 0;
				}
				// One reference time is shared by both time checks so they judge the token at the
				// same instant.
				Date referenceTime = Calendar.getInstance().getTime();

				verifyJWTClaims = verifyNotBeforeTimeClaim(claimsSet.getNotBeforeTime(), referenceTime, skewToApply);
				if (verifyJWTClaims) {
					JournalLogger.logDebugPlus(4, 163, " Not Before Time");

					verifyJWTClaims = verifyExpTimeClaim(claimsSet.getExpirationTime(), referenceTime, skewToApply);
					if (verifyJWTClaims) {
						JournalLogger.logDebugPlus(4, 163, " Expiration Time");
					}
				}
			}
		}

		return verifyJWTClaims;
	}

	public static boolean verifyNotBeforeTimeClaim(Date notBefore, Date referenceTime, int skew) {
		boolean verify = true;
		// A missing nbf claim passes.
		if (null != notBefore) {
			long timeOfNotBefore = notBefore.getTime();
			long referenceTimeInMillis = referenceTime.getTime();
			// Skew is in seconds and the comparison is in milliseconds, e.g. 30 s gives 30000 ms;
			// the int product overflows for skews above about 2147483 s.
			int maxTimeSkew = skew * THOUSAND;

			if (notBefore.after(referenceTime)) {
				JournalLogger.logInfo(14, 163, maxTimeSkew);

				long differenceTime = timeOfNotBefore - referenceTimeInMillis;
				// A token that becomes valid exactly at reference time plus skew still passes,
				// because the test is strictly greater.
				if (differenceTime > maxTimeSkew) {
					verify = false;
					JournalLogger.logDebug(8, 163);
				}
			}

		}
		return verify;
	}

	public static boolean verifyExpTimeClaim(Date expTime, Date referenceTime, int skew) {
		boolean verify = true;
		// A missing exp claim passes, so a token without an expiry never expires here.
		if (null != expTime) {
			long timeOfExp = expTime.getTime();
			long referenceTimeInMillis = referenceTime.getTime();
			int maxTimeSkew = skew * THOUSAND;

			if (expTime.before(referenceTime)) {
				JournalLogger.logInfo(15, 163, maxTimeSkew);

				// Example: with exp at 10:00:00, a reference time of 10:00:20 and a skew of 30,
				// the difference is 20000 ms against 30000, so the token passes.
				long differenceTime = referenceTimeInMillis - timeOfExp;
				if (differenceTime > maxTimeSkew) {
					verify = false;
					JournalLogger.logDebug(9, 163);
				}
			}

		}
		return verify;
	}

	/**
	 * This method takes a signed JWT and returns claimsSet from JWT, or null
	 * if the claims cannot be parsed
	 * 
	 * @param signedJWT
	 * @return claims of the JWT
	 */
	public static JWTClaimsSet extractJWTClaimsSet(SignedJWT signedJWT) {
		JWTClaimsSet claimsSet = null;

		try {
			claimsSet = signedJWT.getJWTClaimsSet();
		} catch (ParseException pe) {
			JournalLogger.logDebug(9999, 163, pe.getLocalizedMessage());
		}

		return claimsSet;
	}

	/**
	 * This internal method takes JWT as input parameter and attempts to extract
	 * subjectID from the subject field claim.
	 * 
	 * @param signedJWT
	 * @return subject ID
	 */
	private static String extractUserIDFromJWT(SignedJWT signedJWT) {

		String userID = null;

		try {
			JWTClaimsSet claimSet = signedJWT.getJWTClaimsSet();
			userID = claimSet.getSubject();
			// An empty or missing subject is only logged and is still returned, so callers may
			// receive null or "".
			if (Strings.isEmpty(userID)) {
				JournalLogger.logDebug(6, 163);
			}
		} catch (ParseException pe) {
			JournalLogger.logDebug(9999, 163, pe.getLocalizedMessage());
		}

		return userID;
	}

	/**
	 * Method to verify audience claim
	 * 
	 * @param audClaim
	 * @param audienceValue
	 * @return true if no audience is configured or a valid URI audience
	 *         matches it, false otherwise
	 */
	private static boolean verifyAudienceClaim(List<String> audClaim, String audienceValue) {
		boolean verifyAudience = false;

		// With no configured audience, any aud claim, including none, is accepted.
		if (Strings.isEmpty(audienceValue)) {
			verifyAudience = true;
		} else {

			// A token with no aud claim may give a null list here when an audience is configured.
			for (String aud : audClaim) {

				try {
					// Entries that do not parse as URIs are skipped and can never match, even if
					// they equal the configured value.
					new URI(aud);
				} catch (URISyntaxException urise) {
					continue;
				}

				// The match ignores case, and any one matching entry is enough.
				if (audienceValue.equalsIgnoreCase(aud)) {
					verifyAudience = true;
				}

			}
			if (!verifyAudience) {
				JournalLogger.logDebug(7, 163);
			}

		}
		return verifyAudience;
	}

}
