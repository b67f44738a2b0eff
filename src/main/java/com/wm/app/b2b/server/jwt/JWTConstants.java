/*
 * Shared string keys and numeric status codes for the JWT configuration and verification code. The
 * string keys name jwt.cnf sections and IData pipeline fields, and several match standard JWT
 * claim names.
 */
package com.wm.app.b2b.server.jwt;

public final class JWTConstants {

	private JWTConstants() {
	}

	/**
	 * File name resolved inside the JWT directory by JWTConfigManager.init.
	 */
	public static final String JWT_CNF = "jwt.cnf";
	/**
	 * Section names under which JWTConfigManager stores one IData or IData array in the registry.
	 */
	public static final String GLOBAL_SETTINGS = "globalSettings";
	public static final String ISSUER_CERT_MAPPINGS = "issuerCertificateMappings";
	public static final String TRUSTED_ISSUERS = "trustedIssuers";
	public static final String AUDIENCE_CLAIM = "audience";
	public static final String ISSUER = "issuer";
	public static final String DESCRIPTION = "description";
	public static final String TRUSTSTORE_ALIAS = "truststoreAlias";
	public static final String CERTIFICATE_ALIAS = "certificateAlias";
	public static final String MESSAGE = "message";
	public static final String STATUS = "status";
	public static final String ERROR = "Error";
	public static final String SUCCESS = "Success";
	public static final String MAX_GLOBAL_SKEW = "maxGlobalSkew";
	public static final String MAX_ISSUER_SKEW = "maxIssuerSkew";
	public static final String ISSUER_SKEW_MAPPINGS = "issuerSkewMappings";
	public static final String JWT = "jwt";
	/**
	 * Registered JWT claim names as they appear in a token's payload: jti, iat, exp, nbf, sub and
	 * iss.
	 */
	public static final String JTI_CLAIM = "jti";
	public static final String ISSUED_AT_CLAIM = "iat";
	public static final String EXPIRY_TIME_CLAIM = "exp";
	public static final String NOT_BEFORE_TIME_CLAIM = "nbf";
	public static final String SUBJECT_CLAIM = "sub";
	public static final String ISSUER_CLAIM = "iss";
	public static final String CERT_ALIAS = "certAlias";
	public static final String CLAIMS = "claims";
	public static final String CLAIMSDETAILS = "claimsDetails";

	/* Statuses */
	public static final int INVALID_SIGNATURE = 100;
	/**
	 * Status codes run consecutively from 100 to 107; keep each value unique when adding one.
	 */
	public static final int INVALID_NBFCLAIM = 101;
	public static final int INVALID_EXPCLAIM = 102;
	public static final int JWT_UNPARSEABLE = 103;
	public static final int JWT_VERIFIED = 104;
	public static final int JWT_CLAIMS_EXTRACTED = 105;
	public static final int JWT_VERIFICATION_FAIL = 106;
	public static final int JWT_PRIVATE_KEY_EMPTY = 107;
}
