/*
 * Forwards each client HTTP request over a pooled socket to an internal server and relays the
 * reply back, unless licensing and the APIG hooks route the request to local handling or to a
 * mediator instead. handleRequest drives the flow: it validates the inbound header and builds a
 * fresh internal request header with client and certificate fields added. It then takes a socket
 * from SocketPoolManager, writes the preamble, sends the header and body, handles 100-continue and
 * reads the response header, then adds CORS headers and pipes the reply to the client. Socket
 * failures before the reply are retried up to a bound, and the body is replayed through mark and
 * reset where the client stream allows it. The finally block returns the socket to the pool or
 * closes it, drops the waiter entry and decrements the in-progress counters once. Per-request
 * state lives in instance fields that the helpers share, so they must run in the order
 * handleRequest calls them.
 */
package com.wm.app.b2b.server;

import com.zallador.is.apigateway.APIGHandler;
import com.zallador.is.apigateway.APIGRequestProcessor;
import com.zallador.is.apigateway.APIGState;
import com.zallador.is.cors.CORSConfig;
import com.zallador.is.cors.CORSHandler;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleSet;
import com.zallador.is.enterprisegateway.processors.GlobalDoSFilterProcessor;
import com.zallador.is.enterprisegateway.processors.IPDoSFilterProcessor;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.resources.PortAccessExceptionBundle;
import com.wm.app.b2b.server.util.MediatorHelper;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpOutputStream;
import com.wm.net.NetException;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.net.socket.pool.SocketWrapper;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.codec.Base64;
import com.wm.util.io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 *  A HTTP protocol handler that recieves requests from the
 *  client and finds an available connection to an internal
 *  server and sends the request and receives the reply from
 *  the internal server before forwarding the reply to the
 *  client.
 */
public class HTTPRevInvokeDispatch extends HTTPDispatch {

    /**
     * Message identifiers passed as the first argument of JournalLogger calls in this class.
     */
    public static final int   HTTPDSPTCH0008 = 8;
    public static final int   HTTPDSPTCH0009 = 9;
    public static final int   HTTPDSPTCH0010 = 10;
    public static final int   HTTPDSPTCH0011 = 11;
    public static final int   HTTPDSPTCH0013 = 13;
    public static final int   HTTPDSPTCH0014 = 14;
    public static final int   HTTPDSPTCH0015 = 15;
    public static final int   HTTPDSPTCH0016 = 16;
    public static final int   HTTPDSPTCH0017 = 17;
    public static final int   HTTPDSPTCH9999 = 9999;

    /**
     *  The special pre-header that is written by the RG
     *  when it makes a connection to the internal server.
     */
    protected final static byte[] RG_BEGIN = "SAG-RG-BEGIN\n".getBytes();

    /**
     * Pool from which internal sockets are taken and to which they are returned; set once in the
     * constructor.
     */
    protected SocketPoolManager socketPool;
    /**
     * Per-request state. The internal socket is non-null only while a connection is held, and each
     * close or release path sets it back to null so the finally block in handleRequest cannot pool
     * or close it twice.
     */
    protected Socket            internalSocket;
    protected HttpHeader        internalRequestHeader;
    protected HttpHeader        internalResponseHeader;
    protected HttpInputStream   internalInputStream;
    protected HttpOutputStream  internalOutputStream;
    protected HttpHeader        clientRequestHeader;
    protected HttpInputStream   clientInputStream;
    protected HttpOutputStream  clientOutputStream;
    protected String            remoteHost;
    protected int               internalPortNumber;
    /**
     * -1 means no Content-Length was seen; validateInboundHeader overwrites it when the header is
     * present.
     */
    protected int               clientRequestContentLength = -1;
    protected boolean           isClientRequestChunked;
    protected boolean           is100ContinueExpected;

    /**
     * Per-attempt flags. requestBodyRead means client body bytes were consumed, readResponseHeader
     * means a final response header is ready to relay, and requestBodyTransmitted means the body
     * was flushed to the internal server.
     */
    boolean requestBodyRead	 		= false;
    boolean readResponseHeader 		= false;
    boolean requestBodyTransmitted	= false;
    /**
     * True from the second pass of the retry loop onward; clearState and createHeaders then keep
     * the client header, streams and content length from the first pass.
     */
    boolean isRetry					= false;
    /**
     * Bytes piped from the client on the first attempt; a retry that pipes a different count is
     * aborted.
     */
    int 	requestLength			= -1;
    /**
     * True between addWaiter and removeWaiter, so the finally block in handleRequest can drop the
     * waiter entry if getInternalSocket exits by an exception.
     */
    boolean isRemoveWaiterPending   = false;
    
    /** ********** Allow Retries ********************************* */

    public static final int MAX_RETRIES = 10;
	
	/*------------------------------------------------------
	SOCKET POOL PROPERTIES
	------------------------------------------------------*/
    /** Request timeout: Time in millis to wait for a socket  */
    public static final String  REQUEST_TIMEOUT_PROP =
                                "watt.server.rg.internalsocket.timeout";
    /**
     * Milliseconds passed to socketPool.get as the wait limit for a socket; read from
     * REQUEST_TIMEOUT_PROP, default 0.
     */
    long     requestTimeout = 0;
    
    /** Sleep Interval: Time in millis to wait before acquiring another socket*/
    public static final String  SLEEP_INTERVAL_PROP =
                                "watt.server.rg.internalsocket.sleepInterval";
    /**
     * Milliseconds slept after a retryable socket failure before the next attempt; read from
     * SLEEP_INTERVAL_PROP.
     */
    private int sleepInterval = 10;
    
    /** Test Connection: Socket retrieved from pool should be tested for Connectivity */
    public static final String TEST_CONN_PROP="watt.server.rg.internalsocket.testConnection";
    
    /**
     * Passed to socketPool.get with every request for a socket.
     */
    private boolean testConnection = false;
	
    public static final String DEBUG_PROP = "watt.server.apig.dispatch.debug";
    
    public static final String MOCK_MEDIATOR_PROP = "watt.server.apig.dispatch.mockMediator";

    /**
     * When false, the finally block closes the internal socket instead of returning it to the
     * pool; it is cleared when a body that cannot be replayed blocks a retry.
     */
    boolean releaseSocket = true;
    /**
     * retryCount counts failed attempts within one handleRequest call. canRetry is cleared by
     * steps that make a resend unsafe, and lastException keeps the failure behind the latest retry
     * so it can be rethrown when a further retry is refused.
     */
    int retryCount = 0;
    boolean canRetry = true;
    IOException lastException = null;
    
    
    private boolean debug;
    /**
     * mockMediator is read only when debug is on; when set, isAPIGMediatorDispatch reports true
     * for every request.
     */
    private boolean mockMediator;
    

    /**
     * Reads the tuning properties once per dispatcher. Integer.getInteger falls back to the
     * default when a property is missing or not a number, and Boolean.getBoolean is true only for
     * the text "true", in any case.
     */
    public HTTPRevInvokeDispatch(Socket conn, String listenerKey, Values context, SocketPoolManager socketPool)
                          throws IOException {
        super(conn, listenerKey, context);
        this.socketPool = socketPool;
        requestTimeout = (Integer.getInteger(REQUEST_TIMEOUT_PROP, 0)).intValue();
        sleepInterval = ((Integer.getInteger(SLEEP_INTERVAL_PROP, 10)).intValue());                
        String testConnProperty = System.getProperty(TEST_CONN_PROP);
        // testConnection keeps its false default unless the property exists; when it exists, any
        // value but "true" sets it false.
        if (testConnProperty!= null){
        	testConnection = Boolean.getBoolean(TEST_CONN_PROP);
        }
        
        debug = Boolean.getBoolean(DEBUG_PROP);
        if(debug){
            mockMediator = Boolean.getBoolean(MOCK_MEDIATOR_PROP);
        }
        
    }

    /**
     * Runs the parent header processing only for requests handled locally or by the mediator.
     * Forwarded requests skip it and only call getAuthenticatedUser, and only when the state is an
     * HTTPState that does not skip client auth.
     */
    @Override
    protected void processHeader() throws AccessException, IOException {
		if(isAPIGLocalDispatch() || isAPIGMediatorDispatch()){
			super.processHeader();
		}else{
			// avoid any authentication for rev-invoke calls. will be taken care by internal server
	        if(!gState.skipClientAuth() && gState instanceof HTTPState){
				gState.getAuthenticatedUser();
			}
		}
    }
    
    /**
     * Returns false only when the listener is disabled; otherwise it returns true once a reply is
     * relayed, or it throws. The retry fields are reset first because they are instance state that
     * an earlier call may have changed.
     */
    @Override
    protected boolean handleRequest(boolean defallowed) 
        throws IOException, AccessException {
        // If we are not enabled any more we should not handle any more requests.        
            if(!listener.isEnabled()) {
                return false;
            }
        retryCount = 0;
        boolean marked  = false;
        canRetry = true;
        boolean markSupported = false;
        boolean mgProcessed = false;
        this.requestBodyRead = false;
        IOException lastException=null;
        releaseSocket = true;

        // Cleared here so cleanUpInProgressCount decrements the counters once for this request,
        // whichever path ends it.
        gState.setRGInProgressCountDecreased(false);

        // With threat protection licensed, hasAccess may throw AccessException before any dispatch
        // path runs.
        final boolean isPolicyManagementThreatProtectionLicensed = KeyInfo.getApiGatewayComponentInfo().isPolicyManagementThreatProtectionLicensed();
        if(isPolicyManagementThreatProtectionLicensed) {
            hasAccess();
        }

        // Local APIG requests pass validation and the gateway rules, then the parent dispatcher
        // serves them instead of forwarding them.
        if(isAPIGLocalDispatch()){
            try {
                if(isDebugEnabled()) {
                    logDebug("HTTPRevInvokeDispatch: isAPIGLocalDispatch - true");
                }

                validateInboundHeader(gState);
                runEGRules(gState, gState.getReqHdr());

                return super.handleRequest(defallowed);
            }finally{
                cleanUpInProgressCount("HTTPRevInvokeDispatch: isAPIGLocalDispatch");
            }
        }else if (isAPIGMediatorDispatch()) {
            try {
                if(isDebugEnabled()) {
                	logDebug("HTTPRevInvokeDispatch: isAPIGMediatorDispatch - true");
                }

            	validateInboundHeader(gState);
            	runEGRules(gState, gState.getReqHdr());

            	// APIGRequestDispatch handles the mediator request with the same socket pool.
            	// gState is replaced by the protocol state it returns, so code after this point
            	// sees the mediator's state.
            	APIGRequestDispatch apiGReqDispatch = new APIGRequestDispatch(socketPool, gContext);
            	APIGState apigState = apiGReqDispatch.handleMediatorRequest(gState);
            	gState = (HTTPState) apigState.getProtocolState();

            	return true;
            }finally {
            	cleanUpInProgressCount("HTTPRevInvokeDispatch: isAPIGMediatorDispatch - finally");
            }
		}

		try{

	        // Port key used for every socketPool get, put and waiter call in this request.
	        this.internalPortNumber = gContext.getInt("internalPort");
	        
	        // Each pass is one attempt. The loop repeats only through the continue after a
	        // retryable socket failure; every other outcome returns or throws.
	        do{
	            this.canRetry = true;
	            this.isRetry = (this.retryCount > 0);
	            this.readResponseHeader = false;
	            this.requestBodyTransmitted=false;
	            
	            // On a retry the client header, streams and content length survive clearState, and
	            // the steps below rebuild only the per-attempt parts.
	            clearState();
	            validateInboundHeader(gState);
	            createHeaders(gState.getReqHdr());
	            // Fields go onto the internal header that createHeaders has just built, so retries
	            // do not stack duplicate fields.
	            processSpecialHeaders(this.internalRequestHeader);

				// Gateway rules run on the first attempt only; retries reuse that outcome.
				if(mgProcessed == false){
				 	runEGRules(gState, this.internalRequestHeader);
					mgProcessed = true;
				}

				try {
					getInternalSocket(); // Sets this.internalSocket

					openStreams(); // Sets this.internalInputStream/OutputStream
									// etc.

					if (this.clientInputStream != null
							&& this.clientInputStream.markSupported()) {
						markSupported = true;
					}

					// Rewinds the client stream to the mark set on the previous attempt so the
					// same body is piped again.
					if (marked) {
						this.clientInputStream.reset();
						marked = false;
						this.requestBodyRead = false;
					}

					// The mark uses Integer.MAX_VALUE as its read limit so the whole body can be
					// replayed. Without mark support, a retry after body bytes were read cannot
					// resend them, so the socket is closed instead of pooled and the earlier
					// failure is rethrown.
					if (markSupported) {
						this.clientInputStream.mark(Integer.MAX_VALUE); // Unlimited
						marked = true;
						this.canRetry = true;
					} else if (isRetry && this.requestBodyRead) {
						this.canRetry = false;
						this.releaseSocket = false;

						JournalLogger
								.logError(
										HTTPDSPTCH0010,
										53,
										new String[] {
												String.valueOf(Thread.currentThread().hashCode()),
												lastException.getMessage(),
												String.valueOf(this.retryCount) });
						throw lastException;
					}

					// The header goes out before the Expect check so the internal server can
					// answer a 100-continue.
					forwardRequestHeaderToInternalServer();

					if (isDebugEnabled()) {
						logDebug("<HTTPRevInokeDispatch> Forwarded RequestHeader To InternalServer.");
					}

					// Note: This may set response to be(?) read
					if (this.clientRequestHeader.expectsContinue()) {
						process100Continue();
					}

					// Logged only on retries, with the failure that caused the retry, the count,
					// the URL and the client address.
					if (this.retryCount > 0) {

						JournalLogger
								.logInfo(
										HTTPDSPTCH0008,
										53,
										new String[] {
												String.valueOf(Thread.currentThread().hashCode()),
												lastException.getMessage(),
												String.valueOf(this.retryCount),
												gState.getRequestUrl(),
												gState.getClientHost(),
												gState.getClientPort() });
					}

					forwardRequestPayloadToInternalServer(clientInputStream);

					if (isDebugEnabled()) {
						logDebug("<HTTPRevInokeDispatch> Forwarded RequestPayload To InternalServer..");
					}

					// Passing true marks a final response header as ready, which gates
					// replyToClient below.
					readResponseHeader(true);

					if (isDebugEnabled()) {
						logDebug("<HTTPRevInokeDispatch> Read ResponseHeader, Status Code="
								+ internalResponseHeader.getFieldValue("status"));
					}

				} catch (HttpFormatException | SocketTimeoutException e) {

					// Format errors and read timeouts skip the retry path; the outer catch turns
					// them into the error reported to the client.
					JournalLogger.logError(HTTPDSPTCH9999, 53,
							new String[] { Server.getErrorText(e) });
					throw e;

				} catch (IOException ioe) {

					JournalLogger.logError(HTTPDSPTCH9999,
							53, new String[] { Server.getErrorText(ioe) });

					// A retry needs canRetry, a count within bounds and an error the pool classes
					// as a socket failure. Because the test is <= MAX_RETRIES, retryCount can
					// reach 11: one first try plus up to 11 retries, 12 attempts in all.
					if ((this.canRetry) && (retryCount <= MAX_RETRIES) && (SocketPoolManager.isSocketFailure(ioe, true))) {
						if (isDebugEnabled()) {
							logDebug("<HTTPRevInokeDispatch> Exception="
									+ ioe.getMessage()
									+ " Retry to get Internal Socket");
						}
						
						// The failed socket is closed rather than pooled, and nulled so
						// getInternalSocket takes a new one.
						SocketPoolManager.closeSocket(this.internalSocket);
						this.internalSocket = null;
						this.retryCount++;
						
						try {
							if(this.retryCount > 0)
								Thread.sleep(this.sleepInterval);
						} catch (InterruptedException e) {
						}
						
						// The local is what the mark check above rethrows; the field is what
						// forwardRequestPayloadToInternalServer rethrows on a length mismatch.
						lastException = ioe;
						this.lastException = ioe;

						continue;

					} else {

						// Each branch resets retryCount and rethrows; the outer catch then closes
						// the socket and reports the error.
						if (this.retryCount > MAX_RETRIES) {
							this.retryCount = 0;
							throw ioe;

						} else if (this.requestBodyTransmitted) {
							this.retryCount = 0;
							throw ioe;
						} else {
							this.retryCount = 0;
							throw ioe;
						}
					}
				}
	            
	            // We have a response so lets send it to the client
	            try {
		            // CORS headers are added to the internal response header before it is written
		            // to the client.
		            if ( this.readResponseHeader ) {
	                    addCORSResponseHeaders();
		                replyToClient();
						if(isDebugEnabled()) {
							logDebug("<HTTPRevInokeDispatch> Reply Sent To Client..");
						}
		            }
	            } catch (IOException ioe) {
	            	// A failed write to the client ends connection reuse through gLoop and closes
	            	// the internal socket so it is not pooled. The request still counts as handled
	            	// and true is returned.
	            	JournalLogger.logWarning(
							HTTPDSPTCH0009, 53,
							new Object[] { String.valueOf(Thread.currentThread().hashCode()), gState.getRemoteHost(),
									gState.getRequestUrl() });
	                gState.gLoop = false;
	                try {
				          if(isDebugEnabled()) {
				        	  logDebug("<HTTPRevInokeDispatch> Exception while Sending Response To Client, Close Internal Socket<"+this.internalSocket.hashCode()+">");
				          }
	        	          SocketPoolManager.closeSocket(this.internalSocket);
						  this.internalSocket = null;
	                } catch (Exception e) { /* we're not in a position to do anything better */ }
	            }
	            return true;
	        } while (true);
	    
		} catch(IOException | RuntimeException e) {
			boolean throwFormatException = false;
			if( e instanceof HttpFormatException || e instanceof IOException)
				throwFormatException = true;
			handleInternalSocketError(e, throwFormatException);
			throw e;
		} finally {
            // Runs on every exit: it decrements the counters if still pending, drops a waiter left
            // by an exception in getInternalSocket, then pools or closes the socket by
            // releaseSocket.
            cleanUpInProgressCount("HTTPRevInvokeDispatch-");
            if(isRemoveWaiterPending)
            	removeWaiter(internalPortNumber);
			if (this.releaseSocket) {
				if(isDebugEnabled() && this.internalSocket != null) {
					logDebug("<HTTPRevInokeDispatch> Release Internal Socket <"+this.internalSocket.hashCode()+"> "+this.internalSocket);
				}
				releaseInternalSocket();
			} else {
				if (this.internalSocket != null) {
					try {
						if(isDebugEnabled()) {
							logDebug("<HTTPRevInokeDispatch> Closing Internal Socket<"+this.internalSocket.hashCode()+"> "+this.internalSocket);
						}
						SocketPoolManager.closeSocket(this.internalSocket);
						this.internalSocket = null;
					} catch (Throwable e) { /* ignored */}
				}
			}
            // Rewinds a marked client stream; errors are ignored because the request is already
            // finished.
            if ( marked ) {
                try {
                    this.clientInputStream.reset();
                } catch (Throwable t) { /* ignored */ }
            }
        }
    }

    /**
     * Decrements the per-IP and global in-progress counters at most once per request, guarded by
     * the flag on gState, and does nothing unless the enterprise gateway is licensed. For example,
     * if the local path has already decremented them in its own finally, a second call only logs
     * that they were done.
     */
    private void cleanUpInProgressCount(final String preFix) {

        JournalLogger.logDebugPlus(HTTPDSPTCH9999, 149, new Object[]{ preFix + "finally..." });

        if(EnterpriseGatewayUtil.isEnterpriseGatewayLicensed()) {
            if (gState != null)
                if (!gState.isRGInProgressCountDecreased()) {

                    final String dMsg = preFix + "invoking methods to decrement the in-progress request counters...";
                    JournalLogger.logDebugPlus(HTTPDSPTCH9999, 149, new Object[]{dMsg});

                    IPDoSFilterProcessor.getInstance().decrementInprogressRequestForIP(gState);

                    GlobalDoSFilterProcessor.getInstance().decrementInprogressRequestForIP();

                    gState.setRGInProgressCountDecreased(true);
                } else {

                    JournalLogger.logDebugPlus(HTTPDSPTCH9999, 149,
                            new Object[]{preFix + "request counter is already decremented."});
                }
            else
                JournalLogger.logDebugPlus(HTTPDSPTCH9999, 149, new Object[]{preFix + "gState is null."});
        }
    }
    
    /**
     * Guards the debug messages so their strings are built only when JournalLogger reports this
     * logging on.
     */
    public static boolean isDebugEnabled() {
        return (JournalLogger.isLogEnabled(79, 10));
    }

    /**
     * Applies the enterprise gateway rule set when licensed and an instance exists; a rule can
     * reject the request by throwing EnterpriseGatewayException.
     */
    protected static void runEGRules(final HTTPState httpState, final HttpHeader httpHeader) throws EnterpriseGatewayException {

        if(EnterpriseGatewayUtil.isEnterpriseGatewayLicensed()) {
            final EnterpriseGatewayRuleSet mgInstance = EnterpriseGatewayRuleSet.getInstance();
            if(mgInstance != null)
                mgInstance.process(httpState, httpHeader);
        }
    }

    /**
     * On a first attempt every per-request field is reset. On a retry only the two flags are,
     * because the client request was already parsed and its stream may be rewound; the socket was
     * already nulled by the retry path.
     */
    protected void clearState() {
    	 if( !this.isRetry ) {
	        this.internalSocket = null;
	        this.internalRequestHeader = null;
	        this.internalResponseHeader = null;
	        this.internalInputStream = null;
	        this.internalOutputStream = null;
	        this.clientRequestHeader = null;
	        this.clientInputStream = null;
	        this.clientOutputStream = null;
	        this.remoteHost = null;
	        this.clientRequestContentLength = -1;
    	 }
        this.isClientRequestChunked = false;
        this.is100ContinueExpected = false;
    }
    
    /**
     * Check validity of inbound header which is sent from the client
     *
     * @throws HttpFormatException
     */
    protected void validateInboundHeader(HTTPState state) throws HttpFormatException {
        // Chunked detection compares Transfer-Encoding exactly with "chunked". A Content-Length
        // that does not parse, such as "12a", gives a 411 HttpFormatException.
        HttpHeader header = state.getReqHdr();
        
        String contentLength = header.getFieldValue( "Content-Length" );
        String chunked = header.getFieldValue("Transfer-Encoding");
        
        this.isClientRequestChunked = "chunked".equals(chunked);
        if (contentLength != null) {
        	try {
        		this.clientRequestContentLength = Integer.parseInt(contentLength );
        	} catch (NumberFormatException e) {
        		throw new HttpFormatException( HttpMessageBundle.class, "15", "", 411 );
        	}
        }
        
        // Request types 1, 2 and 8 must state a body length. With no Content-Length and no chunked
        // encoding they get 411, while a Content-Length of "0" passes. On a retry the length
        // stored on the first pass still counts.
        int requestType = state.getRequestType();
        if ((requestType == 2 || requestType == 1   || requestType == 8)
         && this.clientRequestContentLength == -1 && !this.isClientRequestChunked ) {
        	throw  new HttpFormatException( HttpMessageBundle.class, "15", "", 411 ); // 411 : Content-Length Required
        }
    }

    /**
     * Gets an available internal connection from the connection pool
     * @throws IOException 
     */
    protected void getInternalSocket() throws IOException {
         // add this waiter to the queue
        addWaiter(internalPortNumber);
        // The waiter entry was registered just above; every exit from here must remove it, either
        // below or through the finally in handleRequest.
        if(isDebugEnabled()) {
        	logDebug("<HTTPRevInokeDispatch> getInternalSocket, retryCount:"+this.retryCount);
        }

        // Loops until a usable socket is held. A null from the pool leaves the waiter queue and
        // throws an IOException. On a retry an invalid socket is closed and skipped, and a failed
        // preamble write closes the socket and tries again.
        while(this.internalSocket == null){
     	   
			/*------------------------------------------------------
				GET INTERNAL SOCKET
			------------------------------------------------------*/
			this.internalSocket =  socketPool.get(this.internalPortNumber, 
											 this.testConnection, //testConnection flag
											 this.requestTimeout);//get the socket
 			/*------------------------------------------------------
				CHECK IF RECEIVED SOCKET IS NULL- IF SO THROW AN EXCEPTION
			------------------------------------------------------*/
			if(this.internalSocket == null){
			   	// remove this thread from waiters queue
				removeWaiter(internalPortNumber);
				
				String cautionMsg = JournalLogger.getString(ResourceBundle.getBundle("com.wm.resources.HttpMessageBundle"), "31",
					    new String[] {Integer.toString(gState.getLocalPort())});
				
				if(isDebugEnabled()) {
					logDebug("<HTTPRevInokeDispatch> No Internal Socket found");
				}
			   	throw new IOException(cautionMsg);  
			}
			
			if(this.isRetry) {
				boolean isInternalSocketValid = SocketWrapper.isValidRGSocket(this.internalSocket);
				if(!isInternalSocketValid) {
					if(isDebugEnabled()) {
						logDebug("<HTTPRevInokeDispatch> Not a valid RG Socket, Close socket<"+this.internalSocket.hashCode()+"> and Try again..");
	        	  	}
					SocketPoolManager.closeSocket(this.internalSocket);
					this.internalSocket = null;
					continue;
				}
			}
			try {
				// The preamble is written and flushed on each socket taken from the pool, ahead of
				// the forwarded request header.
				this.internalSocket.getOutputStream().write(RG_BEGIN);
				this.internalSocket.getOutputStream().flush();
			} catch(IOException ioe) {
				if(isDebugEnabled()) {
					logDebug("<HTTPRevInokeDispatch> Exception while RG_BEGIN, Close socket<"+this.internalSocket.hashCode()+"> and Try again..");
				}
				SocketPoolManager.closeSocket(this.internalSocket);
				this.internalSocket = null;
			}
        }

	    removeWaiter(internalPortNumber);
	    // setSoTimeout takes milliseconds, so Config.timeout() is scaled by 1000: a value of 30
	    // gives 30000 ms, after which a blocked read throws SocketTimeoutException, which
	    // handleRequest does not retry.
	    this.internalSocket.setSoTimeout( Config.timeout() * 1000 );
	    // remoteHost becomes the pool key that releaseInternalSocket uses.
	    this.remoteHost = this.internalSocket.getInetAddress().getHostAddress();
	    if(isDebugEnabled()) {
	    	logDebug("<HTTPRevInokeDispatch> getInternalSocket, Found Internal Socket <"+this.internalSocket.hashCode()+"> "+this.internalSocket);
	    }
    }
    
    /**
     * Keeps isRemoveWaiterPending in step with the pool's waiter registration.
     */
    private void addWaiter(int port) {
    	socketPool.addWaiter(port);
    	isRemoveWaiterPending = true;
    }
    
    private void removeWaiter(int port) {
    	socketPool.removeWaiter(port);
    	isRemoveWaiterPending = false;
    }

    /**
     * Create internal request and response headers
     *
     * @param reqHeader	Header from the client request
     */
    protected void createHeaders( HttpHeader reqHeader ) {
    	// On a retry the client header stored on the first attempt is reused.
    	if( !this.isRetry ) {
    		this.clientRequestHeader = reqHeader;
    	}
        
        // A new internal header is built from the client header on every attempt.
        this.internalRequestHeader = new HttpHeader( this.clientRequestHeader );
        // Empty response header for this URL, filled later by readResponseHeader through the
        // internal input stream.
        this.internalResponseHeader = 
            new HttpHeader( 2, this.internalRequestHeader.getURL()); 
    
    }
    
    /**
     * Create internal streams
     */
    protected void openStreams() throws IOException {
	// Binds the streams to the current socket and headers, so this must follow getInternalSocket
	// and createHeaders; the client streams are taken from gState each attempt.
	this.internalOutputStream = new HttpOutputStream( this.internalSocket.getOutputStream(), 
															 this.internalRequestHeader  ); 
	this.internalInputStream = new HttpInputStream( this.internalSocket.getInputStream(), 
														   this.internalResponseHeader  );
	this.clientInputStream = gState.getInStream();
	this.clientOutputStream = gState.getOutStream();
    }
    
    /**
     * Forward a request header to an internal server
     */
    protected void forwardRequestHeaderToInternalServer() 
	throws IOException {
		
		this.internalOutputStream.writeHeader( true ); // Flush
    }

    /**
     * Handles an Expect: 100-continue exchange with the internal server
     */
	protected void process100Continue()
	throws IOException {
		HttpFormatException formatExp = null;
		// Flushes so the internal server receives the header before any body is sent.
		this.internalOutputStream.flush(true);
		//When Expect:100-continue, response header will be read
		//without any response code checking in readResponseHeader().
		readResponseHeader( false );
		// 400, 401, 403 and 500 keep their code; any other status except 100, such as 302, becomes
		// 417. The error response is relayed to the client before the exception is thrown.
		int status = this.internalResponseHeader.getResponseCode();
		
		if (status == 400){
			formatExp = new HttpFormatException( HttpMessageBundle.class, "24", "", status );
		}else if(status == 401) {
			formatExp = new HttpFormatException( HttpMessageBundle.class, "13", "", status );
		}else if(status == 403){
			formatExp = new HttpFormatException( HttpMessageBundle.class, "12", "", status );
		}else if(status == 500){
			formatExp = new HttpFormatException( HttpMessageBundle.class, "28", "", status );
		}else if(status != 100) {
			//We do not know how to handle other response codes
			formatExp = new HttpFormatException( HttpMessageBundle.class, "26", "", 417);
		}
		if(formatExp != null){
			//reply to client the header read
			replyToClient();
			throw formatExp;
		}
		
		// A 100 status is passed on to the client so that it starts sending the body.
		this.clientOutputStream.setHeader( this.internalResponseHeader );
		this.internalResponseHeader.write( this.clientOutputStream );
		this.clientOutputStream.flush(true);
		
		//re-initialize the response header that will be read from internal port
		this.internalResponseHeader = 
	            new HttpHeader( 2, this.internalRequestHeader.getURL());
		//set header into the stream
		this.internalInputStream.setHeader( this.internalResponseHeader );
    }

    /**
     * Forward a request payload to an internal server
     */
    protected void forwardRequestPayloadToInternalServer( InputStream in ) 
	throws IOException {
		// The body is piped only for a chunked request or a positive Content-Length; for
		// Content-Length 0 only the flush runs. requestBodyRead is set before piping so a failure
		// midway still counts as consumed.
		if (this.isClientRequestChunked || this.clientRequestContentLength > 0) {
			this.requestBodyRead=true;
			int length = Streams.pipe( in, this.internalOutputStream, 2048, -1, false );
		
			// Example: the first attempt pipes 500 bytes; a retry that pipes 300 logs a warning,
			// blocks further retries and rethrows the failure behind the retry.
			if(!this.isRetry){
				this.requestLength=length;
			}else{
				// request length mismatch
				if(this.requestLength >0 && length != this.requestLength){
					JournalLogger
							.logWarning(
									HTTPDSPTCH0011,
									53,
									new Object[] { String.valueOf(Thread.currentThread().hashCode()),
											String.valueOf(length),
											String.valueOf(this.requestLength),
											this.retryCount });

					this.canRetry = false;
					throw lastException;
				}
			}
		}
		// requestBodyTransmitted is set only after the forced flush succeeds.
		this.internalOutputStream.flush(true); // Forced flush;
		this.requestBodyTransmitted = true;
		
    }
    
    /**
     * Read response header from an internal server
     */
    protected void readResponseHeader( boolean setState ) 
	throws IOException {
	
	this.internalResponseHeader.read( this.internalInputStream );
	
	// An invalid response, for example when the internal server closes without replying, becomes a
	// NetException, which handleRequest retries only if the pool classes it as a socket failure.
	if( !this.internalInputStream.isResponseValid() ) {
	    // We did not reveive anything only recource left to throw an exception.
		// Exception thrown here is handled by the client
	    //
	    throw new NetException( NetExceptionBundle.class, 
		NetExceptionBundle.CONNECTION_CLOSED, "");
	}

	// process100Continue passes false so its interim header does not count as the final response.
	if(setState) {
		this.readResponseHeader=true;
	}
	    
    }
    
    /**
     * Write response header and payload to client 
     */
    protected void replyToClient() 
	throws IOException {
	
	//If connection should close, then close connection with client
	//from the server response header.
	if( connectionShouldClose(this.internalResponseHeader) ) {
	    gState.gLoop = false;
	}
	
	// Example: Content-Length "1024" or chunked encoding gets the body piped, while "0", or no
	// length without chunking, sends the header alone. Request type 3 never gets a body piped.
	String tmp = this.internalResponseHeader.getFieldValue( "Content-Length" );
	int contentLength = -1;
	if (tmp != null && tmp.length() > 0) {
		contentLength = Integer.parseInt(tmp);
	}

	this.clientOutputStream.setHeader( this.internalResponseHeader );
	this.internalResponseHeader.write( this.clientOutputStream );

	tmp = this.internalResponseHeader.getFieldValue("Transfer-Encoding");
	boolean isChunked = false;
	if ( "chunked".equals(tmp) ) {
	    isChunked = true;
	}

	//If this isn't a http head (which will result in no content, but client might
	//assume there is data based on its headers), then copy the data
	if ( gState.getRequestType() != 3) {
		// Content-length is zero and not chunked transfer-encoding then will not pipe
		if( isChunked || contentLength > 0 ) { 
			Streams.pipe( this.internalInputStream, this.clientOutputStream, 2048, -1, false );
		}
	}
	// A failed final flush ends connection reuse instead of throwing.
	try{
		this.clientOutputStream.flush(true);
	}catch(IOException ioe){
		setgLoop(false); 
	}
    }

    /**
     * Release the internal socket to the Socket Pool Manager
     */
    protected void releaseInternalSocket() {
        
		
	// Returns the socket to the pool keyed by remoteHost and port; a null socket means it was
	// already closed or never obtained.
	if (this.internalSocket != null) {
		socketPool.put( this.remoteHost, this.internalPortNumber, this.internalSocket );
		this.internalSocket = null;
	}
    }
	
    /**
     * Closes the socket through the pool and logs at critical level. With throwFormatException
     * false it returns; otherwise an HttpFormatException is rethrown as it is and any other
     * exception becomes a 500 HttpFormatException.
     */
    private void handleInternalSocketError(Exception io, boolean throwFormatException) throws IOException {
		closeSocket(io);
		logError(io);
        if(!throwFormatException) {
            return;
        }
		if(io instanceof HttpFormatException) {
            throw (HttpFormatException)io;
        }
		else {
            throw new HttpFormatException( HttpMessageBundle.class, "28", "", 500); //500: internal server error
        }
    }
    
    /**
     * Uses socketPool.close rather than the static SocketPoolManager.closeSocket, and swallows its
     * exceptions so the original error is the one that reaches the caller.
     */
    private void closeSocket(Exception io) {
		if(isDebugEnabled() && this.internalSocket != null) {
			logDebug("<HTTPRevInokeDispatch> Closing Internal Socket<"+this.internalSocket.hashCode()+"> "+this.internalSocket);
		}
		try {
			socketPool.close(this.internalSocket);
			this.internalSocket = null;
		} catch (Exception e) {/* ignored */}
    }
    
    /**
     * Logs the exception to the server log, then a critical journal entry with the thread hash,
     * message, remote host and URL.
     */
    protected void logError(Exception io) {
    	Server.logError(io);
        JournalLogger.logCritical(
				6, 53,
				new String[] { String.valueOf(Thread.currentThread().hashCode()), io.getMessage(), gState.getRemoteHost(),
						gState.getRequestUrl() });
    }

	@Override
	protected String getRGClient() {
		// Gives the parent dispatcher the client's remote host.
		return gState.getRemoteHost();
	}

    /**
     * Passes the client's address, its Host header and the local listener's host, port and
     * protocols to the internal server as extra request fields.
     */
    protected void processSpecialHeaders(HttpHeader link) throws IOException {
		//send $$$WebmReverseInvokeClientHost and Port to be used by the complete chain of servers
		link.addField("$$$WebmReverseInvokeClientHost", gState.getRemoteHost());	
		link.addField("$$$WebmReverseInvokeClientPort", gState.getRemotePort());
		link.addField("$$$WebmReverseInvokeClientHostPort", gState.getReqHdr().getFieldValue("Host"));
		link.addField("$$$WebmReverseInvokeHost", gState.getLocalHost());
		link.addField("$$$WebmReverseInvokePort", gState.getLocalPort());
		link.addField("$$$WebmReverseInvokeProtocol", gState.getProtocol());
		link.addField("$$$WebmReverseInvokeSubProtocol", gState.getSubProtocol());
		// forward client certificates if available
		X509Certificate[] chain = gState.getCertificateChain();
		// After a count field, each certificate's encoded form goes as Base64 text into its own
		// field numbered from 0; a chain of two gives $$$WebmCertCount 2, $$$WebmCert-0 and
		// $$$WebmCert-1. An encoding error becomes an IOException with the same message.
		if (chain != null && chain.length > 0) {
			link.addField("$$$WebmCertCount", Integer.toString(chain.length));
			try {
				for (int i = 0; i < chain.length; i++) {
					link.addField("$$$WebmCert-" + Integer.toString(i),new String(Base64.encode(chain[i].getEncoded(), false)));
				}
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	/**
	 * Only when CORS is enabled are the handler's headers added, so they reach the client with the
	 * relayed reply.
	 */
	private void addCORSResponseHeaders() {
        if (CORSConfig.getInstance().isCorsEnabled()) {
            Map<String, String> responseHeaderMap;
            final CORSHandler handler = CORSHandler.getInstance();
            responseHeaderMap = handler.getCORSResponseHeaders(gState);
            for (String key : responseHeaderMap.keySet()) {
                internalResponseHeader.addField(key, responseHeaderMap.get(key));
            }
        }
    }
	
	/**
	 * True only with the gateway license and a registered decider that accepts this request.
	 */
	private boolean isAPIGLocalDispatch(){
		
		boolean policyManagementGatewayLicensed = KeyInfo.getApiGatewayComponentInfo().isPolicyManagementGatewayLicensed();
		if(!policyManagementGatewayLicensed){
			return false;
		}
		
		APIGInvokeDecider apiGInvokeDecider = APIGHandler.getInstance().getAPIGInvokeDecider();
		if(apiGInvokeDecider==null){
			return false;
		}
		
		return apiGInvokeDecider.isAPIGInvoke(gState);
	}
	
	/**
	 * Apart from mock mode, true only with the license, a registered request processor, a URL
	 * carrying the mediator directive and the processor accepting that URL.
	 */
	private boolean isAPIGMediatorDispatch(){
	
        if(this.mockMediator){
            return true;
        }

		boolean policyManagementGatewayLicensed = KeyInfo.getApiGatewayComponentInfo().isPolicyManagementGatewayLicensed();
		if(!policyManagementGatewayLicensed){
			return false;
		}
		
		APIGRequestProcessor apigRequestProcessor=APIGHandler.getInstance().getRegisteredReqProcessor();
		if(apigRequestProcessor ==null){
			return false;
		}
		
		// only URLs with the mediator directive are checked by the request processor
		if(MediatorHelper.isMediatorDirective(gState.getReqUrl())){
			return apigRequestProcessor.isMediatorRequest(gState.getRequestUrl());
		}
		
		return false;
	}
    
    // -----------------------------------------------------------------------------------

	/**
	 * Writes a debug message to the server log.
	 * 
	 * @param msg the message to log
	 */
	public static void logDebug(final String msg) {
		// Writes at debug level under HTTPDSPTCH9999; callers check isDebugEnabled first.
		JournalLogger.logDebugPlus(
				HTTPDSPTCH9999, 79, msg);
	}
    
	/**
	 * Applies port access rules to requests addressed through the invoke directive and lets other
	 * URLs through. Example: "invoke/pub.flow:debugLog" loses the directive, leaving
	 * "/pub.flow:debugLog", which splits on '/' and ':' into "pub.flow" and "debugLog" for the
	 * NSName. Fewer than two tokens, or a service the listener may not call, throws the deny
	 * exception.
	 */
	private boolean hasAccess() throws AccessException  {
		String directive = getDirective(gState);
		
		AccessException accessExp = new PortAccessException(PortAccessExceptionBundle.class, PortAccessExceptionBundle.ACCESS_DENY, "", "");
		
		if (gState.getHttpRequestUrl().startsWith(directive)) {
			String svcid = gState.getHttpRequestUrl().substring(directive.length());
			StringTokenizer st = new StringTokenizer(svcid, "/:");
			if(st.countTokens()<2)
				throw accessExp;
			NSName svcName = NSName.create(st.nextToken(), st.nextToken());
			
			boolean allowed = PortManager.hasAccess(gState.getListenerKey(), svcName);
			if(!allowed) {
				if(AuditLogManager.isSecurityLogEnabled()) {
					AuditLogManager.securityLog("AUTHORIZATION", "412", "FAILURE", new Object[] {svcName, gState.getListenerKey(), gState.getSocket().getRemoteSocketAddress().toString()});
				}				
				JournalLogger.log(2, 7, 4, svcName, gState.getListenerKey());
				throw accessExp; 
			}
		}		
		return true;
	}
	
    private String getDirective( ProtocolState state ) {
        // "invoke" is used as it is when the URL starts with it; otherwise the directive comes
        // from Config for watt.server.invokeDirective, with "invoke" also passed in.
        String DEFAULT_INVOKE_DIRECTIVE = "invoke"; 
		    String directive = DEFAULT_INVOKE_DIRECTIVE;
		
		if(!state.getHttpRequestUrl().startsWith(DEFAULT_INVOKE_DIRECTIVE)){
			directive = Config.getProperty( DEFAULT_INVOKE_DIRECTIVE, "watt.server.invokeDirective" );
		}
		return directive; 
    }
	

}
