package com.wm.app.b2b.server;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.net.EncodeURL;
import com.wm.net.HTTPMethod;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dispatches requests on REST resource folders to the folder's method
 * services (_get, _put, _post, _patch, _delete or _default).
 * 
 * @exclude
 */
public class RESTHandler implements DataProcessor, HTTPHandler {

  public static final String DEFAULT_REST_DIRECTIVE = "rest";

  public static final String DEFAULT_SERVICE_NAME = "_default";

  private static final String HTTP_METHOD = "$httpMethod";

  private static final boolean debug = false;
  private boolean isNewXMLCodderEnabled = Boolean.valueOf(System.getProperty("watt.server.coder.responseAsXML", "false"));

  /** Value is : <code>{@value}</code>. */
  public static final String ADD_HTTP_METHOD_TO_PIPELINE = "watt.server.rest.addHTTPMethodToInputPipeline";

  @Override
  public boolean process(ProtocolState state) throws IOException, AccessException {

    try {
      // Map the request URL to a namespace folder and pass control down the chain
      // to the HTTPInvokeHandler with the content handler for the request's content type.
      String folder = getFolderFromURI(state.getHttpRequestUrl());

      // Only handle the REST request if it actually maps to a REST resource folder
      // matching the request URL.
      if (!isRestResourceFolder(folder))
        throw new NotFoundException();

      // Request type 5 is answered here without invoking a service. The response only carries an
      // Allow header built from the folder's method services.
      if (state.getRequestType() == 5) {
        NSInterface ifc;
        NSNode[] nodes;
        ifc = Namespace.getInterface(NSName.create(folder));
        nodes = ifc.getNodes();

        // Collect the HTTP methods supported by the folder's services for the Allow header
        StringBuilder sb = new StringBuilder();
        Set<HTTPMethod> methods = new HashSet<HTTPMethod>();
        for (NSNode node : nodes) {
          if (node.getNodeTypeObj().getType().equals("service")) {
            String serviceName = node.getNSName().getNodeName().toString();
            getMethodNames(serviceName, methods);
          }

        }
        for (HTTPMethod method : methods) {
          // The separator is written before a null check, so a null entry in the set would leave
          // an empty slot between commas.
          if (sb.length() > 0)
            sb.append(",");
          if (method != null)
            sb.append(method.name());
        }
        state.setResponseFieldValue("Allow", sb.toString());

        return true;
      } else {
        NSName svcNSName = getServiceNSName(folder, state);

        // retrieve NSService node
        NSService nsService = Namespace.getService(svcNSName);
        InvokeState.getCurrentState().setService(nsService);

        ContentHandler cHandler = ServerAPI.getContentHandler(state.getContentType());
        HTTPInvokeHandler invokeHandler = new HTTPInvokeHandler();

        return invokeHandler._process(state, cHandler, svcNSName, this);
      }
    } catch (AccessException ae) {
      throw ae;
    } catch (IOException ioe) {
      throw ioe;
    }
  }

  /**
   * Return <code>true</code> if the specified folder is a REST resource
   * 
   * @param folderPath
   */
  private boolean isRestResourceFolder(String folderPath) {
    // Only a folder with the "rest" subtype is handled here. Any other request
    // should fall through and be handled by the standard handler hierarchy.
    NSNode folder = Namespace.current().getNode(folderPath);
    if (folder != null && folder instanceof NSInterface && "rest".equals(folder.getNodeTypeObj().getSubType()))
      return true;

    return false;
  }

  private NSName getServiceNSName(String folder, ProtocolState state)
      throws NotFoundException, MethodNotAllowedException {
    NSName svcNSName;
    String name = getServiceName(state);
    // Request types with no mapping in getServiceName, such as 5, go straight to _default.
    if (null == name) {
      svcNSName = validateDefaultServiceExistence(folder);
    } else {
      svcNSName = NSName.create(folder, name);

      // A folder without a method-specific service falls back to _default. Only when that is also
      // missing does the request fail.
      if (!Namespace.current().nodeExists(svcNSName)) {
        svcNSName = validateDefaultServiceExistence(folder);
      }
    }

    return svcNSName;
  }

  private NSName validateDefaultServiceExistence(String folder) throws NotFoundException, MethodNotAllowedException {
    NSName svcNSName;
    // Next see if _default exists. If it doesn't, throw the appropriate exception.
    svcNSName = NSName.create(folder, DEFAULT_SERVICE_NAME);
    // A missing _default under an existing folder means the folder exists but does not support the
    // method, so 405 is thrown; otherwise 404 is thrown.
    if (!Namespace.current().nodeExists(svcNSName)) {
      NSName folderNSName = NSName.create(folder);
      if (!Namespace.current().nodeExists(folderNSName)) {
        throw new NotFoundException();
      } else {
        throw new MethodNotAllowedException();
      }
    }

    return svcNSName;
  }

  public static String getServiceName(ProtocolState state) {
    String svcName = null;
    switch (state.getRequestType()) {
    // Request types 0 and 3 both map to _get.
    case 0:
    case 3:
      svcName = "_get";
      break;
    case 1:
      svcName = "_put";
      break;
    case 2:
      svcName = "_post";
      break;
    case 6:
      svcName = "_delete";
      break;
    case 8:
      svcName = "_patch";
      break;
    default:
      break;
    }
    return svcName;
  }

  public static void getMethodNames(String serviceName, Set<HTTPMethod> methods) {
    switch (serviceName) {
    case "_get":
      methods.add(HTTPMethod.GET);
      break;
    case "_put":
      methods.add(HTTPMethod.PUT);
      break;
    case "_post":
      methods.add(HTTPMethod.POST);
      break;
    case "_patch":
      methods.add(HTTPMethod.PATCH);
      break;
    case "_delete":
      methods.add(HTTPMethod.DELETE);
      break;
    // Falling through to default adds nothing more; _default stands for every method listed here,
    // so the Allow header then names all five.
    case DEFAULT_SERVICE_NAME:
      methods.add(HTTPMethod.GET);
      methods.add(HTTPMethod.PUT);
      methods.add(HTTPMethod.POST);
      methods.add(HTTPMethod.PATCH);
      methods.add(HTTPMethod.DELETE);
    default:
      break;

    }
  }

  /**
   * Construct a folder path from an input path
   * 
   * @param requestURI
   */
  private String getFolderFromURI(String requestURI) throws AccessException {
    int tokenLength;

    // Remove trailing slash if present
    if (requestURI.endsWith("/"))
      requestURI = requestURI.substring(0, requestURI.length() - 1);

    String[] pathTokens = requestURI.split("/");
    StringBuffer nsPath = new StringBuffer();

    int numTokens = pathTokens.length;

    // The first token is skipped; following tokens are appended as long as
    // they name an existing namespace node.
    for (int curToken = 1; curToken < numTokens; curToken++) {
      // A doubled slash yields an empty token; it is skipped and no dot is added for it.
      if (pathTokens[curToken] != null && !pathTokens[curToken].isEmpty()) {
        nsPath.append(pathTokens[curToken]);
        if (!pathExistsInNamespace(nsPath.toString())) {
          // remove this node from nsPath, it
          // likely is a resource ID
          tokenLength = pathTokens[curToken].length();
          // Only the failing token is removed. The dot appended after the previous token stays in
          // place, and the trailing-dot trim below removes it.
          nsPath.setLength(nsPath.length() - tokenLength);
          break;
        }

        // If we didn't break, and we have another token, append a dot
        nsPath.append('.');
      }
    }

    // There might be a trailing dot. Remove it.
    if (nsPath.length() > 0 && nsPath.charAt(nsPath.length() - 1) == '.')
      nsPath.setLength(nsPath.length() - 1);

    // No leading segment maps to a node, so there is no folder to dispatch to.
    if (nsPath.length() == 0)
      throw new NotFoundException();

    return nsPath.toString();
  }

  /**
   * Return <code>true</code> if the specified path exists in namespace.
   * 
   * @param path
   */
  private boolean pathExistsInNamespace(String path) {
    NSName nsName = NSName.create(path);
    Namespace namespace = Namespace.current();

    return namespace.nodeExists(nsName);
  }

  /**
   * Return the value of the RESTDirective property, or the default,
   * if it isn't specified.
   */
  public static String getDirective(ProtocolState state) {
    String directive = DEFAULT_REST_DIRECTIVE;

    // The configured directive is consulted only when the URL does not start with "rest". A URL
    // that does start with "rest" always gets the default.
    if (!state.getHttpRequestUrl().startsWith(DEFAULT_REST_DIRECTIVE))
      directive = Config.getProperty(DEFAULT_REST_DIRECTIVE, "watt.server.RESTDirective");

    return directive;
  }

  @Override
  public Values massageInput(Values in, NSName svcName, ProtocolState state, ContentHandler cHandler)
      throws NotFoundException, MethodNotAllowedException, AccessException {

    if (in == null) {
      in = new Values();
    }

    Values input;
    input = in;

    /*
     * This first step below (extractInputSigFromIpieline)is only necessary when the user wants to
     * match the request payload against the RAD definition of the request payload.
     *
     * The 2nd step is to add the REST variables ID and URI-path (so they can be used in a service impl)
     */

    BaseService service = Namespace.getService(svcName);
    // Payload matching applies only to JSON bodies on request types 2, 1 and 8 (post, put, patch),
    // for services with no origin URI and a non-empty pipeline, and only when the descriptor asks
    // for it.
    if (cHandler instanceof ContentHandler_JSON && service.getOriginURI() == null
        && (state.getRequestType() == 2 || state.getRequestType() == 1
            || state.getRequestType() == 8)
        && input.size() > 0) {
      NSRESTDescriptor rad = getRAD(state);
      if (rad != null && rad.isMatchRequestResponsePayloadWithRad()) {
        Values inputMap = extractInputSigFromIpieline(svcName, input);
        // The pipeline is modified in place. Matched fields have already been removed from it by
        // extractInputSigFromIpieline, and they are copied back nested under the record name.
        in.copyFrom(inputMap);
      }
    }

    addRESTVariablesToPipeline(in, svcName, state);

    return in;
  }

  private void addRESTVariablesToPipeline(Values in, NSName svcName, ProtocolState state) {
    String trailers = extractTrailingTokens(svcName, state);
    if (trailers != null) {
      // resource ID will be everything up to the first "/"
      int idx = trailers.indexOf("/");
      String resID = (idx > -1) ? trailers.substring(0, idx) : trailers;
      if (resID.length() > 0) {
        resID = trimOuterSlashes(resID);
        in.put("$resourceID", percentDecodeAsNeeded(resID));
      }

      // the rest of the trailers, without the resourceID, is the sub-path
      trailers = trailers.substring(resID.length());
      trailers = trimOuterSlashes(trailers);
      if (trailers.length() > 0) {
        in.put("$path", percentDecodeAsNeeded(trailers));
      }
    }

    // When enabled by the system property, the http method from ProtocolState is
    // added to the pipeline of the _default service, which can then use it
    // in processing the REST request.
    boolean addHTTPMethodToInputPipeline = Boolean.valueOf(System.getProperty(ADD_HTTP_METHOD_TO_PIPELINE, "false"));
    // The HTTP method is added only for _default, because the method-specific services already
    // imply their method.
    if (addHTTPMethodToInputPipeline && DEFAULT_SERVICE_NAME.equals(svcName.getNodeName().toString())) {
      in.put(HTTP_METHOD, state.getRequestTypeAsString());
    }

  }

  private String extractTrailingTokens(NSName svcName, ProtocolState state) {
    // Reversing both strings makes indexOf find the last occurrence of the folder path in the URL,
    // not the first, so a folder name repeated earlier in the URL does not shift the split point.
    String interfaceNm = reverse(svcName.getInterfaceNSName().toString()).replace(".", "/");
    String url = reverse(state.getHttpRequestUrl());

    int idx = url.indexOf(interfaceNm);

    // The reversed URL ends with the reversed folder path, so the part before the match is the
    // trailing path; idx - 1 drops the separating slash. When the URL ends at the folder itself
    // (idx 0), or the folder is absent, null is returned. For example, folder a.b and URL
    // rest/a/b/42/x give "42/x".
    if (idx > 0) {
      return reverse(url.substring(0, idx - 1));
    }

    return null;
  }

  private String trimOuterSlashes(String str) {

    // A lone slash would otherwise produce a substring with start 1 and end 0, which throws.
    if ("/".equals(str)) {
      return "";
    }

    int startIdx = (str.startsWith("/")) ? 1 : 0;
    int endIdx = (str.endsWith("/")) ? str.length() - 1 : str.length();

    return str.substring(startIdx, endIdx);
  }

  private String reverse(String str) {
    StringBuffer sb = new StringBuffer(str);
    return sb.reverse().toString();
  }

  protected String percentDecodeAsNeeded(String str) {
    boolean preservePctEncdChars = Config.getBooleanProperty(true, "watt.server.http.preserveUriReservedChars");
    boolean decodePlusInPath = Config.getBooleanProperty(true, "watt.server.http.uriPath.decodePlus");
    try {
      // When reserved characters are to be preserved, percent-escapes for them are kept encoded.
      // Plus handling in the path follows its own property. If UTF-8 is unavailable, the raw
      // string is returned.
      return EncodeURL.unescape(str.getBytes("UTF-8"), "UTF-8", -1, (preservePctEncdChars) ? false : true,
          decodePlusInPath);
    } catch (UnsupportedEncodingException e) {
      return str;
    }
  }

  protected String getResponseParamName(ProtocolState state) throws AccessException {
    RESTOperation operation = getOperationFromRADOperation(state);

    String defName = null;
    if (operation != null) {
      RESTParam param = operation.getResponseParam();
      if (param != null && param.getSource() == RESTParamSourceType.BODY)
        defName = param.getReferenceDefinition();
    }
    return defName;

  }

  private RESTOperation getOperationFromRADOperation(ProtocolState state) throws AccessException {
    RESTOperation operation = null;
    String folder = getFolderFromURI(state.getHttpRequestUrl());
    NSRESTDescriptor rad = getRAD(state);
    if (rad != null) {
      HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
      Map<String, RestPath> paths = rad.getRestPaths();
      // This assumes the descriptor has a path entry keyed by the dotted folder name and an
      // operation for the method. A missing path here would fail on the next line.
      RestPath path = paths.get(folder);
      RESTResource resource = path.getRestResource();
      operation = resource.getOperation(method.getName());
    }
    return operation;

  }

  @Override
  public Values massageOutput(Values out, NSName svcName, ProtocolState state)
      throws NotFoundException, MethodNotAllowedException, AccessException {

    /*
     * check System property -Dwatt.server.coder.responseAsXML=true
     * if set to true: for rest request and "Accept : application/xml"
     * wrap response into IData under the response parameter name
     */
    if (isNewXMLCodderEnabled && isXMLResponseType(state)) {
      String paramName = getResponseParamName(state);
      // The response is wrapped under the descriptor's body parameter name, but only when such a
      // name exists. The isRestRequest flag is added either way.
      if (paramName != null && !paramName.isEmpty()) {
        IDataMap map = new IDataMap();
        map.put(paramName, out);
        out = Values.use(map.getIData());
      }

      /*
       * add flag to identify in the Content Handler that
       * it comes from REST
       * - isRestRequest
       */
      out.put("isRestRequest", Boolean.valueOf(true));
    }
    return out;
  }

  /*
   * Check if request response media type is "application/xml"
   */
  protected boolean isXMLResponseType(ProtocolState state) {
    String acceptType = state.getRequestFieldValue("Accept");
    // Only an exact match counts. An Accept header with parameters or a list of types is not
    // treated as XML.
    if (acceptType != null && acceptType.equals("application/xml"))
      return true;
    return false;
  }

  /**
   * Extract inputSig from ipieline if match to RAD definition
   * 
   * @param svcName
   * @param pipeline
   */
  protected Values extractInputSigFromIpieline(NSName svcName, Values pipeline) {
    Values inputMap = new Values();
    NSService nsService = Namespace.getService(svcName);
    List<NSField> records = new ArrayList<NSField>();

    if (nsService != null && nsService.getSignature() != null) {
      // retrieve root record (single record)
      NSRecord inputSig = nsService.getSignature().getInput();
      if (inputSig != null) {
        NSField[] fields = inputSig.getFields();
        if (fields != null)
          for (NSField field : fields) {
            // collect document and document reference fields
            if (field.getType() == 2 || field.getType() == 4)
              records.add(field);
          }
      }
    }

    // Do not proceed if multiple records
    if (records.isEmpty() || records.size() > 1)
      return inputMap;

    // Only one record that must be matched against payload
    NSField record = records.get(0);
    NSField[] fields = null;

    // if Scalar Object
    if (record.getType() == 2 && record.getDimensions() == 0) {
      NSRecord rec = (NSRecord) record;
      fields = rec.getFields();
    } else if (record.getType() == 4 && record.getDimensions() == 0) {
      // Record reference object
      NSName ns = ((NSRecordRef) record).getTargetName();
      NSRecord rec = (NSRecord) Namespace.current().getNode(ns);
      if (rec != null)
        fields = rec.getFields();
    } else if ((record.getType() == 2 || record.getType() == 4)
        && record.getDimensions() == 1) {
      // ROOT ARRAY pipeline
      inputMap.put(record.getName(), pipeline.get("$rootArray"));
      pipeline.remove("$rootArray");
      return inputMap;
    }

    if (fields != null) {
      IData data = IDataFactory.create();
      for (NSField field : fields) {
        String fName = field.getName();
        // Each signature field is inserted even when the pipeline has no value for it, so the
        // nested document carries every field name, possibly with a null value.
        data.getCursor().insertAfter(fName, pipeline.get(fName));
        // Operate on pipeline directly
        pipeline.remove(fName);
      }
      inputMap.put(record.getName(), data);
    }

    return inputMap;
  }

  private NSRESTDescriptor getRAD(ProtocolState state) throws NotFoundException, AccessException {
    String folder = getFolderFromURI(state.getHttpRequestUrl());
    NSRESTDescriptor rad = null;
    NSNode node = Namespace.current().getNode(folder); // interface
    DependencyManager dm = NSDependencyManager.current();
    String[] refs = dm.getDependentNodes(node, null, null);
    if (refs != null)
      for (String ref : refs) {
        NSNode nd = Namespace.current().getNode(ref);
        // When several descriptors depend on the folder, the last one listed is the one used.
        if (nd.getNodeTypeObj().equals(NSRESTDescriptor.TYPE)) {
          rad = (NSRESTDescriptor) nd;
        }
      }

    return rad;
  }
}
