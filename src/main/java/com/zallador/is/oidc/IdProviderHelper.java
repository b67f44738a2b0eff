package com.zallador.is.oidc;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.zallador.is.resources.OIDCResourceBundle;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Base64;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.i18n.MessageFormatter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Date;
import java.util.ResourceBundle;

/*
 * Utility/Helper for common tasks 
 */
public class IdProviderHelper {
	/** ISSUER */
	public static final String ISSUER = "iss"; //$NON-NLS-1$

	/** SUBJECT */
	public static final String SUBJECT = "sub"; //$NON-NLS-1$

	/** EXPIRE_TIME */
	public static final String EXPIRE_TIME = "exp"; //$NON-NLS-1$

	/** ISSUE_TIME */
	public static final String ISSUE_TIME = "iat"; //$NON-NLS-1$

	/** NOT_BEFORE_DATE */
	public static final String NOT_BEFORE_DATE = "nbf"; //$NON-NLS-1$

	/** AUDIENCE */
	public static final String AUDIENCE = "aud"; //$NON-NLS-1$

	/** PRINCIPAL */
	public static final String PRINCIPAL = "prn"; //$NON-NLS-1$

	/** JWTID */
	public static final String JWTID = "jti"; //$NON-NLS-1$

	/** TYPE */
	public static final String TYPE = "typ"; //$NON-NLS-1$

	public static final String AUTH_PARTY = "azp"; //$NON-NLS-1$
	
	public static final String ASSERTED_CLAIM_VALUE = "acr";
	
	public static final String MAX_AGE = "max_age";
	
	public static final String AUTH_TIME = "auth_time";
	
	/**
	 * Messages are resolved in the locale of the current invocation.
	 */
	public static ResourceBundle getBundle() {
		return BundleUtil.getBundle(OIDCResourceBundle.class.getName(), InvokeState.getCurrentLocale());
	}

	/**
	 * Read a message from the message bundle
	 * 
	 * @param messageId Message id
	 * @param args Array of values to be substituted for the parameters in the message
	 * @return the formatted message including the message ID.
	 */
	public static String formatMessage(String messageId, Object... args) {
		String msg = getBundle().getString(messageId);
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(messageId).append("] "); //$NON-NLS-1$
		// A null args array leaves the bundle text unformatted. Every message is prefixed with its
		// id, as in "[ISS.0019.7007] ...".
		sb.append(args == null ? msg : MessageFormatter.format(msg, args));
		return sb.toString();
	}
	
	/***
	 * Process ID Token, if it is a signed JWT
	 * @param token
	 * @param provider
	 * @return the token claims as IData
	 * @throws OpenIDRedirectionException
	 */
	public static IData processIdToken(String token, IdProvider provider) throws OpenIDRedirectionException {
		return processToken(token, provider, true);
	}
	
	/***
	 * Process UserInfo Token, if it is a signed JWT
	 * @param token
	 * @param provider
	 * @return the token claims as IData
	 * @throws OpenIDRedirectionException
	 */
	public static IData processUserInfoToken(String token, IdProvider provider) throws OpenIDRedirectionException {
		return processToken(token, provider, false);
	}

	/*
	* Process UserInfo Token or ID Token, if it is a signed JWT
	* Return token claim's IData
	 */
	private static IData processToken(String token, IdProvider provider, boolean idToken)  throws OpenIDRedirectionException {

		IData tokenClaims = IDataFactory.create(); 
		
		String decodedClaimsSet = null;

		JWT jwt = null;
		// Signature verification runs before parsing, so an unsigned or wrongly signed token never
		// reaches claim validation; the verified string is returned unchanged and parsed again
		// here.
		String tok = verifyRSASign(token, provider, idToken);
		try {
			// decode back the string
			jwt = JWTParser.parse(tok);

		} catch (Exception e) {
			// Nimbus handles exception on parse
			String msg = "Error processing " + (idToken ? "ID Token" : "UserInfo Token"); //$NON-NLS-1$ //$NON-NLS-2$
			String ex = Server.getErrorText(e);
			JournalLogger.logDebugPlus(3, 9999, 12, msg + '\n' + ex);
			throw newOpenIDRedirectionException(e); 
		}

		Base64URL[] parts = jwt.getParsedParts();
		String[] jsonParts = new String[parts.length];

		if (parts.length > 0) {

			// Decoded the string from base64 URL to JSON String
			for (int i = 0; i < parts.length; i++) {
				jsonParts[i] = Base64.decodeUTF8(parts[i].toJSONString());
			}

			// Only the second segment of the JWT (the claims set) is kept; the header at index 0
			// and the signature at index 2 are decoded but not used afterwards.
			decodedClaimsSet = jsonParts[1];
			tokenClaims = convertTokenToIData(decodedClaimsSet, idToken);

			// Decode the token claims and Validate
			// Separate function to be used with different information
			try {
				if (idToken) {
					validateIDToken(tokenClaims, provider);
				} else {
					validateUserInfoToken(tokenClaims, provider);
				}
				return tokenClaims;
			} catch (OpenIDRedirectionException ore) {
				throw ore;
			} catch (Throwable t) {
				String msg = "Error processing " + (idToken ? "ID Token" : "UserInfo Token"); //$NON-NLS-1$ //$NON-NLS-2$
				String ex = Server.getErrorText(t);
				JournalLogger.logDebugPlus(3, 9999, 12, msg + '\n' + ex);
				throw newOpenIDRedirectionException(t); 
			}
		} else {
			String description = formatMessage("ISS.0019.7020", idToken ? "ID Token" : "UserInfo Token", provider.getName() ); //$NON-NLS-1$
			JournalLogger.logDebugPlus(3, 9999, 12, description);
			throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", description, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		}

	}
	
	/**
	 * Verify ID Token with RSA Signature return that was signed. If there is an
	 * issue, return an error caused by provider.
	 *
	 * @param token
	 *            ID Token in JWT format.
	 * @param provider
	 *            The OpenID Provider that created the token and signed it.
	 *            Information about the provider should be available in this
	 *            object.
	 * @param idToken
	 *            true for an ID Token, false for a UserInfo Token.
	 * @return <code>token</code> once verified to be authentic.
	 *
	 */
	public static String verifyRSASign(String token, IdProvider provider, boolean idToken) throws OpenIDRedirectionException {
		// hold the parsed information
		SignedJWT jwsObject = null;
		// verifier to verify against RSA Public Key from NimDS
		if (provider == null) {
			throw new IllegalArgumentException("provider is null"); //$NON-NLS-1$
		}
		
		if ((token == null)||(token.length() == 0)) {
			throw createTokenProcessingException(null, idToken, "ISS.0019.7016"); //$NON-NLS-1$
		}

		try {
			// Parse
			jwsObject = SignedJWT.parse(token);

			// create a verfier instance with the public key. Get public key
			RSASSAVerifier verifier = new RSASSAVerifier(getPublicKey(provider, jwsObject.getHeader().getKeyID(), idToken));

			// verify the token, return it if successful
			boolean sigVerified = jwsObject.verify(verifier);

			if (!sigVerified) {
				throw createTokenProcessingException(null, idToken, "ISS.0019.7006"); //$NON-NLS-1$
			}

			return token;

		}catch (OpenIDRedirectionException ore){
			throw ore;
		} catch (Throwable t) {
			throw newOpenIDRedirectionException(t); 
		}
	}

	/*
	 * Signs the token with the provider's private key from the IS keystore
	 */
	public final static JWSObject signToken(JWSObject token, IdProvider provider, boolean idToken) throws OpenIDRedirectionException {

		try {
			// The signing key is taken from the Integration Server keystore by the provider's
			// keystore alias and key alias; a missing entry lands in the generic Throwable branch.
			java.security.KeyStore.PrivateKeyEntry pke = ISKeyStoreAccessorUtil.getPrivateKeyEntry(provider.getSignedKeyStoreAlias(), provider.getSignedKeyAlias());
			PrivateKey key = pke.getPrivateKey();
			RSASSASigner signer = new RSASSASigner(key);
			token.sign(signer);

			return token;
		}catch (OpenIDRedirectionException ore){
			throw ore;
		} catch (JOSEException e) {
			throw createTokenProcessingException(e, idToken, "ISS.0019.7037"); //$NON-NLS-1$
		} catch (Throwable t) {
			throw newOpenIDRedirectionException(t);
		} 

	}

	/*
	 * Converts a plain text token into an IData
	 * 
	 * return new IData
	 * 
	 */
	private static IData convertTokenToIData(String tokenStr, boolean idToken) throws OpenIDRedirectionException {

		// A null claims string gives a null result and no exception.
		if (tokenStr == null) {
			return null;
		}

		// Sending into an Input Stream to be consistent
		ByteArrayInputStream is = new ByteArrayInputStream(tokenStr.getBytes(StandardCharsets.UTF_8));
		IData d = null;
		try {
			d = new IDataJSONCoder().decode(is);
		} catch (Exception e) {
			throw createTokenProcessingException(e, idToken, "ISS.0019.7038"); //$NON-NLS-1$
		}

		return d;
	}

	/*
	 * Call to the provider's keys section to get the RSA
	 * public key for a certain kid
	 * 
	 * return <code>RSAKey</code> for the key of certain kid
	 * 
	 */
	
	private static RSAKey getPublicKey(IdProvider provider, String keyId, boolean idToken) throws OpenIDRedirectionException {
		if(keyId==null){
			throw createTokenProcessingException(null, idToken, "ISS.0019.7039"); //$NON-NLS-1$
		}

		//So we must have kid in our OP Provider
		//We will get JSON String format of RSA Public Key
		try {
			// The communicator returns the provider's key for this kid as JSON; RSAKey.parse turns
			// it into a key that the verifier accepts.
			String jwt = provider.getCommunicator().getProviderKey( keyId);
			//You can create Nimbus RSAPublicKey instance from this
			RSAKey pk = RSAKey.parse(jwt);
			return pk;
		}catch (OpenIDRedirectionException ore){
			throw ore;
		} catch (Exception e) {
			String description = formatMessage("ISS.0019.7040", keyId, provider.getName());
			throw IdProviderCommunicator.createException(e, "401", "Unauthorized", "server_error", description, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	
	}



	/*
	 * Validates the claims of an ID Token against the provider settings
	 * 
	 * throws an exception if a claim is not valid
	 * 
	 */
	
	public static void validateIDToken(IData token, IdProvider provider) throws OpenIDRedirectionException, ThirdPartyAuthRequiredException {
		IDataMap tok = new IDataMap(token);
		
		Object issuer = tok.get(ISSUER);
		Object audience = tok.get(AUDIENCE);
		Object authparty = tok.get(AUTH_PARTY);
		Object expiretime = tok.get(EXPIRE_TIME);
		Object issuetime = tok.get(ISSUE_TIME);
		Object assertedclaimvalue = tok.get(ASSERTED_CLAIM_VALUE);
		Object maxage = tok.get(MAX_AGE);
		Object authtime = tok.get(AUTH_TIME);
		
		String clientid = provider.getClientId();

		// if the issuer does not match, reject with an error
		if (!validate(issuer, provider.getIssuer())) {
			String msg = formatMessage( "ISS.0019.7007", getValue(issuer)); //$NON-NLS-1$
			throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		}

		// The Client MUST validate that the aud (audience) Claim contains its
		// client_id value registered at the Issuer identified by the iss
		// (issuer) Claim as an audience. If the ID Token contains multiple
		// audiences, the Client SHOULD verify that an azp Claim is present
		if (!validate(audience, clientid)) {
			String msg = formatMessage( "ISS.0019.7008", getValue(audience)); //$NON-NLS-1$
			throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		}

		// validate above already passed, so this branch only adds the rule that a token with
		// several audiences must name an authorized party.
		if (audience instanceof String[]) {
			if ((((String[]) audience).length > 1) && (authparty == null)) {
				String msg = formatMessage( "ISS.0019.7009", getValue(audience)); //$NON-NLS-1$
				throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			}
		}

		// If an azp (authorized party) Claim is present, the Client SHOULD verify
		// that its client_id is the Claim Value.
		if ((authparty != null) && !validate(authparty, clientid)) {
			String[] subs = { getValue(authparty), clientid };
			String msg = formatMessage( "ISS.0019.7010", (Object[])subs ); //$NON-NLS-1$
			throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		}

		// claim times are in seconds, converted to milliseconds
		long curtime = System.currentTimeMillis();
		// A missing or unparsable exp converts to -1, so the expiry check below always rejects
		// such a token.
		long exptime = convertTime(expiretime);
		
		// Check expired time
		if (curtime > exptime) {
			String[] subs = { new Date(exptime).toString(), new Date(curtime).toString() };
			String msg = formatMessage("ISS.0019.7011", (Object[])subs); //$NON-NLS-1$
			throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		}

		// Check token age against the provider's max age (0 disables the check)
		long tokenage = provider.getMaxAge() * (long) 1000;
		if (tokenage > 0) {
			long toktime = convertTime(issuetime);
			long tokdur = curtime - toktime;

			// A negative duration means iat lies in the future. A missing or unparsable iat
			// becomes -1, which gives a very large duration and fails whenever the check is
			// enabled.
			if ((tokdur < 0) || (tokdur > tokenage)) {
				String[] subs = { new Date(toktime).toString(), new Date(curtime).toString(), Long.toString(tokenage / 1000) };
				String msg = formatMessage("ISS.0019.7012", (Object[])subs); //$NON-NLS-1$
				throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			}
		}
		
		// Check asserted claim value
		if (assertedclaimvalue != null && !validate(assertedclaimvalue, provider.getAcr_values_supported())) {
			String[] subs = { getValue(assertedclaimvalue), getValue(provider.getAcr_values_supported()) };
			String msg = formatMessage("ISS.0019.7013", (Object[])subs); //$NON-NLS-1$
			throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		}
		if (maxage != null) {
			// A token that carries max_age must also carry auth_time, or no auth age can be
			// measured.
			if (authtime == null) {
				String msg = formatMessage("ISS.0019.7014", (Object[])null); //$NON-NLS-1$
				throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			}
			
			// max_age and auth_time are both run through convertTime, so both end up in
			// milliseconds. Example: max_age 300 allows 300000 ms since auth_time.
			long age = convertTime(maxage);
			long atime = convertTime(authtime);
			long authdur = curtime -atime;
			if (authdur > age) {
				String[] subs = { getValue(maxage), new Date(atime).toString(), new Date(curtime).toString() };
				String msg = formatMessage("ISS.0019.7015", (Object[])subs); //$NON-NLS-1$
				throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			}
		}
	}
	
	public static void validateUserInfoToken(IData token, IdProvider provider) throws OpenIDRedirectionException {
		IDataMap tok = new IDataMap(token);

		// sub is required in a UserInfo token. iss and aud are checked only when they are present
		// and non-empty.
		String sub = tok.getAsNonEmptyString(SUBJECT);
		if (sub != null) {
			String iss = tok.getAsNonEmptyString(ISSUER);
			if (iss != null) {
				// The issuer MUST exactly match
		        if ( !validate(iss, provider.getIssuer()) ) {
					String msg = formatMessage( "ISS.0019.7026", getValue(iss), provider.getIssuer()); //$NON-NLS-1$
					throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		        }
			}
			String aud = tok.getAsNonEmptyString(AUDIENCE);
			if (aud != null) {
				// The audience MUST exactly match
				String clientid = provider.getClientId();
		        if ( !validate(aud, clientid) ) {
					String msg = formatMessage( "ISS.0019.7027", getValue(aud), clientid); //$NON-NLS-1$
					throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		        }					
			}
		} else {
			// The single null argument is passed as an array holding null, not as a null array, so
			// formatMessage still formats the message.
			String msg = formatMessage( "ISS.0019.7025", (String)null); //$NON-NLS-1$
			throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		}		
	}

	/*
	 * Returns the value for a claim as a string for use with errors
	 * 
	 * return value of the claim as a string
	 */
	private static String getValue(Object obj) {
		if (obj == null)
			return "null"; //$NON-NLS-1$

		String value = obj.toString();

		if (obj instanceof String[]) {
			StringBuffer str = new StringBuffer();
			for (String s : (String[]) obj) {
				str.append(s);
				str.append(", "); //$NON-NLS-1$
			}
			value = str.toString();
			// Removes the trailing ", " after the last element. An empty array gives an empty
			// buffer, and substring(0, -2) then throws.
			value = value.substring(0, value.length() - 2);
		}
		// Plain strings are returned as they are; other types use toString, which for arrays is
		// not readable.
		if (obj instanceof String) {
			value = (String) obj;
		}
		return value;
	}

	/*
	 * convert the token time to millis
	 * 
	 * return milliseconds.
	 */
	private static long convertTime(Object time) {
		
		if (time == null) {
			return -1;
		}
		if (time instanceof String) {
			try {
				Long t = Long.valueOf(time.toString());
				return t * 1000;
			} catch (Exception e) {
				return -1;
			}
		}
		// A Long is scaled directly. Other Number types, such as Integer, fall through to the
		// toString parse below.
		if (time instanceof Long) {
			return (Long) time * 1000;
		}
		try {

			Long t = Long.valueOf(time.toString());
			return t * 1000;
		} catch (Exception e) {
			return -1;
		}

	}

	/*
	 * Checks a singular value to a know set of allowed values
	 * 
	 * return boolean if matching or not.
	 */
	private static boolean validate(Object claim, String value) {
		if ((value == null) || (claim == null)) {
			return false;
		}
		if (claim instanceof String[]) {
			String[] claims = (String[]) claim;
			for (String c : claims) {
				if (c.equals(value)) {
					return true;
				}
			}
			return false;
		} else if (claim instanceof String) {
			return (claim.equals(value));
		}
		return false;
	}
	
	/*
	 * Checks a singular/array value to a know set of allowed values
	 * 
	 * return boolean if matching or not.
	 */
	private static boolean validate(Object claim, String[] values) {
		if ((claim == null) || (values == null) || (values.length == 0)) {
			return false;
		}
		
		for (String s:values){
			if(validate(claim, s)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Create redirection exception if token processing error happens
	 * @param t
	 * @param idToken
	 * @param code
	 * @return
	 */
	private static OpenIDRedirectionException createTokenProcessingException(Throwable t, boolean idToken, String code){
		String tkn = idToken ? "ID Token" : "UserInfo Token"; //$NON-NLS-1$
		String msg = formatMessage(code, tkn );
		return IdProviderCommunicator.createException(t, "401", "Unauthorized", "server_error", msg, null); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$

	}
	/**
	 * Convert exception as <code>OpenIDRedirectionException</code>
	 * @param t
	 * @return
	 */
	private static OpenIDRedirectionException newOpenIDRedirectionException(Throwable t){
		OpenIDRedirectionException redirEx = null;
		if(t instanceof OpenIDRedirectionException){
			redirEx = (OpenIDRedirectionException)t;
		}else{
			OpenIDRedirectionException ex = new OpenIDRedirectionException(t.getLocalizedMessage());
			ex.setStackTrace(t.getStackTrace());
			redirEx = ex;
		}
		return redirEx;
	}
	
}
