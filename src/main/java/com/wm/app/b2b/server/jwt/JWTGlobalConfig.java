/*
 * Holds the global audience and maximum skew, validating them when read from an IData pipeline and
 * producing the IData that JWTConfigManager saves to jwt.cnf.
 */
package com.wm.app.b2b.server.jwt;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.jwt.resources.JWTExceptionBundle;
import com.wm.data.IData;
import com.wm.util.Strings;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class JWTGlobalConfig {
	private String audience;
	private Integer maxGlobalSkew;

	public void setIData(IData pipeline) throws ValidationException {
		IDataMap map = new IDataMap(pipeline);
		// The audience is optional; null or empty skips the URI check.
		String audience = ValidationsUtil.getString(map, JWTConstants.AUDIENCE_CLAIM, JWTConstants.AUDIENCE_CLAIM, null);
		if(!Strings.isEmpty(audience)) {
			try {
				// The URI is built only to test syntax; a string that java.net.URI rejects becomes
				// JWT_AUDIENCE_INVALID.
				new URI(audience);
			} catch (URISyntaxException e) {
				throw new ValidationException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_AUDIENCE_INVALID, null);
			}
		}
		this.audience = audience;
		// A missing skew defaults to 0, and a negative one is rejected, so a stored skew is 0 or
		// more.
		Integer skew = ValidationsUtil.getInteger(map, JWTConstants.MAX_GLOBAL_SKEW, JWTConstants.MAX_GLOBAL_SKEW, 0);
		if(skew<0) {
			throw new ValidationException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_SKEW_INVALID, null);
		}
		this.maxGlobalSkew = skew;
	}

	/**
	 * Writes the same two keys setIData reads, so the result can be fed back through setIData.
	 */
	public IData getIData() {
		IDataMap map = new IDataMap();
		map.put(JWTConstants.AUDIENCE_CLAIM, audience);
		map.put(JWTConstants.MAX_GLOBAL_SKEW, maxGlobalSkew);
		return map.getIData(); 
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public Integer getMaxGlobalSkew() {
		return maxGlobalSkew;
	}

	public void setMaxGlobalSkew(Integer globalMaxSkew) {
		maxGlobalSkew = globalMaxSkew;
	}
}
