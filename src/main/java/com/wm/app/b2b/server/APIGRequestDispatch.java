package com.wm.app.b2b.server;

import com.zallador.is.apigateway.APIGException;
import com.zallador.is.apigateway.APIGHandler;
import com.zallador.is.apigateway.APIGRequestProcessor;
import com.zallador.is.apigateway.APIGRequestProcessorImpl;
import com.zallador.is.apigateway.APIGState;
import com.zallador.is.cors.CORSConfig;
import com.zallador.is.cors.CORSHandler;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.processors.GlobalDoSFilterProcessor;
import com.zallador.is.enterprisegateway.processors.IPDoSFilterProcessor;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpOutputStream;
import com.wm.net.NetException;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.net.socket.pool.SocketWrapper;
import com.wm.resources.B2BServMsgBundle;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.codec.Base64;
import com.wm.util.io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Class APIGRequestDispatch
 * Handles the dispatch of a request from API Gateway to the internal server. Also handles the mediation of the request
 * and response
 */


public final class APIGRequestDispatch {
	/**
	 * Pause between connection retries; the first retry goes out at once and only later retries
	 * wait this long.
	 */
	private static final int DEFAULT_SLEEP_INTERVAL = 1000; // milliseconds
	/**
	 * A timeout of 0 is passed to the socket pool as the wait limit for a free internal socket
	 * when no system property overrides it.
	 */
	private static final int DEFAULT_REQUEST_TIMEOUT = 0; // milliseconds
	private static final Class<HttpMessageBundle> BUNDLE = HttpMessageBundle.class;
	/**
	 * Shared instance that is thrown when the internal server answers Expect: 100-continue with a
	 * status that is neither 100 nor listed in FORMAT_EXCEPTIONS.
	 */
	private static final HttpFormatException EXPECTATION_FAILED_EXCEPTION = new HttpFormatException(BUNDLE, "26", "", 417);
	/**
	 * Maps an internal server status to the shared exception that is rethrown for it. It is filled
	 * once in the static block and only read afterwards.
	 */
	private static final Map<Integer, HttpFormatException> FORMAT_EXCEPTIONS =
			new HashMap<>();

	private final SocketPoolManager socketPool;

	//APIGatewayRequestProcessor - Entry point into IS(Mediation msg processor)
	private final APIGRequestProcessor apigRequestProcessor;
	// Amount of time to sleep between connection retries (in milliseconds)
	private int sleepInterval;
	/**
	 * The requestTimeout read from property value
	 * "watt.server.rg.internalsocket.timeout" and it will be assigned to
	 * requestTimeout.
	 */
	private int requestTimeout;

	//Enable/disable test connection
	private boolean testConnection = false;
	/**
	 * Holds at most one pooled socket per dispatcher. Each step that closes or returns the socket
	 * to the pool sets this back to null, so the next attempt fetches a fresh socket.
	 */
	private Socket internalSocket;

	private String remoteHost;
	/**
	 * Stays true between addWaiter and removeWaiter, so the finally block can remove a waiter that
	 * was left behind when an exception interrupted getInternalSocket.
	 */
	private boolean isRemoveWaiterPending = false;
	/**
	 * The internal port of the socket that a forwarded response is still read from, or -1. That
	 * socket goes back to the pool when handleMediatorRequest has had the response read.
	 */
	private int responsePortNumber = -1;
	private boolean debug = Boolean.getBoolean("watt.server.apig.dispatch.debug");
	private boolean mockMediator;
	private Path debugPath;

	static {
		FORMAT_EXCEPTIONS.put(
				HttpURLConnection.HTTP_BAD_REQUEST,
				new HttpFormatException(BUNDLE, "24", "", 400)
		);
		FORMAT_EXCEPTIONS.put(
				HttpURLConnection.HTTP_UNAUTHORIZED,
				new HttpFormatException(BUNDLE, "13", "", 401)
		);
		FORMAT_EXCEPTIONS.put(
				HttpURLConnection.HTTP_FORBIDDEN,
				new HttpFormatException(BUNDLE, "12", "", 403)
		);
		FORMAT_EXCEPTIONS.put(
				HttpURLConnection.HTTP_INTERNAL_ERROR,
				new HttpFormatException(BUNDLE, "28", "", 500)
		);
		FORMAT_EXCEPTIONS.put(
				HttpURLConnection.HTTP_LENGTH_REQUIRED,
				new HttpFormatException(BUNDLE, "15", "", 411)
		);
	}

	/**
	 * Constructs the APIGRequestDispatch object and initializes initial values
	 *
	 * @param socketPool Socket pool manager
	 * @param values     Values holding the internal listener port number
	 */

	public APIGRequestDispatch(SocketPoolManager socketPool, Values values) {

		// Mock mediation and the per-instance debug file are set up only when the debug property
		// is on.
		if(debug){
			mockMediator = Boolean.getBoolean("watt.server.apig.dispatch.mockMediator");
			if(mockMediator) {
				int internalPortNumber = values.getInt("internalPort");
				// This processor is registered before the registered processor is read back below,
				// so in mock mode this dispatcher picks up its own mock.
				APIGRequestProcessorImpl apigRequestProcessorImpl =  new APIGRequestProcessorImpl(this,internalPortNumber);
				// Below step is mandatory for using mediator.
				APIGHandler.getInstance().registerReqProcessor(apigRequestProcessorImpl);
			}

			try {
				// The file is named after this instance's hash code, so each dispatcher gets its
				// own file in the log directory.
				debugPath = Paths.get(Server.getResources().getLogDir().getAbsolutePath(), String.valueOf(hashCode()));
				if (!debugPath.toFile().exists()) {
					debugPath.toFile().createNewFile();
				}
			}catch (Exception e){
				Server.logError(e);
			}

		}

		// get instance of APIG RG Service.
		this.apigRequestProcessor = APIGHandler.getInstance().getRegisteredReqProcessor();
		//Instance to get the internal Socket
		this.socketPool = socketPool;

		// Initialize values
		requestTimeout = Integer.getInteger("watt.server.rg.internalsocket.timeout", DEFAULT_REQUEST_TIMEOUT).intValue();
		sleepInterval = Integer.getInteger("watt.server.rg.internalsocket.sleepInterval", DEFAULT_SLEEP_INTERVAL).intValue();

		String testConnProperty = System.getProperty("watt.server.rg.internalsocket.testConnection");
		// Without the property the field keeps its default of false; Boolean.getBoolean is true
		// only when the value is "true", ignoring case.
		if (testConnProperty != null) {
			testConnection = Boolean.getBoolean("watt.server.rg.internalsocket.testConnection");
		}
	}


	/**
	 * Returns the integrationServer's internal server port number by fetching the corresponding listener
	 * based on the registration alias
	 */
	private static int getRegistrationPortFromAlias(String registrationAlias, String remoteHost, String requestUrl) throws Exception {

		// A value of -1 stands for "no listener"; it also catches a listener that reports a
		// negative port.
		int internalPortNumber = -1;
		ServerListenerIf listener = ListenerAdmin.getListenerByAlias(registrationAlias);
		if (listener != null) {
			internalPortNumber = listener.getPort();
		}

		if (internalPortNumber < 0) {
			JournalLogger.logError(
					15,
					53,
					new String[]{String.valueOf(Thread.currentThread().hashCode()),
							registrationAlias});
			// The thread hash code, client host and URL are logged so an unknown alias can be
			// traced back to the request that used it.
			throw new APIGException(
					B2BServMsgBundle.class,
					"53.16",
					"",
					new Object[]{String.valueOf(Thread.currentThread().hashCode()), remoteHost, requestUrl});
		}

		return internalPortNumber;
	}

	/**
	 * Invokes API Gateway service to check if the request is a mediator request.
	 */
	public boolean isMediatorRequest(String requestUrl) {
		// The processor is read once in the constructor, so if none was registered at that point
		// this dispatcher can never mediate.
		if(apigRequestProcessor == null){
			throw new RuntimeException("APIGRequestProcessor is null!");
		}
		return apigRequestProcessor.isMediatorRequest(requestUrl);
	}

	/**
	 * Creates APIGState object from passed in protocolstate and invokes the API Gateway service for request mediation
	 */
	public APIGState handleMediatorRequest(ProtocolState protocolState)  {
		if(apigRequestProcessor == null){
			throw new RuntimeException("APIGRequestProcessor is null!");
		}

		if(debug){
			try {
				HttpHeader requestHeader = protocolState.getRequestHeader();
				printHeaders("Request headers> Before request mediation", requestHeader, true);
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		APIGState apigState = new APIGState();
		apigState.setAPIGReqDispatchInstance(this);
		apigState.setProtocolState(protocolState);

		// Only the mock mediator needs the raw header and body copied into the state; a real
		// processor presumably takes them from the protocol state.
		if(debug && mockMediator){
			apigState.setReqHeader(protocolState.getRequestHeader());
			apigState.setRequest(protocolState.getRequest().getInputStream());
		}
		APIGState returnState;
		try {
			returnState = apigRequestProcessor.processRequest(apigState);
		} finally {
			if (responsePortNumber >= 0) {
				releaseInternalSocket(responsePortNumber);
			}
		}

		if(debug){
			try {
				HttpHeader responseHeader = returnState.getRespHeader();
				printHeaders("Response headers> After response mediation", responseHeader, false);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return returnState;
	}

	/**
	 * Forwards the request to the internalServer's internal server
	 */
	public APIGState forwardToInternalServer(APIGState apigState, String registrationAlias)
			throws Exception {

		// The cast assumes mediation always runs over HTTP; any other protocol state makes it
		// throw ClassCastException.
		HTTPState httpState = (HTTPState) apigState.getProtocolState();
		// get the registration port from the alias
		int internalPortNumber = getRegistrationPortFromAlias(registrationAlias, httpState.getRemoteHost(), httpState.getRequestUrl());
		return forwardToInternalServer(apigState, internalPortNumber);
	}

	/**
	 * Forwards the request to the integrationServer's internal port.
	 * Calls helper to grab the internal socket.
	 * Forwards request, and adds necessary headers.
	 */
	public APIGState forwardToInternalServer(APIGState apigState, int internalPortNumber)
			throws Exception {

		HTTPState httpState = (HTTPState) apigState.getProtocolState();
		if(debug){
			try {
				HttpHeader requestHeader = httpState.getRequestHeader();
				printHeaders("Request headers> After request mediation", requestHeader, true);
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		HttpHeader internalRequestHeader, internalResponseHeader;
		// Once the body stream supports mark, this stays true, so each retry rewinds the body and
		// the finally block resets the client stream.
		boolean marked = false;
		// Set to false only when a retry is refused; the socket is then closed in finally instead
		// of being returned to the pool.
		boolean releaseSocket = true;
		InputStream requestInputStream;
		boolean requestBodyRead = false;
		Exception lastException = null;

		int tryLevel;
		HttpInputStream internalInputStream = null;
		int requestLength = -1;
		try {

			// Makes at most 10 attempts. Only socket failures lead to a retry; any other error
			// leaves the loop by an exception.
			for (tryLevel = 0; tryLevel < 10; tryLevel++) {
				boolean canRetry = true;
				internalRequestHeader = apigState.getReqHeader();
				internalResponseHeader = new HttpHeader(2, internalRequestHeader.getURL());

				requestInputStream = apigState.getRequest();
				// Runs on every attempt, so the same request header gets the reverse-invoke fields
				// added again each time.
				processSpecialHeaders(httpState, internalRequestHeader);

				try {
					// get the internal socket from the pool
					getInternalSocket(tryLevel > 0, internalPortNumber, httpState.getLocalPort());
					HttpOutputStream internalOutputStream = new HttpOutputStream(
							internalSocket.getOutputStream(), internalRequestHeader);
					internalInputStream = new HttpInputStream(
							internalSocket.getInputStream(), internalResponseHeader);

					// Reset the mark if needed.  This is necessary in case
					// there was an error while reading the request body.
					if (marked) {
						requestInputStream.reset();
						requestBodyRead = false;
					}

					// If at least one try has been attempted, and this request
					// does not support marking/resetting, rethrow the last
					// exception instead of retrying.
					if (requestInputStream.markSupported()) {
						// Integer.MAX_VALUE keeps the mark valid however large the body is, so a
						// retry can always resend it.
						requestInputStream.mark(Integer.MAX_VALUE);
						marked = true;
						canRetry = true;
					} else if ((tryLevel > 0) && requestBodyRead) {
						if (lastException != null) {
							canRetry = false;
							releaseSocket = false;

							JournalLogger.logError(
									14,
									53,
									new String[]{
											String.valueOf(Thread.currentThread().hashCode()),
											lastException.getMessage(),
											String.valueOf(tryLevel)});

							throw lastException;
						}
					}

					internalOutputStream.writeHeader(true);

					// The body is held back until the internal server says 100 Continue; any other
					// answer is turned into an error response for the client.
					if (internalRequestHeader.expectsContinue()) {

						// If an Expect: 100-continue was sent, we need to
						// send the header to the internal server immediately
						// and wait for a response before sending the request
						// body.

						internalOutputStream.flush(true);
						internalResponseHeader.read(internalInputStream);
						if (!internalInputStream.isResponseValid()) {
							throw new NetException(
									NetExceptionBundle.class,
									NetExceptionBundle.CONNECTION_CLOSED,
									"");
						}

						int status = internalResponseHeader.getResponseCode();
						HttpFormatException formatExp = null;
						if (FORMAT_EXCEPTIONS.containsKey(status)) {
							formatExp = FORMAT_EXCEPTIONS.get(status);

						} else if (status != 100) {
							formatExp = EXPECTATION_FAILED_EXCEPTION;
						}

						if (formatExp != null) {
							throw formatExp;
						}

						// The interim 100 response is relayed to the client. A new header object
						// is then attached so the final response is not read into the consumed
						// interim header.
						internalOutputStream.setHeader(internalResponseHeader);
						internalResponseHeader.write(internalOutputStream);
						internalOutputStream.flush(true);

						internalResponseHeader = new HttpHeader(2,
								internalRequestHeader.getURL());
						internalInputStream.setHeader(internalResponseHeader);
					}

					if (tryLevel > 0) {
						JournalLogger.logInfo(
								8,
								53,
								new String[]{
										String.valueOf(Thread.currentThread().hashCode()),
										lastException.getMessage(),
										String.valueOf(tryLevel),
										internalRequestHeader.getRequestUrl(),
										httpState.getClientHost(),
										httpState.getClientPort()});
					}

					String contentLength = internalRequestHeader.getFieldValue("Content-Length");

					if (contentLength != null) {
						// A non-numeric Content-Length throws NumberFormatException, which is a
						// RuntimeException and goes to the outer handler, not the retry path.
						requestLength = Integer.parseInt(contentLength);
					}

					String chunked = internalRequestHeader.getFieldValue("Transfer-Encoding");
					boolean isRequestChunked = "chunked".equals(chunked);

					if (isRequestChunked || (requestLength > 0)) {

						requestBodyRead = true;

						int length = Streams.pipe(requestInputStream, internalOutputStream,
								2048, -1, false);

						// The first attempt records how many bytes were actually piped, e.g. 500.
						// A retry that pipes any other number is treated as a resend mismatch.
						if (tryLevel == 0) {
							requestLength = length;
						} else if ((requestLength > 0) && (length != requestLength)) {
							// If the number of bytes read does not match the
							// content length header and we aren't sure we can
							// retry the request, throw an exception back to
							// the client.
							if (lastException != null) {
								JournalLogger.logWarning(
										11,
										53,
										new Object[]{
												String.valueOf(Thread.currentThread().hashCode()),
												String.valueOf(length),
												String.valueOf(requestLength),
												Integer.valueOf(tryLevel)});

								canRetry = false;
								throw lastException;
							}
						}
					}

					internalOutputStream.flush(true);
					internalResponseHeader.read(internalInputStream);
					if (!internalInputStream.isResponseValid()) {
						throw new NetException(
								NetExceptionBundle.class,
								NetExceptionBundle.CONNECTION_CLOSED,
								"");
					}

					if (CORSConfig.getInstance().isCorsEnabled()) {
						Map<String, String> map = CORSHandler.getInstance().getCORSResponseHeaders(httpState);
						for (String key : map.keySet()) {
							internalResponseHeader.addField(key, map.get(key));
						}
					}

					if(debug){
						try{
							printHeaders("Response headers> Before response mediation", internalResponseHeader, false);
						}catch (Exception e){
							e.printStackTrace();
						}

					}

					// Init & return
					apigState.setRespHeader(internalResponseHeader);
					// The response stream still reads from internalSocket, so the finally block keeps
					// it out of the pool until handleMediatorRequest has had the response read.
					apigState.setResponse(internalInputStream);
					responsePortNumber = internalPortNumber;
					// executes finally-block
					return apigState;

				} catch (HttpFormatException | SocketTimeoutException he) {
					JournalLogger.logError(9999, 53, new String[]{he.getMessage()});
					throw he;
				} catch (IOException ioe) {
					Server.logError(ioe);
					lastException = ioe;
					JournalLogger.logError(9999, 53, new String[]{ioe.getMessage()});
					// Only socket-level failures trigger a retry, after closing the broken socket.
					// Everything else, or a refused retry, is rethrown.
					if (canRetry && SocketPoolManager.isSocketFailure(ioe,
							true)) {
						SocketPoolManager.closeSocket(internalSocket);
						internalSocket = null;
						try {
							if (tryLevel > 0) // no sleep first time
							{
								Thread.sleep(sleepInterval);
							}
						} catch (InterruptedException sne) {
						}
					} else {
						throw ioe;
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			// Every IOException, including HttpFormatException, is turned into a format exception.
			// A plain RuntimeException is rethrown unchanged after the socket is closed.
			boolean throwFormatException = e instanceof HttpFormatException ||
					e instanceof IOException;
			Socket failedSocket = internalSocket;
			internalSocket = null;
			handleInternalSocketError(e, failedSocket, throwFormatException);
			throw e;
		} finally {
			JournalLogger.logDebugPlus(9999, 149, new Object[]{"APIGRequestDispatch- Finally..."});
			if(EnterpriseGatewayUtil.isEnterpriseGatewayLicensed()) {
				// The flag makes sure the per-IP and global in-progress DoS counters are
				// decremented once per request, even if the request ends on several paths.
				if(!httpState.isRGInProgressCountDecreased()) {
					String dMsg = "APIGRequestDispatch - invoking methods to decrement the in-progress request counters.";
					JournalLogger.logDebugPlus(9999, 149, new Object[]{dMsg});
					IPDoSFilterProcessor.getInstance().decrementInprogressRequestForIP(httpState);
					GlobalDoSFilterProcessor.getInstance().decrementInprogressRequestForIP();
					httpState.setRGInProgressCountDecreased(true);
				}else{
					JournalLogger.logDebugPlus(9999, 149, new Object[]{"APIGRequestDispatch - request counter is already decremented."});
				}
			}
			if (isRemoveWaiterPending) {
				removeWaiter(internalPortNumber);
			}

			if (releaseSocket && responsePortNumber < 0) {
				releaseInternalSocket(internalPortNumber);
			} else if (!releaseSocket && internalSocket != null) {
				try {
					SocketPoolManager.closeSocket(internalSocket);
				} catch (Throwable te) { /* Unable to close the HTTP socket. */ }
			}

			// Rewinds the client input stream so later processing can read the body again from the
			// mark.
			if (marked) {
				try {
					httpState.getInStream().reset();
				} catch (Throwable io) { /* Unable to reset the HTTP stream. */ }
			}
		}
		// Reached only if every attempt failed with a retryable socket error; the last of
		// those errors is rethrown.
		if (lastException != null) {
			throw lastException;
		}
		return apigState;
	}

	/**
	 * The forwarded header carries the client and listener endpoints along with each client
	 * certificate, Base64-encoded and numbered from 0, for the internal server.
	 */
	private void processSpecialHeaders(HTTPState httpState, HttpHeader httpHeader)
			throws Exception {
		httpHeader.addField("$$$WebmReverseInvokeClientHost", httpState.getRemoteHost());
		httpHeader.addField("$$$WebmReverseInvokeClientPort", httpState.getRemotePort());
		httpHeader.addField("$$$WebmReverseInvokeClientHostPort", httpState.getReqHdr().getFieldValue("Host"));
		httpHeader.addField("$$$WebmReverseInvokeHost", httpState.getLocalHost());
		httpHeader.addField("$$$WebmReverseInvokePort", httpState.getLocalPort());
		httpHeader.addField("$$$WebmReverseInvokeProtocol", httpState.getProtocol());
		httpHeader.addField("$$$WebmReverseInvokeSubProtocol", httpState.getSubProtocol());

		X509Certificate[] chain = httpState.getCertificateChain();
		if ((chain != null) && (chain.length > 0)) {
			httpHeader.addField("$$$WebmCertCount", Integer.toString(chain.length));
			try {
				for (int i = 0; i < chain.length; i++) {
					String attr = "$$$WebmCert-" + i;
					String value = new String(Base64.encode(chain[i].getEncoded(), false));
					httpHeader.addField(attr, value);
				}
			} catch (Exception e) {
				// Any encoding failure becomes an IOException, so the dispatch loop treats it like
				// a socket failure.
				throw new IOException(e.getMessage());
			}
		}
	}

	/**
	 * Gets the internal server Socket object using the internal server port number from the socket pool.
	 * Add/remove waiter Ids for new connections requests forwarded from API Gateway
	 * Validates the internal socket connection and sends a begin signal to the internal server
	 */


	protected void getInternalSocket(boolean isRetry, int internalPortNumber, int localPort)
			throws Exception {

		ResourceBundle bundle = com.zallador.is.resources.ResourceBundle.getBundle(
				"com.wm.resources.HttpMessageBundle");
		String[] params = { Integer.toString(localPort) };
		String msg = JournalLogger.getString(bundle, "31", params);

		addWaiter(internalPortNumber);

		if (HTTPRevInvokeDispatch.isDebugEnabled()) {
			HTTPRevInvokeDispatch.logDebug("<APIGRequestDispatch> getInternalSocket");
		}

		// The loop keeps trying sockets until one takes the RG begin marker. It ends either when
		// that works or when the pool returns null, which throws.
		while (internalSocket == null) {
			internalSocket = socketPool.get(internalPortNumber, testConnection, requestTimeout);
			if (internalSocket == null) {
				// The waiter is removed before throwing, so a failed fetch does not leave a waiter
				// counted in the pool.
				removeWaiter(internalPortNumber);
				if (HTTPRevInvokeDispatch.isDebugEnabled()) {
					HTTPRevInvokeDispatch.logDebug("<APIGRequestDispatch> No Internal Socket found");
				}
				throw new IOException(msg);

			}

			//on retry, check for RG socket
			if(isRetry && !SocketWrapper.isValidRGSocket(internalSocket)){
				// socket is not RG socket
				if (HTTPRevInvokeDispatch.isDebugEnabled()) {
					HTTPRevInvokeDispatch.logDebug("<APIGRequestDispatch> Not a valid RG Socket, Close socket<" +
							internalSocket.hashCode() + "> and Try again..");
				}
				SocketPoolManager.closeSocket(internalSocket);
				internalSocket = null;
				continue;
			}

			//send the RG begin marker before using the socket
			try {
				internalSocket.getOutputStream().write(HTTPRevInvokeDispatch.RG_BEGIN);
				internalSocket.getOutputStream().flush();
			}//Retry with another socket if the marker could not be written
			catch (IOException ioe) {
				if (HTTPRevInvokeDispatch.isDebugEnabled()) {
					HTTPRevInvokeDispatch.logDebug("<APIGRequestDispatch> Exception while RG_BEGIN, Close socket<" +
							internalSocket.hashCode() + "> and Try again..");
				}
				SocketPoolManager.closeSocket(internalSocket);
				internalSocket = null;
			}

		}//while

		removeWaiter(internalPortNumber);
		// Config.timeout() is in seconds; for example, 60 gives a 60000 ms read timeout while the
		// request is in progress.
		internalSocket.setSoTimeout(Config.timeout() * 1000);
		remoteHost = internalSocket.getInetAddress().getHostAddress();
	}

	// Adds wating request's registration port number to the Socket pool
	private void addWaiter(int port) {
		socketPool.addWaiter(port);
		isRemoveWaiterPending = true;
	}

	// Removes wating request's registration port number from the Socket pool
	private void removeWaiter(int port) {
		socketPool.removeWaiter(port);
		isRemoveWaiterPending = false;
	}


	// Cleans up/repoolsthe internal socket object
	protected void releaseInternalSocket(int localPort) {
		if (internalSocket != null) {
			try {
				// The in-request read timeout is cleared before the socket goes back to the pool.
				internalSocket.setSoTimeout(0);
			} catch (SocketException se) {
				/* Unable to reset the socket. */
			}

			// The parameter receives the internal port from the caller, so the socket is pooled
			// under the same port it was fetched from.
			socketPool.put(remoteHost, localPort, internalSocket);
			internalSocket = null;
		}
	}

	// Handler to close the socket in case of error or exception
	private void handleInternalSocketError(Exception io, Socket socket, boolean throwFormatException)
			throws IOException {
		closeSocket(socket);
		if (!throwFormatException) {
			return;
		}

		if (io instanceof HttpFormatException) {
			throw (HttpFormatException) io;
		} else {
			// Non-format IOExceptions are reported to the client as the shared 500 exception.
			throw FORMAT_EXCEPTIONS.get(HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}

	// Closes the socket
	private void closeSocket(Socket socket) {
		try {
			socketPool.close(socket);
		} catch (Exception ee) {
			Server.logError(ee);
		}
	}

	public void printHeaders(String id, HttpHeader httpHeader, boolean isRequest) throws Exception{
		StringBuilder builder = new StringBuilder();
		builder.append("Version: "+httpHeader.getVersion()).append(System.lineSeparator());
		if(isRequest){
			builder.append("Request Type: "+httpHeader.getRequestType()).append(System.lineSeparator());
			builder.append("Request URL: "+httpHeader.getRequestUrl()).append(System.lineSeparator());
		}else{
			builder.append("Status Code: "+httpHeader.getResponseCode()).append(System.lineSeparator());
			builder.append("Status Message: "+httpHeader.getResponseMessage()).append(System.lineSeparator());
		}
		builder.append("---------------------------------------------").append(System.lineSeparator());
		builder.append("| "+id+" |").append(System.lineSeparator());
        builder.append("---------------------------------------------").append(System.lineSeparator());
		// This null check comes after the header was already used above, so a null header has
		// failed before reaching it.
		if (httpHeader != null) {
			Map<String, String> headers = httpHeader.getFieldsMap();
			for (String key : headers.keySet()) {
				String value = headers.get(key);
				builder.append(key+": "+value).append(System.lineSeparator());
			}
		}
		builder.append("---------------------------------------------").append(System.lineSeparator());

		System.out.println(builder);

	}


}
