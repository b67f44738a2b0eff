/*
 * Registers the package's log messages and supplies their text as a ListResourceBundle. Each
 * public Message constant is created by addMessage with an ISS.0138 identifier, which records it
 * in a shared MessageList as the class initializes. The text for each identifier sits in the
 * contents table under a key made from its numbers without the ISS prefix and leading zeros, such
 * as ISS.0138.0150 with 138.150. Placeholders like {0}, {1} and {2} in the texts mark positional
 * arguments supplied when a message is logged.
 */
package com.zallador.is.metadata.resources;

import com.zallador.is.log.Message;
import com.zallador.is.log.MessageList;

import java.util.ListResourceBundle;

public class APMessageBundle extends ListResourceBundle
{
	/**
	 * Must stay declared above the Message constants: static fields initialize in textual order,
	 * and each constant's addMessage call reads this list, which would still be null if it were
	 * declared later.
	 */
	private static MessageList MESSAGES = new MessageList();
	
	/**
	 * Adds an identifier to the shared list and returns the Message created for it; called from
	 * the static field initializers below, once per identifier.
	 */
	public static Message addMessage(final String id)
	{
		return MESSAGES.addMessage(id, "");
	}

	/**
	 * General messages: 0001 wraps any text as an error, 0002 passes text through unchanged, and
	 * 0050 and 0051 report package start and stop.
	 */
	public static final Message ERROR_MSG = addMessage("ISS.0138.0001");
	public static final Message GENERAL_MSG = addMessage("ISS.0138.0002");
	public static final Message PACKAGE_INIT = addMessage("ISS.0138.0050");
	public static final Message PACKAGE_SHUTDOWN = addMessage("ISS.0138.0051");
	/**
	 * 0100 and 0150 to 0153 cover event lookups and adapter connection data, where 0151 and 0152
	 * note which service is used as a fallback.
	 */
	public static final Message NO_RECENT_EVENT = addMessage("ISS.0138.0100");
	public static final Message ADAPTER_DATA_ERROR = addMessage("ISS.0138.0150");
	public static final Message DEFAULTING_TO_BASE_SERVICE = addMessage("ISS.0138.0151");
	public static final Message DEFAULTING_TO_NS_SERVICE = addMessage("ISS.0138.0152");
	public static final Message UNKNOWN_NODE_TYPE = addMessage("ISS.0138.0153");

	/**
	 * Admin messages for configuration, retraction, settings changes, the registry connection test
	 * and package publishing, numbered 0200 to 0450.
	 */
	public static final Message CONFIGURATION = addMessage("ISS.0138.0200");
	public static final Message ASSETS_RETRACTED = addMessage("ISS.0138.0250");	
	public static final Message SETTINGS_CHANGED = addMessage("ISS.0138.0300");
	
	public static final Message CONNECTION_TEST_FAILED = addMessage("ISS.0138.0350");
	public static final Message CONNECTION_TEST_SUCCESS = addMessage("ISS.0138.0351");
	public static final Message PACKAGES_PUBLISHED = addMessage("ISS.0138.0400");
	public static final Message PUBLISH_INITIATED = addMessage("ISS.0138.0450");
	/**
	 * API Portal messages start at 0500; 0501 to 0512 report publish and update outcomes, host,
	 * authentication and descriptor failures, and read or write errors for the stored portal
	 * identifier.
	 */
	public static final Message API_PORTAL_PUBLISH_INITIATED = addMessage("ISS.0138.0500");
	
	public static final Message API_PORTAL_SUCCESS = addMessage("ISS.0138.0501");
	public static final Message API_PORTAL_UDPATE_SUCCESS = addMessage("ISS.0138.0502");
	public static final Message API_PORTAL_UDPATE_ERROR = addMessage("ISS.0138.0503");
	public static final Message API_PORTAL_UNKNOWN_HOST = addMessage("ISS.0138.0504");
	public static final Message API_PORTAL_INVALID_AUTH = addMessage("ISS.0138.0505");
	public static final Message API_PORTAL_INVALID_SWAGGER = addMessage("ISS.0138.0506");
	public static final Message API_PORTAL_PUBLISH_ERROR = addMessage("ISS.0138.0507");
	public static final Message API_PORTAL_INVALID_NAMESPACE = addMessage("ISS.0138.0508");
	public static final Message API_PORTAL_INTERNAL_ERROR = addMessage("ISS.0138.0509");
	public static final Message API_PORTAL_CONNECTION_ERROR = addMessage("ISS.0138.0510");
	public static final Message API_PORTAL_CNF_READ_ERROR = addMessage("ISS.0138.0511");
	public static final Message API_PORTAL_CNF_WRITE_ERROR = addMessage("ISS.0138.0512");
	
	/**
	 * API Gateway messages follow a similar pattern from 0600, with 0601 to 0610 largely mirroring
	 * the portal outcomes.
	 */
	public static final Message API_GATEWAY_PUBLISH_INITIATED = addMessage("ISS.0138.0600");
	
	public static final Message API_GATEWAY_PUBLISH_SUCCESS = addMessage("ISS.0138.0601");
	public static final Message API_GATEWAY_UPDATE_SUCCESS = addMessage("ISS.0138.0602");
	public static final Message API_GATEWAY_UNKNOWN_HOST = addMessage("ISS.0138.0603");
	public static final Message API_GATEWAY_INVALID_AUTH = addMessage("ISS.0138.0604");
	public static final Message API_GATEWAY_PUBLISH_ERROR = addMessage("ISS.0138.0605");
	public static final Message API_GATEWAY_INVALID_NAMESPACE = addMessage("ISS.0138.0606");
	public static final Message API_GATEWAY_INTERNAL_ERROR = addMessage("ISS.0138.0607");
	public static final Message API_GATEWAY_CONNECTION_ERROR = addMessage("ISS.0138.0608");
	public static final Message API_GATEWAY_CNF_READ_ERROR = addMessage("ISS.0138.0609");
	public static final Message API_GATEWAY_CNF_WRITE_ERROR = addMessage("ISS.0138.0610");
	 
	/**
	 * 0611 to 0613 cover republishing an active API and fetching API details.
	 */
	public static final Message API_GATEWAY_UPDATE_ERROR = addMessage("ISS.0138.0611");
	public static final Message API_GATEWAY_GET_API_DATA_ERROR = addMessage("ISS.0138.0612");
	public static final Message API_GATEWAY_GET_API_DATA_INTERNAL_ERROR = addMessage("ISS.0138.0613");
	/**
	 * 0614 sits in the gateway range but concerns a JAXR vocabulary lookup that falls back to a
	 * default value.
	 */
	public static final Message JAXR_VOCAB_NOT_AVAILABLE_ERROR = addMessage("ISS.0138.0614");
	/**
	 * 0615 to 0623 reject service input: missing descriptors, descriptorName, operation or apiID,
	 * an operation other than create or update, a wrong apiID, apiVersion without apiName, and a
	 * type other than SOAP or REST.
	 */
	public static final Message API_GATEWAY_DESCRIPTOR_REQUIRED = addMessage("ISS.0138.0615");
	public static final Message API_GATEWAY_DESC_NAME_REQUIRED = addMessage("ISS.0138.0616");
	public static final Message API_GATEWAY_OPERATION_REQUIRED = addMessage("ISS.0138.0617");
	public static final Message API_GATEWAY_OPERATION_INVALID_VALUE = addMessage("ISS.0138.0618");
	public static final Message API_GATEWAY_INVALID_OPERATION_WITH_APIID = addMessage("ISS.0138.0619");
	public static final Message API_GATEWAY_APIID_REQUIRED = addMessage("ISS.0138.0620");
	public static final Message API_GATEWAY_WRONG_APIID = addMessage("ISS.0138.0621");
	public static final Message API_GATEWAY_SEARCH_APINAME_REQUIRED = addMessage("ISS.0138.0622");
	public static final Message API_GATEWAY_SEARCH_TYPE_INVALID_VALUE = addMessage("ISS.0138.0623");
	/**
	 * 0624 to 0626 report failures while searching the gateway for APIs.
	 */
	public static final Message API_GATEWAY_SEARCH_API_INTERNAL_ERROR = addMessage("ISS.0138.0624");
	public static final Message API_GATEWAY_SEARCH_API_UNKNOWN_HOST = addMessage("ISS.0138.0625");
	public static final Message API_GATEWAY_SEARCH_API_CONNECTION_ERROR = addMessage("ISS.0138.0626");
	/**
	 * Called by ListResourceBundle to build its key lookup; returns the static table itself, not a
	 * copy.
	 */
	@Override
    public Object[][] getContents()
	{
		return contents;
	}

	/**
	 * Pairs of key and pattern text; ListResourceBundle requires each key to be a String and no
	 * key or value to be null. Adding a message means adding both a constant above and a row here
	 * with the matching shortened key.
	 */
	static final Object[][] contents = new Object[][] {
		{ "138.1", "ERROR: {0}" },
		{ "138.2", "{0}" },
		{ "138.50", "Asset Publisher package initializing" },
		{ "138.51", "Asset Publisher package shutting down" },
		{ "138.100", "no recent event" },
		{ "138.150", "error retrieving adapter connection data: {0}" },
		{ "138.151", "defaulting to base service" },
		{ "138.152", "defaulting to NS service" },
		{ "138.153", "unknown node type {0}" },

		{ "138.200", "Configuration" },
		{ "138.250", "Assets retracted" },
		{ "138.300", "Settings changed successfully." },
		{ "138.350", "Test of CentraSite connection failed." },
		{ "138.351", "Test of CentraSite connection was successful." },
		{ "138.400", "Packages published" },
		{ "138.450", "Publish initiated for packages" },
		{ "138.500", "REST Descriptor publish request initiated to API Portal with user {0} and following rest descriptor namespaces {1}" },		
		{ "138.501", "REST Descriptor with namespace {0} published successfully with Unique Identifier: {1}"},
		{ "138.502", "REST Descriptor with namespace {0} updated successfully. This action overrode the previously published REST Descriptor" },
		{ "138.503", "Unable to update the REST descriptor with namespace {0} because the API identifier {1} is invalid on host {2}. Integration Server will attempt to publish the specified REST descriptor again." },
		{ "138.504", "Unable to publish REST descriptor(s) because the host {0} cannot be accessed" },
		{ "138.505", "The host {0} returned a 401 HTTP response code for user {1} and tenant {2}" },
		{ "138.506", "The host {0} failed to publish the REST API descriptor {1}." },
		{ "138.507", "The host {0} failed to publish the REST API descriptor {1} and returned the status code {2}." },
		{ "138.508", "The REST descriptor with namespace {0} is invalid" },
		{ "138.509", "Exception occured while publishing REST Descriptor - {0} with message {1}" },
		{ "138.510", "Unable to publish REST descriptor(s) because the host {0} cannot be accessed through SSL" },
		{ "138.511", "Exception occured during APIPortal Identifier read operation for REST API descriptor {0}" },
		{ "138.512", "Exception occured during APIPortal Identifier write operation for REST API descriptor {0}" },
		{ "138.600", "API publish request initiated to API Gateway with user {0} and the following descriptor namespaces {1}." },
		{ "138.601", "A descriptor with namespace {0} published successfully with API Identifier {1}."},
		{ "138.602", "A descriptor with namespace {0} updated successfully. This action overrode the previously published Descriptor." },
		{ "138.603", "Unable to publish descriptor(s) because the host {0} cannot be accessed." },
		{ "138.604", "The host {0} returned a 401 HTTP response code for user {1}." },
		{ "138.605", "The host {0} failed to publish the API descriptor {1} and returned the status code {2}." },
		{ "138.606", "A descriptor with namespace {0} is invalid." },
		{ "138.607", "An exception occurred while publishing API Descriptor {0} with message {1}." },
		{ "138.608", "Unable to publish descriptor(s) because the host {0} cannot be accessed through SSL." },
		{ "138.609", "An exception occurred during API Gateway Identifier read operation for API descriptor {0}." },
		{ "138.610", "An exception occurred during API Gateway Identifier write operation for API descriptor {0}." },
		{ "138.611", "A descriptor with namespace {0} cannot be republished. Please deactivate the API in API Gateway before republishing." },
		{ "138.612", "Unable to get detail of the API {0} because the host {1} cannot be accessed." },
		{ "138.613", "An exception occurred while retrieving details of the API Descriptor {0} with message {1}." },
		{ "138.614", "An exception occurred while retrieving the JAXR vocabulary term for {0}.  A default value will be provided." },
		{ "138.615", "\"descriptors\" is a required parameter." },
		{ "138.616", "\"descriptorName\" is a required parameter." },
		{ "138.617", "\"operation\" is a required parameter." },
		{ "138.618", "Invalid \"operation\" in the input. Only \"create\" and \"update\" are supported." },
		{ "138.619", "Invalid \"operation\" in the input for the apiID." },
		{ "138.620", "\"apiID\" is a required parameter for the \"update\" operation." },
		{ "138.621", "Incorrect \"apiID\" is passed to update the API Descriptor {0}." },
		{ "138.622", "\"apiVersion\" is passed to the service without \"apiName\"." },
		{ "138.623", "Invalid \"type\" is passed to the service. Only \"SOAP\" and \"REST\" values are supported." },
		{ "138.624", "Exception while retrieving details of the apiName {0} with message {1}." },
		{ "138.625", "Unable to search apis because the host {0} cannot be accessed." },
		{ "138.626", "Unable to search apis because the host {0} cannot be accessed through SSL." }
		
		
		
	};
}
