package com.wm.app.b2b.server.jwt.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Resource bundle for JWT exceptions
 */
public class JWTExceptionBundle extends B2BListResourceBundle
{      
    /**
     * Error occurred while loading the JSON Web Token (JWT) configuration: {0}
     */
    public static final String JWT_INIT_ERROR= String.valueOf(9001); 

    /**
     * Mapping between the issuer \"{0}\" and certificate alias \"{1}\" already exists
     */
    public static final String JWT_ISSUER_CERT_MAPPING_ALREADY_PRESENT = String.valueOf(9002);

    /**
     * No mapping found for the specified issuer \"{0}\" and certificate alias \"{1}\"
     */
    public static final String JWT_ISSUER_CERT_MAPPING_NOT_FOUND = String.valueOf(9003);

    /**
     * Issuer \"{0}\" does not exist
     */
    public static final String JWT_ISSUER_DOES_NOT_EXIST = String.valueOf(9004);

    /**
     * Issuer \"{0}\" already exists
     */
    public static final String JWT_ISSUER_ALREADY_EXISTS = String.valueOf(9005);

    /**
     * Cannot delete the Issuer \"{0}\". Remove all the mappings for the Issuer \"{1}\" and try again
     */
    public static final String JWT_ISSUER_IN_USE=String.valueOf(9006);

    /**
     * Error modifying audience. Audience can either be a string or a URI value. Set correct value.
     */
    public static final String JWT_AUDIENCE_INVALID = String.valueOf(9007);

    /**
     * Issuer certificate mapping \"{0}\" not found  
     */
    public static final String JWT_ISSUER_CERT_MAPPING_NOT_FOUND_FOR_KEY = String.valueOf(9008);

    /**
     * Skew must be a non-negative integer 
     */
    public static final String JWT_SKEW_INVALID = String.valueOf(9009);

    /**
     * Missing required parameter: {0} 
     */
    public static final String JWT_MISSING_PARAM_NAME = String.valueOf(9010);

    /**
     * Unsupported algorithm:{0}. <p>Supported algorithms are RS512,RS384,RS256 
     */
    public static final String JWT_UNSUPPORTED_ALGORITHM = String.valueOf(9011);

    /**
     * Invalid expirationTime value: {0}, Specify a date/time after the current date/time.
     */
    public static final String JWT_INVALID_EXPIRATION = String.valueOf(9012);

    /**
     * Invalid notBeforeTime value: {0},  Specify a date/time equal to or after the current date/time.
     */
    public static final String JWT_INVALID_NOTBEFORETIME = String.valueOf(9013);

    /**
     * Invalid URI: {0}.
     */
    public static final String JWT_NOT_VALID_STRINGORURI = String.valueOf(9014);

    /**
     * Invalid date format: {0}, Supported date format is dd/MM/yyyy HH:mm:ss.
     */
    public static final String JWT_INVALID_DATE = String.valueOf(9015);

    /**
     * JWT verification failed, could not find public key to verify JWT.
     */
    public static final String JWT_NO_ISSUER_CERT_MAPPING = String.valueOf(9016);

    /**
     * The JWT signature could not be verified by any of the certificates mapped to the JWT issuer {0}.
     */
    public static final String JWT_VERIFICATION_FAILED_USING_ISSUER_CERT_MAPPING = String.valueOf(9017);

    /**
     * Failed to obtain certificate using truststore alias \"{0}\" and certificate alias \"{1}\"
     */
    public static final String JWT_NO_CERTIFICATE = String.valueOf(9018);

    /**
     * Failed to obtain public key using truststore alias \"{0}\" and certificate alias \"{1}\"
     */
    public static final String JWT_NO_PUBLIC_KEY = String.valueOf(9019);

    /**
     * Invalid JWT provided, Failed to parse the provided JWT string.
     */
    public static final String JWT_INVALID_JWTSTRING = String.valueOf(9020);

    /**
     * Could not convert \"{0}\" to \"{1}\"
     */
    public static final String JWT_INVALID_DATATYPE = String.valueOf(9021);
    
    /**
     * JSON entity \"{0}\" is not a valid JSON object
     */
    public static final String JWT_INVALID_JSONOBJECT = String.valueOf(9022);

    /**
     * Invalid JSON: {0}.
     */
    public static final String JWT_INVALID_JSON = String.valueOf(9023);

    /**
     * JSON entity \"{0}\" is not a valid JSON array
     */
    public static final String JWT_INVALID_JSONARRAY = String.valueOf(9024);

    /**
     * Invalid type supplied: \"{0}\", supported values for type are String,Number,Boolean,JSONArray,JSONObject
     */
    public static final String JWT_INVALID_TYPE = String.valueOf(9025);

    /**
     * Could not convert \"{0}\" to Number. {1}
     */
    public static final String JWT_INVALID_NUMBER = String.valueOf(9026);

    /**
     * Each row pairs a key with its message text, and the keys are the numeric strings "9001" to
     * "9026" declared above. The texts use MessageFormat-style {0}/{1} placeholders, so callers
     * must pass as many arguments as a message has placeholders. A new key needs both a constant
     * and a row here, or a lookup for it will find no message.
     */
    static final Object[][] contents = {
        {JWT_INIT_ERROR, "Error occured while loading the JSON Web Token (JWT) configuration: {0}."},
        {JWT_ISSUER_CERT_MAPPING_ALREADY_PRESENT, "Mapping between the issuer \"{0}\" and certificate alias \"{1}\" already exists."},
        {JWT_ISSUER_CERT_MAPPING_NOT_FOUND, "No mapping found for the specified issuer \"{0}\" and certificate alias \"{1}\"."},
        {JWT_ISSUER_DOES_NOT_EXIST, "Issuer \"{0}\" does not exist."},
        {JWT_ISSUER_ALREADY_EXISTS, "Issuer \"{0}\" already exists."},
        {JWT_ISSUER_IN_USE, "Cannot delete the Issuer \"{0}\". Remove all the mappings for the Issuer \"{1}\" and try again."},
        {JWT_AUDIENCE_INVALID,"Error modifying audience. Audience can either be a string or a URI value. Set correct value."},
        {JWT_ISSUER_CERT_MAPPING_NOT_FOUND_FOR_KEY,"Issuer certificate mapping \"{0}\" not found."},
        {JWT_SKEW_INVALID, "Skew must be a non-negative integer"},
        {JWT_MISSING_PARAM_NAME, "Missing required parameter: {0}"},
        {JWT_UNSUPPORTED_ALGORITHM, "Unsupported algorithm:{0}. Supported algorithms are RS512,RS384,RS256."},
        {JWT_INVALID_EXPIRATION, "Invalid expirationTime value: {0}, Specify a date/time after the current date/time."},
        {JWT_INVALID_NOTBEFORETIME, "Invalid notBeforeTime value: {0},  Specify a date/time equal to or after the current date/time."},
        {JWT_NOT_VALID_STRINGORURI, "Invalid URI: {0}."},
        {JWT_INVALID_DATE, "Invalid date format: {0}, Supported date format is dd/MM/yyyy HH:mm:ss."},
        {JWT_NO_ISSUER_CERT_MAPPING, "JWT verification failed, could not find public key to verify JWT."},
        {JWT_VERIFICATION_FAILED_USING_ISSUER_CERT_MAPPING, "The JWT signature could not be verified by any of the certificates mapped to the JWT issuer {0}."},
        {JWT_NO_CERTIFICATE, "Failed to obtain certificate using truststore alias \"{0}\" and certificate alias \"{1}\"."},
        {JWT_NO_PUBLIC_KEY, "Failed to obtain public key using truststore alias \"{0}\" and certificate alias \"{1}\"."},
        {JWT_INVALID_JWTSTRING, "Invalid JWT provided, Failed to parse the provided JWT string."},
        {JWT_INVALID_DATATYPE, "Could not convert \"{0}\" to \"{1}\"."},
        {JWT_INVALID_JSONOBJECT, "JSON entity \"{0}\" is not a valid JSON object."},
        {JWT_INVALID_JSON, "Invalid JSON: {0}."},
        {JWT_INVALID_JSONARRAY, "JSON entity \"{0}\" is not a valid JSON array."},
        {JWT_INVALID_TYPE, "Invalid type supplied: \"{0}\", supported values for type are String,Number,Boolean,JSONArray,JSONObject."},
        {JWT_INVALID_NUMBER, "Could not convert \"{0}\" to Number. {1}"}
    };
    
    /**
     * Product component code reported with every message of this bundle. Together with the
     * facility it places these messages apart from other bundles that reuse the same numeric keys.
     */
    public String getProdComponent()
    {
        return "S";
    }
    
    /**
     * Facility number for JWT messages; changing it moves every message in this bundle to another
     * facility.
     */
    public int getFacility()
    {
        return 163;
    }
    
    /**
     * Returns the shared static array itself, not a copy, so callers must not modify it.
     */
    public Object[][] getContents()
    {
        return contents;
    }
}
