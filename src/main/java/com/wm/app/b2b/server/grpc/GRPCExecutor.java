/*
 * Runs one gRPC method call on a worker thread. It resolves the Integration Server service named
 * by the parameters object and checks that the service's input signature holds a record field
 * "inputRecord". It then authenticates the caller, decodes the protobuf request into IData and
 * invokes the service with the response observer in its pipeline. Failures are logged and reported
 * to the client through the observer's onError, as INTERNAL, or as UNAUTHENTICATED for the
 * authentication step. A temporary session is created just before authentication and deleted in
 * the finally block.
 */
package com.wm.app.b2b.server.grpc;

import com.google.protobuf.GeneratedMessageV3;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.grpc.resources.GRPCExceptionMsgBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataProtoBufCoder;

import io.grpc.Status;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/*
** gRPC Request Executor
*/
public class GRPCExecutor implements Runnable {

	/**
	 * Carries the request, service and method names, credentials, TLS session and response
	 * observer; it is read throughout run and never replaced.
	 */
	final private GRPCExecutorParms grpcp;
	
	public GRPCExecutor(GRPCExecutorParms grpcp) {
		this.grpcp = grpcp;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		
		NSService methodService = null;
		NSNode node = null;
		NSSignature sig = null;
		Namespace ns = null;
		Session session = null;
		User user = null;
		SessionManager sessMgr = null;
		
		GeneratedMessageV3 req = grpcp.getRequest();
		String serviceName = grpcp.getServiceName();
		NSName methodNSName = grpcp.getMethodNSName();

		try {			
			
			String currentThreadName = Thread.currentThread().getName();
            // Appending the service name lets thread dumps and log lines show which gRPC service
            // this worker is running.
            Thread.currentThread().setName(currentThreadName+" - gRPC ExecutionTask - "+serviceName);
            
			JournalLogger.logDebugPlus(1, 998, 177, "GRPCExecutor started Service:"+serviceName+" Method:"+methodNSName);
			
			// Get context
			ns = Namespace.current();
			
			// bail if no context
			if (ns == null) {
				// Each early exit follows this pattern: log to the server error log and the
				// journal, send INTERNAL with the message, and return without invoking; the
				// finally block has nothing to delete because no session exists yet.
				ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,GRPCExceptionMsgBundle.EXECUTOR_NO_NAMESPACE);
				Server.logError(ex);
				JournalLogger.logError(12, 177, new Object[] {serviceName+":"+methodNSName,ex.getMessage()});
				Status status = Status.INTERNAL.withDescription(ex.getMessage());
				grpcp.getResponseObserver().onError(status.asException());
				return;
			}
			
			// Find service node
			node = ns.getNode(methodNSName);
			if (node == null) {
				ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,GRPCExceptionMsgBundle.EXECUTOR_NO_IS_SERVICE,null,methodNSName.getFullName());
				Server.logError(ex);
				JournalLogger.logError(12, 177, new Object[] {serviceName+":"+methodNSName,ex.getMessage()});
				Status status = Status.INTERNAL.withDescription(ex.getMessage());
				grpcp.getResponseObserver().onError(status.asException());
				return;
			} else if (!(node instanceof NSService)) {
				ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,GRPCExceptionMsgBundle.EXECUTOR_INVALID_IS_SERVICE,null,methodNSName.getFullName());
				Server.logError(ex);
				JournalLogger.logError(12, 177, new Object[] {serviceName+":"+methodNSName,ex.getMessage()});
				Status status = Status.INTERNAL.withDescription(ex.getMessage());
				grpcp.getResponseObserver().onError(status.asException());
				return;
			} else {
				methodService = (NSService)node;
				// The signature is needed because its input record decides how the protobuf
				// request is decoded.
				sig = methodService.getSignature();
				if (sig == null) {
					ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,GRPCExceptionMsgBundle.EXECUTOR_NO_SERVICE_SIGNATURE,null,methodNSName.getFullName());
					Server.logError(ex);
					JournalLogger.logError(12, 177, new Object[] {serviceName+":"+methodNSName,ex.getMessage()});
					Status status = Status.INTERNAL.withDescription(ex.getMessage());
					grpcp.getResponseObserver().onError(status.asException());
					return;
				}
			}

			NSRecord inRec = sig.getInput();
			if (inRec == null) {
				ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,GRPCExceptionMsgBundle.EXECUTOR_NO_INPUT_SERVICE_SIGNATURE,null,methodNSName.getFullName());
				Server.logError(ex);
				JournalLogger.logError(12, 177, new Object[] {serviceName+":"+methodNSName,ex.getMessage()});
				Status status = Status.INTERNAL.withDescription(ex.getMessage());
				grpcp.getResponseObserver().onError(status.asException());
				return;
			}
			
			// The field must be named "inputRecord", the same key under which the decoded data is
			// later put into the pipeline.
			NSField inField = inRec.getFieldByName("inputRecord");
			JournalLogger.logDebugPlus(1, 998, 177, "GRPCExecutor - inputRecord:"+inField);
			// A null result from getFieldByName also fails this test, so a missing field and a
			// non-record field both end here.
			if (!(inField instanceof NSRecord)) {
				ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,GRPCExceptionMsgBundle.EXECUTOR_INVALID_INPUT_RECORD,null,methodNSName.getFullName());
				Server.logError(ex);
				JournalLogger.logError(12, 177, new Object[] {serviceName+":"+methodNSName,ex.getMessage()});
				Status status = Status.INTERNAL.withDescription(ex.getMessage());
				grpcp.getResponseObserver().onError(status.asException());
				return;
			}
			
			// A record reference is replaced by the record it points to, so the coder gets the
			// actual field layout.
			if (inField instanceof NSRecordRef) {
				inField = ((NSRecordRef)inField).getNSRecord();
			}
			// Only a reference can reach this check: for example, a reference whose target record
			// cannot be resolved yields null here.
			if (inField == null) {
				ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,GRPCExceptionMsgBundle.EXECUTOR_INVALID_INPUT_RECORD_REF,null,methodNSName.getFullName());
				Server.logError(ex);
				JournalLogger.logError(12, 177, new Object[] {serviceName+":"+methodNSName,ex.getMessage()});
				Status status = Status.INTERNAL.withDescription(ex.getMessage());
				grpcp.getResponseObserver().onError(status.asException());
				return;
			}
			
			// The session is created only after all signature checks pass, so the finally block
			// deletes it on every later exit path.
			sessMgr = SessionManager.create();

			session = sessMgr.createContext("GRPCUser");
			
			try {
				// Get Certificate from SSLSession
				X509Certificate[] certChain = null;
				char[] password = null;
				String username = grpcp.getUserId();
				String passString = grpcp.getPassword();
				
				if (passString != null) {
					password = passString.toCharArray();
				}
				
				SSLSession sslSession = grpcp.getSSLSession();
				if (sslSession != null) {
					// Get Certificate chain (if any)
					try {
						Certificate[] certs = sslSession.getPeerCertificates();
						// A chain with any entry that is not X.509 is dropped whole, so
						// certificate authentication is skipped rather than tried with a partial
						// chain.
						if (certs != null && certs.length > 0) {
							certChain = new X509Certificate[certs.length];
							for (int i =0; i < certs.length; i++) {
								if (!(certs[i] instanceof X509Certificate)) {
									certChain=null;
									JournalLogger.logDebugPlus(1, 998, 177, "GRPCExecutor - Invalid Certificate Chain Entry:"+i);
									break;
								}
								certChain[i] = (X509Certificate)certs[i];
							}
						}
					} catch (SSLPeerUnverifiedException sslEx) {
						JournalLogger.logDebugPlus(1, 998, 177, "GRPCExecutor - SSLPeerUnverifiedException:"+sslEx.getMessage());
					}
				}
				
				// Try and authenticate using the certificate first
				if (certChain != null) {
					user = AuthenticationManager.authenticate(ISCredentials.create(certChain), session, null);
				}
				
				// If unauthenticated, try and use username and password
				if (user == null && (username != null || password != null)) {
					user = AuthenticationManager.authenticate(ISCredentials.create(username,password), session, null);
				}
				
				// If there is still no user, then set to default
				if (user == null) {
				    user = UserManager.getDefaultUser();
				}
				
			} catch (Exception e) {
				Server.logError(e);
				JournalLogger.logError(12, 177, new Object[] {serviceName+":"+methodNSName,e.getMessage()});
				Status status = Status.UNAUTHENTICATED.withDescription(e.getMessage());
				grpcp.getResponseObserver().onError(status.asException());
				return;
			}
				
			// The coder is built from the resolved record, so decoding follows that record's
			// fields.
			IDataProtoBufCoder idpbc = new IDataProtoBufCoder((NSRecord)inField);

			IData inputData = idpbc.decodeGRPC(req);
			
			IData pipeline = IDataFactory.create();
			IDataCursor pipelineCursor = pipeline.getCursor();
			// The service receives the observer under "streamObserver" and writes its own
			// responses through it; run itself never sends a normal response.
			IDataUtil.put(pipelineCursor, "streamObserver", grpcp.getResponseObserver());
			IDataUtil.put(pipelineCursor, "streamType", grpcp.getResponse());
			IDataUtil.put(pipelineCursor, "inputRecord", inputData);
			pipelineCursor.destroy();
		
			// Do Invocation
			session.setUser(user);
			InvokeState.setCurrentSession(session);
			InvokeState.setCurrentUser(user);
			Service.doInvoke(grpcp.getMethodNSName(), pipeline);

		} catch (Exception ex) {
			Server.logError(ex);
			JournalLogger.logError(12, 177, new Object[] {serviceName+":"+methodNSName,ex.getMessage()});
			Status status = Status.INTERNAL.withDescription(ex.getMessage());
			grpcp.getResponseObserver().onError(status.asException());
		} finally {
			// Both are null on exits that occur before the session is created, so this check lets
			// those paths skip deletion.
			if (session != null && sessMgr != null) {
				sessMgr.deleteContext(session.getSessionID());
			}
		}
	}

}
