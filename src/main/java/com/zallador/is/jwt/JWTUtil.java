package com.zallador.is.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.proc.JWSVerifierFactory;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTClaimsSet.Builder;
import com.nimbusds.jwt.SignedJWT;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jwt.JWTConfigManager;
import com.wm.app.b2b.server.jwt.JWTIssuerCertificateMapping;
import com.wm.app.b2b.server.jwt.resources.JWTExceptionBundle;
import com.wm.data.IData;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Strings;

import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * JWTUtil to generate a JWT signed and verify JWT signed
 *
 */
public final class JWTUtil {
	
	private JWTUtil() {
		
	}

	/**
	 * Generate a JWS signed JWT token with the claims provided as input parameters
	 * 
	 * 
	 * @param algo           - The signing algorithm for the token
	 * @param keyStoreAlias  - The alias of the IS Keystore holding the Private Key
	 * @param keyAlias       - The alias used when the Private Key was added to the
	 *                       IS Keystore
	 * @param allowWeakKey   - Boolean indicating that weak key is allowed
	 * @param audience       - The audience claim identifies the recipients that the
	 *                       JWT is intended for
	 * @param subject        - The subject (principal) that is the subject of the JWT
	 * @param issuer         - The issuer that issued the JWT
	 * @param expiration     - The expiration time on or after which the JWT MUST
	 *                       NOT be accepted for processing
	 * @param issueAt        - Whether the current time is set as the issued-at claim
	 * @param notBefore      - The time before which the JWT MUST NOT be accepted for
	 *                       processing
	 * @param jti            - The jti (JWT ID) claim provides a unique identifier
	 *                       for the JWT
	 *                       
	 * @param customClaims   - Custom claims specified by the user
	 * 
	 *                       Note every claim is optional
	 * 
	 * @return String - generated JWT token
	 * @throws IOException 
	 * 
	 */
	public static String generateSignedJWT(String algo, String keyStoreAlias, String keyAlias, boolean allowWeakKey, String[] audience,
			String subject, String issuer, Date expiration, boolean issueAt, Date notBefore, String jti, IData[] customClaims)
			throws ServiceException, IOException {

		String jwt = "";
		List<String> audienceList = null;
		if (audience != null) {
			// The list is backed by the caller's array, so later changes to that array would show
			// through until build.
			audienceList = Arrays.asList(audience);
		}
		// Captured once so the issued-at claim reflects the moment of the call, before key lookup
		// and signing.
		Date currentTime = Date.from(Instant.now());

		JournalLogger.logDebug(17, 163, new Object[] { keyStoreAlias, keyAlias });

		KeyStore.PrivateKeyEntry pk = null;
		try {
			pk = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStoreAlias, keyAlias);
		} catch (ServerException e) {
			JournalLogger.logDebug(107, 163, new Object[] {keyStoreAlias, keyAlias});
			throw new ServiceException(e.getLocalizedMessage());
		}
		// A missing private key entry returns an empty string rather than raising an error.
		if (pk != null) {
			try {
				JWSSigner signer = getSigner(pk.getPrivateKey(), allowWeakKey);
				Builder claimsSetBuilder = new JWTClaimsSet.Builder();
				if (subject != null) {
					claimsSetBuilder.subject(subject);
				}
				if (issuer != null) {
					claimsSetBuilder.issuer(issuer);
					
				}
				if (audienceList != null) {
					claimsSetBuilder.audience(audienceList);
				}
				if (expiration != null) {
					claimsSetBuilder.expirationTime(expiration);
				}
				if (notBefore != null) {
					claimsSetBuilder.notBeforeTime(notBefore);
				}
				if (issueAt) {
					claimsSetBuilder.issueTime(currentTime);
				}
				if(jti != null) {
				claimsSetBuilder.jwtID(jti);
				}
				
				if(customClaims != null && customClaims.length >0) {
					claimsSetBuilder = buildClaimSetWithCustomClaims(claimsSetBuilder, customClaims);
				}
				
				
				JWTClaimsSet claimsSet = claimsSetBuilder.build();

				// The header carries only the algorithm parsed from the caller's string; it must
				// match the RSA signer below or signing fails with a JOSE exception.
				SignedJWT signedJWT = new SignedJWT(new JWSHeader(JWSAlgorithm.parse(algo)), claimsSet);

				signedJWT.sign(signer);

				jwt = signedJWT.serialize();
			} catch (JOSEException joseException) {
				JournalLogger.logDebug(9999, 163, joseException.getLocalizedMessage());
				throw new ServiceException(joseException); 
			}
		}
		return jwt;
	}

	
	/**
	 * Verify if JWT signature is valid
	 * 
	 * @param signedJWT
	 * @param trustStoreAlias
	 * @param certificateAlias
	 * @return
	 * @throws ServiceException
	 * @throws ParseException
	 */
	private static boolean isJWTSignatureValid(SignedJWT signedJWT, String trustStoreAlias, String certificateAlias)
			throws ServiceException, ParseException {
		boolean isJWTSignatureValid = false;

		// Both aliases must be given to use an explicit certificate; if either is null the issuer
		// mapping is used and the other alias is ignored.
		if ((null != trustStoreAlias) && (null != certificateAlias)) {
			// use the user provided certificate details - truststoreAlias and
			// certificateAlias, to verify the JWT signature
			isJWTSignatureValid = verifyUsingUserProvidedTruststoreAndCertAlias(signedJWT, trustStoreAlias,
					certificateAlias);
		} else {
			isJWTSignatureValid = verifyUsingIssuerToCertificateMapping(signedJWT);
		}

		return isJWTSignatureValid;
	}

	
	/**
	 * Verify signed JWT using the user provided certificate details
	 * 
	 * @param signedJWT
	 * @param trustStoreAlias
	 * @param certificateAlias
	 * @return
	 * @throws ServiceException
	 */
	private static boolean verifyUsingUserProvidedTruststoreAndCertAlias(SignedJWT signedJWT, String trustStoreAlias,
			String certificateAlias) throws ServiceException {
		PublicKey publicKey = null;
		boolean isJWTSignatureValid = false;
		if ((null != trustStoreAlias) && (null != certificateAlias)) {
			try {
				// Unlike the mapping path, this certificate is neither null checked nor checked
				// for expiry before use.
				java.security.cert.Certificate cert = ISKeyStoreManager.getInstance()
						.getCertifcate(trustStoreAlias, certificateAlias);
				publicKey = cert.getPublicKey();
				isJWTSignatureValid = verifyJWTSignature(signedJWT, publicKey);
			} catch (ServerException serverException) {
				JournalLogger.logDebug(9999, 163, serverException.getLocalizedMessage());
				throw new ServiceException(serverException);
			}
		}
		return isJWTSignatureValid;
	}

	
	/**
	 * Verify signed JWT
	 * 
	 * @param signedJWT
	 * @param publicKey
	 * @return
	 * @throws ServiceException
	 */
	private static boolean verifyJWTSignature(SignedJWT signedJWT, PublicKey publicKey) throws ServiceException {
		boolean isValid = false;
		JWSVerifierFactory verifierFactory = new DefaultJWSVerifierFactory();
		try {
			// A null token or key yields false rather than an error.
			if ((null != signedJWT) && (null != publicKey)) {
				JWSHeader header = signedJWT.getHeader();
				JWSVerifier verifier = verifierFactory.createJWSVerifier(header, publicKey);

				isValid = signedJWT.verify(verifier);
			}
		} catch (JOSEException joseException) {
			JournalLogger.logDebug(9999, 163, joseException.getLocalizedMessage());
			throw new ServiceException(joseException);
		}
		return isValid;
	}

	/**
	 * Verify signed JWT using issuer to certificate mapping which are maintained in
	 * Integration Server and uses the issuer claim from JWT
	 * 
	 * @param signedJWT
	 * @return
	 * @throws ServiceException
	 */
	private static boolean verifyUsingIssuerToCertificateMapping(SignedJWT signedJWT)
			throws ServiceException {
		boolean isValid = false;
		String issuer;

		issuer = extractIssuerFromSignedJWT(signedJWT);

		// Both a null and an empty issuer end here with the no-mapping error, so a token without
		// an issuer cannot be verified by mapping.
		if (!Strings.isEmpty(issuer)) {
			List<JWTIssuerCertificateMapping> issuerMappings;

			issuerMappings = JWTConfigManager.getInstance().getMappingsForIssuer(issuer);

			// Mappings are tried in order and the first certificate whose key verifies wins;
			// non-X509 or missing certificates are skipped, but a certificate with no public key
			// aborts the whole loop.
			for (JWTIssuerCertificateMapping mapping : issuerMappings) {
				String trustStoreAlias = mapping.getTruststoreAlias();
				String certificateAlias = mapping.getCertificateAlias();

				JournalLogger.logDebugPlus(3, 163,
						new Object[] { trustStoreAlias, certificateAlias });
				PublicKey publicKey = null;
				try {
					java.security.cert.Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(trustStoreAlias,
							certificateAlias);
					if (cert != null && cert instanceof X509Certificate) {
						publicKey = cert.getPublicKey();
						// verify public key to mapped truststore and certificate alias
						if (publicKey != null) {
							isValid = verifyJWTSignature(signedJWT, publicKey);
							if (isValid) {
								// Expiry is checked only for the certificate that verified the
								// signature, after verification, so an expired certificate that
								// does not match never raises an error.
								checkCertificateExpiry((X509Certificate) cert, trustStoreAlias, certificateAlias);
								break;
							}

						} else {
							throw new ServiceException(JWTExceptionBundle.class,
									JWTExceptionBundle.JWT_NO_PUBLIC_KEY, "",
									new Object[] { trustStoreAlias, certificateAlias });
						}
					}
				} catch (ServerException serverException) {
					JournalLogger.logDebug(9999, 163, serverException.getLocalizedMessage());
					throw new ServiceException(serverException);
				}
			}
			// Verification by mapping never returns false: failure to match any mapping is raised
			// as an exception instead.
			if (!isValid) {
				JournalLogger.logDebugPlus(13, 163, issuer);
				throw new ServiceException(JWTExceptionBundle.class,
						JWTExceptionBundle.JWT_VERIFICATION_FAILED_USING_ISSUER_CERT_MAPPING, "",
						new Object[] { issuer });
			}
		} else {
			JournalLogger.logDebug(10, 163);
			throw new ServiceException(JWTExceptionBundle.class,
					JWTExceptionBundle.JWT_NO_ISSUER_CERT_MAPPING);
		}

		return isValid;
	}

	/**
	 * Check if Not Before claim is within the specified skew time
	 * 
	 * @param nbfTime Specified Not Before time
	 * @param skew    specified skew, considered
	 * @return boolean
	 */
	private static boolean isNBFClaimValid(Date nbfTime, Integer skew) {
		Date currentTime = Date.from(Instant.now());

		boolean isNBFValid = JWTTokenValidator.verifyNotBeforeTimeClaim(nbfTime, currentTime, skew);
		if(isNBFValid) {
		JournalLogger.logDebugPlus(4, 163," Not Before Time");
		}
		return isNBFValid;
	}

	/**
	 * Check if Expiration claim is within the specified skew time
	 * 
	 * @param expTime Specified expiration time
	 * @param skew    specified skew to be considered
	 * @return boolean
	 */
	private static boolean isExpClaimValid(Date expTime, Integer skew) {
		Date currentTime = Date.from(Instant.now());
		boolean isExpValid = JWTTokenValidator.verifyExpTimeClaim(expTime, currentTime, skew);
		if(isExpValid) {
			JournalLogger.logDebugPlus(4, 163," Expiration Time");
		}
		return isExpValid;
	}

	
	/**
	 * Determine the skew to apply: the skew configured for the issuer claim
	 * contained in the JWT token if there is one, otherwise the server level
	 * maximum skew, otherwise 0.
	 * 
	 * @param signedJWT
	 * @return skewToApply
	 */
	public static Integer getSkewToApply(SignedJWT signedJWT) {

		Integer maxGlobalSkew = null;
		Integer issuerSkew = null;
		
		// Starts at 0 so a missing global and issuer skew means no tolerance; an issuer skew
		// overrides the global one even when smaller, e.g. global 300 and issuer 60 gives 60.
		Integer skewToApply = 0;
		if(JWTConfigManager.getInstance() != null) {
			maxGlobalSkew = JWTConfigManager.getInstance().getMaxGlobalSkew();
		if(maxGlobalSkew != null) {
			skewToApply = maxGlobalSkew;
		}
		}
		
		if (signedJWT != null) {
			String issuer = extractIssuerFromSignedJWT(signedJWT);

			if (issuer != null && JWTConfigManager.getInstance() != null) {
				issuerSkew = JWTConfigManager.getInstance().getSkewForIssuer(issuer);
			}

			if (issuerSkew != null) {
				skewToApply = issuerSkew;
				JournalLogger.logDebugPlus(16, 163,
						new Object[] { issuerSkew, maxGlobalSkew });
			}
		}
		return skewToApply;
	}

	private static final String VALUE_NUMBER = "Number";
	private static final String VALUE_BOOLEAN = "Boolean";
	private static final String VALUE_STRING = "String";
	private static final String VALUE_JSON_ARRAY = "JSONArray";
	private static final String VALUE_JSON_OBJECT = "JSONObject";

	/**
	 * Build the claim set with the custom claims
	 * @param builder
	 * @param customClaims
	 * @return
	 * @throws ServiceException
	 * @throws IOException 
	 */
	private static Builder buildClaimSetWithCustomClaims(Builder builder, IData[] customClaims)
			throws IOException, ServiceException {

		for (IData data : customClaims) {
			if (data != null) {

				IDataMap params = new IDataMap(data);
				// Entries whose name is missing or empty are skipped silently, as are null entries
				// in the array.
				String customClaimKey = params.getAsNonEmptyString("name");
				// The type defaults to String when absent; an unknown type string reaches the
				// default branch and fails the whole build.
				String type = params.getAsString("type", VALUE_STRING);
				String[] customClaimValue = params.getAsStringArray("value");
				

				if (customClaimKey != null) {
					// A present name with no value array writes an explicit null claim rather than
					// skipping it, so the claim name still appears in the token.
					if (customClaimKey != null && customClaimValue == null) {
						builder.claim(customClaimKey, null);
					} else {
						switch (type) {
						case VALUE_NUMBER:
							// Exactly one value gives a scalar claim and two or more give a list
							// claim; an empty value array also takes the list path and yields an
							// empty list.
							if (customClaimValue.length == 1) {
								Number val = getNumberValue(customClaimValue[0]);
								builder.claim(customClaimKey, val);
							} else {
								List<Number> customClaimValueList = new ArrayList<>();
								for (String str : customClaimValue) {
									customClaimValueList.add(getNumberValue(str));
								}
								builder.claim(customClaimKey, customClaimValueList);
							}
							break;
						case VALUE_BOOLEAN:
							if (customClaimValue.length == 1) {
								Boolean val = getBooleanValue(customClaimValue[0]);
								builder.claim(customClaimKey, val);
							} else {
								List<Boolean> customClaimValueList = new ArrayList<>();
								for (String str : customClaimValue) {
									customClaimValueList.add(getBooleanValue(str));
								}
								builder.claim(customClaimKey, customClaimValueList);
							}
							break;
						case VALUE_STRING:
							if (customClaimValue.length == 1) {
								String val = customClaimValue[0];
								builder.claim(customClaimKey, val);
							} else {
								List<String> customClaimValueList = Arrays.asList(customClaimValue);
								builder.claim(customClaimKey, customClaimValueList);
							}
							break;
						case VALUE_JSON_ARRAY:
							if (customClaimValue.length == 1) {
								try {
									Object jsonArr = parseAndGetJsonArray(customClaimValue[0]);
									builder.claim(customClaimKey, jsonArr);
								} catch (net.minidev.json.parser.ParseException e) {
									JournalLogger.logError(9999, 163, e.getLocalizedMessage());
									throw new ServiceException(JWTExceptionBundle.class,
											JWTExceptionBundle.JWT_INVALID_JSONARRAY, "",
											new Object[] { customClaimValue[0] });
								} 
							} else {
								List<Object> customClaimValueList = new ArrayList<>();
								for (String str : customClaimValue) {
									Object jsonArrObj;
									try {
										jsonArrObj = parseAndGetJsonArray(str);
										customClaimValueList.add(jsonArrObj);
									} catch (net.minidev.json.parser.ParseException e) {
										JournalLogger.logError(9999, 163, e.getLocalizedMessage());
										throw new ServiceException(JWTExceptionBundle.class,
												JWTExceptionBundle.JWT_INVALID_JSONARRAY, "", new Object[] { str });
									}
									
								}
								builder.claim(customClaimKey, customClaimValueList);
							}
							break;
						case VALUE_JSON_OBJECT:
							if (customClaimValue.length == 1) {
								try {
									Object jsonObj = parseAndGetJsonObj(customClaimValue[0]);
									builder.claim(customClaimKey, jsonObj);
								} catch (net.minidev.json.parser.ParseException e) {
									JournalLogger.logError(9999, 163, e.getLocalizedMessage());
									throw new ServiceException(JWTExceptionBundle.class,
											JWTExceptionBundle.JWT_INVALID_JSONOBJECT, "",
											new Object[] { customClaimValue[0] });
								} 
							} else {
								List<Object> customClaimValueList = new ArrayList<>();
								for (String str : customClaimValue) {
									Object jsonArrObj;
									try {
										jsonArrObj = parseAndGetJsonObj(str);
										customClaimValueList.add(jsonArrObj);
									} catch (net.minidev.json.parser.ParseException e) {
										JournalLogger.logError(9999, 163, e.getLocalizedMessage());
										throw new ServiceException(JWTExceptionBundle.class,
												JWTExceptionBundle.JWT_INVALID_JSONOBJECT, "", new Object[] { str });
									}
									
								}
								builder.claim(customClaimKey, customClaimValueList);
							}
							break;
							

						default:
							throw new ServiceException(JWTExceptionBundle.class,
									JWTExceptionBundle.JWT_INVALID_TYPE, "", new Object[] { type });

						}
					}
				}
			}

		}

		return builder;
	}
	
	/**
	 * Convert String to Number and return Number
	 * 
	 * @param numberValueAsString
	 * @return
	 * @throws ServiceException
	 */
	private static Number getNumberValue(String numberValueAsString) throws ServiceException {
		try {
			// Accepts forms such as hex and type suffixes, so "0x10" gives 16 and "10L" gives a
			// Long.
			Number number = NumberUtils.createNumber(numberValueAsString);
			return number;
		} catch (NumberFormatException nfe) {
			throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_NUMBER, "",
					new Object[] { numberValueAsString, nfe.getLocalizedMessage()});
		}

	}

	/**
	 * Convert String to Boolean value and return Boolean value
	 * 
	 * @param booleanValueAsString
	 * @return
	 * @throws ServiceException
	 */
	private static Boolean getBooleanValue(String booleanValueAsString) throws ServiceException {
		// Only case-insensitive "true" or "false" are accepted; anything else, including null, is
		// an error rather than false.
		if ("true".equalsIgnoreCase(booleanValueAsString) || "false".equalsIgnoreCase(booleanValueAsString)) {
			return (Boolean.valueOf(booleanValueAsString));
		} else {
			throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_DATATYPE, "",
					new Object[] {booleanValueAsString,VALUE_BOOLEAN});
		}

	}
	
	/**
	 * Returns signer for the signed JWT
	 * 
	 * @param pk
	 * @param allowWeakKey
	 * @return
	 * @throws ServiceException
	 */
	private static JWSSigner getSigner(PrivateKey pk, boolean allowWeakKey)
			throws ServiceException {
		try {
			// Only RSA keys are supported; any other key type fails the cast with a
			// ClassCastException, which is not caught here. The flag lets keys shorter than the
			// library's minimum be accepted.
			JWSSigner signer = new RSASSASigner((RSAPrivateKey) pk, allowWeakKey);
			return signer;
		} catch (IllegalArgumentException ex) {
			JournalLogger.logDebug(9999, 163, ex.getLocalizedMessage());
			throw new ServiceException(ex);
		}

	}

	/**
	 * Returns signed JWT
	 * 
	 * @param jwt
	 * @return
	 * @throws ParseException
	 */
	public static SignedJWT getSignedJWT(String jwt)
			throws ParseException {
		SignedJWT signedJWT = null;
		signedJWT = SignedJWT.parse(jwt);

		return signedJWT;
	}

	/**
	 * Extract issuer claim from signed JWT
	 * 
	 * @param signedJWT
	 * @return
	 */
	private static String extractIssuerFromSignedJWT(SignedJWT signedJWT) {
		// Returns null when the token has no issuer claim, and stays empty when the claims cannot
		// be parsed; callers must handle both.
		String issuer = "";
		try {
			issuer = signedJWT.getJWTClaimsSet().getIssuer();
		} catch (ParseException parseException) {
			JournalLogger.logDebug(9999, 163, parseException.getLocalizedMessage());
		}
		return issuer;
	}

	/**
	 * Checks validity of the certificate
	 * 
	 * @param cert
	 * @param trustStoreAlias
	 * @param keyAlias
	 * @throws ServiceException
	 */
	private static void checkCertificateExpiry(X509Certificate cert, String trustStoreAlias, String keyAlias)
			throws ServiceException {
		
		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e1) {
			JournalLogger.logDebugPlus(11, 163,
					new Object[] { trustStoreAlias, keyAlias });
			throw new ServiceException(e1);
		} catch (CertificateNotYetValidException e2) {
			JournalLogger.logDebugPlus(12, 163,
					new Object[] { trustStoreAlias, keyAlias });
			throw new ServiceException(e2);
		}
		
	}
	
	/**
	 * Validate JWT string
	 * 
	 * @param jwt
	 * @throws ParseException
	 */
	public static void validateJWTString(String jwt) throws ParseException {
		// The parsed token is discarded; only the ParseException matters.
		getSignedJWT(jwt);
	}

	
	/**
	 * Validate truststore and certificate alias
	 * 
	 * @param trustStoreAlias
	 * @param certificateAlias
	 * @throws ServerException
	 */
	public static void validateTrustStoreCertAlias(String trustStoreAlias, String certificateAlias)
			throws ServerException {
		if ((null != trustStoreAlias) && (null != certificateAlias)) {
			java.security.cert.Certificate cert = ISKeyStoreManager.getInstance()
					.getCertifcate(trustStoreAlias, certificateAlias);

			if (cert == null) {
				JournalLogger.logDebug(18, 163,
						new Object[] { trustStoreAlias, certificateAlias });
				throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_NO_CERTIFICATE,
						"", new Object[] { trustStoreAlias, certificateAlias });
			} else if (cert instanceof X509Certificate) {
				checkCertificateExpiry((X509Certificate) cert, trustStoreAlias, certificateAlias);
			}
		}
	}
	
	
	/**
	 * Convert JSON string to JSONObject
	 * 
	 * @param s
	 * @return
	 * @throws ServiceException
	 * @throws net.minidev.json.parser.ParseException
	 */
	public static JSONObject parseAndGetJsonObj(String s) throws ServiceException, net.minidev.json.parser.ParseException
	{
		// Rejecting length 0 and 1 first makes the first and last character checks below
		// meaningful; "{" alone would otherwise pass as both ends.
		if(s.length() <= 1) {
			throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_JSONOBJECT, "",
					new Object[] {s});
		}
		char c0 = s.charAt(0);
		char c1 = s.charAt(s.length() - 1);
		// The bracket check runs before the permissive parser, so text that the permissive mode
		// would coerce into some other value is rejected unless it is wrapped in braces.
		if(c0 == '{' && c1 == '}')
		{
						Object o = new JSONParser(JSONParser.MODE_PERMISSIVE).parse(s);
						if(o instanceof JSONObject)
						{
							return (JSONObject)o;
						}
						else
						{
							throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_JSONOBJECT, "",
									new Object[] {s});
						}
			
			}
		else
		{
			throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_JSONOBJECT, "",
					new Object[] {s});
		}
		
	}

	/**
	 * Convert JSON string to JSONArray
	 * 
	 * @param s
	 * @return
	 * @throws ServiceException
	 * @throws net.minidev.json.parser.ParseException
	 */
	public static JSONArray parseAndGetJsonArray(String s) throws ServiceException, net.minidev.json.parser.ParseException
	 {
		// Same length guard as for objects: "[" alone would match both end checks otherwise.
		if(s.length() <= 1) {
			throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_JSONARRAY, "",
					new Object[] {s});
		}
		char c0 = s.charAt(0);
		char c1 = s.charAt(s.length() - 1);
		if(c0 == '[' && c1 == ']')
		{
			Object o = new JSONParser(JSONParser.MODE_PERMISSIVE).parse(s);
			if(o instanceof JSONArray)
			{
				return (JSONArray)o;
			}
			else
			{
				throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_JSONARRAY, "",
						new Object[] {s});
			}
			
		}
		else
		{
			throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_JSONARRAY, "",
					new Object[] {s});
		}
		
	}

	public static String verifySignedJwt(String jwt, String truststoreAlias, String certAlias) throws ServiceException
	{
		boolean isJWTSignatureValid = false;
		boolean isNBFClaimValid = false;
		boolean isExpClaimValid = false;
		
		// An empty string means the token passed all checks; any other value is a localised error
		// message.
		String verificationError = "";
		
		ResourceBundle b2bServMsgBundle = BundleUtil
                .getBundle("com.wm.resources.B2BServMsgBundle"); //$NON-NLS-1$
		
		SignedJWT signedJWT;
		try {
			signedJWT = JWTUtil.getSignedJWT(jwt);
			// Claims are checked only after the signature is valid, so not-before and expiry
			// errors are reported only for correctly signed tokens, and only the first failing
			// check is reported.
			isJWTSignatureValid = JWTUtil.isJWTSignatureValid(signedJWT, truststoreAlias, certAlias);
			if(!isJWTSignatureValid) {
				verificationError = BundleUtil.getString(b2bServMsgBundle, "163.100");
			}
			else
			{
				JWTClaimsSet jwtClaimsSet = signedJWT.getJWTClaimsSet();
				// When the claims cannot be parsed the parse error below is returned as the
				// verification error.
				if(jwtClaimsSet != null)
				{
					Integer skew = JWTUtil.getSkewToApply(signedJWT);
					isNBFClaimValid = isNBFClaimValid(jwtClaimsSet.getNotBeforeTime(), skew);
					if(!isNBFClaimValid) {
						verificationError = BundleUtil.getString(b2bServMsgBundle, "163.101");
					}
					else
					{
						isExpClaimValid = isExpClaimValid(jwtClaimsSet.getExpirationTime(), skew);
						if(!isExpClaimValid) {
							verificationError = BundleUtil.getString(b2bServMsgBundle, "163.102");
						}
					}
				}
				
			}
		} catch (ParseException parseException) {
			JournalLogger.logDebug(103, 163, parseException.getLocalizedMessage());
			verificationError = BundleUtil.getString(b2bServMsgBundle, "163.103", new Object[] {parseException.getLocalizedMessage()});
		}
		
		return verificationError;
	}
	
	public static JWTClaimsSet getClaimsSet(String jwt)  throws ServiceException
	{
		SignedJWT signedJWT = null;
		JWTClaimsSet jwtClaimsSet = null;
		try
		{
			signedJWT = JWTUtil.getSignedJWT(jwt);
			jwtClaimsSet = signedJWT.getJWTClaimsSet();
		} catch (ParseException parseException) {
			JournalLogger.logDebug(103, 163, parseException.getLocalizedMessage());
			throw new ServiceException(parseException.getLocalizedMessage());
		}
		return jwtClaimsSet;
	}
	
	public static Set<String> getNonExistentClaims(JWTClaimsSet jwtClaimsSet, Set<String> claims)
	{
		Map<String,Object> claimMap = jwtClaimsSet.getClaims();
		// Returns the requested names that the token lacks; an empty result means every requested
		// claim is present.
		Set<String> nonExistentClaims = claims.stream().filter((claim -> !claimMap.containsKey(claim))).collect(Collectors.toSet());
		
		return nonExistentClaims;
	}
	
	public static Map<String, Object> extractClaims(JWTClaimsSet jwtClaimsSet , Set<String> claimNames) throws ServiceException
	{
			Map<String, Object> jwtClaimsMap = jwtClaimsSet.getClaims();
			
			Map<String, Object> claimNameValueMap = new HashMap<>();
			// Claims absent from the token map to null, so the result has one entry per requested
			// name.
			for(String claim : claimNames)
			{
				Object claimValue = getClaim(jwtClaimsMap, claim);
				claimNameValueMap.put(claim, claimValue);
			}
			return claimNameValueMap;
	}
	
	public static Object getClaim(Map<String, Object> claimsMap,  String claimName) 
	{
		Object claimValue = null;
		if(claimsMap != null)
		{
			claimValue = claimsMap.get(claimName);
			
			// Nested JSON objects and arrays are returned as JSON text; other values are returned
			// as parsed.
			if(claimValue instanceof JSONObject) 
			{
				JSONObject jsonObject = (JSONObject)claimValue;
				claimValue = jsonObject.toJSONString();
			}
			else if(claimValue instanceof JSONArray)
			{
				JSONArray jsonArray = (JSONArray)claimValue;
				claimValue = jsonArray.toJSONString();
			}
		} 
		return claimValue;
	}

	
	public static JWTClaimsSet getClaimsSet(SignedJWT signedJWT)
	{
		JWTClaimsSet jwtClaimsSet = null;
		try {
			jwtClaimsSet = signedJWT.getJWTClaimsSet();
		} catch (ParseException e) {
			// Returns null on failure instead of throwing, unlike the overload that takes a
			// string.
			JournalLogger.logInfo(9998, 163,
					"Error getting Claims set: " + e.getLocalizedMessage());

		}
		return jwtClaimsSet;
	}

	public static boolean checkDateFormatSupported(String date, String format) throws ParseException {
		Date tempDate = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setLenient(false);
		tempDate = sdf.parse(date);
	
		// A non-lenient parse still accepts input the format does not reproduce exactly, such as a
		// shorter field or trailing text; formatting back and comparing rejects any date whose
		// text differs from the canonical form.
		if(!date.equals(sdf.format(tempDate))) {
			tempDate = null;
		}
		
		return tempDate != null;
	}
}
