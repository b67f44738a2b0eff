/*
 * Routes HTTP requests whose path begins with a directive segment to a namespace REST resource
 * operation, and reshapes the pipeline before and after the service runs. process answers OPTIONS
 * itself with an Allow header. For other methods it resolves a service through
 * getMatchingResource, then hands the request to HTTPInvokeHandler with this object as the
 * DataProcessor whose massageInput and massageOutput hooks adjust the pipeline. Matching finds a
 * resource by name or by a colon-bearing namespace node name, tests each operation's regex, and
 * lets sortMatcher pick among the hits. Requests using the JSON API media type pass through two
 * namespace services that build the service input and render the response. An optional REST
 * descriptor (RAD) tied to the resource controls payload wrapping and root-element handling.
 */
package com.wm.app.b2b.server;

import com.zallador.is.monitor.api.ApiCategory;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.util.ConfigUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.rest.RESTV2Manager;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.lang.ns.rest.RestResourceAttribute;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.net.EncodeURL;
import com.wm.net.HTTPMethod;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.text.Strings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Routes incoming HTTP requests to proper REST service.
 * This class provides subclasses with various methods to
 * match the request URL to a resource operation and to build the
 * input and output of the invoked service.
 *
 * @see com.wm.app.b2b.server.DataProcessor
 * @see com.wm.app.b2b.server.HTTPHandler
 * @see com.wm.app.b2b.server.HTTPInvokeHandler
 */
public class RESTHandlerV2 implements DataProcessor, HTTPHandler {


	
    /**
     * The default directive that the base class needs to identify valid requests.
     */
     public static final String DEFAULT_RESTV2_DIRECTIVE = "restv2";

    /**
     * The regular expression to identify the template elements in the resource URL.
     */
    public static final String RESTV2_URL_TEMPLATE_REGX = "([{][^/^{^}]+[}])";

    /**
     * The regular expression for REST parameters.
     */
    public static final String REST_URL_PARAM_REGX = "([^/]*[{][^/]+[}][^/]*)";

    /**
     * Pipeline key for the request method, added by massageInput only when
     * ADD_HTTP_METHOD_TO_PIPELINE is true; massageOutput removes the same literal key again so it
     * is not echoed in the response.
     */
    private static final String HTTP_METHOD = "$httpMethod";

    /**
     * The key that identifies the rootArray element in the service input/output data.
     */
    public static final String ROOT_ARRAY_KEY = "$rootArray";
    /**
     * The key that identifies the rootValue element in the service input/output data.
     */
    public static final String ROOT_VALUE_KEY = "$rootValue";

    /**
     * Property to remove input variables from output.
     */
    public static final String REMOVE_INPUT_FROM_RESPONSE = "watt.server.rest.removeInputVariablesFromResponse";


    /**
     * Property to configure whether to include null fields in response.
     */
     public static final String INCLUDE_NULL_FIELDS_IN_RESPONSE = "watt.server.rest.includeNullFieldsInResponse";

     /**
      * Flag to check whether to remove the input from response.
      */
    protected boolean removeInputFromResponse = Boolean.valueOf(System.getProperty(REMOVE_INPUT_FROM_RESPONSE,"true"));

    /**
     * Flag to check if we should use new XML Coder
     */
    protected boolean isNewXMLCodderEnabled = Boolean.valueOf(System.getProperty("watt.server.coder.responseAsXML", "false"));

    /**
     * Flag for rest v2 to use rad
     */
    protected boolean useRAD = Boolean.parseBoolean(System.getProperty(RESTV2_USE_RAD, "true"));

    /**
     * Flag in the pipeline.
     */
    public static final String REST_REQUEST = "isRestRequest";

    /**
     * Key read once into useRAD, defaulting to "true"; when it is false, getRAD returns null
     * without any lookup, which turns off every RAD-driven branch in massageInput and
     * massageOutput.
     */
    public static final String RESTV2_USE_RAD= "watt.server.restv2.useRAD";
    
    /**
     * system property to add HTTP Method into an Input Pipeline.
     */
    public static final String ADD_HTTP_METHOD_TO_PIPELINE = "watt.server.rest.addHTTPMethodToInputPipeline";
        
	/**
	 * The main entry point to the REST processor. This is the method that
	 * called by the HTTP Manager to process a request.
	 * 
	 * @param state
	 *            ProtocolState
	 * @return true if request is processed
	 * @throws IOException
	 *             in case of I/O errors
	 * @throws AccessException
	 *             for authorization errors
	 */
	public boolean process(ProtocolState state) throws IOException, AccessException {
	  
        // A JSON API request, by Content-Type or Accept, is refused with 403 unless the feature
        // configuration enables it; returning true marks the request as handled, so nothing else
        // runs.
        if (isJSONAPIRequestType(state) && !isJSONAPISupportAvailable()) {
     	   state.getRespHdr().setResponseCode(403);
       	   state.getRespHdr().setResponseMessage("JSON API Suport not available");
       	   return true; 
        }
        
		// OPTIONS request: answer with the allowed methods
		if (state.getRequestType() == 5) {
			// For OPTIONS, getMatchingResources adds every operation whose pattern matches the
			// URL, whatever its declared methods. It throws itself when nothing matches, so the
			// Allow list below covers all URL-matching operations.
			MutableBoolean isUrlMatch = new MutableBoolean(false);
			Map<ResourceOperation, Matcher> matchingResources = getMatchingResources(state, isUrlMatch);
			if (matchingResources == null) {
				throw new NotFoundException();
			}

			// The set merges duplicate methods across operations. For example, operations
			// declaring {GET, POST} and {GET, DELETE} give three names, joined with commas in
			// HashSet iteration order, which is not fixed.
			Set<HTTPMethod> methods = new HashSet<HTTPMethod>();
			StringBuilder sb = new StringBuilder();
			for (ResourceOperation operation : matchingResources.keySet()) {
				methods.addAll(operation.getHttpMethods());
			}

			for (HTTPMethod method : methods) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				if (method != null) {
					sb.append(method.name());
				}
			}

			// The response carries only the Allow header; no service is invoked for OPTIONS.
			state.setResponseFieldValue("Allow", sb.toString());
			return true;
		}

		// Propagates NotFoundException or MethodNotAllowedException from matching; an operation
		// naming a service that is absent from the namespace also yields NotFoundException.
		NSName service = getMatchingService(state);
		NSService nsService = Namespace.getService(service);
		if (nsService == null) {
			throw new NotFoundException();
		}
		// Records the resolved service on the current invoke state before the invoke handler runs.
		InvokeState.getCurrentState().setService(nsService);
		ContentHandler cHandler = ServerAPI.getContentHandler(state.getContentType());
		HTTPInvokeHandler httpInvokeHandler = new HTTPInvokeHandler();
		boolean isProcessed = httpInvokeHandler._process(state, cHandler, service, this);
		return  isProcessed;
	}

	/**
	 * Looks for matching REST service for the given resource, method type,
	 * params
	 *
	 * @throws MethodNotAllowedException
	 * @throws NotFoundException
	 */
	protected NSName getMatchingService(ProtocolState state) throws NotFoundException, MethodNotAllowedException {		
	
		// Each call re-runs the full URL match. getURLParameters and getRestOperation repeat it
		// too, so all three see the same operation for the same request.
		ResourceOperation operation =  getMatchingResource(state);
		return NSName.create(operation.getServiceName());
	}

	/**
	 * Massages the input values before the service is invoked.
	 */
	public Values massageInput(Values input, NSName svcName, ProtocolState state, ContentHandler cHandler) throws NotFoundException, MethodNotAllowedException{
		// A null input is replaced here, but the RAD branch below tests the caller's original
		// input, so it runs only when the caller passed a non-empty pipeline.
		Values in = input ;
		if(in == null){
			in = new Values();
		}
		BaseService service = Namespace.getService(svcName);
	     // apicat and origin are set only when absent, so values placed earlier in the request are
	     // kept.
	     if(state.getProtocolProperty("apicat") == null){
	         state.setProtocolProperty("apicat", ApiCategory.API_REST.name());
	     }
	     if(state.getProtocolProperty("origin") == null){
	         state.setProtocolProperty("origin", state.gReqUrl);
	     }
		// JSON input for services with an origin URI is wrapped in _generatedInput
		if(cHandler instanceof ContentHandler_JSON && in.size() > 0 && service.getOriginURI() != null && (state.getRequestType() == 2 || state.getRequestType() == 1  || state.getRequestType() == 8 || state.getRequestType() == 6) ){
			// When the only key is $rootArray, that same array object is moved under
			// _generatedInput; a sole $rootValue is moved the same way.
			if(in.size() == 1 && in.get(ROOT_ARRAY_KEY) != null){
				Object[] array = (Object[] )in.get(ROOT_ARRAY_KEY);
				in.remove(ROOT_ARRAY_KEY);
				in.put("_generatedInput", array);
			}else if(in.size() == 1 && in.get(ROOT_VALUE_KEY) != null){
				Object obj  = in.get(ROOT_VALUE_KEY);
				in.remove(ROOT_VALUE_KEY);
				in.put("_generatedInput", obj);
			}else{
				// Every other key moves into one nested document under _generatedInput, except
				// query-string names and those names with "List" appended. For example, query
				// "id=5&flag" keeps id, idList, flag and flagList at the top level.
				Set<String> excludeParam = new HashSet();
				String queryParam = state.getUrlQuery();
				if(StringUtils.isNotEmpty(queryParam)){
					String[] params = queryParam.split("&");
					for(String param : params){
						if(param.indexOf('=') == -1){
							excludeParam.add(param);
							excludeParam.add(param+"List");
						}else{
							excludeParam.add(param.substring(0, param.indexOf('=')));
							excludeParam.add(param.substring(0, param.indexOf('='))+"List");
						}
					}
				}
				IDataMap map  = new IDataMap();
				Enumeration<String> keys = in.keys();
				while(keys.hasMoreElements()){
					String key = keys.nextElement();
					Object value = in.get(key);
					if(!excludeParam.contains(key)){
						in.remove(key);
						map.put(key, value);
					}
				}
				
				// When every key came from the query string, no _generatedInput entry is created.
				if(!map.isEmpty()){
					in.put("_generatedInput", map.getIData());
				}
			}			
		}
		
		// This path is for services without an origin URI and for non-JSON-API requests, so it
		// never overlaps the _generatedInput wrapping above.
		if(cHandler instanceof ContentHandler_JSON && service.getOriginURI() == null && !isJSONAPIRequestType(state) 
				&& (state.getRequestType() == 2 || state.getRequestType() == 1 || state.getRequestType() == 8 || state.getRequestType() == 6) 
				&& input != null && input.size() > 0){
			
			NSRESTV2Descriptor rad = getRAD(state);
			// Here in and input are the same object. extractInputSigFromIpieline removes the
			// fields it nests, and copyFrom then adds the nested record back. For example, {id,
			// qty, x} becomes {x, order:{id, qty}} for a single record field named order.
			if(rad!= null && rad.isMatchRequestResponsePayloadWithRad()){
				Values inputMap = extractInputSigFromIpieline(svcName, input);
				in.copyFrom(inputMap);
			}
		}
		
		// Path template values are written last among these steps, so they overwrite any
		// same-named key from the body or query.
		Map<String, String> parameters = getURLParameters(state);
		if(parameters != null) {
			for(Map.Entry<String, String> parameter : parameters.entrySet()) {
				in.put(parameter.getKey(), parameter.getValue());
			}
		}
		// Read on every call rather than cached in a field like the other flags, so a change to
		// the property affects the next request.
		boolean addHTTPMethodToInputPipeline = Boolean.valueOf(System.getProperty(ADD_HTTP_METHOD_TO_PIPELINE,	"false"));
		if(addHTTPMethodToInputPipeline) {
			in.put(HTTP_METHOD, state.getRequestTypeAsString());
		}
		
		// Built from the caller's original input, which may be null; on failure the merged values
		// include an errors array instead of filters.
		if(isJSONAPIRequestType(state)){
			Values japiInput = buildInputParameters(input, svcName, state, cHandler);
			in.copyFrom(japiInput);
		}
		return in;
	}
	
	/**
	 * Prepares the input based on the JSON API Specification from
	 * the request payload data, the resource definition of the request URL,
	 * the request type and the query parameters of the request URL.
	 * 
	 * @param in the input values
	 * @param svcName service name
	 * @param state the protocol state
	 * @return input values
	 */
	private Values buildInputParameters(Values in, NSName svcName, ProtocolState state, ContentHandler cHandler){		
		// Only the payload's top-level "data" element is forwarded, wrapped in a fresh document as
		// requestBody; other payload keys are not sent to the JSON API service.
		IData requestData = null;		
		Values input = in;
 		if(input != null) {
 			Object data = IDataUtil.get(input.getCursor(), "data");
		    if(data != null) {
		       requestData = IDataFactory.create();
			   requestData.getCursor().insertAfter("data", data);
		    }		    
	     } else {
	    	// A null input gets an empty Values so the puts below have a target; it is returned as
	    	// the result.
	    	input = new Values();
	     }
		
  	    InvokeManager invokeManager = InvokeManager.getDefault();
		BaseService jsonService = (BaseService) Namespace.getService(NSName.create("wm.jsonapi.jsonapi:processJSONAPIRequest"));
		try {
			IDataMap requestMap = new IDataMap();
			//data element from the request payload
			requestMap.put("requestBody", requestData);	
			
			//JSON API Specification filter query parameters
			requestMap.put("query", state.getUrlQuery());
			String _request = state.getReqUrl();
			_request = removeDirectiveFromUrl(_request);
			// HTTPMethod.valueOf and getResourceNode run inside the try, so an unknown method name
			// or a missing resource ends in the 500 branch below.
			NSRESTResource resource = getResourceNode(_request, HTTPMethod.valueOf(state.getRequestTypeAsString()));
			if(resource!= null){
			   requestMap.put("resourceNode", resource.getAsData());
			   requestMap.put("resourceName", resource.getResourceName());
			}
			requestMap.put("httpMethod", state.getRequestTypeAsString());
			
			// Classifies the URL by segment count into Resources, Resource, Relation, Relationship
			// or an empty string.
			String requestType = identifyRequestType(_request);			
			requestMap.put("requestType", requestType);	
			
			// For relationship URLs the relation name is the last segment of the full request URL,
			// for example "author" in "restv2/articles/1/relationships/author".
			if(isRelationshipRequest(_request)){
				String relationName = getRelationNameIfExist(state.getReqUrl());
				requestMap.put("relationName", relationName);
			}
			IData  result = invokeManager.invoke(jsonService, requestMap.getIData(), false);
			
			IData[] filters = IDataUtil.getIDataArray(result.getCursor(), "filters");
			input.put("$filters", filters);
			// The parsed document becomes the service's "input" only for request-type codes 2 and
			// 8; other methods receive only the filters.
			if(state.getRequestType() == 2 || state.getRequestType() == 8) {
				Object document = IDataUtil.get(result.getCursor(), "document");
				if(document != null) {
					input.put("input", document);	
				} 
			}
			// The raw query and data keys are dropped so the service sees the parsed document and
			// filters instead.
			input.remove("query");
			input.remove("data");
		} catch (ServiceException e) {
			input = new Values();
			IData[] errors = new IData[1];
			input.put("errors", errors);
			IDataMap map = new IDataMap();
			map.put("status", 400);
			map.put("title", "Invalid Arguments");
			map.put("detail", e.getMessage());
			errors[0] = map.getIData();
			state.getRespHdr().setResponseCode(400);
			state.getRespHdr().setResponseMessage("Bad Request");
			input.put("errors", errors);
		} catch (Exception e1) {		
			input = new Values();
			IData[] errors = new IData[1];
			input.put("errors", errors);
			IDataMap map = new IDataMap();
			map.put("status", 500);
			map.put("title", "Server Error");
			if(!("null".equals(e1.getMessage())))
			map.put("detail", e1.getMessage());
			errors[0]=map.getIData();
			state.getRespHdr().setResponseCode(500);
			state.getRespHdr().setResponseMessage("Internal Server Error");
			input.put("errors", errors);
		} 
		return input;
	}

	/**
	 * Extract the parameter name and value in the pipeline from the URL.
	 *
	 * @param state
	 * @throws MethodNotAllowedException
	 * @throws NotFoundException
	 */
	protected Map<String, String> getURLParameters (ProtocolState state) throws NotFoundException, MethodNotAllowedException {
        // The same operation pattern is matched against the request URL and against its own URL
        // template. Group i of the template supplies the name, between its first '{' and last '}',
        // and group i of the URL supplies the value. For example, template "/orders/{id}" and URL
        // "/orders/42" give id=42.
        Map<String, String> paramMap = new HashMap<String, String>();
        ResourceOperation operation = getMatchingResource(state);

        Pattern pattern = operation.getPattern();
        String requestURL = removeDirectiveFromUrl(state.getReqUrl());
        requestURL  = removeNsNameFromUrl(requestURL);
        requestURL  = removeEndSlash(requestURL);
		// The leading slash is dropped when the pattern lacks one, mirroring getMatchingResources
		// so both test the same URL form.
		Matcher urlMatcher = pattern.matcher(pattern.pattern().startsWith("/") ? requestURL : requestURL.substring(1));
		Matcher templateMatcher = pattern.matcher(operation.getUrlTemplate());
		// If either side fails to match, an empty map is returned and no parameters are added.
		if (urlMatcher.matches() && templateMatcher.matches()){
			int count = urlMatcher.groupCount();
			for( int i=1; i <= count; ++i){
				String param = templateMatcher.group(i);
				paramMap.put(param.substring(param.indexOf('{') + 1, param.lastIndexOf('}')),
						percentDecodeAsNeeded(urlMatcher.group(i)));
			}
		}
        return paramMap;
   	}

	protected String percentDecodeAsNeeded(String str) {
		// Both properties default to true and are read on each call. The negated first one and the
		// second control how EncodeURL.unescape treats reserved characters and '+'.
		boolean preservePctEncdChars = com.wm.util.Config.getBooleanProperty(true, "watt.server.http.preserveUriReservedChars");
		boolean decodePlusInPath     = com.wm.util.Config.getBooleanProperty(true,"watt.server.http.uriPath.decodePlus");
		try {
			return EncodeURL.unescape(
				str.getBytes("UTF-8"),"UTF-8",
				-1,
				!preservePctEncdChars,
				decodePlusInPath
			);
		} catch(UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback returns the
			// raw text unchanged.
			return str;
		}
	}

	/**
	 * Massages the output values. Converts JSON API response to output.
	 */
	public Values massageOutput(Values out, NSName svcName,
			ProtocolState state) throws NotFoundException, MethodNotAllowedException, AccessException {
			    
                IDataCursor  cursor = out.getCursor();
                IDataUtil.remove(cursor, "$httpMethod");
                // A service's _generatedResponse is spread into the top-level pipeline by putData,
                // replacing the wrapper key.
                if(IDataUtil.get(cursor, "_generatedResponse") != null){
                	Object obj = IDataUtil.get(cursor, "_generatedResponse");
                	IDataUtil.remove(cursor, "_generatedResponse");           
                	putData(obj, cursor);
                }
                
            	if(this.isJSONAPIRequestType(state)) {	            	 
            	 out = buildJSONAPIResponse(state, out);
            	}else{
                    // Keep only the fields of the service output signature in the response.
                    BaseService service = Namespace.getService(svcName);
                    // Applies only to services without an origin URI and while
                    // removeInputFromResponse is true, which is its default; it rebuilds the
                    // pipeline from output signature fields only.
                    if(service.getOriginURI() == null && removeInputFromResponse){
                    	out = extractOutputSigFromIpieline(svcName, out);
                    }

					NSRESTV2Descriptor rad = getRAD(state);
            		// Unwrapping needs a RAD, a JSON response type, no added root element, no
            		// swagger URL, and an output signature that is a single document field. Then
            		// out becomes the first entry's document value; an empty pipeline, where
            		// first() is false, leaves out as it was.
            		if (rad != null && isJSONResponseType(state) && !rad.isAddRootElementToResponse() && rad.getSwaggerUrl() == null && !isRootElementAutoGenerated(svcName)){            			
            			//Unwrap only if there is the only output object in Model File.
            			IDataCursor cur = out.getCursor();
            			boolean status = cur.first();	            			
            			if(status){
            				out = Values.use(IDataUtil.getIData(cur));
            				if(out == null){
            					out = new Values();
            				}
            			}
            		}

            		// Both the coder property and an XML Accept type are needed, so JSON responses
            		// never take this branch.
            		if (isNewXMLCodderEnabled && isXMLResponseType(state)){
            			String paramName  = getResponseParamName(state,rad);
            			if(rad != null) {
							// For example, if the only output field is "result" and the RAD
							// response definition is named "Order", the value moves from key
							// "result" to key "Order".
							if (!rad.isAddRootElementToResponse() && rad.getSwaggerUrl() == null && !isRootElementAutoGenerated(svcName)) {
								NSService nsService = Namespace.getService(svcName);
								if (nsService != null && nsService.getSignature() != null) {
									NSRecord outPutSig = nsService.getSignature().getOutput();
									if (outPutSig != null) {
										NSField[] fields = outPutSig.getFields();
										if (fields != null && (fields.length == 1) && !rad.isAddRootElementToResponse() && paramName != null) {
											NSField field = fields[0];
											String fName = field.getName();
											Object obj = out.get(fName);
											out.remove(fName);
											out.put(paramName, obj);
										}
									}
								}
							} else if (paramName != null) {
								IDataMap map = new IDataMap();
								map.put(paramName, out);
								out = Values.use(map.getIData());
							}
            			}
						// Set whenever this XML branch runs, whether or not a RAD was found.
						out.put(REST_REQUEST, true);
            		}
            	}
            
		return out;
	}

	  /**
     * Builds the JSON API Response based on the service response.
     * @param state
     * @param out
     * @return
     * @throws MethodNotAllowedException 
     * @throws NotFoundException 
     */
    protected Values buildJSONAPIResponse(ProtocolState state, Values out) throws NotFoundException, MethodNotAllowedException, AccessException {

		// The JSON API media type is set on every response built here, error or success.
		state.getRespHdr().setField("Content-Type", "application/vnd.api+json");
		IData[] errors = IDataUtil.getIDataArray(out.getCursor(), "errors");
		Object output = IDataUtil.get(out.getCursor(), "output");
		String method = state.getRequestTypeAsString();			
		// Only the first error sets the status; for example, status "404" with title "Not Found"
		// gives 404 Not Found. An error without a status gives 500.
		if (errors != null && errors.length != 0) {
			out = new Values();
			out.put("errors", errors);					
			IData error = errors[0];
			IDataCursor cursor = error.getCursor();
			String errorStatus = IDataUtil.getString(cursor, "status");
			String errorDesc = IDataUtil.getString(cursor, "title");
			if(errorStatus != null && !errorStatus.isEmpty()){
				state.getRespHdr().setResponseCode(Integer.parseInt(errorStatus));
				state.getRespHdr().setResponseMessage(errorDesc);
			}else{
				state.getRespHdr().setResponseCode(500);
				state.getRespHdr().setResponseMessage("Internal Server Error");
			}
		} else {
			// A non-GET request with no "output" key returns an empty body. Otherwise the pipeline
			// is enriched and rendered by the JSON API response service.
			if ((output == null && !method.equals("GET"))) {
				out = new Values();
			} else {
			   out = buildJSONServiceInputs(state, out);
			   out = Values.use(invokeJSONAPIResponseService(state, out));
			}

			// A POST that still has status 200 is changed to 204, including the empty-body case
			// above.
			if (method.equals("POST") && state.getResponseCode() == 200) {
				state.getRespHdr().setResponseCode(204);
				state.getRespHdr().setResponseMessage("No Content");
			}
		}
		return out;
	}
    
	/**
	 * Build JSON API Service Input
	 * 
	 * @param state
	 * @param in
	 * @return
	 * @throws AccessException 
	 * @throws MethodNotAllowedException 
	 * @throws NotFoundException 
	 */
     protected Values buildJSONServiceInputs(ProtocolState state, Values in) throws NotFoundException, MethodNotAllowedException, AccessException{
    	 boolean isRelationshipRequest = false;
    	 
    	 String query = state.getUrlQuery();    	
    	 in.getCursor().insertAfter("query", query);
		 isRelationshipRequest = isRelationshipRequest(state.getReqUrl());
		 in.getCursor().insertAfter("relationshipRequest", isRelationshipRequest);
		 if(isRelationshipRequest){
			 String  relationName = getRelationNameIfExist(state.getReqUrl());
			 in.getCursor().insertAfter("relationName", relationName);
		 }		    	 			  
	     String _request = state.getReqUrl();			
		 _request = removeDirectiveFromUrl(_request);
		 String requestType = identifyRequestType(_request);
		 in.getCursor().insertAfter("requestType", requestType);	
			
		 NSRESTResource resource = getResourceNode(_request, HTTPMethod.valueOf(state.getRequestTypeAsString()));
		 String url = state.getProtocol() + "://"+ state.getHostAddr() + ":" + state.getPort()+ "/"
				+ getRequestContextPath(resource, state.getReqUrl() );
		 String requestURL = state.getProtocol() + "://"+ state.getHostAddr() + ":" + state.getPort()+ "/"
							+ state.getReqUrl();
		
		// For a Relation URL, the related attribute's relationship type is added, and the resource
		// switches to the node the attribute references. An unknown relation name leaves the
		// original resource.
		if(requestType.equals("Relation")){
			String relationName = getRelationNameIfExist(_request);
			if(relationName != null){
				RestResourceAttribute 	relation = (RestResourceAttribute) resource.getAttributeMap().get(relationName);
				if(relation != null){
					in.getCursor().insertAfter("relationshipType", relation.getRelationshipType());
						String resourceNameSpace = relation.getAttributeRef();
						NSName nsname = NSName.create(resourceNameSpace);
						resource = (NSRESTResource)Namespace.current().getNode(nsname);
				}
			}								
		}
		// The referenced node may be absent, in which case no resourceNode key is added.
		if(resource!= null){
		  in.getCursor().insertAfter("resourceNode", resource.getAsData());
		}
		
	    in.getCursor().insertAfter("host", url);
	    in.getCursor().insertAfter("requestURL", requestURL);
    	 return in;
     }
    
    /**
     * Cuts at the first occurrence of the resource name. For example, "restv2/orders/7" with
     * resource "orders" gives "restv2/". A URL not containing the name throws NotFoundException.
     */
    protected String getRequestContextPath(NSRESTResource resource, String url) throws NotFoundException{
    	String resourceName = resource.getResourceName();
    	if(url.indexOf(resourceName) >= 0) {
    	   return  url.substring(0, url.indexOf(resourceName));
    	}
    	throw new NotFoundException();
    }
    
    /**
     * Converts Service knowledge Input to JSON API Response Output.
     * 
     * @param state
     * @param in
     * @return
     * @throws NotFoundException
     */
	private Values invokeJSONAPIResponseService(ProtocolState state, Values in) throws NotFoundException {
		// The service result's jsonapiresponse document becomes the new output; a missing one
		// gives an empty output.
		BaseService jsonService = (BaseService) Namespace
				.getService(NSName.create("wm.jsonapi.jsonapi:fetchJSONAPIResponse"));
		InvokeManager invokeManager = InvokeManager.getDefault();
		IData[] errors = null;
		try {
			IData data = invokeManager.invoke(jsonService, in, false);
			IData response = IDataUtil.getIData(data.getCursor(), "jsonapiresponse");
			if (response == null) {
				response = IDataFactory.create();
			}
			in = Values.use(response);
		} catch (ServiceException e) {
			in = new Values();
			errors = new IData[1];
			in.put("errors", errors);
			IDataMap map = new IDataMap();
			map.put("status", 400);
			map.put("title", "Invalid Arguments");
			map.put("detail", e.getMessage());
			errors[0] = map.getIData();
			state.getRespHdr().setResponseCode(400);
			state.getRespHdr().setResponseMessage("Bad Request");
			in.put("errors", errors);
		}catch(NotFoundException e1){
			// NotFoundException is re-thrown as is, so it is not turned into a 500 JSON error by
			// the catch below.
			throw e1;
		} catch (Exception e1) {
			in = new Values();
			errors = new IData[1];
			in.put("errors", errors);
			IDataMap map = new IDataMap();
			map.put("status", 500);
			map.put("title", "Server Error");
			map.put("detail", e1.getMessage());
			errors[0] = map.getIData();
			state.getRespHdr().setResponseCode(500);
			state.getRespHdr().setResponseMessage("Internal Server Error");
			in.put("errors", errors);
		}		
		return in;
	}
	
	/**
	 * Inserts data into Response cursor based on the service response.
	 * 
	 * @param obj
	 * 		  Service Response
	 * @param cursor
	 * 	      Input Values cursor
	 */
	protected void putData(Object obj, IDataCursor cursor) {
		// Turns a service's _generatedResponse into top-level pipeline entries. A document's
		// entries are copied one by one, and a nested _generatedResponse holding a document or
		// document array is flattened again through recursion. A document array or any other array
		// goes under $rootArray. Any other value goes under $rootValue.
		if (obj instanceof IData) {			
			IDataMap  responseMap = new IDataMap((IData)obj);	
			if(responseMap.size() > 0){
				// The entries are collected into the LinkedHashSet passed in, and the copy follows
				// that set's iteration order.
				Iterator<Map.Entry<String, Object>> iterator = responseMap.entrySet(new LinkedHashSet()).iterator();
				while(iterator.hasNext()){
					Map.Entry<String, Object> entry = iterator.next();
					Object value = entry.getValue();
					if(entry.getKey().equals("_generatedResponse") && (value instanceof IData || value instanceof IData[])){
						putData(value, cursor);					
					}else{										
					   IDataUtil.put(cursor, entry.getKey(), entry.getValue());
					}
				}
			}
			
		} else if (obj instanceof IData[]) {
			// Clears any _generatedResponse left in the target before the array is stored under
			// $rootArray.
			IDataUtil.remove(cursor, "_generatedResponse");
			IDataUtil.put(cursor, ROOT_ARRAY_KEY, obj);
		} else if (obj.getClass().isArray() ){
			IDataUtil.put(cursor, ROOT_ARRAY_KEY, obj);
		} else {
			IDataUtil.put(cursor, ROOT_VALUE_KEY, obj);
		}
	}

    /**
	 * Looks for matching REST Operation Object for the given resource, method
	 * type, params
	 * 
	 * @throws MethodNotAllowedException
	 * @throws NotFoundException
	 */
	public ResourceOperation getMatchingResource(ProtocolState state)
			throws NotFoundException, MethodNotAllowedException {
		// Picks one operation among the matches. NotFoundException means no pattern matched the
		// URL; MethodNotAllowedException means a pattern matched but no matching operation accepts
		// the request method.
		MutableBoolean isUrlMatch = new MutableBoolean(false);
		Map<ResourceOperation, Matcher> matchedOprs = getMatchingResources(state, isUrlMatch);
		ResourceOperation selectedOpr = getMatchingOperation(matchedOprs);
		if (selectedOpr != null) {
			return selectedOpr;
		} else if (!isUrlMatch.booleanValue()) {
			throw new NotFoundException();
		} else {
			throw new MethodNotAllowedException();
		}
	}

	/**
	 * A running pick over the map's insertion order. Each later entry replaces the current one
	 * unless sortMatcher returns -1 for (current, later). An empty map returns null.
	 */
	protected ResourceOperation getMatchingOperation(Map<ResourceOperation, Matcher> matchedOprs) {
		ResourceOperation selectedOpr = null;
		Map.Entry<ResourceOperation, Matcher> selectedEntry = null;
		for (Map.Entry<ResourceOperation, Matcher> opr : matchedOprs.entrySet()) {
			if (selectedEntry == null) {
				selectedEntry = opr;
				selectedOpr = selectedEntry.getKey();
			} else {
				if (sortMatcher(selectedEntry, opr) != -1) {
					selectedEntry = opr;
					selectedOpr = opr.getKey();
				}
			}
		}
		return selectedOpr;
	}

	/**
	 * The resource is looked up first by the URL's first segment in the manager's resource map. If
	 * that fails and the segment passes NSName.validateName and contains ':', the namespace node
	 * of that name must be a REST resource, and its name is stripped from the path.
	 */
	public Map<ResourceOperation, Matcher> getMatchingResources(ProtocolState state, MutableBoolean isUrlMatch)
			throws NotFoundException, MethodNotAllowedException {
		Map<String, RESTResource> resources = RESTV2Manager.current().getResourceMap(null);
		// Drops everything before the first '/', so "restv2/orders/5" becomes "/orders/5".
		String requestURL = removeDirectiveFromUrl(state.getReqUrl());
		String resourceName = getResourceName(state.getReqUrl());
		RESTResource resource = null ;

		if(resources != null && resourceName != null){
			resource =  resources.get(resourceName);
		}

		if (resource == null) {
			String pathParams[] = requestURL.split("/");
			if (pathParams != null && pathParams.length >= 1 && StringUtils.isEmpty(NSName.validateName(pathParams[1]))) {
				if (pathParams[1].indexOf(':') > 0) {
					NSNode nsNode = Namespace.current().getNode(pathParams[1]);
					if (nsNode != null && nsNode instanceof NSRESTResource) {
						NSRESTResource restV2Node = (NSRESTResource) nsNode;
						resource = restV2Node.getResource();
						requestURL = removeNsNameFromUrl(requestURL);
					} else {
						throw new NotFoundException();
					}
				}
			}
		}
		// Trailing-slash removal happens before matching, so "/orders/" and "/orders" test the
		// same.
		requestURL = removeEndSlash(requestURL);
		Map<ResourceOperation, Matcher> matchedOprs = new LinkedHashMap<>();
		if (resource != null) {
			if (resource.getOperations() != null && !resource.getOperations().isEmpty()) {
				for (ResourceOperation operation : resource.getOperations()) {
					Matcher matcher = operation.getPattern().matcher(operation.getPattern().pattern().startsWith("/") ? requestURL : requestURL.substring(1));
					if (matcher.matches()) {
						isUrlMatch.setTrue();
						Set<HTTPMethod> methods = operation.getHttpMethods();
						HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
						// OPTIONS accepts every URL-matching operation. HEAD is also accepted by
						// an operation that declares only GET.
						if (method.equals(HTTPMethod.OPTIONS) || methods.contains(method)) {
							matchedOprs.put(operation, matcher);
						} else if (method.equals(HTTPMethod.HEAD)) {
							if (methods.contains(HTTPMethod.HEAD) || methods.contains(HTTPMethod.GET)) {
								matchedOprs.put(operation, matcher);
							}
						}
					}
				}

			}
		}
		// Distinguishing the two failures lets callers answer "not found" versus "method not
		// allowed".
		if (!isUrlMatch.booleanValue()) {
			throw new NotFoundException();
		} else if (matchedOprs.isEmpty()) {
			throw new MethodNotAllowedException();
		}
		return matchedOprs;
	}

	/**
	 * Compares capture groups pairwise. The entry whose group starts later, or on a tie ends
	 * earlier, gets -1, which keeps it. After all shared groups tie, the one with fewer groups is
	 * kept. For example, "/orders/list" matched by a literal pattern with zero groups and by
	 * "/orders/{id}" with one group: the literal pattern wins in either order, since 0 < 1 returns
	 * -1 when the literal is first, and 1 < 0 is false, returning 1, when it is second.
	 */
	protected static int sortMatcher(Map.Entry<ResourceOperation, Matcher> entry1, Map.Entry<ResourceOperation, Matcher> entry2) {
		Matcher m1 = entry1.getValue();
		Matcher m2 = entry2.getValue();
		int groupCount1 = m1.groupCount();
		int groupCount2 = m2.groupCount();
		int groupNo = groupCount1 < groupCount2 ? groupCount1 : groupCount2;
		for (int i = 1; i <= groupNo; i++) {
			int start1 = m1.start(i);
			int start2 = m2.start(i);
			if (start1 != start2) {
				return start1 > start2 ? -1 : 1;
			} else {
				int end1 = m1.end(i);
				int end2 = m2.end(i);
				if (end1 != end2) {
					return end1 < end2 ? -1 : 1;
				}
			}
		}
		// Equal group counts with identical spans return 1, so the later operation in the map wins
		// the tie.
		return groupCount1 < groupCount2 ? -1 : 1;
	}

	/**
	 * Removes one trailing slash when the string is longer than two characters. For example,
	 * "/orders/" becomes "/orders", while "/" stays as it is.
	 */
	protected String removeEndSlash(String requestURL) {
		String strippedUrl = requestURL;
		if (requestURL.endsWith("/") && requestURL.length() > 2) {
			strippedUrl = requestURL.substring(0,  requestURL.length() - 1);
		}
		return strippedUrl;
	}

	/**
	 * Works on the URL with its directive still present, so segment 1 is the first segment after
	 * it. For example, "restv2/orders(5)/x" gives "orders". A URL with no slash, or only a
	 * trailing one, splits to one element and throws. A first segment that fails validateName
	 * gives null.
	 */
	private static String getResourceName(String requestURL) throws NotFoundException {
		String pathParams[] = requestURL.split("/");
		if(pathParams.length == 1){
			throw new NotFoundException();
		}
		String resourceName = null;
		String nodeName = pathParams[1];		
		if(!StringUtils.isEmpty(NSName.validateName(nodeName))){
			return null;
		}
		
		if (pathParams.length >= 2) {
			if (pathParams[1].contains("(")){
				resourceName = pathParams[1].substring(0, pathParams[1].indexOf('('));
			}else{
			   resourceName = pathParams[1];
			}			
		}
		return resourceName;
	}
	
	/**
	 * Keeps the path from the first '/'; a string without '/' is returned whole.
	 */
	public String removeDirectiveFromUrl(String requestURL) {
		if (requestURL.indexOf('/') == -1) {
			return requestURL;
		}
		return requestURL.substring(requestURL.indexOf('/'));
	}
	
	/**
	 * If the first segment names an existing REST resource node, that segment is removed. For
	 * example, "/a.b:orders/5" gives "/5", and "/a.b:orders" alone gives "/". Any other URL is
	 * returned unchanged.
	 */
	public String removeNsNameFromUrl(String requestURL) throws NotFoundException {
		String pathParams[] = requestURL.split("/");
		String nodeName = null;
		if (pathParams != null && pathParams.length >= 2 ) {
			nodeName = pathParams[1];
			if (Namespace.current().nodeExists(NSName.create(nodeName))) {
				if(Namespace.current().getNode(NSName.create(nodeName)) instanceof NSRESTResource){
				   requestURL = requestURL.substring(1);
				   if(requestURL.indexOf('/') == -1) {
					   return "/";
				   }
				   return requestURL.substring(requestURL.indexOf('/'));
				}				
			}
		}
		return requestURL;
	}

    /**
     * Check whether request in JSON API Format.
     * 
     * @param state
     * @return
     */
	protected boolean isJSONAPIRequestType(ProtocolState state) {
		// Exact string equality, so a value with parameters such as "; charset=utf-8" is not
		// treated as JSON API.
		String contentType = state.getContentType();
		String acceptType = state.getRequestFieldValue("Accept");
		if ((contentType != null && contentType.equals("application/vnd.api+json"))
				|| (acceptType != null && acceptType.equals("application/vnd.api+json"))) {
			return true;
		}
		return false;
	}
	/**
	 * Check if the response content type is JSON.
	 *
	 * @param state
	 * @return
	 */
	protected boolean isJSONResponseType(ProtocolState state) {
		// Accept decides when present; Content-Type is consulted only when there is no Accept
		// header at all.
		String acceptType = state.getRequestFieldValue("Accept");
		String contentType = state.getContentType();
		if(acceptType != null && acceptType.equals("application/json")){
			return true;
		}

		if(acceptType == null && "application/json".equals(contentType)){
			return true;
		}
		return false;
	}
	/**
	 * Check if the response content type is XML.
	 *
	 * @param state
	 * @return
	 */
	protected boolean isXMLResponseType(ProtocolState state) {
		// A non-empty Accept value is first replaced by its content mapping, when one exists,
		// before the XML comparison.
		String acceptType = state.getRequestFieldValue("Accept");
		String mappedAccept = ContentManager.getContentMapping(acceptType);
		if(!Strings.isEmpty(acceptType) && !Strings.isEmpty(mappedAccept)){
			acceptType = mappedAccept;
		}

		if(acceptType != null && ((acceptType.equals("application/xml") || acceptType.equals("text/xml")))){
			return true;
		}

		return false;
	}

		/**
		 * Returns true if the compression scheme is among the list of supported values for execution.
		 *
		 * @param encodingType Compression Algorithm
		 * @return true if it is among list of supported values
		 */
		public boolean doCompress( String encodingType ) {
			// The encoding is upper-cased and compared for exact equality with each scheme's name;
			// a null or empty value gives false.
			if (!ValidationsUtil.isNullOREmpty(encodingType)) {
				return Arrays.stream(CompressionScheme.values())
						.anyMatch(c -> c.getName().equals(encodingType.toUpperCase()));
			}
			return false;
		}
		
		/**
		 * Unlike isJSONAPIRequestType, only the Accept header is checked here.
		 */
		protected boolean isJSONAPIResponseType(ProtocolState state) {
			String acceptType = state.getRequestFieldValue("Accept");
			if(acceptType != null && acceptType.equals("application/vnd.api+json")){
				return true;
			}
			return false;
		}

	/**
	 * A colon-bearing first segment that passes validation overrides the map lookup and must
	 * resolve to a REST resource node. Otherwise the map entry's node is used, and
	 * NotFoundException is thrown when neither yields an NSRESTResource.
	 */
	protected NSRESTResource getResourceNode(String _requestURLWithDirective, HTTPMethod method) throws NotFoundException {
		Map<String, RESTResource> resources = RESTV2Manager.current().getResourceMap(null);
		NSNode nsNode = null;
		String resourceName = getResourceName(_requestURLWithDirective);
		if(resources != null && resourceName != null){
			RESTResource resource =  resources.get(resourceName);
			if(resource != null){
				nsNode = Namespace.current().getNode(resource.getNsName());
			}
		}
		
		String pathParams[] = _requestURLWithDirective.split("/");
		if (pathParams != null && pathParams.length >= 1 && StringUtils.isEmpty(NSName.validateName(pathParams[1]))) {
			if(pathParams[1].indexOf(':') > 0) {
				nsNode  = Namespace.current().getNode(pathParams[1]);
				if (nsNode == null || !(nsNode instanceof NSRESTResource)) {
					throw new NotFoundException();
				}
			}
		}

		if (nsNode != null && (nsNode instanceof NSRESTResource)) {
			NSRESTResource restV2Node = (NSRESTResource) nsNode;
			return restV2Node;
		} else {
			throw new NotFoundException();
		}
	}

	/**
	 * Any failure while reading the features configuration, such as a missing JSONAPISupport
	 * entry, is logged and treated as disabled.
	 */
	private boolean isJSONAPISupportAvailable() {
		boolean isSupported = false;
		IData data = null;
		try {
			data = ConfigUtils.getFeatureConfiguratorAsIData();
			IDataMap map = new IDataMap(IDataUtil.getIData(data.getCursor(), "features"));
			IData jSupport = map.getAsIData("JSONAPISupport");
			isSupported = IDataUtil.getBoolean(jSupport.getCursor(), "enabled");
		} catch (Exception e) {
			Server.logError(e);
		}
		return isSupported;
	}
	
    /**
     * Same lookup as isJSONAPISupportAvailable, for the Security_Support_For_Rest feature key;
     * errors are logged and give false.
     */
    public static boolean isSecuritySupportAvailable() {
		boolean isSupported = false;
		IData data = null;
		try {
			data = ConfigUtils.getFeatureConfiguratorAsIData();
			IDataMap map = new IDataMap(IDataUtil.getIData(data.getCursor(), "features"));
			IData jSupport = map.getAsIData("Security_Support_For_Rest");
			isSupported = IDataUtil.getBoolean(jSupport.getCursor(), "enabled");
		} catch (Exception e) {
			Server.logError(e);
		}
		return isSupported;
	}

	
	/**
	 * Cuts the URL at "/relationships/" only when that text is found past position 0; otherwise
	 * the URL is returned unchanged.
	 */
	protected String removeRelationshipFromUrl(String requestUrl){
		if(requestUrl.indexOf("/relationships/")  > 0){
			return requestUrl.substring(0, requestUrl.indexOf("/relationships/") );
		}	
		return requestUrl;
	}
	
		
	protected boolean isRelationshipRequest(String requestUrl){
		if(requestUrl.indexOf("/relationships/")  > 0){
		   return true;
		}
		return false;
	}
	
	/**
	 * Returns the last path segment once there are at least four; for example,
	 * "restv2/articles/1/author" gives "author".
	 */
	protected String getRelationNameIfExist(String requestUrl){
		String relationName = null;
		String[] pathParams = requestUrl.split("/");
		if(pathParams.length >= 4){
			relationName = pathParams[pathParams.length - 1];
		}
		return relationName;
	}

	/**
	 * Scans the nodes that depend on the request's resource, and the last one whose type is the
	 * REST descriptor type wins. Errors from getResourceNode propagate even when a RAD would not
	 * be needed.
	 */
	protected NSRESTV2Descriptor getRAD(ProtocolState state) throws NotFoundException {
		NSRESTV2Descriptor rad = null;
		if(useRAD) {
			String request = state.getReqUrl();
			request = removeDirectiveFromUrl(request);
			NSRESTResource nsresource = getResourceNode(request, HTTPMethod.valueOf(state.getRequestTypeAsString()));
			DependencyManager dm = NSDependencyManager.current();
			String[] refs = dm.getDependentNodes(nsresource, null, null);
			if (refs != null) {
				for (String ref : refs) {
					NSNode node = Namespace.current().getNode(ref);
					if (node.getNodeTypeObj().equals(NSRESTV2Descriptor.TYPE)) {
						rad = (NSRESTV2Descriptor) node;
					}
				}
			}
		}
		return rad;
	}

	/**
	 * The RAD's paths are keyed by the matched operation's URL template, and the operation is
	 * chosen by the request method name.
	 */
	private RESTOperation getRestOperation(ProtocolState state, NSRESTV2Descriptor rad) throws NotFoundException, MethodNotAllowedException {
		HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
		ResourceOperation opr = getMatchingResource(state);
		String template = opr.getUrlTemplate();
		Map<String, RestPath> paths = rad.getRestPaths();
		RestPath path = paths.get(template);
		com.wm.lang.ns.rsd.RESTResource resource = path.getRestResource();
		RESTOperation operation = resource.getOperation(method.getName());
		return operation;
	}

	/**
	 * A name is returned only for a response parameter sourced from the body whose referenced
	 * definition exists in the RAD; otherwise the result is null.
	 */
	protected String getResponseParamName(ProtocolState state, NSRESTV2Descriptor rad) throws NotFoundException, MethodNotAllowedException {
		String paramName = null;
		if (rad != null) {
			RESTOperation operation = getRestOperation(state, rad);
			if(operation != null) {
				RESTParam param = operation.getResponseParam();
				String defName = null;
				if (param != null && param.getSource() == RESTParamSourceType.BODY) {
					defName = param.getReferenceDefinition();
					Map<String, RESTDefinition> definitions = rad.getRESTDefinitions();
					if (definitions != null) {
						RESTDefinition definition = definitions.get(defName);
						if (definition != null) {
							paramName = definition.getName();
						}
					}
				}
			}
		}
		return paramName;
	}

	/**
	 * Builds a new pipeline holding only output-signature fields, fetched with the accessor that
	 * suits each field's type code and dimension. Keys not in the signature are dropped from the
	 * response.
	 */
	protected  Values extractOutputSigFromIpieline(NSName svcName, Values pipeline){
		Values respMap = new Values();
			 
		NSService nsService = Namespace.getService(svcName);
		if(nsService != null && nsService.getSignature() != null){
			NSRecord outPutSig = nsService.getSignature().getOutput();
			if(outPutSig != null){
				NSField[] fields = outPutSig.getFields();
				if(fields != null){
					for(NSField field : fields){                    	                
                    	 String fName = field.getName();
                    	 Object obj = pipeline.get(fName);
                    	 if(field.getType() == 1 && field.getDimensions() == 0){                    		
                    		obj  = pipeline.getString(fName);
                    	 }
                    	 if(field.getType() == 1 && field.getDimensions() == 1){
                    		obj  = pipeline.getStringArray(fName);
                    	 }
                    	 if(field.getType() == 1 && field.getDimensions() == 2){
                     		obj  = pipeline.getStringTable(fName);
                     	 }
                    	 
                    	 if(field.getType() == 3 && field.getDimensions() == 0){
                     		obj  = pipeline.get(fName);
                     	 }
                    	 
                    	 if(field.getType() == 3 && field.getDimensions() == 1){
                      		obj  = IDataUtil.getObjectArray(pipeline.getCursor(), fName);
                          }
                    	 
                    	 if((field.getType() == 2 || field.getType() == 4)&& field.getDimensions() == 0){
                      		obj  = IDataUtil.getIData(pipeline.getCursor(), fName);
                      	 }
                    	 
                    	 if((field.getType() == 2 || field.getType() == 4) && field.getDimensions() == 1){
                     		obj  = IDataUtil.getIDataArray(pipeline.getCursor(), fName);
                         }					
                                			     
						 // Read per field; by default, fields whose value is null are omitted from
						 // the response.
						 boolean includeNullFields = Boolean.parseBoolean(System.getProperty(INCLUDE_NULL_FIELDS_IN_RESPONSE, "false"));
						 if(includeNullFields || obj != null) {
							 respMap.put(fName, obj);
						 }
					}
				}
			}
		 }
		return respMap;
	}
	
	/**
	 * Acts only when the input signature has exactly one field of type code 2 or 4. A record with
	 * fields has those keys moved from the pipeline into one nested document. An array field takes
	 * the $rootArray value. A record with no fields takes a copy of the whole pipeline, which is
	 * then emptied.
	 */
	protected Values extractInputSigFromIpieline(NSName svcName, Values pipeline){
		Values inputMap = new Values();
		NSService nsService = Namespace.getService(svcName);
		List<NSField> records = new ArrayList<NSField>();
		if(nsService != null && nsService.getSignature() != null){
			NSRecord inputSig = nsService.getSignature().getInput();
			if(inputSig != null){
				NSField[] fields = inputSig.getFields();
				if(fields != null){
					for(NSField field : fields){                    	                
                    	 if(field.getType() == 2 || field.getType() == 4){
                    		 records.add(field);                  		
                    	 }
					}
				}
			}
		}
		if(!records.isEmpty() && records.size() ==1) {
			NSField record = records.get(0);
			NSField[] fields = null;
			IData data = null;
			if(record.getType() == 2 && record.getDimensions() == 0) {
				fields = ((NSRecord)record).getFields();
			}else if((record.getType() == 2 || record.getType() == 4) &&  record.getDimensions() == 1){
				// This branch leaves the pipeline itself unchanged and returns early.
				inputMap.put(record.getName(), pipeline.get(ROOT_ARRAY_KEY));
				return inputMap;
			}else if(record.getType() == 4 && record.getDimensions() == 0){
				// A reference field's fields come from the record node it targets; a missing
				// target leaves fields null, so nothing is added.
				NSName ns = ((NSRecordRef)record).getTargetName();
				NSRecord rec = (NSRecord)Namespace.current().getNode(ns);
				if(rec != null){
					fields = rec.getFields();
				}
			}
			if(fields != null && fields.length > 0) {
				data = IDataFactory.create();
			    for(NSField field : fields){
		            String fName = field.getName();
		            data.getCursor().insertAfter(fName, pipeline.get(fName));
		            pipeline.remove(fName);
			    }				
				inputMap.put(record.getName(), data);
			}if(fields != null && fields.length == 0) {
				 Values values = new Values();
				 values.copyFrom(pipeline);
				 inputMap.put(record.getName(), values);
				 
				 Enumeration e = pipeline.keys(); 
                 while(e.hasMoreElements()){ 
                     String k = (String)e.nextElement(); 
                     pipeline.remove(k);
                  }
			}
			
		}
		return inputMap;
	}

	/**
	 * The leading '/' yields an empty first element. For example, "/orders/5" splits into three
	 * parts and gives "Resources"; four, five and six parts give Resource, Relation and
	 * Relationship, and any other count gives an empty string.
	 */
	private  String identifyRequestType(String _request) {
		String requestType = "";
		_request = removeEndSlash(_request);
		_request = removeDirectiveFromUrl(_request);
		String[] params = _request.split("/");
		switch (params.length) {
		case 5:
			requestType = "Relation";
			break;
		case 3:
			requestType = "Resources";
			break;
		case 4:
			requestType = "Resource";
			break;
		case 6:
			requestType = "Relationship";
			break;
		}
		return requestType;
	}

	protected static boolean isRootElementAutoGenerated(NSName svcName){
		NSService nsService = Namespace.getService(svcName);
		if(nsService != null && nsService.getSignature() != null){
			NSRecord outPutSig = nsService.getSignature().getOutput();
			if(outPutSig != null){
				NSField[] fields = outPutSig.getFields();
				if(fields != null && fields.length == 1 && (fields[0].getType() == 2 || fields[0].getType() == 4) && fields[0].getDimensions() == 0 ){											
					return false;
				}
			}
		}
		return true;
	}
}
