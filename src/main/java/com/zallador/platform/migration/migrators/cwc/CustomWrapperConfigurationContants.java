package com.zallador.platform.migration.migrators.cwc;

/**
 * Names of the wrapper configuration migration.
 */
public class CustomWrapperConfigurationContants {

	/** Names of the custom wrapper configuration file (a regular expression). */
	public static final String CUSTOM_WRAPPER_CONFIG_FILE_PATTERN = "custom_wrapper\\.conf";

	/** Name of the optional mapping file: old property name=new property name, one a line. */
	public static final String MAPPING_FILE_NAME = "custom_wrapper.mapping";

	private CustomWrapperConfigurationContants() {
	}
}
