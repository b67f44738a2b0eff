package com.wm.app.b2b.server.deployer.processors;

/**
 * Deploys the settings of when the passwords of local users expire.
 */
public class PasswordExpirationSettingDeployerImpl extends AbstractServerSettingsDeployerImpl {

	private static final String[] SETTINGS = { "watt.server.password.expir" };

	@Override
	public String getAssetImplementationType() {
		return "ispasswordexpirationsettings";
	}

	@Override
	protected String[] getSettingPrefixes() {
		return SETTINGS;
	}

	@Override
	protected String getComponentPrefix() {
		return "PasswordExpirationSettings";
	}
}
