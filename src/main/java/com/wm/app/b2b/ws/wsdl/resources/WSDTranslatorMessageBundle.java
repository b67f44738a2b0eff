/*
 * Maps message keys to the English texts of the problems found while a web service descriptor is
 * translated. Each public constant is a key, and the contents table pairs it with a text. A text
 * with {0} takes one argument, such as the name or value that was found wanting.
 */
package com.wm.app.b2b.ws.wsdl.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the web service descriptor translator.
 */
public class WSDTranslatorMessageBundle extends B2BListResourceBundle {

    /**
     * Keys run from 1 to 28 without gaps, in the alphabetical order of the constant names. A new
     * constant needs a number not yet used here. The same strings are keys of
     * FlowBuilderMessageBundle too, so a key is read only with its bundle.
     */
    public static final String ERROR_URL_ENCODING_SPECIAL_NAMES = "1";
    public static final String INCORRECT_SERVICE_TYPE = "2";
    public static final String INVALID_CONTENT_TYPE = "3";
    public static final String INVALID_DOCUMENT_TYPE = "4";
    public static final String INVALID_DOCUMENT_TYPE_FORMAT = "5";
    public static final String INVALID_INPUT_FOR_QNAME_NAMESPACE = "6";
    public static final String INVALID_INPUT_FOR_SCHEMA_LOCATION = "7";
    public static final String INVALID_INPUT_FOR_SCHEMA_TYPE = "8";
    public static final String INVALID_PROTOCOL_INPUT = "9";
    public static final String INVALID_PROTOCOL_TYPE = "10";
    public static final String INVALID_SERVICE_FORMAT = "11";
    public static final String INVALID_SERVICE_NAME = "12";
    public static final String MISSING_BINDING_INFO = "13";
    public static final String MISSING_DOCUMENT_TYPE = "14";
    public static final String MISSING_HOST = "15";
    public static final String MISSING_LOCAL_NAME_FOR_SCHEMA = "16";
    public static final String MISSING_LOCATION_FOR_CGI_BINDING = "17";
    public static final String MISSING_NAMESPACE = "18";
    public static final String MISSING_OR_INCORRECT_HOST = "19";
    public static final String MISSING_PROTOCOL_TYPE = "20";
    public static final String MISSING_QNAME_FOR_SCHEMA = "21";
    public static final String SERVICE_NOT_FOUND = "22";
    public static final String SOAP_MSG_IN_DOC_TYPE_MISSING_NS = "23";
    public static final String SOAP_MSG_IN_SCHEMA_MISSING_NS = "24";
    public static final String SOAP_MSG_IN_TOP_LEVEL_LIST = "25";
    public static final String UNRECOGNIZED_PROTOCOL = "26";
    public static final String UNSUPPORTED_CONTENT_TYPE = "27";
    public static final String URL_ENCODING_INPUT_HAS_NS = "28";

    /**
     * Hands out the static table itself rather than a copy; the table is built once, when the
     * class is initialized.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is {key, text}, one for each of the 28 constants. Sixteen texts carry {0}. The
     * twelve without it (for example the schema input, protocol and binding information ones) show
     * no argument, even when one is passed.
     */
    static final Object[][] contents = {
        {ERROR_URL_ENCODING_SPECIAL_NAMES, "Error URL encoding special names: {0}"},
        {INCORRECT_SERVICE_TYPE, "Incorrect service type: {0}"},
        {INVALID_CONTENT_TYPE, "Invalid content type: {0}"},
        {INVALID_DOCUMENT_TYPE, "Invalid document type: {0}"},
        {INVALID_DOCUMENT_TYPE_FORMAT, "Invalid document type format: {0}"},
        {INVALID_INPUT_FOR_QNAME_NAMESPACE, "Invalid input for qname namespace"},
        {INVALID_INPUT_FOR_SCHEMA_LOCATION, "Invalid input for schema location"},
        {INVALID_INPUT_FOR_SCHEMA_TYPE, "Invalid input for schema type"},
        {INVALID_PROTOCOL_INPUT, "Invalid protocol input"},
        {INVALID_PROTOCOL_TYPE, "Invalid protocol type: {0}"},
        {INVALID_SERVICE_FORMAT, "Invalid service format: {0}"},
        {INVALID_SERVICE_NAME, "Invalid service name"},
        {MISSING_BINDING_INFO, "Missing binding information"},
        {MISSING_DOCUMENT_TYPE, "Missing document type: {0}"},
        {MISSING_HOST, "Missing host: {0}"},
        {MISSING_LOCAL_NAME_FOR_SCHEMA, "Missing local name for schema"},
        {MISSING_LOCATION_FOR_CGI_BINDING, "Missing location for cgi binding"},
        {MISSING_NAMESPACE, "Missing namespace: {0}"},
        {MISSING_OR_INCORRECT_HOST, "Missing or incorrect host: {0}"},
        {MISSING_PROTOCOL_TYPE, "Missing protocol type"},
        {MISSING_QNAME_FOR_SCHEMA, "Missing qname for schema"},
        {SERVICE_NOT_FOUND, "Service not found: {0}"},
        {SOAP_MSG_IN_DOC_TYPE_MISSING_NS, "SOAP message in doc type missing namespace: {0}"},
        {SOAP_MSG_IN_SCHEMA_MISSING_NS, "SOAP message in schema missing namespace: {0}"},
        {SOAP_MSG_IN_TOP_LEVEL_LIST, "SOAP message in top level list: {0}"},
        {UNRECOGNIZED_PROTOCOL, "Unrecognized protocol"},
        {UNSUPPORTED_CONTENT_TYPE, "Unsupported content type: {0}"},
        {URL_ENCODING_INPUT_HAS_NS, "URL encoding input has namespace"},
    };
}
