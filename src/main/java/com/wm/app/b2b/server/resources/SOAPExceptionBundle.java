/*
 * Holds the message table for SOAP, SOAP binding, JAX-RPC, MTOM, attachment, handler and Kerberos
 * errors. Each public constant is a numeric string key. The static contents array pairs each key
 * with a message pattern whose {0}, {1} slots take arguments. When an instance is built, its field
 * initializer joins this table with the rows from the parent bundle's getContents, local rows
 * first. The overridden getContents returns that combined array and also stores it in the static
 * contents field, so later readers of contents see the merged rows too.
 */
package com.wm.app.b2b.server.resources;

import com.wm.soap.handler.resources.ServiceHandlerExceptionBundle;

/**
 * Adds its rows to those of ServiceHandlerExceptionBundle rather than replacing them. The combined
 * array from getContents carries the parent's rows after this class's own, so keys defined only in
 * the parent stay available through it.
 */
public class SOAPExceptionBundle extends ServiceHandlerExceptionBundle

{
    
    
    /**
     * Each key is the decimal text of its code, so String.valueOf(9101) gives "9101". The key
     * string, not the field name, is what a row in contents is tied to. Two constants given the
     * same number would share one key, so a new constant needs a number not already used in this
     * class.
     */
    public static final String CLIENT_LIMIT                             =  String.valueOf(9101);
    /**
     * This key's row sits further down contents, after the VERSION_MISMATCH row, not beside
     * CLIENT_LIMIT. Search the table by constant name rather than by declaration order.
     */
    public static final String DIRECTIVE                                =  String.valueOf(9102);
    public static final String EMPTY_STREAM                             =  String.valueOf(9103);
    public static final String FAILURE_REGISTERING_ENCODING             =  String.valueOf(9104);
    public static final String FAILURE_REGISTERING_HANDLER              =  String.valueOf(9105);
    public static final String FAILURE_UNREGISTERING_ENCODING           =  String.valueOf(9106);
    public static final String FAILURE_UNREGISTERING_HANDLER            =  String.valueOf(9107);
    public static final String HANDLER_ALREADY_REGISTERED               =  String.valueOf(9108);
    public static final String HTTP_GET                                 =  String.valueOf(9109);
    /**
     * The pattern tells the user the value must be 0 or 1. ILLEGAL_BOOLEAN_1_2 further down says
     * true or false, so pick whichever matches the input form that was actually rejected.
     */
    public static final String ILLEGAL_BOOLEAN                          =  String.valueOf(9110);
    public static final String ILLEGAL_SOAP_HANDLER                     =  String.valueOf(9111);
    /**
     * The pattern puts {0} straight after the colon with no space. Whatever text is passed in
     * appears joined to "server:".
     */
    public static final String INTERNAL_SERVER_ERROR                    =  String.valueOf(9112);
    public static final String MISSING_BODY_BLOCK                       =  String.valueOf(9113);
    /**
     * Its pattern takes one argument, the URL that lacked a directive. DIRECTIVE takes three: the
     * directive, the URL and the expected value.
     */
    public static final String MISSING_DIRECTIVE                        =  String.valueOf(9114);
    public static final String MISSING_HEADER_BLOCK                     =  String.valueOf(9115);
    public static final String MISSING_PARAMETER                        =  String.valueOf(9116);
    public static final String MUST_UNDERSTAND                          =  String.valueOf(9117);
    public static final String NOT_A_SOAP_MESSAGE                       =  String.valueOf(9118);
    public static final String NO_RESPONSE                              =  String.valueOf(9119);
    /**
     * Takes two arguments: the parameter name as {0} and the text listing accepted types as {1}.
     */
    public static final String PARAMETER_TYPE                           =  String.valueOf(9120);
    public static final String SERVER_NOT_ACCEPTING                     =  String.valueOf(9121);
    public static final String UNKNOWN_SERVICE                          =  String.valueOf(9122);
    public static final String UNKNOWN_SOAP_HANDLER                     =  String.valueOf(9123);
    public static final String VALIDATE_FAILED                          =  String.valueOf(9124);
    public static final String VALIDATE_REQUEST_FAILED                  =  String.valueOf(9125);
    public static final String VALIDATE_RESPONSE_FAILED                 =  String.valueOf(9126);
    public static final String VALIDATOR_MISSING                        =  String.valueOf(9127);
    /**
     * The pattern takes the request's namespace as {0} and the namespace the server requires as
     * {1}. Passing them in the other order inverts the message.
     */
    public static final String VERSION_MISMATCH                         =  String.valueOf(9128);
    public static final String NOT_ELEMENT_NODE                         =  String.valueOf(9129);
    public static final String NOT_ROOT_NODE                            =  String.valueOf(9130);
    public static final String INVALID_XML                              =  String.valueOf(9131);
    public static final String INVALID_DIRECTIVE                        =  String.valueOf(9132);
    public static final String ENCODE                                   =  String.valueOf(9133);
    /**
     * The pattern puts the exception text in {0} and ends with a full stop after it.
     */
    public static final String CLIENT_EXCEPTION                         =  String.valueOf(9134);
    public static final String WMDOCUMENT_EXCEPTION                     =  String.valueOf(9135);
    public static final String XQL_EXCEPTION                            =  String.valueOf(9136);
    public static final String INVALID_IDATA                            =  String.valueOf(9137);
    /**
     * SIGNATURE_MISMATCH and OUTPUT_SIGNATURE_MISMATCH share one pattern shape, differing only in
     * input versus output. Each takes one argument describing the mismatch.
     */
    public static final String SIGNATURE_MISMATCH                       =  String.valueOf(9138);
    public static final String OUTPUT_SIGNATURE_MISMATCH                =  String.valueOf(9139);
    public static final String NOT_A_SIGNATURE                          =  String.valueOf(9140);
    public static final String SIGNATURE_NOT_FOUND                      =  String.valueOf(9141);
    public static final String BODY_MISSING_NS                          =  String.valueOf(9142);
    public static final String HEADER_MISSING_NS                        =  String.valueOf(9143);
    /**
     * The four keys from here to NO_BODY_EXISTS have messages with no argument slots. Any
     * arguments passed with them have nowhere to appear.
     */
    public static final String HEADER_EXISTS                            =  String.valueOf(9144);
    public static final String NO_HEADER_EXISTS                         =  String.valueOf(9145);
    public static final String BODY_EXISTS                              =  String.valueOf(9146);
    public static final String NO_BODY_EXISTS                           =  String.valueOf(9147);
    public static final String HEADER_EXCEPTION                         =  String.valueOf(9148);
    public static final String BODY_EXCEPTION                           =  String.valueOf(9149);
    public static final String HEADER_ENTRY_EXCEPTION                   =  String.valueOf(9150);
    public static final String BODY_ENTRY_EXCEPTION                     =  String.valueOf(9151);
    public static final String UNKNOWN_PROPERTY                         =  String.valueOf(9152);
    public static final String DETAIL_EXISTS                            =  String.valueOf(9153);
    public static final String FAULT_EXISTS                             =  String.valueOf(9154);
    public static final String NO_ENVELOPE                              =  String.valueOf(9155);
    
    // SOAPBinding Exceptions
    public static final String WSDL_SERVICE_NOT_FOUND                   = String.valueOf(9163);
    /**
     * Takes the descriptor name as its only argument. WSD_NOT_FOUND further down also takes a
     * descriptor name but reports absence rather than refused access.
     */
    public static final String WSD_ACCESS_DENIED                        = String.valueOf(9164);
    public static final String SOAPCODER_NOT_FOUND                      = String.valueOf(9165);
    public static final String BINDER_NOT_FOUND                         = String.valueOf(9166);
    public static final String SERVICE_NOT_FOUND                        = String.valueOf(9167);
    /**
     * WSD_SOAP_VERSION_MISMATCH and WSD_SOAP_RESPONSE_VERSION_MISMATCH both take the version seen
     * in the message as {0} and the service's version as {1}. Only the words "request" and
     * "response" differ.
     */
    public static final String WSD_SOAP_VERSION_MISMATCH                = String.valueOf(9168);
    public static final String INVALID_WSD_TYPE                         = String.valueOf(9169);
    public static final String WSD_SOAP_RESPONSE_VERSION_MISMATCH       = String.valueOf(9170);
    /**
     * OPERATION_NOT_FOUND, BINDER_NOT_FOUND and SERVICE_NOT_FOUND each take the soapAction value
     * as their only argument.
     */
    public static final String OPERATION_NOT_FOUND                      = String.valueOf(9171);
    public static final String ENDPOINT_SERVICE_NOT_FOUND               = String.valueOf(9172);
    /**
     * Takes two arguments: the endpoint reference as {0} and the soapAction as {1}.
     */
    public static final String BINDING_OPERATION_NOT_FOUND              = String.valueOf(9173);
    
    
    // JAX-RPC Exceptions
    
    public static final String FAULT_STRING_RPC_HANDLER_FAILURE         = String.valueOf(9251);
    /**
     * A general wrapper whose single slot carries the caught exception's text.
     */
    public static final String EXCEPTION_OCCURRED                       = String.valueOf(9252);
    public static final String LOCALE_MISSING                           = String.valueOf(9253);
    /**
     * The message names the system property javax.xml.soap.MetaFactory and the value it must hold.
     * Changing the factory class means changing this text as well.
     */
    public static final String META_FACTORY_PROPERTY_MISSING            = String.valueOf(9254);
    public static final String CANNOT_CHANGE_NAME                       = String.valueOf(9255);
    public static final String FAULT_RETURNED_BY_SERVICE                = String.valueOf(9256);
    
    // MTOM
    
    public static final String CANT_GET_SIZE                            = String.valueOf(9300);
    public static final String CANT_GET_CONTENT_IO_ERROR                = String.valueOf(9301);
    public static final String NULL_CONTENT                             = String.valueOf(9302);
    public static final String NULL_DH                                  = String.valueOf(9303);
    public static final String NULL_DH_IS                               = String.valueOf(9304);
    
    /**
     * Every message from here to NULL_SIG starts with the same MTOM prefix and then names the
     * stage that failed. The stages are converting to a XOP package, converting back, serializing,
     * or de-serializing the input MIME stream. None of these patterns has an argument slot.
     */
    public static final String NULL_WSD                                 = String.valueOf(9320);
    public static final String NOT_CANONICAL_BASE64                     = String.valueOf(9321);
    public static final String INVALID_SOAP_MESSAGE                     = String.valueOf(9322);
    public static final String IO_ERROR                                 = String.valueOf(9323);
    public static final String CONTENT_ID_MISSING                       = String.valueOf(9324);
    public static final String ENCODING_NOT_SUPPORTED                   = String.valueOf(9325);
    public static final String CANT_MIME_SERIALIZE                      = String.valueOf(9326);
    public static final String INVALID_OUTER_CONTENT_TYPE               = String.valueOf(9327);
    public static final String INVALID_OUTER_TYPE_PARAM                 = String.valueOf(9328);
    public static final String INVALID_OUTER_START_INFO                 = String.valueOf(9329);
    public static final String INVALID_ROOT_PART_CONTENT_TYPE           = String.valueOf(9330);
    public static final String ROOT_PART_CONTENT_TYPE_MISMATCH          = String.valueOf(9331);
    public static final String ROOT_PART_TYPE_PARAM_MISMATCH            = String.valueOf(9332);
    public static final String NOT_SOAP_12_MESSAGE                      = String.valueOf(9333);
    public static final String INVALID_ROOT_PART_CONTENT                = String.valueOf(9334);
    public static final String INVALID_MIME_STREAM                      = String.valueOf(9335);
    public static final String NULL_SIG                                 = String.valueOf(9336);
    
    /**
     * Takes the descriptor name as its only argument.
     */
    public static final String WSD_NOT_FOUND                            = String.valueOf(9351);
    
    /**
     * The pattern uses {1} for the handler and {0} for the descriptor, even though the handler is
     * named first. Callers must pass the descriptor first and the handler second.
     */
    public static final String WSD_HANDLER_NOT_FOUND                    = String.valueOf(9352);
    
    public static final String POLICY_NOT_FOUND                          = String.valueOf(9353);
    
    /**
     * Differs from SERVICE_HANDLER_MISSING_PARAMETER only in wording. Both take the parameter name
     * as {0}.
     */
    public static final String MISSING_REQUIRED_PARAMETER                = String.valueOf(9354);
    
    public static final String FIRST_NODE_MISSING_QNAME                  = String.valueOf(9355);
    
    /**
     * The pattern wraps {0} in escaped double quotes so the header names appear quoted.
     * MISSING_HEADERS_RESPONSE has the same shape for responses.
     */
    public static final String MISSING_HEADERS                           = String.valueOf(9356);
    
    /**
     * The message has no argument slot. It refers to the descriptor only as "the specified Web
     * service descriptor".
     */
    public static final String APLICABLE_ONLY_FOR_WSD_WITH_COMPATIBILITY_MODE_ENABLED     =  String.valueOf(9357);
    
    /**
     * The boolean check that accepts true or false rather than 0 or 1. The argument order is the
     * same as ILLEGAL_BOOLEAN: value as {0}, variable as {1}.
     */
    public static final String ILLEGAL_BOOLEAN_1_2                      =  String.valueOf(9400);
    public static final String SERVICE_HANDLER_MISSING_PARAMETER        =  String.valueOf(9420);
    public static final String SERVICE_HANDLER_INVALID_SVC              =  String.valueOf(9421);
    /**
     * Takes two arguments, the two parameter names of which at least one must be given.
     */
    public static final String SERVICE_HANDLER_MISSING_MUTUALLY_EXCLUSIVE_PARAMETER=  String.valueOf(9422);
    /**
     * Takes no argument and names the provider side. FAULT_STRING_HANDLER_FAILURE below names the
     * consumer side and takes a detail as {0}.
     */
    public static final String FAULT_STRING_SERVICE_HANDLER_FAILURE     =  String.valueOf(9430);
    public static final String FAULT_STRING_HANDLER_FAILURE             =  String.valueOf(9431);
    public static final String HEADER_VALIDATION_FAILED                 =  String.valueOf(9432);
    public static final String SERVICE_HANDLER_ACCESS_DENIED            =  String.valueOf(9433);
    /**
     * The pattern writes ''{0}'' and ''{1}'' with doubled apostrophes. If it is formatted with
     * java.text.MessageFormat, each pair yields one apostrophe, so the names appear in single
     * quotes. A lone apostrophe there would start a quoted section and print {0} literally.
     */
    public static final String INVALID_HEADER_COUNT                     =  String.valueOf(9434);
    public static final String INVALID_RECORD                           =  String.valueOf(9435);
    /**
     * The pattern ends with a trailing space after "validation failed." Any text appended by the
     * caller follows that space.
     */
    public static final String IDATA_VALIDATION_FAILED                  =  String.valueOf(9436);
    /**
     * A catch-all whose single slot takes the exception text.
     */
    public static final String UNEXPECTED_EXCEPTION                     =  String.valueOf(9437);
    public static final String SOAP_FAULT_NOT_CREATED_PROPER            =  String.valueOf(9438);
    public static final String SOAP_FAULT_BLCK_NOT_PRESENT              =  String.valueOf(9439);
    public static final String ATTRIBUTE_NAME_IMPROPER                  =  String.valueOf(9440);
    public static final String NO_ISDOCUMENT_FOR_VALIDATION             =  String.valueOf(9441);
    /**
     * Takes two arguments: the parameter name as {0} and a detail as {1}.
     */
    public static final String INVALID_INPUT                            =  String.valueOf(9442);
    public static final String MISSING_HEADERS_RESPONSE                 =  String.valueOf(9443);
    public static final String RM_NOT_SUPPORTED                         =  String.valueOf(9444);
    public static final String INVALID_PORT_NAME                        =  String.valueOf(9445);
    /**
     * WS_ENDPOINT_ACCESS_DENIED and WS_ENDPOINT_ALIAS_DOES_NOT_EXIST both take the alias as {0}.
     * One reports refused access and the other absence.
     */
    public static final String WS_ENDPOINT_ACCESS_DENIED                =  String.valueOf(9446);
    public static final String WS_ENDPOINT_ALIAS_DOES_NOT_EXIST         =  String.valueOf(9447);
    /**
     * Its row sits between FAULT_STRING_HANDLER_FAILURE and HEADER_VALIDATION_FAILED in contents,
     * not at the end of its group. The message takes no argument.
     */
    public static final String SERVICE_HANDLER_XMLDOCUMENT_NOT_SUPPORTED=  String.valueOf(9448);
    
    /**
     * The message has no argument slot and tells the user to check the entry's parent.
     */
    public static final String UNABLE_TO_DETERMINE_SOAP_VERSION          =  String.valueOf(9500); 
    public static final String UNKNOWN_NAMESPACE                         =  String.valueOf(9501);
    /**
     * The five Kerberos keys have messages with no argument slots. Each names the input parameter
     * that is missing or invalid.
     */
    public static final String WS_KERBEROS_SVCPRINCIPAL_REQ              =  String.valueOf(9551);
    public static final String WS_KERBEROS_PRINCIPALPASSWORD_REQ         =  String.valueOf(9552);
    public static final String WS_KERBEROS_INVALID_SPN_FORMAT            =  String.valueOf(9553);
    public static final String WS_KERBEROS_CLIENTPRINCIPAL_REQ           =  String.valueOf(9554);
    public static final String WS_KERBEROS_CLIENTPASSWORD_REQ            =  String.valueOf(9555);
    
    // Appends the entries of newContent after those of localContent.
    private static Object[][] mergeContents(Object[][] localContent, Object[][] newContent) {

        // Sizes the result to hold every row of both inputs. Row width is taken from
        // localContent[0].length, so localContent must have at least one row: an empty array
        // throws ArrayIndexOutOfBoundsException, and a null one throws NullPointerException. With
        // contents here, the width is 2. The inner arrays allocated by this expression are all
        // replaced by the loop below.
        Object[][] newObjArr = new Object[localContent.length
                + newContent.length][localContent[0].length];

        // A single index walks the whole result. Each step takes a row from localContent or from
        // newContent depending on which side of the boundary it falls.
        for (int i = 0; i < newObjArr.length; i++) {

            // Indexes below localContent.length copy local rows across unchanged, which keeps this
            // class's rows ahead of the parent's.
            if (i < localContent.length) {
                // Stores the row reference itself, so the merged array shares its {key, message}
                // row arrays with the input. A change to a row through either array shows in the
                // other.
                newObjArr[i] = localContent[i];
            } else {
                // Shifts the index back by the local length to read from the start of newContent.
                // For example, with 3 local rows and 2 new rows the result has 5 slots, and i = 3
                // and i = 4 read newContent[0] and newContent[1]. No key is checked, so a key
                // present in both inputs appears twice, local row first.
                newObjArr[i] = newContent[i - localContent.length];
            }
        }
        // Returns a new outer array and leaves both input arrays' outer structure as it was.
        return newObjArr;
    }
    /**
     * Pairs each key constant with its message pattern, one two-element row per message. The rows
     * are grouped under the existing section comments but not strictly in numeric order. The field
     * is static, package-visible and not final, and getContents below overwrites it with the
     * merged table. The first row's width sets the row width used by mergeContents.
     */
    static Object [][] contents =
       {
       { CLIENT_LIMIT,                                   "Server has reached client limit"},
       { FAILURE_REGISTERING_ENCODING,                   "Failed to register SOAP Encoding style {0}"},
       { FAILURE_REGISTERING_HANDLER,                    "Failed to register SOAP Handler {0}"},
       { FAILURE_UNREGISTERING_ENCODING,                 "Failed to unregister SOAP Encoding style {0}"},
       { FAILURE_UNREGISTERING_HANDLER,                  "Failed to unregister SOAP Handler {0}"},
       { HANDLER_ALREADY_REGISTERED,                     "SOAP Handler {0} already registered"},
       { ILLEGAL_BOOLEAN,                                "Invalid BOOLEAN value {0} for variable {1}; must be 0 or 1"},
       { ILLEGAL_SOAP_HANDLER,                           "Cannot load or execute the SOAP processor {0}"},
       { INTERNAL_SERVER_ERROR,                          "An Exception was thrown in the server:{0}"},
       { MISSING_BODY_BLOCK,                             "The SOAP Envelope does not have a Body block"},
       { MISSING_DIRECTIVE,                              "Missing SOAP directive in the URL {0}"},
       { MISSING_HEADER_BLOCK,                           "The Application cannot insert a header entry into this SOAP Envelope -- no Header block exists"},
       { MISSING_PARAMETER,                              "The server cannot execute the requested SOAP utility; required parameter {0} is missing or invalid"},
       { MUST_UNDERSTAND,                                "One or more header entries were not understood by the SOAP processor"},
       { NOT_A_SOAP_MESSAGE,                             "Parameter {0} must be a valid soapData"},
       { PARAMETER_TYPE,                                 "Parameter {0} is not one of the valid data types: {1}"},
       { SERVER_NOT_ACCEPTING,                           "Server is not accepting new requests at this time"},
       { UNKNOWN_SOAP_HANDLER,                           "Requested SOAP processor {0} is not registered on this server"},
       { VALIDATE_FAILED,                                "SOAP Message does not conform to the SOAP message model"},
       { VALIDATE_REQUEST_FAILED,                        "SOAP request does not conform to the SOAP message model"},
       { VALIDATE_RESPONSE_FAILED,                       "SOAP response does not conform to the SOAP message model"},
       { VALIDATOR_MISSING,                              "The server could not load the SOAP XML Validator"},
       { VERSION_MISMATCH,                               "Request is from namespace {0}, server requires namespace {1}"},

       { DIRECTIVE,                                      "ASSERTION: The directive {0} in the URL {1} should be {2}"},
       { EMPTY_STREAM,                                   "Error reading SOAP Message from HTTP stream -- appears to be empty"},
       { HTTP_GET,                                       "SOAP is only supported using HTTP POST protocol"},
       { NO_RESPONSE,                                    "SOAP Processor did NOT return a valid SOAP Response"},
       { UNKNOWN_SERVICE,                                "Service {0} does not exist"},
       { NOT_ELEMENT_NODE,                               "Invalid node: XML blocks must be in a container"},
       { NOT_ROOT_NODE,                                  "Invalid node: XML blocks can only have a single root container"},
       { INVALID_XML,                                    "Invalid node: must be well-formed XML"},
       { INVALID_DIRECTIVE,                              "Failed to register SOAP Handler {0}, illegal characters in directive name."},
       { ENCODE,                                         "Error while encoding RPC output"},

       { CLIENT_EXCEPTION,                               "Exception occurred while processing the body of the message. Exception: {0}."},
       { WMDOCUMENT_EXCEPTION,                           "A WMDocument Exception was thrown in the server, usually because an XML block was not well-formed"},
       { XQL_EXCEPTION,                                  "A WattEvaluationException was thrown by the XQL Query engine"},
       { INVALID_IDATA,                                  "Invalid input parameter; {0} must be a Document (IData)"},
       { SIGNATURE_MISMATCH,                             "Input parameters do not conform to targetInputSignature: {0}"},
       { OUTPUT_SIGNATURE_MISMATCH,                      "Output parameters do not conform to targetOutputSignature: {0}"},
       { NOT_A_SIGNATURE,                                "Invalid target signature {0}, must be a Document Type"},
       { SIGNATURE_NOT_FOUND,                            "Invalid target signature {0}, Document Type does not exist"},

       { BODY_MISSING_NS,                                "Invalid Body Entry. SOAP Body Entries must have a namespace name."},
       { HEADER_MISSING_NS,                              "Invalid Header Entry. SOAP Header Entries must have a namespace name."},

       { HEADER_EXISTS,                                  "this SOAPEnvelope object already contains a valid SOAPHeader object"},
       { NO_HEADER_EXISTS,                               "this SOAPEnvelope object does not contain a valid SOAPHeader object"},
       { BODY_EXISTS,                                    "this SOAPEnvelope object already contains a valid SOAPBody object"},
       { NO_BODY_EXISTS,                                 "this SOAPEnvelope object does not contain a valid SOAPBody object"},
       { HEADER_EXCEPTION,                               "Exception occurred while retrieving SOAPHeader object"},
       { BODY_EXCEPTION,                                 "Exception occurred while retrieving SOAPBody object"},
       { HEADER_ENTRY_EXCEPTION,                         "Exception occurred while retrieving SOAPHeaderElement objects"},
       { BODY_ENTRY_EXCEPTION,                           "Exception occurred while retrieving SOAPBodyElement objects"},

       { UNKNOWN_PROPERTY,                               "The property {0} is unknown"},
       { DETAIL_EXISTS,                                  "this SOAPMessage object already contains a valid Detail object"},
       { FAULT_EXISTS,                                   "this SOAPMessage object already contains a valid Fault object"},
       { NO_ENVELOPE,                                    "this SOAPMessage does not contain a valid Envelope object"},

       // SOAPBinding Exceptions
       { WSDL_SERVICE_NOT_FOUND,                         "Could not retrieve WSDL for service {0}, WSD not found."},
       { WSD_ACCESS_DENIED,                              "Access to WSDescriptor {0} denied."},
       { SOAPCODER_NOT_FOUND,                            "Soap Coder not found for a {0} SOAPMessage"},
       { BINDER_NOT_FOUND,                               "Binder not found for soapAction = {0}"},
       { OPERATION_NOT_FOUND,                            "Operation not found for soapAction = {0}"},
       { SERVICE_NOT_FOUND,                              "Service not found for soapAction = {0}"},
       { ENDPOINT_SERVICE_NOT_FOUND,                     "Web service cannot be found for endpoint reference (EPR) = {0}"},
       { BINDING_OPERATION_NOT_FOUND,                    "Operation can not be found for endpoint reference (EPR) = {0} and soapAction = {1}"},
       { WSD_SOAP_VERSION_MISMATCH,                      "SOAP Version Mismatch: SOAP Version \"{0}\" in request does not match the SOAP version \"{1}\" of the Web service."},
       { WSD_SOAP_RESPONSE_VERSION_MISMATCH,             "SOAP Version Mismatch: SOAP Version \"{0}\" in response does not match the SOAP version \"{1}\" of the Web service."},
       { INVALID_WSD_TYPE,                               "External WSDL URL does not exist for {0}, its a service first WSD."},

       // JAX-RPC Exceptions
       { FAULT_STRING_RPC_HANDLER_FAILURE,               "JAX-RPC Handler failed to process the message"},
       { EXCEPTION_OCCURRED,                             "An Exception has been caught: {0}"},
       { LOCALE_MISSING,                                 "Could not add \"Text\" element to \"Reason\" element, locale is null"},
       { META_FACTORY_PROPERTY_MISSING,                  "The System property, javax.xml.soap.MetaFactory, must be set to \"com.wm.app.b2b.server.saaj.SAAJMetaFactory\""},
       { CANNOT_CHANGE_NAME,                             "This element's QName cannot be changed"},
       { FAULT_RETURNED_BY_SERVICE,                      "Fault returned by invoked service"},
       
       { NULL_WSD,                                       "MTOM Attachments Processing Failed: Cannot convert SOAP Message to XOP Package; 'null' value for 'Web Service Descriptor'"},
       { NOT_CANONICAL_BASE64,                           "MTOM Attachments Processing Failed: Cannot convert SOAP Message to XOP Package; base64Binary encoded data is not in the Canonical Lexical form"},
       { INVALID_SOAP_MESSAGE,                           "MTOM Attachments Processing Failed: Cannot convert SOAP Message to XOP Package; invalid SOAP Message"},
       { IO_ERROR,                                       "MTOM Attachments Processing Failed: Cannot convert SOAP Message to XOP Package; I/O Error occurred"},
       { CONTENT_ID_MISSING,                             "MTOM Attachments Processing Failed: Cannot convert XOP Package to SOAP Message; 'Content-Id' header field is missing in some of the attachments"},
       { ENCODING_NOT_SUPPORTED,                         "MTOM Attachments Processing Failed: Cannot serialize the XOP Message; unable to retrieve bytes from SOAP String using the SOAP Message Content Encoding"},
       { CANT_MIME_SERIALIZE,                            "MTOM Attachments Processing Failed: Cannot serialize the XOP Message; MIME serialization has failed"},
       { INVALID_OUTER_CONTENT_TYPE,                     "MTOM Attachments Processing Failed: Cannot de-serialize the input MIME Stream; value of  the 'Content-Type' header of the MIME message is not equal to 'multipart/related'"},
       { INVALID_OUTER_TYPE_PARAM,                       "MTOM Attachments Processing Failed: Cannot de-serialize the input MIME Stream; value of the 'type' parameter  of the 'Content-Type' header of the MIME message is not equal to 'application/xop+xml'"},
       { INVALID_OUTER_START_INFO,                       "MTOM Attachments Processing Failed: Cannot de-serialize the input MIME Stream; value of the 'start-info'  parameter  of the 'Content-Type' header of the MIME message is not equal to 'application/soap+xml'"},
       { INVALID_ROOT_PART_CONTENT_TYPE,                 "MTOM Attachments Processing Failed: Cannot de-serialize the input MIME Stream; 'Content-Type' header of the Root MIME Part is invalid"},
       { ROOT_PART_CONTENT_TYPE_MISMATCH,                "MTOM Attachments Processing Failed: Cannot de-serialize the input MIME Stream; 'Content-Type' header of the  Root MIME Part does not match with the 'type' parameter of the MIME message"},
       { ROOT_PART_TYPE_PARAM_MISMATCH,                  "MTOM Attachments Processing Failed: Cannot de-serialize the input MIME Stream; value of  'type' parameter of the 'Content-Type' header of the Root MIME Part does not match with the value of the 'start-info' parameter of the MIME message"},
       { NOT_SOAP_12_MESSAGE,                            "MTOM Attachments Processing Failed: Cannot de-serialize the input MIME Stream; SOAP Message in the Root MIME part is not of version 1.2"},
       { INVALID_ROOT_PART_CONTENT,                      "MTOM Attachments Processing Failed: Cannot de-serialize the input MIME Stream; Root MIME Part contains invalid SOAP Message"},
       { INVALID_MIME_STREAM,                            "MTOM Attachments Processing Failed: Cannot de-serialize the input MIME Stream; input stream is not a valid MIME stream"},
       { NULL_SIG,                                       "MTOM Attachments Processing Failed: Cannot convert SOAP Message to XOP Package; Some of the operation in a 'Web Service Descriptor' contains 'null' value for either input or output signature"},
       { CANT_GET_SIZE,                                  "Attachment Processing Failed: Can't get the size of the attachment due to an I/O Error"},
       { CANT_GET_CONTENT_IO_ERROR,                      "Attachment Processing Failed: Can't retrieve the content due to an I/O Error"},
       { NULL_CONTENT,                                   "Attachment Processing Failed: Attachment contains 'null' content"},
       { NULL_DH,                                        "Attachment Processing Failed: The value for Data Handler is 'null'"},
       { NULL_DH_IS,                                     "Attachment Processing Failed: Data Handler contains 'null' Input Stream"},
       
       { WSD_NOT_FOUND,                                  "Could not find Web Service Descriptor with name {0}"},
       { WSD_HANDLER_NOT_FOUND,                          "Handler {1} not associated with Web Service Descriptor {0}"},
       { POLICY_NOT_FOUND,                               "Could not find policy with name {0}"},
       { MISSING_REQUIRED_PARAMETER,                     "Missing required parameter : {0}"},
       { FIRST_NODE_MISSING_QNAME,                       "First element of the SOAP-ENV:Body must have a QName"},
       { MISSING_HEADERS,                                "One or more required Headers \"{0}\" are not present in the SOAP request."},
       { APLICABLE_ONLY_FOR_WSD_WITH_COMPATIBILITY_MODE_ENABLED,
                                                         "You cannot use this service against the specified Web service descriptor because its Pre-8.2 compatibility mode property is set to false."},
       { ILLEGAL_BOOLEAN_1_2,                            "Invalid BOOLEAN value {0} for variable {1}; must be true or false"},
       { SERVICE_HANDLER_MISSING_PARAMETER,              "Required parameter {0} is missing"},
       { SERVICE_HANDLER_INVALID_SVC,                    "The service {0} does not exist"},
       { SERVICE_HANDLER_MISSING_MUTUALLY_EXCLUSIVE_PARAMETER,
                                                         "Either parameter {0} or {1} must be provided"},
       { FAULT_STRING_SERVICE_HANDLER_FAILURE,           "Handler processing failed on the provider"},
       { FAULT_STRING_HANDLER_FAILURE,                   "Handler processing failed on the consumer: {0}"},                                                  
       { SERVICE_HANDLER_XMLDOCUMENT_NOT_SUPPORTED,      "Handler services do not support XML document type usage"},
       { HEADER_VALIDATION_FAILED,                       "SOAP Header data does not conform to Header Record: {0}"},
       { SERVICE_HANDLER_ACCESS_DENIED,                  "Access denied to Handler Service {0} in the Handler Chain"},
       { INVALID_HEADER_COUNT,                           "Provided header data for the header named ''{0}'' exceeds the number of headers expected by Web Service Descriptor ''{1}''"},
       { INVALID_RECORD,                                 "The specified document type {0} does not exist."},
       { IDATA_VALIDATION_FAILED,                        "The structure of the document instance does not match the specified document type, {0}; validation failed. "},
       { UNEXPECTED_EXCEPTION,                           "Unexpected exception occurred: {0}"},
       { SOAP_FAULT_NOT_CREATED_PROPER,                  "Unexpected exception occurred while creating a fault message."},
       { SOAP_FAULT_BLCK_NOT_PRESENT,                    "The query for the fault element failed because its corresponding parent element is absent from the SOAP message."},
       { UNABLE_TO_DETERMINE_SOAP_VERSION,               "Unable to determine SOAP version.  Make sure that entry has a valid parent."},
       {UNKNOWN_NAMESPACE,                               "Invalid namespace: {0}"},
       {ATTRIBUTE_NAME_IMPROPER,                         "The structure of the SOAP fault detail Document is not valid, resulting in the invalid attribute name: {0}; validation failed."},
       {NO_ISDOCUMENT_FOR_VALIDATION,                    "Validation requested, but no IS document type specified; validation failed."},
       { INVALID_INPUT,                                  "Service executed with invalid input parameter {0} : {1}"},
       { MISSING_HEADERS_RESPONSE,                       "One or more required Headers \"{0}\" are not present in the SOAP response."},       
       {RM_NOT_SUPPORTED,                                "Web service descriptor {0} not found or does not suppport web services reliable messaging."},
       { INVALID_PORT_NAME,                              "The port name {0} is not a valid port name for web service descriptor {1}."},
       { WS_ENDPOINT_ACCESS_DENIED,                      "Access denied to use the web service endpoint alias {0}."},
       { WS_ENDPOINT_ALIAS_DOES_NOT_EXIST,               "Web service endpoint alias {0} does not exist."},
       {WS_KERBEROS_SVCPRINCIPAL_REQ,                    "The servicePrincipal input parameter is required if a jaasContext is specified."},
       {WS_KERBEROS_PRINCIPALPASSWORD_REQ,               "A value is not supplied for the kerberos clientPassword input parameter. The keberos clientPassword must be specified if the kerberos clientPrincipal is supplied."},
       {WS_KERBEROS_INVALID_SPN_FORMAT,                  "Invalid Service Principal Name Format provided"},
       {WS_KERBEROS_CLIENTPRINCIPAL_REQ,                 "A value is not supplied for the kerberos clientPrincipal input parameter."},
       {WS_KERBEROS_CLIENTPASSWORD_REQ,                  "A value is not supplied for the kerberos clientPassword input parameter."}
   };


   /**
    * Runs as an instance field initializer, after the parent constructor has returned, and reads
    * the static contents as it stands at that moment. It calls super.getContents() so the parent's
    * own rows are fetched. An unqualified getContents() would dispatch to the override below,
    * which reads mergedContents before it has been assigned.
    */
   private Object[][] mergedContents = mergeContents(contents, super.getContents());

    /**
     * Returns the combined table built at construction instead of only the local contents, so
     * callers receive this class's rows followed by the parent's.
     */
    @Override
    public Object[][] getContents() 
    { 
	   // The static field is shared by every instance. After this assignment, contents refers to
	   // this instance's merged array, and any code that reads contents from then on, including
	   // the initializer of an instance built later, sees the merged rows.
	   contents = mergedContents;
	   // Hands out the stored array itself, not a copy, so a caller that changes it changes the
	   // table held in both contents and mergedContents.
	   return contents;
    }
}
