package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Values;

import java.net.InetAddress;
import java.util.Map;

/**
 * Presents a data structure and services for parsing deployable elements on their way to becoming
 * a deployable component.
 * <br><br>
 * A port helper contains:
 * <ul>
 * <li>a set of properties in a <code>ComponentConfig</code>
 * <li>a set of references in a <code>ComponentConfig</code>
 * <li>the source asset data in <code>Values</code> format
 * <li>methods to extract and substitute properties for use in a <code>ComponentConfig</code>
 * </ul>
 * <br><br>
 * During the extract stage, values from the asset's data are added to the config as
 * <code>PropertyConfig</code> objects. During the substitute stage, the currently
 * configured property values are written back into the data entries.
 */
public abstract class PortHelper {
	

	
	/** Data values for port in Values format */
	protected Values data;
	/** Config object for port element */
	protected ComponentConfig componentConfig;
	/** Config object for package element */
	protected CompositeConfig compositeConfig;
	/** Map returned via the componentConfig for use in extract and substitute methods */
	protected Map<String,PropertyConfig> properties;
	
	/**
	 * Constructs new port helper based on a set of
	 * data and the linked component config.
	 * 
	 * @param data values of the port
	 * @param componentConfig component config of the port
	 */
	public PortHelper(Values data, ComponentConfig componentConfig){
		this.data = data;
		this.componentConfig = componentConfig;
		// The property map is taken once here and again in setComponentConfig, so substitute
		// methods see the properties of the current config.
		properties = componentConfig.getPropertiesAsMap();
	}
	
	/**
	 * Sets the data for the port. It should correspond to the component
	 * element in a more specific way, since it comes from an ACDL'ed asset
	 * 
	 * @param data port data in Values format
	 */
	public void setData(Values data){
		this.data = data;
	}
	
	/**
	 * Retrieves the data for the port. It should correspond to the component
	 * element in a more specific way, since it comes from an ACDL'ed asset
	 * 
	 * @return ACDL'ed port asset data
	 */
	public Values getData(){
		return data;
	}
	
	/**
	 * Sets the component config for the port.
	 * 
	 * @param componentConfig component configuration for port
	 */
	public void setComponentConfig(ComponentConfig componentConfig){
		this.componentConfig = componentConfig;
		properties = componentConfig.getPropertiesAsMap();
	}
	
	/**
	 * Retrieves the component config in play for the helper. 
	 * @return componentConfig component configuration for port
	 */
	public ComponentConfig getComponentConfig(){
		return componentConfig;
	}
	
	/**
	 * Sets the composite config for the helper.
	 */
	public void setCompositeConfig(CompositeConfig compositeConfig){
		this.compositeConfig = compositeConfig;
	}
	
	/**
	 * Retrieves the composite config for the helper.
	 */
	public CompositeConfig getCompositeConfig(){
		return compositeConfig;
	}

	//General Extraction Methods for simple and custom component property extraction
	
	/**
	 * Adds a property to the existing component with a label and value with associated display
	 * name.
	 * 
	 * @param dataKey Stored property key in Values format
     * @param componentName name of property
     * @param value value of parameter
	 */
	protected void extractParameter(String dataKey, String componentName, String value) {
		componentConfig.addProperty(new PropertyConfig(componentName, value,
				DisplayNameConstants.getDisplayName("isport", componentName)));
	}
	
	/**
	 * Adds a property to the existing component with a label and value with associated display name.
	 * It automatically attempts to fetch a value from Values using the data key. If this
	 * fails, the property value will be null.
	 * 
	 * @param dataKey property key in Values
	 * @param componentName name of property
	 */
	protected void extractParameter(String dataKey, String componentName){
		String value = data.getNonEmptyString(dataKey);
		extractParameter(dataKey, componentName, value);
	}
	
	/**
	 * Adds a property to the existing component with a label and value with associated display
	 * name. It automatically attempts to fetch a value from Values using the name. If this
	 * fails, the property value will be null.
	 * 
	 * @param key property key in Values and componentConfig
	 */
	protected void extractParameter(String key){
		extractParameter(key, key);
	}
	
	protected void extractPortParameter(){
		extractParameter("port");
	}
	
	protected void extractPackageParameter(){
		extractParameter("pkg");
	}
	
	/** 
	 * Extracts the <code>enabled</code> data value as the <code>enable</code> property.
	 */
	protected void extractEnableParameter(){
		extractParameter("enabled", "enable");
	}
	
	protected void extractBindAddressParameter(){
		extractParameter("bindAddress");
	}
	
	/**
	 * Hook for extracting SSL parameters; does nothing by default.
	 */
	protected void extractSSLParameter(){
		
	}
	
	public void extractParameters(){
		extractCommonParameters();
	}
	
	protected void extractAccessModeParameter(){
		String accessMode = data.getNonEmptyString("hostAccessMode");
		// Only the list that matches the mode is filled. exclude becomes deny and reads the
		// allow-side keys; include becomes allow and reads the deny-side keys. Any other value, or
		// null, becomes global with empty strings.
		String hostsList = "";
		
		String hostsAllowListService = "";
		String hostsAllowListServiceInterval = "";
		
		String hostsDenyListService = "";
		String hostsDenyListServiceInterval = "";
		
		if(accessMode != null && "exclude".equalsIgnoreCase(accessMode)){
			accessMode = "deny";
			hostsList = getAllowedDeniedHosts(data, false);
			// The allow-service fields are filled in deny mode and the deny-service fields in
			// allow mode; the swapped naming follows allowByDefault in the helpers below.
			hostsAllowListService = getHostListService(data, false);
			hostsAllowListServiceInterval = getHostListServiceInterval(data, false);
		} else if(accessMode != null && "include".equalsIgnoreCase(accessMode)){
			accessMode = "allow";
			hostsList = getAllowedDeniedHosts(data, true);
			hostsDenyListService = getHostListService(data, true);
			hostsDenyListServiceInterval =getHostListServiceInterval(data, true);
		} else{
			accessMode = "global";
		}
		
		extractParameter("hostAccessMode", "hostAccessMode", accessMode);
		extractParameter("hostList", "hostList", hostsList);
		extractParameter("hostAllowService", "hostAllowService", hostsAllowListService);
		extractParameter("hostAllowServiceRefreshInterval", 
				         "hostAllowServiceRefreshInterval", 
				         hostsAllowListServiceInterval);
		extractParameter("hostDenyService", "hostDenyService", hostsDenyListService);
		extractParameter("hostDenyServiceRefreshInterval", 
				         "hostDenyServiceRefreshInterval", 
				         hostsDenyListServiceInterval);		
	}
	
	/**
	 * Parses common elements of an IS port into the existing ComponentConfig. Package, 
	 * enablement and access mode parameters are the common features of a port component.
	 */
	protected void extractCommonParameters(){
		extractPackageParameter();
		extractEnableParameter();
		extractAccessModeParameter();
	}
	
	//General substitution methods for simple and custom component property sets
	/**
	 * Takes the name of an existing property and copies its configured value
	 * into the port data, if the value is not empty. 
	 * 
	 * @param key name of property in config
	 */
	protected void substituteParameter(String key){
		substituteParameter(key, false);
	}
	
	protected void substituteParameter(String key, boolean isEmptyAllowed){
		substituteParameter(key, isEmptyAllowed, false);
	}
	
	protected void substituteParameter(String key, boolean isEmptyAllowed, boolean toLowerCase){
		PropertyConfig property = properties.get(key);
		if (property != null) {
			String value = property.getValue();
			// Null values are never written. Blank values are written only when isEmptyAllowed is
			// true, and a missing property leaves the data untouched.
			if (value != null && (isEmptyAllowed || value.trim().length() > 0)) {
				if (toLowerCase) {
					data.put(key, value.toLowerCase());
				} else {
					data.put(key, value);
				}
			}
		}
	}
	
	protected void substitutePortParameter(){
		substituteParameter("port");
	}
	
	protected void substitutePackageParameter(){
		substituteParameter("pkg");
	}
	
	/**
	 * Substitutes the enablement parameters. The design time <code>enabled</code> parameter
	 * is substituted with a String value to allow customization. 
	 */
	protected void substituteEnableParameter(){
		// If the resolved enablePortsAfterDeploy setting is none or blank, "enable" follows the
		// design-time enabled flag. Otherwise "true" or "yes" (case-insensitive) enables the port,
		// and any other value disables it, keeping enabled and enable consistent.
		String enable = DeployerUtils.resolveCompositeComponentProperty("enablePortsAfterDeploy", "enable",
				compositeConfig, componentConfig);
		if ("none".equalsIgnoreCase(enable) || enable == null || enable.trim().length() <=0) {
			data.put("enable", Boolean.TRUE.toString().equals(data.getString("enabled")) ? "yes" : "no");
		} else {
			if(!Boolean.TRUE.toString().equalsIgnoreCase(enable) && !"yes".equalsIgnoreCase(enable)){
				enable = "no";
				data.put("enabled", Boolean.FALSE.toString());
			} else {
				enable = "yes";
				data.put("enabled", Boolean.TRUE.toString());
			}
			data.put("enable", enable);
		}
	}
	
	protected void substituteBindAddressParameter(){
		substituteParameter("bindAddress");
	}
	
	/**
	 * Hook for substituting SSL parameters; does nothing by default.
	 */
	protected void substituteSSLParameter(){
		
	}
	
	public void substituteParameters(){
		substituteCommonParameters();
	}
	
	public void addReferences(){
		
	}
	
	/**
	 * Substitutes common property parameters for IS ports. The two common
	 * properties are: package and enabled. These fields are
	 * commonly shared among ports and therefore functionality is packaged here. 
	 */
	protected void substituteCommonParameters(){
		substitutePackageParameter();
		substituteEnableParameter();
	}
	
	/*
	 * Returns a comma-delimited list of host names (allow hosts or deny hosts)
	 * 
	 * @param port access control port configuration data in Values format
	 * @return allowed/denied hosts list as comma-delimited String
	 */
	private String getAllowedDeniedHosts(Values port, boolean allowByDefault) {
		// allowByDefault=true reads the deny list; for example, hostDeny {"a","b"} becomes "a,b".
		// A missing array gives "".
		String key = allowByDefault ? "hostDeny" : "hostAllow";
		StringBuffer hosts = new StringBuffer("");
		String[] hostnames = port.getStringArray(key);
		if (hostnames != null) {
			for (String hostname: hostnames) {
				if (hosts.length() > 0) {
					hosts.append(',');
				}
				hosts.append(hostname);
			}
		}
		return hosts.length() > 0 ? hosts.toString() : "";
	}
	
	private String getHostListService(Values port, boolean allowByDefault) {
		String key = allowByDefault ? "hostDenyService" : "hostAllowService";
		String service = port.getString(key);
		if(service == null)
			service= "";
		return service;
	}
	
	private String getHostListServiceInterval(Values port, boolean allowByDefault) {
		String key = allowByDefault ? "hostDenyServiceRefreshInterval" : "hostAllowServiceRefreshInterval";
		String interval = port.getString(key);
		if(interval == null)
			interval= "";
		return interval;
	}


	
	/**
	 * returns a String representing a port key resulting
	 * from either taking generating one from the port or
	 * getting it from the real port
	 */
	public abstract String getKey();
	
	protected String getProtocol() {
		return data.getNonEmptyString("protocol");
	}
		
	/** 
	 * Retrieves the port's bind address, resolved to a numeric IP address when possible.
	 * @return resolved numeric IP address, or the unresolved value
	 */
	protected String getBindAddress() {
		String bindAddress = getValueFromComponentOrData("bindAddress");
		try {
			if (bindAddress != null && bindAddress.length() > 0) {
				// The name is resolved so that equivalent host names give the same key. If lookup
				// fails, the raw value is kept.
				bindAddress = InetAddress.getByName(bindAddress).getHostAddress();
			}
		} catch (Exception e) {
			// keep the unresolved address
		}
		return bindAddress;
	}
	
	/**
	 * Retrieves the port number for use in things like key generation.
	 * 
	 * @return listener port number (as integer)
	 */
	protected int getPort(){
		String port = getValueFromComponentOrData("port");
		// Throws NumberFormatException when the port is missing or not numeric.
		return Integer.parseInt(port);
	}
	
	/**
	 * Fetches a value from componentConfig or Values. If the property exists in
	 * componentConfig but its value is empty, the value from Values is used instead.
	 * 
	 * @param key Key to check for in componentConfig/Values
	 * @return String of value in config or Values (null if the property is not in the config)
	 */
	protected String getValueFromComponentOrData(String key){
		String value = null;
		// This returns null when the config has no such property, even if the data holds a value.
		// An empty config value falls back to the data.
		PropertyConfig prop = componentConfig.getProperty(key);
		if(prop != null){
			value = prop.getValue();
			if (value == null || value.trim().length() == 0){		
				value = data.getNonEmptyString(key);
			}
		}
		return value;
	}
	
}
