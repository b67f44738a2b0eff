package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.processors.UsersDeployerImpl;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.net.email.EMailTLSType;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.Values;

import java.util.List;

/**
 * Port helper for email listener ports. Its key is built from type, user, host, port and TLS mode.
 */
public class EmailPortHelper extends PortHelper{

	public EmailPortHelper(Values data, ComponentConfig componentConfig) {
		super(data, componentConfig);
	}

	/**
	 * Adds the following references if not null : global services, default services<br>
	 * Calls the UsersDeployerImpl to add run user reference
	 */
	@Override
	public void addReferences() {
		// getNonEmptyString returns either null or a non-empty string, so the length check is only
		// a guard.
		String globalService = data.getNonEmptyString("gservice");
		if(globalService != null && globalService.length() > 0) {
			componentConfig.addReference(globalService,
					DeployerUtils.formComponentName(globalService),
					globalService, "design");
		}
		
		String defaultService = data.getNonEmptyString("dservice");
		if(defaultService != null && defaultService.length() > 0) {
			componentConfig.addReference(defaultService,
					DeployerUtils.formComponentName(defaultService),
					defaultService, "design");
		}
		
		String user = data.getNonEmptyString("runuser");
		if(user != null) {
			UsersDeployerImpl.addUserReference(componentConfig, user);
		}
		
	}

	/**
	 * Extracts the following properties: server (host), port, user, authentication type,
	 * password(SecureProperty), URL, Client ID, Client Secret, Scope, Access Token URL, Redirect URL, run user
	 * 
	 */
	@Override
	public void extractParameters() {
		super.extractParameters();
		
		//extract host
		extractParameter("host");
		
		//extract port
		extractParameter("server_port");
		
		//extract user
		extractParameter("user");
		
		//extract authentication type
		extractParameter("auth");
		
		//extract password
		String password = null;
		// Without an outbound password store the password stays null, yet the secure property is
		// still added so it can be set at deploy time. A password-manager failure is only printed
		// and likewise leaves it null.
		try {
			if(OutboundPasswordStore.getStore() != null)
				password = DeployerUtils.retrievePasswordFromHandle(ListenerManager.keyToHandle(data.getNonEmptyString("key")));
		} catch (PasswordManagerException ex) {
			ex.printStackTrace();
		}
		PropertyConfig passwordProp = new PropertyConfig("password", password,
				DisplayNameConstants.getDisplayName("isport", "password"));
		passwordProp.setSecure(true);
		componentConfig.addProperty(passwordProp);
		
		//extract URL
		extractParameter("authURLID");
		
		//extract Client ID
		extractParameter("clientID");
		
		//extract Client Secret
		String clientSecret = null;
		try {
			if(OutboundPasswordStore.getStore() != null)
				clientSecret = DeployerUtils.retrievePasswordFromHandle(ListenerManager.keyToHandle(data.getNonEmptyString("key") + ":clientSecretHandle"));
		} catch (PasswordManagerException ex) {
			ex.printStackTrace();
		}
		PropertyConfig clientSecretProp = new PropertyConfig("clientSecret", clientSecret,
				DisplayNameConstants.getDisplayName("isport", "clientSecret"));
		clientSecretProp.setSecure(true);
		componentConfig.addProperty(clientSecretProp);
		
		//extract Scope
		extractParameter("scope");
		
		//extract Access Token URL
		extractParameter("accessTokenURL");
		//extract Redirect URL
		extractParameter("redirectURL");
		
		//extract run user
		extractParameter("runuser");
		
		processDynamicVariablesProperties();
	}

	/**
	 * Substitutes the following properties: server (host), port, user, authentication type,
	 * password(SecureProperty), URL, Client ID, Client Secret, Scope, Access Token URL, Redirect URL, run user
	 * 
	 */
	@Override
	public void substituteParameters() {
		super.substituteParameters();
		
		//substitute host
		substituteParameter("host");
		
		//substitute port
		substituteParameter("server_port", true);
		
		//substitute user
		substituteParameter("user", true);
		
		//substitute authentication type
		substituteParameter("auth");
		
		//substitute password
		String password = null;
		// Unlike substituteParameter, this assumes extractParameters added the property; a config
		// without it throws NullPointerException. The changed flag is always set, so a null value
		// is written too.
		PropertyConfig prop = properties.get("password");
		password = prop.getValue();
		data.put("passwordChanged", Boolean.TRUE.toString());
		data.put("password", password);
		
		//substitute URL
		substituteParameter("authURLID");
		
		//substitute Client ID
		substituteParameter("clientID");
		
		//substitute Client Secret
		String clientSecret = null;
		// Same rule as for the password: the property must exist and the flag is always set to
		// true.
		prop = properties.get("clientSecret");
		clientSecret = prop.getValue();
		data.put("clientSecretChanged", Boolean.TRUE.toString());
		data.put("clientSecret", clientSecret);
		
		//substitute Scope
		substituteParameter("scope");
		
		//substitute Access Token URL
		substituteParameter("accessTokenURL");
		//substitute Redirect URL
		substituteParameter("redirectURL");
		
		//substitute run user
		substituteParameter("runuser");
	}

	@Override
	public String getKey() {
		//get port
		int serverPort = -1;
		try{
			// A missing or unparsable port leaves -1 in the key rather than failing.
			String value = getValueFromComponentOrData("server_port");
			if(value != null && value.trim().length() > 0)
				serverPort = Integer.parseInt(value);
		}
		catch(NumberFormatException e) {
			//ignore
		}
		
		// The port data must hold tlsSettings, otherwise equalsIgnoreCase throws
		// NullPointerException. Any value other than Explicit or Implicit, compared
		// case-insensitively, maps to None.
		String tlsSettings = data.getNonEmptyString("tlsSettings");
		EMailTLSType tlsSettingsType = null;
		if(tlsSettings.equalsIgnoreCase(EMailTLSType.Explicit.toString())) {
			tlsSettingsType = EMailTLSType.Explicit;
		} else if(tlsSettings.equalsIgnoreCase(EMailTLSType.Implicit.toString())) {
			tlsSettingsType = EMailTLSType.Implicit;
		} else {
			tlsSettingsType = EMailTLSType.None;
		}
		
		return ListenerKeyGenerator.getEmailPortKey(data.getNonEmptyString("type"),
				getValueFromComponentOrData("user"),
				getValueFromComponentOrData("host"),
				serverPort,
				tlsSettingsType);
	}
	
	/**
	 * Iterate over fields/parameters and decide which of them are allowed to be dynamic
	 * and which can't be dynamic.
	 */
	private void processDynamicVariablesProperties() {

		// Only host, server_port, user and password stay dynamic; every other property, including
		// the inherited ones, is fixed. This must run after all properties have been extracted.
		List<PropertyConfig> props = componentConfig.getProperties();
		for (PropertyConfig cfg : props) {
			String name = cfg.getName();
			// set to false all properties except specified
			if (!(name.equals("host")
					|| name.equals("server_port")
					|| name.equals("user")
					|| name.equals("password"))) {
				cfg.setDynamic(false);
			}
		}
	}

	
	

}
