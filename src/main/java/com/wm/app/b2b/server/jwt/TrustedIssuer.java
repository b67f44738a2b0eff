/*
 * One trusted issuer, identified by its issuer string with an optional description;
 * JWTConfigManager keys its issuer map by getIssuer and saves the getIData output.
 */
package com.wm.app.b2b.server.jwt;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class TrustedIssuer {

	private String issuer;
	private String description;

	public void setIData(IData pipeline) throws ValidationException {
		IDataMap map = new IDataMap(pipeline);
		issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		// The description defaults to null when absent, so getIData may write a null description.
		description = ValidationsUtil.getString(map, JWTConstants.DESCRIPTION, JWTConstants.DESCRIPTION, null);
	}

	public IData getIData() {
		IDataMap map = new IDataMap();
		map.put(JWTConstants.ISSUER, issuer);
		map.put(JWTConstants.DESCRIPTION, description);
		return map.getIData();
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
