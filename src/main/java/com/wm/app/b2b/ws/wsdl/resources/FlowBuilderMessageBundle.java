/*
 * Maps message keys to the English texts of the errors and warnings raised while the flow of a web
 * service connector is built. Each public constant is a key, and the contents table pairs it with
 * its text. In a text, {0} marks the place of one argument given with the message.
 */
package com.wm.app.b2b.ws.wsdl.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the flow builder of web service descriptors.
 */
public class FlowBuilderMessageBundle extends B2BListResourceBundle {

    /**
     * Keys are decimal strings, unique within this bundle. The same strings name other messages in
     * WSDTranslatorMessageBundle, so a key means something only together with its bundle. Error
     * keys 1 to 26 follow the alphabetical order of their names.
     */
    public static final String ERROR_BINDING_BAD_PORTTYPE = "1";
    public static final String ERROR_BINDING_UNKWN_STYLE = "2";
    public static final String ERROR_HTTP_MULTIPART_INPT = "3";
    public static final String ERROR_HTTP_NO_EXT_ELEMENT = "4";
    public static final String ERROR_HTTP_NO_INPUT_TYPE = "5";
    public static final String ERROR_HTTP_NO_VERB = "6";
    public static final String ERROR_HTTP_PART_MISSING_OUTPT = "7";
    public static final String ERROR_HTTP_PART_MISSING_TYPE_OUTPT = "8";
    public static final String ERROR_HTTP_UNKWN_INPT = "9";
    public static final String ERROR_HTTP_UNSUPPORTED_VERB = "10";
    public static final String ERROR_HTTP_URL_REPLACE_INPT = "11";
    public static final String ERROR_INVALID_FOLDER_NAME = "12";
    public static final String ERROR_INVALID_SVC_NAME = "13";
    public static final String ERROR_MIME_UNSUPPORTED = "14";
    public static final String ERROR_NO_GEN_INPT_REC = "15";
    public static final String ERROR_NO_GEN_OUTPT_REC = "16";
    public static final String ERROR_NO_OPERATIONS = "17";
    public static final String ERROR_OPERATION_NO_BINDING = "18";
    public static final String ERROR_OPERATION_SOLICIT_RESP = "19";
    public static final String ERROR_SCHEMA_ERROR = "20";
    public static final String ERROR_SERVER_ERROR = "21";
    public static final String ERROR_SOAP_NO_TRANS = "22";
    public static final String ERROR_SOAP_NO_TRANS_ATTR = "23";
    public static final String ERROR_SOAP_UNRECOGNIZED_STYLE = "24";
    public static final String ERROR_SOAP_UNSUPPORTED_TRANS = "25";
    public static final String ERROR_URL_ENCODING_NOT_SUPPORTED = "26";
    /**
     * Warning keys 27 to 31 come after the errors, again in the alphabetical order of their names.
     * The prefix of the name, not the number, tells a warning from an error.
     */
    public static final String WARNING_GEN_REC_EXISTS = "27";
    public static final String WARNING_NO_SERVICE_WARN = "28";
    public static final String WARNING_PORT_BAD_BINDING = "29";
    public static final String WARNING_SCHEMA_WARNING = "30";
    public static final String WARNING_SVC_NO_PORTS = "31";
    /**
     * Takes the next free key, 32, after the warnings, so this error breaks the alphabetical run.
     * A new constant likewise needs an unused number: reusing one would make two constants share a
     * row's text.
     */
    public static final String ERROR_SOAP_BIND_NO_EXT_ElEMENT = "32";

    /**
     * Returns the static table itself, not a copy; it is built once, when the class is
     * initialized.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is {key, text}, and a constant with no row here has no text to look up. Only six
     * rows take an argument: HTTP no ext element, schema error, server error, gen rec exists,
     * schema warning and the SOAP binding one. An argument given with any other key has no place
     * in its text.
     */
    static final Object[][] contents = {
        {ERROR_BINDING_BAD_PORTTYPE, "Error binding bad porttype"},
        {ERROR_BINDING_UNKWN_STYLE, "Error binding unknown style"},
        {ERROR_HTTP_MULTIPART_INPT, "Error HTTP multipart input"},
        {ERROR_HTTP_NO_EXT_ELEMENT, "Error HTTP no ext element: {0}"},
        {ERROR_HTTP_NO_INPUT_TYPE, "Error HTTP no input type"},
        {ERROR_HTTP_NO_VERB, "Error HTTP no verb"},
        {ERROR_HTTP_PART_MISSING_OUTPT, "Error HTTP part missing output"},
        {ERROR_HTTP_PART_MISSING_TYPE_OUTPT, "Error HTTP part missing type output"},
        {ERROR_HTTP_UNKWN_INPT, "Error HTTP unknown input"},
        {ERROR_HTTP_UNSUPPORTED_VERB, "Error HTTP unsupported verb"},
        {ERROR_HTTP_URL_REPLACE_INPT, "Error HTTP URL replace input"},
        {ERROR_INVALID_FOLDER_NAME, "Error invalid folder name"},
        {ERROR_INVALID_SVC_NAME, "Error invalid service name"},
        {ERROR_MIME_UNSUPPORTED, "Error mime unsupported"},
        {ERROR_NO_GEN_INPT_REC, "Error no gen input rec"},
        {ERROR_NO_GEN_OUTPT_REC, "Error no gen output rec"},
        {ERROR_NO_OPERATIONS, "Error no operations"},
        {ERROR_OPERATION_NO_BINDING, "Error operation no binding"},
        {ERROR_OPERATION_SOLICIT_RESP, "Error operation solicit resp"},
        {ERROR_SCHEMA_ERROR, "Error schema error: {0}"},
        {ERROR_SERVER_ERROR, "Error server error: {0}"},
        {ERROR_SOAP_NO_TRANS, "Error SOAP no trans"},
        {ERROR_SOAP_NO_TRANS_ATTR, "Error SOAP no trans attr"},
        {ERROR_SOAP_UNRECOGNIZED_STYLE, "Error SOAP unrecognized style"},
        {ERROR_SOAP_UNSUPPORTED_TRANS, "Error SOAP unsupported trans"},
        {ERROR_URL_ENCODING_NOT_SUPPORTED, "Error URL encoding not supported"},
        {WARNING_GEN_REC_EXISTS, "Warning gen rec exists: {0}"},
        {WARNING_NO_SERVICE_WARN, "Warning no service warn"},
        {WARNING_PORT_BAD_BINDING, "Warning port bad binding"},
        {WARNING_SCHEMA_WARNING, "Warning schema warning: {0}"},
        {WARNING_SVC_NO_PORTS, "Warning service no ports"},
        {ERROR_SOAP_BIND_NO_EXT_ElEMENT, "Error SOAP binding has no binding ext element: {0}"},
    };
}
