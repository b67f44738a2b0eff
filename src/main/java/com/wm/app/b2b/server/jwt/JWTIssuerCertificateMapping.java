/*
 * One link between a trusted issuer and a certificate in a truststore. setIData reads all three
 * fields through ValidationsUtil, and getIData writes them back under the same keys.
 * JWTConfigManager joins the three values into its map key.
 */
package com.wm.app.b2b.server.jwt;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class JWTIssuerCertificateMapping {

	private String issuer;
	private String truststoreAlias;
	private String certificateAlias;

	public void setIData(IData pipeline) throws ValidationException {
		IDataMap map = new IDataMap(pipeline);
		// A ValidationException from any of these reads propagates, so the manager stops before
		// this mapping is stored.
		issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		truststoreAlias = ValidationsUtil.getString(map, JWTConstants.TRUSTSTORE_ALIAS,
				JWTConstants.TRUSTSTORE_ALIAS);
		certificateAlias = ValidationsUtil.getString(map, JWTConstants.CERTIFICATE_ALIAS,
				JWTConstants.CERTIFICATE_ALIAS);
	}

	public IData getIData() {
		IDataMap map = new IDataMap();
		map.put(JWTConstants.ISSUER, issuer);
		map.put(JWTConstants.TRUSTSTORE_ALIAS, truststoreAlias);
		map.put(JWTConstants.CERTIFICATE_ALIAS, certificateAlias);
		return map.getIData();
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getTruststoreAlias() {
		return truststoreAlias;
	}

	public void setTruststoreAlias(String truststoreAlias) {
		this.truststoreAlias = truststoreAlias;
	}

	public String getCertificateAlias() {
		return certificateAlias;
	}

	public void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = certificateAlias;
	}
}
