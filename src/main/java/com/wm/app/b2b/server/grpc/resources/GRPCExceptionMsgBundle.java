/*
 * Maps gRPC error keys to message patterns for exceptions raised by the gRPC support, such as the
 * ServiceExceptions thrown by GRPCExecutor. Each key constant is a number turned into a string.
 * contents pairs each key with a pattern whose numbered placeholders are filled by position from
 * the arguments passed with the exception. getFacility reports 177, the facility GRPCExecutor also
 * uses for its journal entries.
 */
package com.wm.app.b2b.server.grpc.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages and their associated error numbers
 * 
 */
public class GRPCExceptionMsgBundle extends B2BListResourceBundle {
	
    /**
     * Groups these message numbers under one facility; GRPCExecutor's journal calls pass the same
     * 177.
     */
    public int getFacility() {
        return 177;
    }
    
	// gRPC errors
	public static final String MISSING_REQUIRED_PARAMETER           = String.valueOf(9001);
	/**
	 * Keys are strings because the bundle is looked up by string; String.valueOf(9002) gives
	 * "9002". Adding a key needs a matching row in contents, and its number must differ from every
	 * other key here.
	 */
	public static final String MISSING_WMGRPC_DEPENDENCY            = String.valueOf(9002);
	public static final String GRPCDESC_EXISTS                      = String.valueOf(9003);
	public static final String GRPCSERVICE_ALREADY_REGISTERED       = String.valueOf(9004);
	public static final String INVALID_STREAM_OBSERVER              = String.valueOf(9005);
	public static final String ONNEXT_ENCODING_ERROR                = String.valueOf(9006);
	/**
	 * The EXECUTOR_ keys are the ones GRPCExecutor raises when a method cannot be resolved or its
	 * input signature is unusable.
	 */
	public static final String EXECUTOR_NO_NAMESPACE                = String.valueOf(9007);
	public static final String EXECUTOR_NO_IS_SERVICE               = String.valueOf(9008);
	public static final String EXECUTOR_INVALID_IS_SERVICE          = String.valueOf(9009);
	public static final String EXECUTOR_NO_SERVICE_SIGNATURE        = String.valueOf(9010);
	public static final String EXECUTOR_NO_INPUT_SERVICE_SIGNATURE  = String.valueOf(9011);
	public static final String EXECUTOR_INVALID_INPUT_RECORD        = String.valueOf(9012);
	public static final String EXECUTOR_INVALID_INPUT_RECORD_REF    = String.valueOf(9013);
    public static final String CHANNEL_NOT_FOUND                    = String.valueOf(9014);
	public static final String GRPCDESC_NAME_FOLDER                 = String.valueOf(9015);
	public static final String GRPCDESC_PKG_NOT_FOUND               = String.valueOf(9016);
	public static final String GRPCDESC_NAME_INVALID                = String.valueOf(9017);
	public static final String CHANNEL_TRUSTSTORE_INVALID           = String.valueOf(9018);
	public static final String CHANNEL_KEYSTORE_INVALID             = String.valueOf(9019);
	public static final String CHANNEL_KEYSTORE_ENTRY_INVALID       = String.valueOf(9020);
	public static final String GRPCDESC_NOT_FOUND                   = String.valueOf(9021);
	public static final String GRPCDESC_JAVA_FILENAME_CONFLICT      = String.valueOf(9022);
	/**
	 * START_CHANNEL_NOKEY takes three arguments, filling {0}, {1} and {2} in that order.
	 */
	public static final String START_CHANNEL_NOKEY                  = String.valueOf(9023);
	public static final String START_CHANNEL_NOTRUSTSTORE           = String.valueOf(9024);
    public static final String GRPCDESC_NO_METHODS                  = String.valueOf(9025);
    public static final String PROTOC_ERRORS                        = String.valueOf(9026);
    public static final String JAVAC_ERRORS                         = String.valueOf(9027);
    public static final String START_CHANNEL_FAIL                   = String.valueOf(9028);
    public static final String CREATE_CHANNEL_FAIL                  = String.valueOf(9029);
	
	/**
	 * Returns the table field itself; callers read it as the bundle's key and pattern pairs.
	 */
	public Object[][] getContents() {
		return contents;
	}

    /**
     * Rows are key and pattern pairs. For example, EXECUTOR_NO_IS_SERVICE is "9008", and
     * GRPCExecutor passes the method's full name as its only argument, so {0} in "IS Service not
     * found: {0}" becomes that name. EXECUTOR_NO_NAMESPACE has no placeholder, which matches the
     * executor building it with no arguments.
     */
    static final Object[][] contents = {    
    	{MISSING_REQUIRED_PARAMETER, "Missing required parameter: {0} must be specified."},
    	{MISSING_WMGRPC_DEPENDENCY, "Package must Depend on WmGRPC package. {0}"},
    	{GRPCDESC_EXISTS, "gRPC descriptor already exists: {0} in package: {1}"},
        {GRPCSERVICE_ALREADY_REGISTERED, "gRPC startService Failed! Service: {0} already registered"},
    	{INVALID_STREAM_OBSERVER, "Invalid Stream Observer Type: {0}"},
    	{ONNEXT_ENCODING_ERROR, "gRPC onNext error encoding Document: {0} Error: {1}"},
    	{EXECUTOR_NO_NAMESPACE, "gRPC Executor Failure: No IS Namespace found"},
    	{EXECUTOR_NO_IS_SERVICE, "gRPC Executor Failure: IS Service not found: {0}"},
    	{EXECUTOR_INVALID_IS_SERVICE, "gRPC Executor Failure: Invalid IS Service type found: {0}"},
    	{EXECUTOR_NO_SERVICE_SIGNATURE, "gRPC Executor Failure: No IS Service Signature: {0}"},
    	{EXECUTOR_NO_INPUT_SERVICE_SIGNATURE, "gRPC Executor Failure: No input in service signature: {0}"},
    	{EXECUTOR_INVALID_INPUT_RECORD, "gRPC Executor Failure: Invalid Input record in service signature: {0}"},
    	{EXECUTOR_INVALID_INPUT_RECORD_REF, "gRPC Executor Failure: Invalid Input record reference in service signature: {0}"},
        {CHANNEL_NOT_FOUND, "gRPC channel: {0} does not exist."},
        {GRPCDESC_NAME_FOLDER, "gRPC descriptor name: {0} is an existing IS folder"},
    	{GRPCDESC_PKG_NOT_FOUND, "Package name: {0} does not exist or is disabled"},
    	{GRPCDESC_NAME_INVALID, "gRPC descriptor name: {0} is not a fully qualified name. Must include a path and a name (path:name)"},
    	{CHANNEL_TRUSTSTORE_INVALID, "gRPC channel \"{0}\" update failed. Truststore Alias \"{1}\" does not exist."},
    	{CHANNEL_KEYSTORE_INVALID, "gRPC channel \"{0}\" update failed. Keystore Alias \"{1}\" does not exist."},
    	{CHANNEL_KEYSTORE_ENTRY_INVALID, "gRPC channel \"{0}\" update failed. Key Alias \"{1}\" does not exist."},
    	{GRPCDESC_NOT_FOUND, "gRPC descriptor \"{0}\" not found."},
    	{GRPCDESC_JAVA_FILENAME_CONFLICT, "gRPC descriptor could not be generated. Generated file \"{0}\" already exists in package \"{1}\"."},
    	{START_CHANNEL_NOKEY, "gRPC channel: {0} failed to start. keyStore entry not found for alias:{1} entry:{2}."},
    	{START_CHANNEL_NOTRUSTSTORE, "gRPC channel: {0} failed to start. truststore alias not found: {1}."},
        {GRPCDESC_NO_METHODS, "gRPC descriptor could not be generated. No gRPC Methods were found in the .proto file."},
        {PROTOC_ERRORS, "gRPC descriptor could not be generated. The .proto source could not be compiled due to the following errors: {0}"},
        {JAVAC_ERRORS, "gRPC descriptor could not be generated. The generated .java source could not be compiled due to the following errors: {0}"},
        {START_CHANNEL_FAIL, "gRPC channel: {0} failed to start. Exception encountered: {1}"},
        {CREATE_CHANNEL_FAIL, "gRPC channel: {0} could not be created. Required classes were not found. If the WmGRPC package is newly installed, restart of the Integration Server is required. Exception encountered: {1}"},
    };

}
