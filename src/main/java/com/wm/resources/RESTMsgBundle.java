/*
 * Catalog of REST and API-descriptor messages for facility 166. The contents table pairs keys of
 * the form "166.N" with English templates, and the public int constants give the N for each
 * message, so code can name a message without spelling out its key. getContents hands the table to
 * the B2BListResourceBundle base, while getFacility and getProdComponent report the facility
 * number and component code that go with it. All fields are static and final, and each template
 * carries zero or more numbered placeholders such as {0} and {1} for message arguments.
 */
package com.wm.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The constants are codes, not row indexes. The contents table is not in numeric order: 166.23 to
 * 166.25 come after 166.34, and 166.125 sits after 166.109. A constant therefore matches its row
 * only through the key text "166." followed by its value.
 */
public class RESTMsgBundle extends B2BListResourceBundle {
  /**
   * Code 0 is the generic catch-all with a single argument; for example, code 0 with "timeout"
   * reads "An exception has occurred : timeout".
   */
  public static final int EXCEPTION_OCCURRED						= 0;
  /**
   * Codes 1, 2, 3 and 10 share the shape "{0} : {1}", with the item acted on first and the error
   * detail second.
   */
  public static final int NODE_CREATION_ERROR						= 1;
  public static final int DELETE_NODE         					= 2;
  public static final int NODE_BACKUP       						= 3;
  /**
   * Codes 4 to 7 are success notices, each with one argument naming what was created: a doctype,
   * service, REST resource or REST API descriptor.
   */
  public static final int NODE_DOCTYPE_CREATED    				= 4;
  public static final int NODE_SERVICE_CREATED    				= 5;
  public static final int NODE_RESOURCE_CREATED    				= 6;
  public static final int NODE_RAD_CREATED    					= 7;
  /**
   * Codes 8, 9 and 11 trace a rollback; 8 and 9 name the item rolled back, while 11 carries the
   * error that set it off.
   */
  public static final int ROLLBACK_START    					= 8;
  public static final int ROLLBACK_END        					= 9;
  public static final int NODE_UPDATION_ERROR     				= 10;
  public static final int ROLLBACK_INITIATED      				= 11;
  /**
   * Code 12 is the only one in this range with three arguments: source, target and error detail.
   */
  public static final int COPY_ERROR      		  				    = 12;
  /**
   * Code 13 wraps both the alias and the error in quotes; codes 19, 21 and 38 report the same
   * alias for other outcomes.
   */
  public static final int URL_ALIAS_ERROR      		  	        = 13;
  /**
   * Codes 14 and 17 carry failure details as their one argument, while 15 and 16 are fixed
   * sentences with no placeholders.
   */
  public static final int REFRESH_UNSUCCESSFUL      		  	  = 14;
  public static final int REFRESH_SUCCESSFUL      		  	  = 15;
  public static final int GENERATE_SUCCESSFUL      		  	  = 16;
  public static final int GENERATE_UNSUCCESSFUL      		  	  = 17;
  /**
   * Codes 18, 22, 26, 29, 31 and 34 are fixed sentences for a rejected Swagger document; 30, 32
   * and 33 add the offending name as argument {0}.
   */
  public static final int INVALID_SWAGGER     		              = 18;
  public static final int URL_ALIAS_UPDATED      		          = 19;
  public static final int UNSUPPORTED_PARAMETER                   = 20;
  public static final int URL_ALIAS_CREATED                       = 21;
  public static final int UNSUPPORTED_SWAGGER                     = 22;
  /**
   * Codes 23 to 25 cover the document a Restv2 resource refers to; only 25 takes an argument, the
   * document name.
   */
  public static final int DOCUMENT_TYPE_DOES_NOT_EXIST            = 23;
  public static final int IS_NOT_DOCUMENT_TYPE                    = 24;
  public static final int DOCUMENT_TYPE_ALREADY_EXIST             = 25;
  public static final int INVALID_SWAGGER_FORMAT                  = 26;
  public static final int SWAGGER_GEN_ERROR                       = 27;
  /**
   * Code 28 is the sentence of code 27 without the error argument.
   */
  public static final int SWAGGER_GEN_ERROR_1                     = 28;
  public static final int SWAGGER_CONTAINS_DUPLICATE_KEY          = 29;
  public static final int INVALID_PATH_PARAMETER_IN_SWAGGER       = 30;
  public static final int SWAGGER_CONTAINS_EQUIVALENT_KEY         = 31;
  /**
   * Codes 35 to 37 are fixed OAuth definition checks; 39 and 40 take the base path or the scope
   * list as {0}.
   */
  public static final int INVALID_SECURITY                        = 32;
  public static final int INVALID_SCOPE                        	  = 33;
  public static final int DUPLICATE_TAG_IN_OPERATION              = 34;
  public static final int INVALID_SCOPE_VALUE                     = 35;
  public static final int MISSING_FIELD_IN_OAUTH                  = 36;
  public static final int INVALID_FLOW_TYPE                       = 37;
  public static final int URL_ALIAS_EXISTS                       = 38;
  public static final int INVALID_BASE_PATH                       = 39;  //errorCode:166.39
  public static final int DUPLICATE_SCOPE                       = 40;  //errorCode:166.40
  /**
   * Codes 41 and 42 are plain labels that put "Request:" or "Response:" in front of the value
   * passed as {0}.
   */
  public static final int CONSUMER_REQUEST	                        = 41;
  public static final int CONSUMER_RESPONSE                         = 42;
  public static final int INVALID_RESPONSE_STATUS                   = 43;
  public static final int INVALID_REST_PATH                   = 44;
  public static final int OPERATIONS_NOT_FOUND          = 45;  
  /**
   * Code 46 takes the HTTP method first and the path second; for example, "GET" and "/items" give
   * "405 GET Method Not Allowed for path: /items".
   */
  public static final int METHOD_NOT_ALLOWED          = 46;
  public static final int RAD_NOT_FOUND          = 47;
  public static final int SCHEMA_REQUIRED_FOR_BODY_PARAM          = 48;  
  public static final int HTTP_METHOD_NOT_FOUND          = 49;
  public static final int INVALID_CONSUMER_RAD          = 50;
  public static final int WRONG_AUTH_TYPE          = 51;
  public static final int SCHEME_NOT_FOUND          = 52;
  public static final int FORMATTING_EXCEPTION          = 53;
  /**
   * Code 54 reports only the service name; the length limit it exceeds is not part of the message.
   */
  public static final int INVALID_SERVICE_NAME          = 54;
  /**
   * Code 55 ends the first series; its template takes the value as {0} and the parameter name as
   * {1}.
   */
  public static final int INVALID_INPUT  = 55;
  /**
   * Codes 56 to 100 are unassigned; the OpenAPI series starts here at 101, so its keys run from
   * "166.101" upward.
   */
  public static final int INVALID_API                             = 101;
  public static final int INVALID_API_DUPLICATE_TAGS              = 102;
  public static final int INVALID_API_INVALID_PATH_PARAMETER      = 103;
  public static final int ERROR_READ_CONTENT 					  = 104;
  public static final int MISSING_REQUIRED_FIELDS 			  	  = 105;
  public static final int INVALID_OPENAPI_FORMAT 				  = 106;
  /**
   * Codes 107 to 109 and 125 check size limits. Codes 109 and 125 take three arguments: minimum,
   * maximum and field name. For example, 5, 3 and "name" give code 109 as: Minimum specified "5"
   * is greater than the maximum allowed "3" for "name".
   */
  public static final int INVALID_MIN_LENGTH 				  	  = 107;
  public static final int INVALID_MAX_LENGTH 				  	  = 108;
  public static final int INVALID_MIN_MAX 				  		  = 109;
  public static final int INVALID_MULTIPLE_OF 					  = 110;
  public static final int INVALID_RESPONSE_CODE 				  = 111;
  public static final int MISSING_SERVER_URL                      = 112;
  /**
   * Codes 113 to 117 split security-scheme errors into global ones (114, 115) and operation-level
   * ones (116, 117); 113 is a fixed sentence about the 'basic' scheme.
   */
  public static final int INVALID_BASIC_SCHEME                    = 113;
  public static final int INVALID_GLOBAL_SCHEME                   = 114;
  public static final int DUPLICATE_GLOBAL_SCHEME                 = 115;
  public static final int INVALID_API_SCHEMES                     = 116;
  public static final int DUPLICATE_API_SCHEME                    = 117;
  public static final int INVALID_QUERY_SERVER_URL 			  =	118;  
  /**
   * Codes 119 to 122 and 124 each wrap the rejected value in quotes; 121 also takes the field name
   * as {1}.
   */
  public static final int INVALID_EMAIL 						  = 119;
  public static final int INVALID_URL 							  = 120;
  public static final int INVALID_DATA_FORMAT 					  = 121;
  public static final int INVALID_PAYLOAD_FORMAT 				  = 122;
  /**
   * Code 123 takes the media type as {0} and the header name as {1}.
   */
  public static final int INVALID_MEDIA_TYPE					  = 123;  
  public static final int INVALID_DATA_TYPE						  = 124;    
  public static final int INVALID_MIN_MAX_LENGTH 				  	  = 125;
  public static final int INVALID_PAYLOAD_SCHEMA				  = 126;
  public static final int MISSING_TEMPLATE_PARAM				  = 127;  
  public static final int INVALID_PATH_WITH_QUERY                 = 128; 
  public static final int UNSUPPORTED_ENCODING 	                  = 129; 
  
  /**
   * Codes 130 to 141 continue the OpenAPI series without gaps. Code 135 places {1} before {0} in
   * its sentence, so the path is the second argument and the expected name is the first.
   */
  public static final int PATH_PARAM_DEF_MISSING 	              = 130;  
  public static final int AMBIGOUS_PATHS                          = 131;
  public static final int INVALID_PACKAGE                          = 132;
  public static final int INVALID_DEEP_OBJECT_SCHEMA            = 133;  
  public static final int UNRESOLVED_REFERENCE            	  = 134;   
  public static final int INVALID_PARAMETER_NAME	              = 135;
  public static final int INVALID_SERVER_VARIABLE_DEFAULT	  = 136;
  /**
   * Codes 137 and 138 are labels that introduce a value rather than error sentences, each with one
   * argument.
   */
  public static final int OPENAPI_INVOKE_CLIENT_REQUEST         = 137;
  public static final int OPENAPI_REQUEST_PAYLOAD               = 138;
  public static final int INVALID_CONTENT_TYPE                  = 139;
  public static final int INVALID_REFERENCE                     = 140;
  /**
   * Code 141 is the highest code defined; a new message needs both a constant here and a matching
   * "166.N" row in contents.
   */
  public static final int XML_ROOT_MISSING                      = 141;   
  /**
   * Matches the "166." prefix on every key in contents.
   */
  private static final int FAC = 166;
  /**
   * Returns the shared static table itself, not a copy, so changes made through the result would
   * be seen by every caller.
   */
  protected Object[][] getContents() { return contents; }
  /**
   * Reports 166, the same number as the key prefix.
   */
  public int getFacility() { return FAC; }
  /**
   * The component code is the constant "S", the same value WebSocketListenerMsgBundle returns.
   */
  public String getProdComponent() { return "S"; }
  /**
   * Each row is a two-element pair of key and template; templates without braces, such as 166.47
   * "RAD not found.", take no arguments.
   */
  static final Object[][] contents = {
		  {"166.0","An exception has occurred : {0}"},  
		  {"166.1","Error creating {0} : {1}"},
		  {"166.2","Error deleting {0} : {1}."},  
		  {"166.3","Backup failed for {0} : {1}."},  
		  {"166.4","Created the doctype : {0}."},  
		  {"166.5","Created the service : {0}."},  
		  {"166.6","Created the REST resource : {0}."},  
		  {"166.7","Created the REST API descriptor : {0}."},  
		  {"166.8","Rollback started for {0}."},
		  {"166.9","Rollback completed for {0}."},
		  {"166.10","Error updating {0} : {1}."},  
		  {"166.11","Rollback initiated due to an error : {0}"},
		  {"166.12","Error copying {0} to {1} : {2}."}, 
		  {"166.13","URL Alias creation failed for alias \"{0}\" with error \"{1}\"."},
		  {"166.14","Refresh failed. Details : {0}"},
		  {"166.15","The REST API descriptor is refreshed successfully."},
		  {"166.16","Swagger import is successful"},
		  {"166.17","Import failed. Details : {0}"},
		  {"166.18","Swagger document is invalid."},
		  {"166.19","Url alias \"{0}\" has been updated."},
		  {"166.20","Body Parameter definition type is not supported in Integration Server."},
		  {"166.21","Url alias \"{0}\" has been created."},
		  {"166.22","Swagger document contains keyword 'allOf' not supported by Integration Server."},
		  {"166.26","Invalid Swagger format."},
		  {"166.27","Swagger could not be Generated with error \"{0}\""},
		  {"166.28","Swagger could not be Generated"},
		  {"166.29","Swagger document is invalid as it contains a duplicate mapping key."},
		  {"166.30","Path parameters \"{0}\" must have 'required: true'"},
          {"166.31","Swagger document is invalid as it contains equivalent paths"},
          {"166.34","Swagger document is invalid as operation contains duplicate tags"},
          {"166.23","Cannot create Restv2 Resource as the referred document is not present."},
          {"166.24","Cannot create Restv2 Resource as the referred document is not a valid document."},          
          {"166.25","Cannot create Restv2 Resource as the document \"{0}\" already exists in the namespace."},
          {"166.32","Security requirements \"{0}\" must match a security definition"},
          {"166.33","Security scope definition \"{0}\"  could not be resolved"},
          {"166.35","Swagger document is invalid as Security Definition doesn not contains any scope value for oauth "},
          {"166.36","Swagger document is invalid as because some of the feilds are missing in oauth definition "},
          {"166.37","Swagger document is invalid as because flow value is not correct in oauth definition "},
          {"166.38","URL alias {0} already exists.\u201d"},
          {"166.39","Base Path {0} cannot be a directive "},
          {"166.40","Scopes {0} should not be duplicate "},
          {"166.41","Request: {0} "},
          {"166.42","Response: {0} "},
          {"166.43","Response Status is invalid : {0} "},
          {"166.44","Rest Path is invalid as it does not start with / : {0} "},
          {"166.45","Operations not found for path: {0}"}, //errorCode:166.45
          {"166.46","405 {0} Method Not Allowed for path: {1}"}, //errorCode:166.46
          {"166.47","RAD not found."}, //errorCode:166.47
          {"166.48","Body parameter should contain required property 'schema' : {0} "}, //errorCode:166.48
          {"166.49","HTTP Method not provided/found."}, //errorCode:166.49
          {"166.50","Invalid Consumer RAD"}, //errorCode:166.50
          {"166.51","Wrong Authentication type provided"}, //errorCode:166.51
          {"166.52","Scheme HTTP/HTTPS required."}, //errorCode:166.52
          {"166.53","Number Formatting Exception: {0}"}, //errorCode:166.53
          {"166.54","The service name, {0} exceeds the maximum length."}, //errorCode:166.54
          {"166.55","Invalid input \"{0}\" for param \"{1}\""}, //errorCode:166.55
		  
		  {"166.101","Invalid OpenAPI document. {0}"},
		  {"166.103","Path parameters {0} in the Open API document are set as required 'false'."},
		  {"166.102","The operation contains duplicated tags {0}."},
		  {"166.104","Error in parsing the Open API document."},
		  {"166.105","\"{0}\" is a required field."},
		  {"166.106","Invalid OpenAPI format."},
		  {"166.107","Invalid minimum length \"{0}\" set for \"{1}\""},
		  {"166.108","Invalid maximum length \"{0}\" set for \"{1}\""},
		  {"166.109","Minimum specified \"{0}\" is greater than the maximum allowed \"{1}\" for \"{2}\""},
		  {"166.125","Minimum length specified \"{0}\" is greater than the allowed maximum length \"{1}\" for \"{2}\"."},
          {"166.110","Invalid multipleOf \"{0}\" set for \"{1}\""},
          {"166.111","Invalid Response Code \"{0}\" "},
          {"166.112","Invalid server details. The URL is missing."},
          {"166.113","Invalid security scheme defined for 'basic'"},
          {"166.114","Invalid global security scheme applied for \"{0}\" "},
          {"166.115","Duplicate global security scheme applied \"{0}\" "},
          {"166.116","Invalid security scheme applied at operation level \"{0}\" "},
          {"166.117","Duplicate security scheme applied at operation level \"{0}\" "},
          {"166.118","Invalid server URL. Query string in the server URL is not allowed. \"{0}\""},
		  {"166.119","Invalid email format \"{0}\" "},
		  {"166.120","Invalid URL format \"{0}\" "},
		  {"166.121","Invalid data \"{0}\" set for the field \"{1}\" "},
		  {"166.122","Invalid payload \"{0}\" "},
          {"166.123","API does not support \"{0}\" media type as \"{1}\" header."},
          {"166.124","Invalid data type \"{0}\" "},
		  {"166.126","Invalid request. The payload does not match the schema."},
		  {"166.127","Parameters \"{0}\" are missing from path URL template."},
		  {"166.128","Invalid path. Path \"{0}\" contains query parameters."},
		  {"166.129","Decoding has failed for \"{0}\". Reason: \"{1}\"."},	
	      {"166.130","Incorrect path parameter defined \"{0}\". Define the parameter as a path parameter in the path or at the operation level."},
	      {"166.131","The OpenAPI document contains equivalent paths."},
		  {"166.132","The package \"{0}\" does not exist."},
		  {"166.133","The schema for parameters \"{0}\" with DeepObject style must be of an object type."},
		  {"166.134","Unable to resolve the reference path \\\"{0}\\\"."},
          {"166.135","Invalid parameter defined in path \"{1}\". Expected \"{0}\""},	
          {"166.136","Default value for variable is missing in enum values."},		        	  
          {"166.137","Client Request IData : {0}"},
          {"166.138","Request Payload : {0}"},
          {"166.139","Invalid ContentType {0} for part {1}."},
          {"166.140","Invalid reference path \"{0}\" for {1}."},
          {"166.141","Invalid Schema. Root element not defined for XML in {0}."},
  };
}
