package com.wm.app.b2b.server.auth.saml;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A trusted SAML token issuer of trusted_saml_issuers.cnf: its name, the trust store alias and
 * certificate alias that verify its signatures, and the clock skew allowed on its validity times.
 */
public class SAMLIssuer {

	private final String issuerName;
	private final String truststoreAlias;
	private final String certAlias;
	private final int clockSkew;

	public SAMLIssuer(String issuerName, String truststoreAlias, String certAlias, int clockSkew) {
		this.issuerName = issuerName;
		this.truststoreAlias = truststoreAlias;
		this.certAlias = certAlias;
		this.clockSkew = clockSkew;
	}

	/** Reads the fields IssuerName, TruststoreAlias, CertAlias and ClockSkew. */
	public SAMLIssuer(IData data) {
		IDataCursor c = data.getCursor();
		try {
			this.issuerName = IDataUtil.getString(c, "IssuerName");
			this.truststoreAlias = IDataUtil.getString(c, "TruststoreAlias");
			this.certAlias = IDataUtil.getString(c, "CertAlias");
			this.clockSkew = IDataUtil.getInt(c, "ClockSkew", 0);
		} finally {
			c.destroy();
		}
	}

	public IData getIData() {
		IData out = IDataFactory.create();
		IDataCursor c = out.getCursor();
		c.insertAfter("IssuerName", issuerName);
		c.insertAfter("TruststoreAlias", truststoreAlias);
		c.insertAfter("CertAlias", certAlias);
		c.insertAfter("ClockSkew", clockSkew);
		c.destroy();
		return out;
	}

	public String getIssuerName() {
		return issuerName;
	}

	public String getTruststoreAlias() {
		return truststoreAlias;
	}

	public String getCertAlias() {
		return certAlias;
	}

	/** The allowed difference of the clocks, in the milliseconds of the assertion's times. */
	public int getClockSkew() {
		return clockSkew;
	}
}
