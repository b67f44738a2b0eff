/*
 * Parses and validates one issuer's maximum skew from an IData pipeline. JWTConfigManager uses it
 * only for that check and then stores the plain number per issuer.
 */
package com.wm.app.b2b.server.jwt;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.jwt.resources.JWTExceptionBundle;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class JWTIssuerSkewMapping {
	private String issuer;
	private int maxIssuerSkew;

	public void setIData(IData pipeline) throws ValidationException {
		IDataMap map = new IDataMap(pipeline);
		issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		// No default is passed here, unlike the global skew. A negative value is rejected as
		// JWT_SKEW_INVALID, so stored skews are 0 or more.
		Integer skew = ValidationsUtil.getInteger(map, JWTConstants.MAX_ISSUER_SKEW);
		if (skew < 0) {
			throw new ValidationException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_SKEW_INVALID, null);
		}
		maxIssuerSkew = skew;
	}

	public IData getIData() {
		IDataMap map = new IDataMap();
		map.put(JWTConstants.ISSUER, issuer);
		map.put(JWTConstants.MAX_ISSUER_SKEW, maxIssuerSkew);
		return map.getIData();
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public int getMaxIssuerSkew() {
		return maxIssuerSkew;
	}

	public void setMaxIssuerSkew(int maxIssuerSkewToSet) {
		maxIssuerSkew = maxIssuerSkewToSet;
	}
}
