package com.zallador.is.metadata.resources;

import java.util.ListResourceBundle;

/**
 * Utility class used for localization purpose.
 * Holds all the keys as well as their values that will be displayed in the server UI.
 */
public class APStringsBundle extends ListResourceBundle{

	/** Resource string: "Adapter Connection" */
	public static final String ADAPTER_CONNECTION = "Adapter Connection";
	/** Resource string: "Adapter Service" */
	public static final String ADAPTER_SERVICE = "Adapter Service";
	/** Resource string: "Adapter Notification" */
	public static final String ADAPTER_NOTIFICATION = "Adapter Notification";
	/** Resource string: "Adapter Listener" */
	public static final String ADAPTER_LISTENER = "Adapter Listener";
	/** Resource string: "Blaze Rule Service" */
	public static final String BLAZE_RULE_SERVICE = "Blaze Rule Service";
	/** Resource string: "complete" */
	public static final String COMPLETE = "complete";
	/** Resource string: "counted" */
	public static final String COUNTED = "counted";
	/** Resource string: "counting" */
	public static final String COUNTING = "counting";
	/** Resource string: "C Service" */
	public static final String C_SERVICE = "C Service";
	/** Resource string: "deleting" */
	public static final String DELETING = "deleting";
	/** Resource string: "Document Type" */
	public static final String DOCUMENT_TYPE = "Document Type";
	/**
	 * Resource string: "Document Type Reference"
	 */
	public static final String DOCUMENT_TYPE_REFERENCE = "Document Type Reference";
	/** Resource string: "dotNet Service" */
	public static final String DOT_NET_SERVICE = "dotNet Service";
	/** Resource string: "error" */
	public static final String ERROR = "error";
	/** Resource string: "extracting" */
	public static final String EXTRACTING = "extracting";
	/** Resource string: "Field" */
	public static final String FIELD = "Field";
	/** Resource string: "Flow Service" */
	public static final String FLOW_SERVICE = "Flow Service";
	/** Resource string: "Folder" */
	public static final String FOLDER = "Folder";
	/** Resource string: "Integration Server" */
	public static final String INTEGRATION_SERVER = "Integration Server";
	/** Resource string: "IS Assets" */
	public static final String IS_ASSETS = "IS Assets";
	/** Resource string: "Java Service" */
	public static final String JAVA_SERVICE = "Java Service";
	/** Resource string: "Mainframe 3270" */
	public static final String MAINFRAME_3270 = "Mainframe 3270";
	/** Resource string: "Mainframe Pool" */
	public static final String MAINFRAME_POOL = "Mainframe Pool";
	/** Resource string: "Mainframe Trans" */
	public static final String MAINFRAME_TRANS = "Mainframe Trans";
	/** Resource string: "none" */
	public static final String NONE = "none";
	/** Resource string: "no recent" */
	public static final String NO_RECENT = "no recent";
	/** Resource string: "Package" */
	public static final String PACKAGE = "Package";
	/** Resource string: "publishing" */
	public static final String PUBLISHING = "publishing";
	/** Resource string: "retracting" */
	public static final String RETRACTING = "retracting";
	/** Resource string: "Rule" */
	public static final String RULE = "Rule";
	/** Resource string: "Specification" */
	public static final String SPECIFICATION = "Specification";
	/** Resource string: "starting" */
	public static final String STARTING = "starting";
	/** Resource string: "TN Assets" */
	public static final String TN_ASSETS = "TN Assets";
	/** Resource string: "TN Document" */
	public static final String TN_DOCUMENT = "TN Document";
	/** Resource string: "TN Document Attribute" */
	public static final String TN_DOCUMENT_ATTRIBUTE = "TN Document Attribute";
	/** Resource string: "TN Extended Field" */
	public static final String TN_EXTENDED_FIELD = "TN Extended Field";
	/** Resource string: "TN Profile" */
	public static final String TN_PROFILE = "TN Profile";
	/** Resource string: "Web Service Connector" */
	public static final String WEB_SERVICE_CONNECTOR = "Web Service Connector";
	/** Resource string: "XSLT Service" */
	public static final String XSLT_SERVICE = "XSLT Service";
	/** Resource string: "REST Resource" */
	public static final String REST_RESOURCE = "REST Resource";
	/** Resource string: "WebSocket Endpoint" */
	public static final String WEBSOCKET_ENDPOINT = "WebSocket Endpoint";
	/** Resource string: "GraphQL Descriptor" */
	public static final String GRAPHQL_ENDPOINT = "GraphQL Descriptor";

	
	
	/**
	 * Each row maps a key to itself, so lookups return the English text unchanged. The constants
	 * above serve both as lookup keys and as default display text. Adding a constant without a row
	 * here makes a lookup of that key throw MissingResourceException.
	 */
	private static final Object[][] CONTENTS = {
		{ADAPTER_CONNECTION, ADAPTER_CONNECTION},
		{ADAPTER_SERVICE, ADAPTER_SERVICE},
		{ADAPTER_NOTIFICATION, ADAPTER_NOTIFICATION},
		{ADAPTER_LISTENER, ADAPTER_LISTENER},
		{BLAZE_RULE_SERVICE, BLAZE_RULE_SERVICE},
		{COMPLETE, COMPLETE},
		{COUNTED, COUNTED},
		{COUNTING, COUNTING},
		{C_SERVICE, C_SERVICE},
		{DELETING, DELETING},
		{DOCUMENT_TYPE, DOCUMENT_TYPE},
		{DOCUMENT_TYPE_REFERENCE, DOCUMENT_TYPE_REFERENCE},
		{DOT_NET_SERVICE, DOT_NET_SERVICE},
		{ERROR, ERROR},
		{EXTRACTING, EXTRACTING},
		{FIELD, FIELD},
		{FLOW_SERVICE, FLOW_SERVICE},
		{FOLDER, FOLDER},
		{INTEGRATION_SERVER, INTEGRATION_SERVER},
		{IS_ASSETS, IS_ASSETS},
		{JAVA_SERVICE, JAVA_SERVICE},
		{MAINFRAME_3270, MAINFRAME_3270},
		{MAINFRAME_POOL, MAINFRAME_POOL},
		{MAINFRAME_TRANS, MAINFRAME_TRANS},
		{NONE, NONE},
		{NO_RECENT, NO_RECENT},
		{PACKAGE, PACKAGE},
		{PUBLISHING, PUBLISHING},
		{RETRACTING, RETRACTING},
		{RULE, RULE},
		{SPECIFICATION, SPECIFICATION},
		{STARTING, STARTING},
		{TN_ASSETS, TN_ASSETS},
		{TN_DOCUMENT, TN_DOCUMENT},
		{TN_DOCUMENT_ATTRIBUTE, TN_DOCUMENT_ATTRIBUTE},
		{TN_EXTENDED_FIELD, TN_EXTENDED_FIELD},
		{TN_PROFILE, TN_PROFILE},
		{WEB_SERVICE_CONNECTOR, WEB_SERVICE_CONNECTOR},
		{XSLT_SERVICE, XSLT_SERVICE},
		{REST_RESOURCE, REST_RESOURCE},
		{WEBSOCKET_ENDPOINT, WEBSOCKET_ENDPOINT},
		{GRAPHQL_ENDPOINT, GRAPHQL_ENDPOINT}
	};

	/**
	 * Called by ListResourceBundle when the bundle first needs its entries. Keys must be unique
	 * Strings, and no key or value may be null.
	 */
	@Override
	public Object[][] getContents() {
		// This returns the shared array itself, not a copy, so its rows must never be modified
		// after construction.
		return CONTENTS;
	}
}
