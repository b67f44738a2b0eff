/*
 * Runs a server service for an HTTP request: it finds the named service, builds its input from the
 * query string and request body, applies a CSRF token check when one is required, invokes the
 * service and passes the result to HTTPInvokeHandlerUtil.handleResponse. In _process, the input
 * passes through formatting detection, body decoding, an optional DataProcessor and $xmldata
 * expansion, in that order, before the invoke. The static service finder and updateFromGitForILive
 * flag are shared by every handler instance; the finder is set and cleared through the static
 * register and unregister methods. Most failures become an HTTP status plus error Values instead
 * of propagating, while access errors write an error body and are usually rethrown. A finally
 * block restores the thread context class loader and removes the lifecycle listener registered at
 * the start of _process.
 */
package com.wm.app.b2b.server;

import com.fasterxml.jackson.core.JsonParseException;
import com.zallador.is.rest.openapi.exception.OpenAPIRequestException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.csrfguard.CSRFGuardException;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.ilive.ILiveUtil;
import com.wm.app.b2b.server.invoke.IServiceFinder;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.i18n.MessageFormatter;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Invoke handler for the HTTP transport. Each request goes through _process; the other methods are
 * helpers for it, apart from the static finder registration and URL parameter parsing.
 */
public class HTTPInvokeHandler extends InvokeHandler {
    public static final boolean debug = false;
    /**
     * Finder used only when updateFromGitForILive is true; null means no git lookup or refresh
     * happens and updateFromGit returns the node it was given.
     */
    private static IServiceFinder svcFinder;
    public static final String XML_INPUT_FIELD = "$xmldata";
    public static final String DEFAULT_INVOKE_DIRECTIVE = "invoke";
    public static final String ANONYMOUS = "Anonymous";
    /**
     * Computed once in the static initializer below; when true, _process routes every service
     * lookup through updateFromGit.
     */
    public static boolean updateFromGitForILive;
    /**
     * Content-type patterns that, when mapped to something other than application/merge-patch+json
     * in watt.server.content.type.mappings, allow merge-patch requests through
     * checkJsonMergePatch.
     */
    private final static String[] wildCardContentTypes = new String[] {"application/merge-patch+json", "application/*-patch+json", "application/*-patch+*", "application/merge-*+json", "application/merge-*+*", "application/merge-patch+*", "application/*-*+json", "application/*-*+*", "application/*+*", "application/*", "application/*+json"};
    static {
	// Git refresh needs iLive mode, a nonempty git host, and an update interval other than "-1";
	// the interval is read with "60" passed as its default, so an unset interval still enables
	// updates.
	String gitHost  = Config.getProperty("watt.server.ilive.git.host");
	String gitUpdateFreq = Config.getProperty("60", "watt.server.ilive.updateSeconds");
	updateFromGitForILive = Server.inILive() && gitHost != null && !"".equals(gitHost) && gitUpdateFreq !=null && !gitUpdateFreq.equals("-1");
    }
    /**
     * We register the service finder used for iLive.
     *
     * @param serviceFinder
     */
    public static void registerServiceFinder(IServiceFinder serviceFinder) {
        svcFinder = serviceFinder;
    }

    /**
     * We unregister the service finder used for iLive.
     */
    public static void unregisterServiceFinder() {
        svcFinder = null;
    }

    /**
     * Example: a URL such as "invoke/pub.math:addInts" yields "invoke"; any other URL yields the
     * watt.server.invokeDirective setting, with "invoke" passed as its default.
     */
    protected String getDirective(ProtocolState state) {
        String directive = HTTPInvokeHandler.DEFAULT_INVOKE_DIRECTIVE;
        if (!state.getHttpRequestUrl().startsWith("invoke"))
        	directive = Config.getProperty("invoke", "watt.server.invokeDirective");
        return directive;
    }

    /**
     * Delegates with a null DataProcessor, so neither input nor output massaging happens for these
     * callers.
     */
    public boolean _process(ProtocolState state, ContentHandler cHandler, NSName svcName) throws IOException, AccessException {
        return _process(state, cHandler, svcName, null);
    }

    /**
     * Returns true whenever it returns. Error paths either set a status and error Values that
     * still go through handleResponse, or write an error body and rethrow the AccessException.
     */
    public boolean _process(ProtocolState state, ContentHandler cHandler, NSName svcName, DataProcessor dataProcessor) throws IOException, AccessException {
        Values out;
        // Declared outside the try so the CSRF redirect branch of the AccessException handler can
        // append the session token to the retry query.
        String secureTokenInSession = null;
        Session context = state.getInvokeState().getSession();
        Thread currentThread = Thread.currentThread();
        // Saved so the finally block can undo the package class loader that may be installed
        // below.
        ClassLoader oldLoader = currentThread.getContextClassLoader();
        BaseService service = null;
        // Passed to handleResponse so error output is rendered as an error, including the cases
        // where the data processor fails.
        boolean isError = false;
        // Registered at the start of the try and unregistered in finally, so the listener lives
        // exactly as long as this request.
        LifecycleListener listener = new HTTPLifecycleListener(state);
        try {
	            Session session = state.getInvokeState().getSession();
	            secureTokenInSession = (String)session.get("secureCSRFToken");
            LifecycleManager.registerLifecycleListener(listener);
            service = Namespace.getService(svcName);

            //Pull down service from git on demand for iLive
            if (updateFromGitForILive) {
                // The finder result replaces the namespace lookup; any non-BaseService node,
                // including null, becomes an UnknownServiceException and a 404 below.
                NSNode node = this.updateFromGit(state, service, svcName);
                if(!(node instanceof BaseService))
                    throw new UnknownServiceException(EncUtil.filterHTML(svcName.toString()));
                service = (BaseService)node;
            } //End of pulling down service from git for iLive

            if (service == null) {
                // The service name goes through EncUtil.filterHTML before it becomes the exception
                // text that reaches the 404 output.
                throw new UnknownServiceException(EncUtil.filterHTML(svcName.toString()));
            }
            String pkg = service.getPackageName();
            // Services in a package run with that package's class loader as context loader; an
            // empty or null package name leaves the server loader in place.
            if (pkg != null && pkg.length() > 0) {
                ClassLoader pkgLoader = ServerClassLoader.getPackageLoader(pkg);
                currentThread.setContextClassLoader(pkgLoader);
            }

            state.getInvokeState().setService(service);
            Values in = null;
            // Query-string values form the base input; body content is merged on top of them
            // afterwards.
            if (state.getHttpRequestUrlQuery() != null) {
                in = new CGIBinCoder().decode(new ByteArrayInputStream(EncUtil.getNetBytes(state.getHttpRequestUrlQuery())), service, EncUtil.getNetEncoding());
            }

            // Runs after query decoding because it reads xmlFormat, jsonFormat, jsonPrettyPrint
            // and jsonDateEncoding from that query input.
            determineFormattingRequirements(state, service, in);

            // Rejects merge-patch+json requests unless that type is mapped to another content type
            checkJsonMergePatch(state);

            in = HTTPInvokeHandlerUtil.getContentForPost_Put_Patch_Delete(state, cHandler, in, false);
            // The processor sees the combined query and body input and may replace it entirely.
            if(dataProcessor != null){
                in = dataProcessor.massageInput(in, svcName, state, cHandler);
            }

            // Mutates the same input object in place, so the result needs no reassignment.
            getContentFrom$XmlData(state, in);

            // Decided here from the first path segment and used only to build the CSRF URL below.
            boolean restRequest = thisIsARESTRequest(state);
            state.getInvokeState().setInput(in);
            // A null session takes one of the three error branches at the end instead of invoking
            // the service.
            if (context != null) {
                if (in == null) {
                    in = new Values();
                }
                // Headers are attached as private entries, which the service can read.
                if (state.gReqHdr != null) {
                    in.setPrivate("$httpreqhdr", state.gReqHdr);
                }
                if (state.gRespHdr != null) {
                    in.setPrivate("$httprsphdr", state.gRespHdr);
                }

                CSRFGuardManager csrfMgr = CSRFGuardManager.getInstance();
                boolean tokenVal = csrfMgr.isCSRFGuardEnabled();
                boolean permitInvoke = ACLManager.permitInvoke(InvokeState.getCurrentUser(), service);
                String aclGrp = ACLManager.getAclGroup(service.toString());
                // Set once an origin admin request has been handled
                boolean handledOrigin = false;

                // The CSRF check applies only when the user may invoke the service, the guard is
                // enabled, and the service's ACL group is not Anonymous (compared
                // case-insensitively).
                if (permitInvoke && tokenVal && (!ANONYMOUS.equalsIgnoreCase(aclGrp))) {

                	String url="";
                    // The URL built here is what the guard manager matches against. Example:
                    // service "pub.math:addInts" called through REST gives
                    // "rest/pub/math/addInts", through restv2 it is the request URL, otherwise
                    // "invoke/pub.math:addInts".
                    String svcNm=service.toString();
                    if(restRequest){
                    	//invoked by rest directive
                    	String temp = svcNm.replaceAll("\\.", "/");
                    	temp = temp.replaceAll(":", "/");
                    	url= url +"rest/"+temp;

                    }
                    else if(isRESTV2Request(state)){
                    	//invoked by restv2 or rad directive
                    	url=state.getReqUrl();
                    }
                    else
                    	url= url +"invoke/"+svcNm;

                	 String secureTokenFromReq = null;
                     String userAgent = null;
                     // If the session stored a user agent and the request sends a different one,
                     // the request fails as a CSRF error; a request with no User-Agent header
                     // skips this comparison.
                     String userAgentFromRequest = state.gReqHdr.getFieldValue("User-Agent");
                 if (session != null) {
                     userAgent = (String)session.get("userAgent");
                     if (userAgentFromRequest != null && !userAgentFromRequest.equals(userAgent)) {
                         throw new CSRFGuardException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR, "");
                         }
                     }

                 // The token and the TOKEN_NAME and TOKEN_VALUE fields are removed so the invoked
                 // service never receives them as input.
                 if(in != null) {
                        secureTokenFromReq = (String)in.get("secureCSRFToken");
                        in.remove("secureCSRFToken");
        				IDataCursor cursor = in.getCursor();
        				// remove CSRF Guard token params from the input
        				if( cursor.first("TOKEN_NAME") ){
        					cursor.delete();
        				}
        				if( cursor.first("TOKEN_VALUE") ){
        					cursor.delete();
        				}
        				cursor.destroy();
                 }

                 // For the admin controller the request path without its leading slash and query
                 // string replaces the directive URL, so the guard matches against the admin path.
                 if("wm.admin.controller:execute".equals(svcNm)) {
                     url = getUrlForAdminRequest(state);
                 }

                // Handles origin admin requests carrying the X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON header
                String wmicHeaders = state.gReqHdr.getFieldValue("X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON");
		  		// The parameters returned from the origin header replace the input only when
		  		// non-empty; otherwise an empty input is guaranteed. handledOrigin stops the
		  		// second origin block below from repeating this work.
		  		if (ILiveUtil.inOrigin() && !handledOrigin && !Strings.isEmpty(wmicHeaders)) {
		  			Values tempIn = handleOriginAdminRequests(state, in, cHandler, url, wmicHeaders);
		  			if(tempIn != null && tempIn.size() > 0) {
		  				in = tempIn;
		  				state.getInvokeState().setInput(in);
		  			}
		  			else {
		  				if(in == null) {
		  					in = new Values();
		  					state.getInvokeState().setInput(in);
		  				}
		  			}
		  			handledOrigin = true;
		  		}

                // Token lookup order is the input field, then the secureCSRFToken header when
                // X-Requested-With contains "ajaxRequest", then the X-CSRF-TOKEN header. A missing
                // token on either side, or any mismatch, raises a CSRFGuardException.
                if (csrfMgr.needToCheckToken(url) &&  ! csrfMgr.isAgentAllowed(userAgent) ) {

                        if(secureTokenFromReq == null)
                        {
                            String xRequestedWith = state.gReqHdr.getFieldValue("X-Requested-With");
                            if(null != xRequestedWith && -1 != xRequestedWith.indexOf("ajaxRequest"))
                            {
                                secureTokenFromReq = state.gReqHdr.getFieldValue("secureCSRFToken");
                            }
                        }

                        if(secureTokenFromReq == null){
                            secureTokenFromReq = state.gReqHdr.getFieldValue("X-CSRF-TOKEN");
                        }

                        if (secureTokenInSession == null ||  secureTokenFromReq == null  ){
                            throw new CSRFGuardException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR, "");
                        }

                        if ( ! secureTokenInSession.equals(secureTokenFromReq) )
                            {
                                throw new CSRFGuardException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR, "");

                            }
                        }
                }


                 String wmicHeaders = state.gReqHdr.getFieldValue("X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON");

                 // Covers requests that skipped the CSRF block above, but only for the admin
                 // controller service, because url stays null for any other service.
                 if (ILiveUtil.inOrigin() && !handledOrigin && !Strings.isEmpty(wmicHeaders) ) {
		  			JournalLogger.logDebugPlus(5, 9999, 21, "AdminHandler> handleOrigin> - X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON header is : (" + wmicHeaders + ")");
		  			String url = null;

			  		if ("wm.admin.controller:execute".equals(service.toString())) {
			  			url = getUrlForAdminRequest(state);
			  		}
			  		if (url != null) {
			  			Values tempIn = handleOriginAdminRequests(state, in, cHandler, url, wmicHeaders);
			  			if(tempIn != null && tempIn.size() > 0) {
			  				in = tempIn;
			  				state.getInvokeState().setInput(in);
			  			}
			  			handledOrigin = true;

			  			// Unlike the block above, this fallback input carries request_url and is
			  			// not stored back into the invoke state.
			  			if(in == null) {
			  				in = new Values();
			  				in.put("request_url", state.getRequestUrl());
			  			}
			  		}
		  		}

                IData data = null;
                boolean pingIsReachable = false;

                // Ping and isReachable paths (case-insensitive) answer with $status "success"
                // without invoking the service or running the output processor.
                if ("/admin/ping".equalsIgnoreCase(state.getRequestUrl()) || "/admin/isReachable".equalsIgnoreCase(state.getRequestUrl())) {

                	data = IDataFactory.create();
                    IDataUtil.put(data.getCursor(), "$status", "success");
                    pingIsReachable = true;

                } else {

                	InvokeManager im = InvokeManager.getDefault();
                	data = im.invoke(service, in, false);

                }
                out = Values.use(data);
                // Processor failures turn into error Values here instead of reaching the outer
                // catch blocks, so the service's own output is discarded but a response is still
                // written.
                if(!pingIsReachable && dataProcessor != null) {
                    try{
                        out = dataProcessor.massageOutput(out, svcName, state);
                    } catch(OpenAPIRequestException e){
                        isError = true;
                        out = handleOpenAPiRequestErrors(state, e);
                    } catch (ServiceException ex){
                        isError = true;
                        out = commonExceptionCleanup(state, svcName, context, service, ex);
                    }
                }
                HTTPServerUtil.setResponseAndHeaders(data);
                if (state.gReqHdr != null) {
                    out.setPrivate("$httpreqhdr", state.gReqHdr);
                }
                if (state.gRespHdr != null) {
                    out.setPrivate("$httprsphdr", state.gRespHdr);
                }
                // On the first call of a session that is not yet kept, a stateless service clears
                // the cookie ID, while a stateful one marks the session as kept.
                if (!context.isKeepSession() && context.getCalls() <= 1) {
                    if (service != null && service.isStateless()) {
                        if (state != null) {
                            state.clearCookieID();
                        }
                    }
                    else {
                        context.setKeepSession();
                    }
                }
                // A stateful service invoked on a port that is not stateless always keeps the
                // session, even after its first call.
                if (service != null && !service.isStateless() && !state.getInvokeState().isStatelessPort()) {
                    context.setKeepSession();
                }
            }
            else if (state.getPresentedSsnID() != null) {
                isError = true;
                state.setResponseFieldValue("Set-Cookie", "ssnid=; path=/;");
                state.setResponse(401, HTTPMessages.getClientMessage("2"));
                state.checkAndAddWWWAuthHeader();
                out = ErrorManager.handleError(new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_SESSION_ID, ""));
            }
            else if (StateManager.isQuiesced()) {
                isError = true;
                state.setResponse(503, HTTPMessages.getClientMessage("3"));
                out = ErrorManager.handleError(new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.NOT_ACCEPT_REQS, ""));
            }
            else {
                isError = true;
                state.setResponse(503, HTTPMessages.getClientMessage("4"));
                out = ErrorManager.handleError(new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.SERVER_REACH_LIMIT, ""));
            }
        }

        catch (OpenAPIRequestException e) {
            isError = true;
            // The error body uses the response code and message already set on the state, plus the
            // exception cause's message.
            out = handleOpenAPiRequestErrors(state, e);
        }
        catch (AccessException ae) {
            boolean isCSRFException = false;
            CSRFGuardManager csrfMgr = CSRFGuardManager.getInstance();
            String actoinToPerform = csrfMgr.getActionToPerform();
            if(ae instanceof CSRFGuardException){
                isCSRFException = true;
            }
        // Example: a query "a=1" becomes "a=1&secureCSRFToken=<session token>", and a request with
        // no query gets only the token parameter, for the Continue link on the redirect page.
        if (("REDIRECT".equals(actoinToPerform)) && (ae instanceof CSRFGuardException)) {
                String reqStr = state.getHttpRequestUrlQuery();
                if ((reqStr != null) && (!reqStr.isEmpty())) {
                    reqStr = reqStr + "&secureCSRFToken=" + secureTokenInSession;
                } else {
                    reqStr = "secureCSRFToken=" + secureTokenInSession;
                    }

                    Values value2 = ErrorManager.handleError(ae);
                    logCSRFException(state, ae);
                    boolean handleDirective = handleExceptionMsgForCSRF(state, cHandler, value2, service, reqStr);
                    // An HTML page was written when handleDirective is false, so the method
                    // returns normally; for other content types the session is cleaned when it has
                    // no calls and the exception is rethrown.
                    if (handleDirective){
                        if (context.getCalls() == 0) {
                        state.cleanUpSession(context);
                    }
                    throw ae;
                }
                return true;
             }

             if (isCSRFException) {
            	ResourceBundle bundle = ResourceBundle.getBundle(AccessExceptionBundle.class.getName());
                state.setResponseMessage(MessageFormatter.format(bundle.getString(AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR)));
             }

             // A session that has served no calls is discarded so a rejected request leaves no
             // session behind.
             if(context.getCalls() == 0){
                state.cleanUpSession(context);
             }

             Values value2 = ErrorManager.handleError(ae);
             // The error body is written before rethrowing, because the normal handleResponse call
             // after the try is skipped on this path.
             HTTPInvokeHandlerUtil.handleExceptionMsg(state, cHandler, value2);
             logCSRFException(state, ae);
             throw ae;
        }

        catch (UnknownServiceException ue) {
            isError = true;
            // Unknown services answer 404; the session is cleaned when this was at most its first
            // call.
            state.setResponse(404, HTTPMessages.getClientMessage("5"));
            out = ErrorManager.handleError(ue, svcName.toString());
            if (context.getCalls() <= 1) {
                state.cleanUpSession(context);
            }
        }
        catch (UnsupportedMediaTypeException ume){
            isError = true;
            // Raised by checkJsonMergePatch; answers 415 and cleans a session of at most one call.
            state.setResponse(415, HTTPMessages.getClientMessage("36"));
            out = ErrorManager.handleError(ume, state.gReqUrl);
            if (context.getCalls() <= 1){
                state.cleanUpSession(context);
            }
        }
        catch (Throwable e) {
            isError = true;
            boolean dueToBadInputConverted = false;
            // JSON parse errors, directly or wrapped in a ServiceException, and invalid datatypes
            // count as bad input and get 400; anything else gets 500.
            if ((e instanceof ServiceException) && e.getCause() instanceof JsonParseException) {
                dueToBadInputConverted = true;
            } else if ((e instanceof JsonParseException) || (e instanceof InvalidDatatypeException)) {
                dueToBadInputConverted = true;
            }
            if (dueToBadInputConverted) {
                state.setResponse(400, HTTPMessages.getClientMessage("30"));
            }
            else {
                state.setResponse(500, HTTPMessages.getClientMessage("6"));
            }
            // A message starting with this prefix always ends in 400 with the exception message as
            // the reason, overriding the status chosen above.
            if (e.getMessage() != null && e.getMessage().startsWith("[ISC.0064.9112]")) {
                state.setResponse(400, e.getMessage());
            }
            out = commonExceptionCleanup(state, svcName, context, service, e);
        }
        finally {
            // Runs on every path, including the rethrown AccessException, so neither the listener
            // nor the package class loader outlives the request.
            LifecycleManager.unregisterLifecycleListener(listener);
            Thread.currentThread().setContextClassLoader(oldLoader);
        }

        // Reached by every path that did not throw, with isError set on each error branch.
        HTTPInvokeHandlerUtil.handleResponse(state, cHandler, svcName.getFullName(), out, isError);

        return true;
    }

    /**
     * Returns null for a null or empty request URL. Example: "/admin/ping?x=1" gives "admin/ping";
     * a query mark at index 0 is kept, since only positions above 0 are cut.
     */
    private String getUrlForAdminRequest(ProtocolState state) {
    	JournalLogger.logDebugPlus(5, 9999, 21, "AdminHandler in \"wm.admin.controller:execute\"");

    	String tempUrl = state.getRequestUrl();
        String url = null;
        if(!Strings.isEmpty(tempUrl)) {
        	url = tempUrl;
          	if(url.startsWith("/")) {
          		// get rid of the first "/" character...
          		url = url.substring(1).trim();
          	}
          	int qMarkIndex = url.indexOf('?');
          	if(qMarkIndex > 0) {
          		// get rid of the "query string"...
          		url = url.substring(0, qMarkIndex).trim();
          	}
        }
        return url;
    }


    /**
     * Turns the JSON execution-control header into admin input with request_method, request_url,
     * request_payload and $localadmin. Any failure writes an error body, sets status 500 and
     * rethrows as IOException.
     */
    private Values handleOriginAdminRequests(ProtocolState state, Values in, ContentHandler cHandler, String url, String wmicHeaders) throws IOException {
		JournalLogger.logDebugPlus(5, 9999, 21, "AdminHandler> handleOrigin>");
		Values out = in;
		String requestURL = null;
		String requestMethod = null;
		Values requestPayload = new Values();
		try {

			// With $filterOnInput true, method, endpoint and payload come from the httpMethod,
			// apiEndPoint and input fields of the input; with it false, out stays the input object
			// itself and gets the entries added to it.
			IData paramsData = ILiveUtil.getIDataFromJsonString(wmicHeaders);
			if(paramsData != null) {

				JournalLogger.logDebugPlus(5, 9999, 21, "AdminHandler> handleOrigin> - X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON : " + "(" + Values.use(paramsData) + ")");

				IDataMap paramsMap = new IDataMap(paramsData);
				boolean filterOnInput = paramsMap.getAsBoolean("$filterOnInput");

				JournalLogger.logDebugPlus(5, 9999, 21, "AdminHandler> handleOrigin> - $filterOnInput is : " + filterOnInput);
				if(filterOnInput) {

					out = new Values();
					Values req_payload = in.getValues("input");
					if(req_payload != null) requestPayload = req_payload;

					requestMethod = in.getString("httpMethod");
                    requestURL = ILiveUtil.getAdminURL(in.getString("apiEndPoint"));
				}
			}
			else {

				// When the header does not parse to data, the method comes from an httpMethod
				// request header and the whole input becomes the payload.
				out = new Values();
				requestMethod = state.gReqHdr.getFieldValue("httpMethod");
				requestURL = state.getRequestUrl();
				requestPayload = in;
			}

			// Query parameters in the request URL are merged into the payload. Example:
			// "admin/x?a=1" adds a=1.
			Values tempIn = getRequestURLParams(requestURL);
			if(tempIn != null && tempIn.size() > 0) {
				requestPayload.copyFrom(tempIn);
			}
			if(requestPayload == null) {
				requestPayload = new Values();
			}
			out.put("request_method", requestMethod);
			out.put("request_url", requestURL);
			out.put("request_payload", requestPayload);
			out.put("$localadmin", "true");

			JournalLogger.logDebugPlus(5, 9999, 21, "AdminHandler> handleOrigin> - out is : (" + out + ")");
			return out;
		}
		catch(Exception e) {
			// The error body is rendered by the response content handler before the status is set
			// and the exception is rethrown.
			ErrorInfo errorInfo = ILiveUtil.createErrorInfo(url, e);
			ContentHandler responseCHandler = HTTPInvokeHandlerUtil.getResponseContentHandler(cHandler, state);
			responseCHandler.putOutputValues(state.getResponseOutputStream(), Values.use(errorInfo), state.getInvokeState());
			state.setResponse(500, HTTPServerUtil.getRecomendedReason("500"));
			throw new IOException(e);
		}
    }

    /**
     * To Pull down service from git for iLive
     *
     * @param state
     * @param node
     * @param serviceName
     * @return
     * @throws UnknownServiceException
     * @throws IOException
     */
    public NSNode updateFromGit(ProtocolState state, NSNode node, NSName serviceName) throws UnknownServiceException, IOException {
        // A missing node is looked up through the finder; an existing node is re-read from the
        // namespace only when the finder reports that the package was updated.
        if(node == null) {
            if(svcFinder != null)
                node = svcFinder.findService(state, serviceName);
        }
        else {
            if(svcFinder != null &&  svcFinder.updatePackage(state, serviceName)) {
                node = Namespace.current().getNode(serviceName);
            }
        }
        return node;
    }

    /**
     * Sets the XML and JSON formatting options of the invoke state from the input.
     *
     * @param state
     * @param service
     * @param input
     */
    private void determineFormattingRequirements(ProtocolState state, BaseService service, Values input){
        // xmlFormat falls back to the service's own setting, while the three JSON options have no
        // fallback and are set to null when absent from the input.
        String xmlFormat = null;
        if(input != null){
            xmlFormat = input.getString("xmlFormat");
        }
        if(xmlFormat == null){
            xmlFormat = service.getXmlFormat();
        }
        state.getInvokeState().setXmlFormat(xmlFormat);

        String jsonFormat = null;
        if(input != null){
            jsonFormat = input.getString("jsonFormat");
        }
        state.getInvokeState().setJsonFormat(jsonFormat);

        String jsonPrettyPrint = null;
        if(input != null){
            jsonPrettyPrint = input.getString("jsonPrettyPrint");
        }
        state.getInvokeState().setJsonPrettyPrint(jsonPrettyPrint);

        String jsonDateEncoding = null;
        if(input != null){
            jsonDateEncoding = input.getString("jsonDateEncoding");
        }
        state.getInvokeState().setJsonDateEncoding(jsonDateEncoding);
    }

    private void checkJsonMergePatch(ProtocolState protocolState) throws UnsupportedMediaTypeException {

        // A request without headers has no content type and is never rejected here.
        HttpHeader reqHdr = protocolState.getReqHdr();
        String ct = (reqHdr == null ? null : reqHdr.getFieldValue("Content-Type"));

        if((ct != null) && (ct.startsWith("application/merge-patch+json")))
        {
            // A merge-patch body is rejected only when a request URL exists, the request is not
            // both of type 8 and under "admin", and no content-type mapping redirects it. A type
            // such as "application/merge-patch+json; charset=utf-8" also matches because
            // startsWith is used.
            if((protocolState.gReqUrl != null) &&
                    ((protocolState.getRequestType() != 8) || (! protocolState.gReqUrl.startsWith("admin"))) &&
                        ! isJsonMergePatchMappedToOtherContentType())
            {
                    throw new UnsupportedMediaTypeException();
            }
        }
    }

    private boolean isJsonMergePatchMappedToOtherContentType(){

        // Read from JVM system properties, not the server Config. The expected format is
        // comma-separated "source target" pairs separated by a single space.
        String mappingString = System.getProperty("watt.server.content.type.mappings");

        if(mappingString != null){
            String[] mappings = mappingString.split(",");
            for (String mapping: mappings) {
                String[] pair = mapping.trim().split(" ");
                if((Arrays.asList(wildCardContentTypes).contains(pair[0]))  && (!pair[1].equals("application/merge-patch+json"))){
                   return true;
                }
            }
        }
        return false;
    }

    private void getContentFrom$XmlData(ProtocolState state, Values in) throws IOException {

        // The embedded XML is parsed only when the text/xml handler is a ContentHandler_XML; the
        // parsed values are merged into in, overwriting keys with the same name.
        if ((in != null) && (in.get(XML_INPUT_FIELD) != null)) {
            ContentHandler ch = ServerAPI.getContentHandler("text/xml");
            String xml = in.getString(XML_INPUT_FIELD);

            if ((ch instanceof ContentHandler_XML) && (xml != null)) {
                Values newIn = ((ContentHandler_XML)ch).getEmbeddedInput(xml, state.getInvokeState());
                if (newIn != null) {
                    in.copyFrom(newIn);
                }
            }
        }
    }

    private void logCSRFException(ProtocolState state, AccessException ae) {
        // Only CSRF failures are logged, and the security audit entry, with the request URL and
        // user name, is written only when security logging is enabled.
        if(ae instanceof CSRFGuardException){
            Server.logError(ae);
            if (AuditLogManager.isSecurityLogEnabled()) {
                AuditLogManager.securityLog("CSRFGUARD", "304", "FAILURE", new Object[] { state.gReqUrl, state.gUserName });
            }
        }
    }

    private boolean thisIsARESTRequest(ProtocolState state){
    	String url = state.getHttpRequestUrl();
    	String[] params = url.split("/");
    	// Example: "rest/pub/math/addInts" splits to "rest" as the first segment and returns true;
    	// the configured directive is also compared case-insensitively.
    	if(params[0].equalsIgnoreCase("rest") || params[0].equalsIgnoreCase(System.getProperty("watt.server.RESTDirective", ":"))){
    		return true;
    	}
    	return false;
    }

    private boolean isRESTV2Request(ProtocolState state){
    	String url = state.getHttpRequestUrl();
    	String []params = url.split("/");
    	// Unlike the other checks, "rad" is compared case-sensitively.
    	if(params[0].equalsIgnoreCase("restv2") || params[0].equalsIgnoreCase(System.getProperty("watt.server.RESTDirective.V2", ":")) || ("rad".equals(params[0]))){
    		return true;
    	}
    	return false;
    }

    private boolean handleExceptionMsgForCSRF(ProtocolState protocolState, ContentHandler ch, Values value, BaseService service,String input) throws IOException
    {
    	ContentHandler cHandler = HTTPInvokeHandlerUtil.getResponseContentHandler(ch, protocolState);
    	ResourceBundle bundle = ResourceBundle.getBundle(AccessExceptionBundle.class.getName());

        // HTML responses get a page whose Continue button reloads the service with the token
        // appended and return false; every other content type gets an $error value and returns
        // true, which tells the caller to rethrow.
        if (cHandler.getContentType().equals("text/html"))
        {
            // percent-encode characters that could break out of the inline script string, and escape '&' for the HTML attribute
            String safeInput = input.replace("'", "%27").replace("\"", "%22").replace("<", "%3C").replace(">", "%3E").replace("\\", "%5C").replace("&", "&amp;");

            protocolState.gResponse.write(EncUtil.getNetBytes("<html><body bgcolor=white>"));
            protocolState.gResponse.write(EncUtil.getNetBytes("<table border='1'><tr><td>" + MessageFormatter.format(bundle.getString(AccessExceptionBundle.INVALID_CSRF_TOKEN_REDIRECT)) + "</td></tr></table>" +
                "<tr><td colspan='2'> <input type='button' value='Continue' onclick=\"document.location='/invoke/" + service + "?" + safeInput + "';\"></input></td><tr>"));
            protocolState.gResponse.write(EncUtil.getNetBytes("</body></html>\r\n"));
            return false;
        } else {
            Values data = new Values();
            data.put("$error", MessageFormatter.format(bundle.getString(AccessExceptionBundle.INVALID_CSRF_TOKEN_ERROR)));
            cHandler.putOutputValues(protocolState.getResponseOutputStream(), data, protocolState.getInvokeState());
            return true;
        }
    }

    private Values commonExceptionCleanup(ProtocolState state,
                    NSName svcName, Session context, BaseService service,
                    Throwable except) {
        // determine what kind of error information to send
        Values returnVals = null;

        // prefer the error info stored for the current invoke over the thrown exception

        try{
        // Error info recorded for the current invoke takes priority; a failure reading it is
        // logged and the thrown exception is used instead.
        returnVals = InvokeState.getCurrentErrorInfo();
        }catch(Throwable t){
            Server.logError(t);
        }
        if(returnVals == null){

            // The exception itself is logged only when no stored error info exists.
            Server.logError(except);
            returnVals = ErrorManager.handleError(except, svcName.toString());
        }



        // The session is cleaned only for a stateless service on a session that is not kept and
        // has served at most one call.
        if (!context.isKeepSession() && context.getCalls() <= 1 && service != null && service.isStateless()) {
            state.cleanUpSession(context);
        }

        return returnVals;
    }

    /**
     * Creates an error response with response code and message along with exception message.
     * @param state
     * @param t
     * @return
     */
    private Values handleOpenAPiRequestErrors(ProtocolState state, Throwable t){
        // Reads the response code and message already set on the state, so callers must set them
        // first. t must have a cause, whose message becomes $errorDetail.
        Values errors = new Values();
        errors.put("$code", state.getResponseCode());
        errors.put("$message", state.getResponseMessage());
        errors.put("$errorDetail", t.getCause().getMessage());
        Values errorResponse = new Values();
        errorResponse.put("$error", errors);
        return errorResponse;
    }

    public static Values getRequestURLParams(String requestURL) throws IOException {
    	// Returns null for a null or empty URL. Everything after the first '?' is decoded; a URL
    	// without '?' is decoded whole as a query string. Example: "admin/x?a=1&b=2" gives a=1 and
    	// b=2.
    	if(Strings.isEmpty(requestURL)) return null;
    	String url;
    	int idx = requestURL.indexOf("?");
    	if(idx >= 0) {
    		url = requestURL.substring(idx + 1);
    	}
    	else {
    		url = requestURL;
    	}
    	JournalLogger.logDebugPlus(5, 8, 21, String.format("getRequestURLParams : (originalURL=%s) (modifiedURL=%s)",requestURL,url));
    	Values in = new CGIBinCoder().decode(new ByteArrayInputStream(EncUtil.getNetBytes(url)), EncUtil.getNetEncoding());
    	JournalLogger.logDebugPlus(5, 8, 21, "AdminRemoteHandler.getRequestPayload GET in: (" + in + ")");
    	return in;
    }
}
