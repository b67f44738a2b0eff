package com.wm.app.b2b.server.deployer.processors;

/**
 * Deploys the settings of the SMTP server and sender of the mails that the server sends.
 */
public class EmailSettingsDeployerImpl extends AbstractServerSettingsDeployerImpl {

	private static final String[] SETTINGS = { "watt.server.smtp", "watt.server.email.from", "watt.server.email.charset" };

	@Override
	public String getAssetImplementationType() {
		return "isemailsettings";
	}

	@Override
	protected String[] getSettingPrefixes() {
		return SETTINGS;
	}

	@Override
	protected String getComponentPrefix() {
		return "EmailSettings";
	}
}
