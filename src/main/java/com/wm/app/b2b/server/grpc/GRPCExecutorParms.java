/*
 * Carries the inputs of one gRPC call to GRPCExecutor. The constructor captures the SSL session,
 * user id and password from GRPCAuthInterceptor's context keys at construction time. The request,
 * response, response observer and method name are set afterwards through setters, and all of them
 * must be in place before the executor runs.
 */
package com.wm.app.b2b.server.grpc;

import com.google.protobuf.GeneratedMessageV3;
import com.wm.lang.ns.NSName;

import io.grpc.stub.StreamObserver;

import javax.net.ssl.SSLSession;

public class GRPCExecutorParms {
	
	private String _serviceName;
	private GeneratedMessageV3 _req;
	private GeneratedMessageV3 _resp;
	private StreamObserver _reqObserver;
	private StreamObserver _respObserver;
	private NSName _method;
	private SSLSession _sslSession;
	private String _userid;
	private String _password;

		
	public GRPCExecutorParms(String servicename) {
		_serviceName = servicename;
		// GRPCExecutor checks each of these for null and skips that credential when it is.
		_sslSession = (SSLSession)GRPCAuthInterceptor.SSL_SESSION_CONTEXT.get();
		_userid = (String)GRPCAuthInterceptor.AUTH_USER_CONTEXT.get();
		_password = (String)GRPCAuthInterceptor.AUTH_PASS_CONTEXT.get();
	}

	public void setRequest(GeneratedMessageV3 req) {
		_req = req;
	}

	/**
	 * This object is handed to the service unchanged as streamType; nothing here fills it in.
	 */
	public void setResponse(GeneratedMessageV3 resp) {
		_resp = resp;
	}

	public void setResponseObserver(StreamObserver respObserver) {
		_respObserver = respObserver;
	}

	public void setMethodNSName(NSName method) {
		_method = method;
	}

	public GeneratedMessageV3 getRequest() {
		return _req;
	}

	public GeneratedMessageV3 getResponse() {
		return _resp;
	}
	
	public StreamObserver getResponseObserver() { 
		return _respObserver;
	}

	public NSName getMethodNSName() {
		return _method;
	}
	
	public String getServiceName() {
		return _serviceName;
	}

	public String getUserId() {
		return _userid;
	}
	
	public String getPassword() {
		return _password;
	}
	
	public SSLSession getSSLSession() {
		return _sslSession;
	}
}
