/*
 * Maps each asset type to a registry concept constant, which may be null, and an optional resource
 * key for its display label. getAsConcept hands the constant to BeanExtraction to resolve a
 * Concept. toString shows the localized label when a resource key exists and the constant name
 * otherwise.
 */
package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.resources.APStrings;

/**
 * This Enum defines the asset types supported by IS plugin.
 * 
 */
public enum AssetType {

	ADAPTER_SERVICE("uddi:182ec637-022c-11e0-9cbe-87b0e6fbb536", "Adapter Service"),
	C_SERVICE("uddi:182ec637-022c-11e0-9cbe-c2cc1059e671", "C Service"),
	DOT_NET_SERVICE("uddi:182ec637-022c-11e0-9cbe-b21376d9d4c8", "dotNet Service"),
	FLOW_SERVICE("uddi:182ec637-022c-11e0-9cbe-e997bb011e51", "Flow Service"),
	JAVA_SERVICE("uddi:182ec637-022c-11e0-9cbe-ea95fac00364", "Java Service"),
	/**
	 * Constants built with one argument get a null resource key, so toString returns the enum
	 * name, e.g. "PROCESS_STEP_WRAPPER_SERVICE".
	 */
	PROCESS_STEP_WRAPPER_SERVICE("uddi:182ec637-022c-11e0-9cbe-d37f1f34b13a"),
	RULE_SERVICE("uddi:dfd5d10d-94b6-11df-9d51-c2a97a97cd97"),
	WS_CONNECTOR_SERVICE("uddi:182ec637-022c-11e0-9cbe-b0899de2a647", "Web Service Connector"),
	XSLT_SERVICE("uddi:182ec637-022c-11e0-9cbe-8998a03f137b", "XSLT Service"),
	// Document types
	DOCUMENT_ASSET("uddi:182ec637-022c-11e0-9cbe-fe3c293130e5", "Document Type"),
	ANONYMOUS_DOCUMENT_ASSET("uddi:182ec637-022c-11e0-9cbe-83c32ddd8abd"),
	RUNTIME_NOTIFICATION_DOCUMENT_TYPE_ASSET("uddi:182ec637-022c-11e0-9cbe-92f4e479f8e2"),
	PUBLISHABLE_DOCUMENT_TYPE_ASSET("uddi:182ec637-022c-11e0-9cbe-b565a2538663"),
	NON_PUBLISHABLE_DOCUMENT_TYPE_ASSET("uddi:182ec637-022c-11e0-9cbe-ab3cc930f012"),
	SCHEMA("uddi:182ec637-022c-11e0-9cbe-d6d149806004"),
	FLAT_FILE_DICTIONARY("uddi:182ec637-022c-11e0-9cbe-e59d9ecb6d21"),
	FLAT_FILE_SCHEMA("uddi:182ec637-022c-11e0-9cbe-f95a7064c5d7"),
	BPME_FORM("uddi:c1227b69-c269-11dd-8fdb-f9363b5cb2dd"),
	// Descriptors
	WEB_SERVICE_DESCRIPTOR("uddi:182ec637-022c-11e0-9cbe-dc2fbc801a1c"),
	REST_SERVICE("uddi:182ec637-022c-11e0-9cbe-df92296ffbb1"),
	JMS_ALIAS("uddi:182ec637-022c-11e0-9cbe-cf35517d3c86"),
	// Endpoints Aliases
	BROKER_CONNECTION("uddi:182ec637-022c-11e0-9cbe-ea40b479ab96"),
	// Endpoints
	ADAPTER_CONNECTION("uddi:182ec637-022c-11e0-9cbe-823fe09a7ed2", "Adapter Connection"),
	JDBC_ADAPTER_CONNECTION("uddi:182ec637-022c-11e0-9cbe-fd704cfea8b5"),
	SAP_ADAPTER_CONNECTION("uddi:182ec637-022c-11e0-9cbe-8bff44f15d6c"),
	MQ_ADAPTER_CONNECTION("uddi:182ec637-022c-11e0-9cbe-d477f9c3f8ca"),
	// Triggers,
	JMS_TRIGGER("uddi:40848def-1a8b-11e0-844b-b77d52da044e"),
	BROKER_TRIGGER("uddi:182ec637-022c-11e0-9cbe-833622f0c57a"),
	// Listeners,
	ADAPTER_NOTIFICATION("uddi:18313737-022c-11e0-9cbe-efcdcdfd6662"),
	/**
	 * Has neither a concept constant nor a resource key, so getCSConstant returns null and
	 * toString returns "JDBC_ADAPTER_NOTIFICATION".
	 */
	JDBC_ADAPTER_NOTIFICATION(null),
	
	// Not applicable concepts are assigned null constants.
	SPECIFICATION(null, "Specification"),
	PACKAGE(null, "Package"),
	INTERFACE(null),

	TN_DOCUMENT_TYPE("uddi:c1227b69-c269-11dd-8fdb-f406e5fd8e0e", "TN Document"),
	
	REST_RESOURCE(null, "REST Resource"),
	
	WEBSOCKET_ENDPOINT(null, "WebSocket Endpoint"),
	
	GRAPHQL_ENDPOINT(null, "GraphQL Descriptor");
	
	
	/**
	 * Both fields are set once in the constructor and may be null.
	 */
	private final String _csConstant;
	private final String _resourceKey;

	private AssetType(String csConstant, String resourceKey) {
		_csConstant = csConstant;
		_resourceKey = resourceKey;
	}
	
	/**
	 * Delegates with a null resource key, which selects the name fallback in toString.
	 */
	private AssetType(String csConstant) {
		this(csConstant, null);
	}

	public String getCSConstant() {
		return _csConstant;
	}
	
	public String getIdentifier() {
		return null;
	}
	
	/**
	 * Passes the stored constant unchanged, including null for types marked not applicable.
	 */
	public Concept getAsConcept(BeanExtraction beanExtr) {
		return beanExtr.getConcept(_csConstant); 
	}
	
	@Override
    public String toString() {
		// Resource keys used here, such as "Flow Service", are also entries in APStringsBundle,
		// where each key maps to identical text.
		return _resourceKey == null ? super.toString() : APStrings.get(_resourceKey);
    }
}
