package com.wm.app.b2b.server.deployer.processors;

/**
 * Deploys the settings of the server's certificates and the checks made on certificate chains.
 */
public class CertificateSettingsDeployerImpl extends AbstractServerSettingsDeployerImpl {

	private static final String[] SETTINGS = { "watt.security.cert.", "watt.security.signedCert", "watt.security.caCert", "watt.security.privateKey", "watt.security.certProvider", "watt.server.requestCerts" };

	@Override
	public String getAssetImplementationType() {
		return "iscertificatesettings";
	}

	@Override
	protected String[] getSettingPrefixes() {
		return SETTINGS;
	}

	@Override
	protected String getComponentPrefix() {
		return "CertificateSettings";
	}
}
