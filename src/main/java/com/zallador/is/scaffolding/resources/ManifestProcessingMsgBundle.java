/*
 * Maps integer log-message codes to English message templates and exposes them as a two-column
 * table through ListResourceBundle. Each public int constant names one code. The table keys each
 * template by the decimal string of its code, so a lookup for code 7 uses the key "7" rather than
 * the int. ListResourceBundle calls getContents to build its own lookup map, and getString or
 * getObject on that key then returns the template. Templates carry indexed placeholders such as
 * {0} and {1} for values like URLs, package names or error details.
 */
package com.zallador.is.scaffolding.resources;

import java.util.ListResourceBundle;

/**
 * 
 * Resource bundle class containing error codes
 * corresponding to messages in the international resource file for the
 * purposes of logging.
 * 
 */
public class ManifestProcessingMsgBundle extends ListResourceBundle {

	/*
	 * Error messages codes are assigned with starting integer value of 1.
	 */
	public static final int LOG_FILE_ERR = 1;
	/**
	 * Codes 2 to 8 cover pairing and the first manifest request; the templates for codes 3 and 7
	 * take the cloud URL as their single {0} argument, and code 2 takes none.
	 */
	public static final int NO_CLOUD_DETECTED = 2;
	public static final int NO_MANIFEST_IN_REPLY = 3;
	public static final int NO_MANIFEST_NAME_IN_REPLY = 4;
	/**
	 * Codes 5 and 6 are the two cases where the default manifest name described by code 4, agent
	 * name plus tenant id, cannot be built because one of its parts is absent; both templates end
	 * manifest processing.
	 */
	public static final int NO_MANIFEST_NAME_NO_AGENT_NAME_IN_REPLY = 5;
	public static final int NO_MANIFEST_NAME_NO_TENANT_ID_IN_REPLY = 6;
	public static final int CANNOT_REQUEST_MANIFEST = 7;
	public static final int MANIFEST_PROCESSING_FINISHED = 8;
	/**
	 * Codes 9 to 15 cover the stored manifest and the configuration variables file; the templates
	 * for codes 9 and 15 say the next run treats the manifest as new, and most of this group takes
	 * the error text as its last argument.
	 */
	public static final int ERROR_GETTING_STORED_MANIFEST = 9;
	public static final int ERROR_SAVING_APP_PROPS = 10;
	public static final int ERROR_LOCATING_APP_PROPS = 11;
	public static final int ERROR_CREATING_APP_PROPS = 12;
	public static final int ERROR_READING_APP_PROPS = 13;
	public static final int INVALID_ENV_APP_PROPS_LOCATION = 14;
	public static final int CANNOT_SAVE_MANIFEST = 15;
	/**
	 * Codes 16 to 18 announce a wmpm call and each take three arguments in order: package or
	 * library name, then version or install location, then repository.
	 */
	public static final int WMPM_INVOKE_INSTALL_PKG = 16;
	public static final int WMPM_INVOKE_UPDATE_PKG = 17;
	public static final int WMPM_INVOKE_DOWNLOAD_LIB = 18;
	/**
	 * Takes two arguments, the full version string and the position of the component that is not a
	 * number, for example version "1.2.x" with position 2 counted however the caller counts it.
	 */
	public static final int NON_NUMERIC_VERSION_COMPONENT = 19;
	/**
	 * Like code 1, this template tells the reader that log output falls back to the standard
	 * output stream.
	 */
	public static final int LOG_DIR_CREATE_ERROR = 20;
	/**
	 * Codes 21 and 22 have templates with no placeholders, so any arguments passed with them would
	 * not appear in the text.
	 */
	public static final int CLOUD_URL_PARAMETER_REQUIRED = 21;
	public static final int CLOUD_TOKEN_PARAMETER_REQUIRED = 22;
	public static final int SSL_CONNECTIVITY_ERROR = 23;
	public static final int PAIRING_FAILED = 24;
	public static final int ENDPOINT_FILE_READ_ERROR = 25;
	public static final int ACCOUNT_UPDATE_ERROR = 26;
	/**
	 * Codes 27 to 33 report the outcome of package installs and updates; codes 31 and 32 mark a
	 * package that is skipped because its repository is unknown, and code 33 takes name, version
	 * and details.
	 */
	public static final int WPM_INSTALL_ERROR = 27;
	public static final int WPM_UPDATE_ERROR = 28;
	public static final int WPM_INSTALL_SUCCESS = 29;
	public static final int WPM_UPDATE_SUCCESS = 30;
	public static final int ERROR_INSTALL_PKG_NO_REPO = 31;
	public static final int ERROR_UPDATE_PKG_NO_REPO = 32;
	public static final int ERROR_PROCESSING_PACKAGE = 33;
	/**
	 * Codes 34 to 36 concern connection provisioning; code 34 takes the connection name, the
	 * replacement value and the details, in that order.
	 */
	public static final int ERROR_ENCRYPTING_PSW = 34;
	public static final int ERROR_PREPROCESSING_CONNECTION = 35;
	public static final int ERROR_POSTPROCESSING_CONNECTION = 36;
	/**
	 * Codes 37 to 45 concern reading and persisting agent manifests and scaffoldings; most take a
	 * name, path or id as {0} and details as {1}, and code 43 reports a key that could not be
	 * found in a resource bundle.
	 */
	public static final int AGENT_MANIFEST_READ_FAIL = 37;
	public static final int AGENT_MANIFEST_NOT_FOUND = 38;
	public static final int MISSING_PARAMETER = 39;
	public static final int INTERIM_SCAFFOLDING_NOT_PERSISTED = 40;
	public static final int SERVICE_SCAFFOLD_NOT_FOUND_OR_CREATED = 41;
	public static final int AGENT_MANIFEST_NOT_PERSISTED = 42;
	public static final int RESOURCE_STRING_NOT_FOUND = 43;
	public static final int SCAFFOLDING_READ_FAIL = 44;
	public static final int PASSWORD_DECRYPT_ERROR = 45;
	/**
	 * Codes 46 to 56 concern edge server refresh; most of these templates stop the refresh, while
	 * code 56 instead lists the errors gathered for one agent.
	 */
	public static final int NO_ACCOUNTS_DATA = 46;
	public static final int CLOUD_URL_NULL = 47;
	public static final int ACCESS_TOKEN_HANDLE_NULL = 48;
	public static final int REFRESH_TOKEN_HANDLE_NULL = 49;
	public static final int ACCESS_TOKEN_NULL = 50;
	public static final int REFRESH_TOKEN_NULL = 51;
	public static final int IS_DIR_NOT_RESOLVED = 52;
	public static final int NO_MANIFEST_FOR_REFRESH = 53;	
	public static final int PROJECT_REPO_LIST_NOT_RETURNED = 54;	
	public static final int AGENT_ACCOUNT_NOT_FOUND = 55;
	public static final int EDGE_SERVER_REFRESH_ERRORS = 56;
	public static final int FILTER_PACKAGE_NOT_IN_MANIFEST = 57;
	public static final int PACKAGE_DOES_NOT_EXIST = 58;
	/**
	 * Sits far apart from the sequential codes and maps to the template "{0}", so the whole text
	 * passed as the first argument becomes the message. A new code needs a value not already in
	 * use, because two rows with the same string key leave only one of their messages reachable.
	 */
	public static final int DEBUG_MSG = 9999;

	/**
	 * Each row is a pair of String key and String template. ListResourceBundle rejects a null key
	 * or value with a NullPointerException, and row order has no effect on lookup. The keys must
	 * be strings because ResourceBundle looks entries up by String, which is why every code goes
	 * through Integer.toString. Each code constant needs a matching row here, or a lookup for it
	 * throws MissingResourceException.
	 */
	static final Object[][] contents = {

		{ Integer.toString(LOG_FILE_ERR), "Unable to write to logs/scaffolding.log. Manifest processing log messages will be written to the standard output stream." },
		{ Integer.toString(NO_CLOUD_DETECTED), "No pairing token or cloud URL have been detected. Skipping pairing logic and manifest processing." },
		{ Integer.toString(NO_MANIFEST_IN_REPLY), "No manifest provided in response. Cannot pair successfully to cloud project at {0}." },
		{ Integer.toString(NO_MANIFEST_NAME_IN_REPLY), "No manifest name provided in response. A default name comprising of agent name and tenant id will be assumed for the manifest name." },
		{ Integer.toString(NO_MANIFEST_NAME_NO_AGENT_NAME_IN_REPLY), "No manifest name and no agent name provided in response. Impossible to infer manifest name. Stopping manifest processing." },
		{ Integer.toString(NO_MANIFEST_NAME_NO_TENANT_ID_IN_REPLY), "No manifest name and no tenant ID provided in response. Impossible to infer manifest name. Stopping manifest processing." },
		{ Integer.toString(CANNOT_REQUEST_MANIFEST), "Could not connect to the cloud at {0} and receive a response. Stopping manifest processing."},
		{ Integer.toString(MANIFEST_PROCESSING_FINISHED), "Manifest processing is completed."},
		{ Integer.toString(ERROR_GETTING_STORED_MANIFEST), "An error was encountered reading the existing manifest {0}. Reverting to processing the manifest as a new agent manifest. Error encountered: {1}." },
		{ Integer.toString(ERROR_SAVING_APP_PROPS), "An error was encountered trying to save configuration variables file. The configuration variable updates will not be applied. Error encountered: {0}." },
		{ Integer.toString(ERROR_LOCATING_APP_PROPS), "Configuration variables file could not be located or created. The configuration variable updates will not be applied." },
		{ Integer.toString(ERROR_CREATING_APP_PROPS), "Configuration variables file could not be created. Error encountered: {0}." },
		{ Integer.toString(ERROR_READING_APP_PROPS), "An error was encountered trying to read the existing configuration variables file. The new configuration variables weill not be applied. Error encountered: {0}." },
		{ Integer.toString(INVALID_ENV_APP_PROPS_LOCATION), "The location for configuration variables file in the environment variable {0} is invalid. Unable to locate the file in the location, trying to default to regular locations." },
		{ Integer.toString(CANNOT_SAVE_MANIFEST), "There was an error saving the manifest in configuration folder. The next request to process the manifest for the same agent will act as a new manifest request. Error encountered: {0}." },
		{ Integer.toString(WMPM_INVOKE_INSTALL_PKG), "Invoking wmpm to install a new package {0} of version {1} from repository {2}." },
		{ Integer.toString(WMPM_INVOKE_UPDATE_PKG), "Invoking wmpm to update package {0} to version {1} from repository {2}." },
		{ Integer.toString(WMPM_INVOKE_DOWNLOAD_LIB), "Invoking wmpm to download a library {0} and install into location {1} from repository {2}." },
		{ Integer.toString(NON_NUMERIC_VERSION_COMPONENT), "A non-numeric component was encountered in version number {0} at position {1}. Version comparison will be based on any prior version components." },
		{ Integer.toString(LOG_DIR_CREATE_ERROR), "Unable to create /logs directory. Manifest processing log messages will be written to the standard output stream." },
		{ Integer.toString(CLOUD_URL_PARAMETER_REQUIRED), "Cloud URL parameter is missing." },
		{ Integer.toString(CLOUD_TOKEN_PARAMETER_REQUIRED), "Cloud registration token parameter is missing." },
		{ Integer.toString(SSL_CONNECTIVITY_ERROR), "There was a problem connecting to cloud at URL {0}. Details: {1}." },
		{ Integer.toString(PAIRING_FAILED), "Failed to pair with cloud at URL {0}. Details: {2}." },
		{ Integer.toString(ENDPOINT_FILE_READ_ERROR), "Failed to read endpoint mapping file. Defaulting pairing endpoint to {0}. Details: {1}." },
		{ Integer.toString(ACCOUNT_UPDATE_ERROR), "Error updating accounts file with information received from the cloud (agent ID, tokens) at {0}. Details: {1}." },
		{ Integer.toString(WPM_INSTALL_ERROR), "There was an error installing package {0}: {1}." },
        { Integer.toString(WPM_UPDATE_ERROR), "There was an error updating package {0}: {1}."},
        { Integer.toString(WPM_INSTALL_SUCCESS), "Package {0} installed successfully." },
        { Integer.toString(WPM_UPDATE_SUCCESS), "Package {1} updated successfully." },
        { Integer.toString(ERROR_INSTALL_PKG_NO_REPO), "Package {0} of version {1} needs to be installed but the repository information is not available in the repository API. Skipping this package." },
		{ Integer.toString(ERROR_UPDATE_PKG_NO_REPO), "Package {0} of version {1} needs to be updated but the repository information is not available in the repository API. Skipping this package." },
		{ Integer.toString(ERROR_PROCESSING_PACKAGE), "Error processing package {0} of version {1}. Details: {2}" },
		{ Integer.toString(ERROR_ENCRYPTING_PSW), "There was an error encrypting the password value for the connection {0}. Replacing it with {1}. Details: {2}" },
		{ Integer.toString(ERROR_PREPROCESSING_CONNECTION), "There was an error while preprocessing connection properties when provisioning a connection: {0}. Details: {1}" },
		{ Integer.toString(ERROR_POSTPROCESSING_CONNECTION), "There was an error while postprocessing connection properties when provisioning a connection: {0}. Details: {1}" },
		{ Integer.toString(AGENT_MANIFEST_READ_FAIL), "There was an error reading the existing agent manifest {0}. Details: {1}" },
		{ Integer.toString(AGENT_MANIFEST_NOT_FOUND), "Agent manifest for agent ID {0} not found. Please generate the agent manifest first using agent manifest generation services." },
		{ Integer.toString(MISSING_PARAMETER),	"{0} is a required parameter and must be provided. Please provide a value for this parameter and rerun." },	
		{ Integer.toString(INTERIM_SCAFFOLDING_NOT_PERSISTED), "While processing agent manifest, a new scaffolding was generated because it was missing on disk. An attempt to persist this scaffolding to {0} failed. Details: {1}" },
		{ Integer.toString(SERVICE_SCAFFOLD_NOT_FOUND_OR_CREATED), "A scaffolding for service {0} could not be created or found on disk. Stopping agent manifest processing." },
		{ Integer.toString(AGENT_MANIFEST_NOT_PERSISTED), "Could not persist agent manifest to {0}. Details: {1}" },
		{ Integer.toString(RESOURCE_STRING_NOT_FOUND),	"A string matching {0} could not be found in resource bundle. Details: {1}" },
		{ Integer.toString(SCAFFOLDING_READ_FAIL), "There was an error reading the existing scaffolding {0}. Details: {1}" },
		{ Integer.toString(PASSWORD_DECRYPT_ERROR), "There was an error decrypting password for connection {0}. Stopping processing, details: {1}" },
		{ Integer.toString(NO_ACCOUNTS_DATA),	"integrationLive accounts data was not found or could not be loaded. Stopping edge server refresh." },		
		{ Integer.toString(CLOUD_URL_NULL),	"Cloud URL stored in the edge server account is null. Stopping edge server refresh." },
		{ Integer.toString(ACCESS_TOKEN_HANDLE_NULL), "Access token handle stored in the edge server account is null. Stopping edge server refresh." },
		{ Integer.toString(REFRESH_TOKEN_HANDLE_NULL), "Refresh token handle stored in the edge server account is null. Stopping edge server refresh." },
		{ Integer.toString(ACCESS_TOKEN_NULL), "Refresh token value retrieved from password manager is null. Stopping edge server refresh." },
		{ Integer.toString(REFRESH_TOKEN_NULL), "Refresh token value retrieved from password manager is null. Stopping edge server refresh." },
		{ Integer.toString(IS_DIR_NOT_RESOLVED), "Could not resolve installation directory for the edge server. Stopping edge server refresh." },
		{ Integer.toString(NO_MANIFEST_FOR_REFRESH),	"A call to cloud at {0} did not return any agent manifest. Stopping edge server refresh." },		
		{ Integer.toString(PROJECT_REPO_LIST_NOT_RETURNED), "Could not get project repository list from {0}. Stopping edge server refresh." },
		{ Integer.toString(AGENT_ACCOUNT_NOT_FOUND),	"Account for agent ID {0} not found in accounts data for this edge server. Stopping edge server refresh." },
		{ Integer.toString(EDGE_SERVER_REFRESH_ERRORS),	"There were errors refreshing agent {0}: {1}" },
		{ Integer.toString(FILTER_PACKAGE_NOT_IN_MANIFEST),	"A package {0} requested in the refresh is not in the agent manifest. Stopping edge server refresh." },
		{ Integer.toString(PACKAGE_DOES_NOT_EXIST),	"A package with name {0} does not exist. Stopping scaffolding generation." },
		{ Integer.toString(DEBUG_MSG),			"{0}" },

	};

	/**
	 * Returns the same static array on each call; ListResourceBundle reads its pairs into its own
	 * lookup map, and every later getString or getObject call is answered from that map.
	 */
	protected Object[][] getContents() {
		return contents;
	}
}
