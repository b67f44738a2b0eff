/*
 * Builds the outgoing HTTP request for a consumer call described by an OpenAPI operation and turns
 * it into an IData carrying url, method, body, headers, auth, truststore and timeout. The nested
 * Builder resolves the operation's parameters, request body and the input signature of the service
 * named by the operation, then fills the URL's path placeholders in its constructor. The remaining
 * steps are public builder methods that share one URL string and one lazily created header map;
 * addQueryString has to run before buildAuth so an API key query string joins the existing query
 * with an ampersand. Plain parameters are serialized by StyleSerializer, media-typed content by a
 * ContentMapper, and multipart bodies are assembled by MultipartSourceBuilder.
 */
package com.zallador.is.rest.openapi.consumer;

import com.zallador.is.multipart.MultipartSourceBuilder;
import com.zallador.is.rest.RequestUtil;
import com.zallador.is.rest.openapi.ContentMapper;
import com.zallador.is.rest.openapi.FileUploadUtil;
import com.zallador.is.rest.openapi.PipelineTemplate;
import com.zallador.is.rest.openapi.ThrowingFunction;
import com.zallador.is.rest.openapi.exception.InvalidInputException;
import com.zallador.is.rest.openapi.exception.UncheckedServiceException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ComposedSchema;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Encoding;
import com.wm.lang.ns.openapi.models.Header;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Parameter;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.RequestBody;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.openapi.models.XMLProperty;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.net.EncodeURL;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

public class ClientRequest {
    
    /**
     * Resource bundle holding the localized messages used for the null checks and the
     * InvalidInputException texts below.
     */
    private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
    public static final String INPUT_KEY_SERVER_URL = "serverURL";
    public static final String INPUT_KEY_PATH = "path";
    public static final String INPUT_KEY_METHOD = "httpMethod";
    public static final String INPUT_KEY_PARAMS = "params";
    public static final String INPUT_KEY_REQUEST_BODY = "requestBody";
    /**
     * Same key text as INPUT_KEY_PATH, but it is looked up inside the params document, where it
     * holds the path parameter values rather than the request path.
     */
    public static final String INPUT_KEY_PATHPARAM = "path";
    public static final String INPUT_KEY_QUERYPARAMS = "query";
    public static final String INPUT_KEY_HEADERPARAMS = "header";
    public static final String INPUT_KEY_COOKIEPARAMS = "cookie";
    public static final String INPUT_KEY_CONTENT_TYPE = "contentType";
    public static final String INPUT_KEY_TIMEOUT = "timeout";
    public static final String INPUT_KEY_ACCEPT = "accept";
    public static final String INPUT_KEY_AUTH = "auth";
    public static final String INPUT_KEY_SECURE = "secure";
    public static final String INPUT_KEY_SECURE_TRUSTSTORE = "trustStore";
    public static final String MULTIPART_INPUT_KEY_HEADERS = "headers";
    public static final String MULTIPART_INPUT_KEY_FILENAME = "fileName";
    
    /**
     * Final target URL: the server URL plus the path with placeholders filled, then any query
     * string and API key that the builder appends.
     */
    String url;
    String bodyAsString;
    String httpMethod;
    Map <String,String> headers;
    Auth auth;
    String trustStore;
    String timeout;
    InputStream mimeStream;
    byte[] file;
    
    /**
     * Copies the builder's references, not their contents, so the header map is the same object
     * the builder kept adding to.
     */
    private ClientRequest(Builder builder) {
        this.url = builder.url;
        this.bodyAsString = builder.bodyData;
        this.httpMethod = builder.httpMethod;
        this.headers = builder.headers;
        this.auth = builder.auth;
        this.trustStore = builder.trustStore;
        this.mimeStream = builder.mimeStream;
        this.file = builder.file;
        this.timeout = builder.timeout;
    }
	
   
    
    /**
     * Only non-null fields become keys, so an unset body, auth or timeout is simply absent from
     * the result.
     */
    public IData getAsData() {
    	IData requestData = IDataFactory.create();
    	
    	if(this.url != null) {
    		IDataUtil.put(requestData.getCursor(), "url", this.url);
    	}
    	if(this.httpMethod != null) {
    		IDataUtil.put(requestData.getCursor(), "method", this.httpMethod);
    	}
    	if(this.bodyAsString != null) { // data
    		IData body = IDataFactory.create();
    		IDataUtil.put(body.getCursor(), "string", bodyAsString);
    		IDataUtil.put(requestData.getCursor(), "data", body);
    	}
    	if (headers != null) {
    		IDataUtil.put(requestData.getCursor(), "headers", getHeadersAsData(headers));
    	}
    	if (auth != null) {
    		IDataUtil.put(requestData.getCursor(), "auth", auth.getAsData());
    	}
    	if (trustStore != null) {
    		IDataUtil.put(requestData.getCursor(), "trustStore", trustStore);
    	}
    	if (timeout != null) {
    		IDataUtil.put(requestData.getCursor(), "timeout", timeout);
    	}
    	// Every body form is stored under the same data key, and IDataUtil.put replaces an
    	// existing key, so if more than one were set the file bytes win over the MIME stream,
    	// which wins over the string body.
    	if(this.mimeStream != null) {
    		IData body = IDataFactory.create();
    		IDataUtil.put(body.getCursor(), "mimeStream", mimeStream);
    		IDataUtil.put(requestData.getCursor(), "data", body);
    	}
    	if(this.file != null) {
    		IData body = IDataFactory.create();
    		IDataUtil.put(body.getCursor(), "bytes", file);
    		IDataUtil.put(requestData.getCursor(), "data", body);
    		
    	}
		return requestData;
	}
    
	/**
	 * Copies each header entry into a flat IData; an empty map yields an empty document.
	 */
	private IData getHeadersAsData(Map<String, String> headers) {
		IData headerData = IDataFactory.create();
		if(headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				IDataUtil.put(headerData.getCursor(), entry.getKey(), entry.getValue());
			}
		}
		return headerData;
	}



	/**
	 * Collects the request step by step: the constructor handles the URL path, and the public
	 * methods add the rest and return this for chaining.
	 */
	public static class Builder {
	    String url;
	    String bodyData;
	    String httpMethod;
	    Map<String,String> headers;
	    Auth auth;
	    String trustStore;
	    String timeout;
	    InputStream mimeStream;
	    byte[] file;
	    /**
	     * These four are empty when no operation is given, and then every parameter and body step
	     * below finds nothing to add.
	     */
	    Optional<List<Parameter>> parameters;
	    Optional<NSRecord> paramRecord;
	    Optional<RequestBody> requestBody;
	    Optional<NSRecord> bodyRecord;
	    /**
	     * Field-name prefix that marks untitled schemas; isXMLDocumentValid uses it to decide
	     * which XML bodies need an xml property.
	     */
	    String untitledPrefix;
	    
	    
	    /**
	     * Creates the map on first use; a second call with the same key replaces the earlier
	     * value, for example Content-Type.
	     */
	    private void addHeader(String key, String value) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put(key, value);
        }
	    
	    /**
	     * Merges all entries, overwriting any header of the same name already set by earlier
	     * steps.
	     */
	    private void addHeaders(Map<String,String> headers) {
            if (this.headers == null) {
                this.headers = new HashMap<>();
            }
            this.headers.putAll(headers);
        }
	    
	    public Builder(Optional<Operation> operation, String serverURL, String path,String httpMethod, Optional<IData> params, String untitledPrefix) {
	        // A missing server URL, path or method fails at once with a NullPointerException whose
	        // localized message names the input key.
	        Objects.requireNonNull(serverURL, BundleUtil.getString(bundle, "166.105", new Object[]{INPUT_KEY_SERVER_URL}));
	        Objects.requireNonNull(path, BundleUtil.getString(bundle, "166.105", new Object[]{INPUT_KEY_PATH}));
	        Objects.requireNonNull(httpMethod, BundleUtil.getString(bundle, "166.105", new Object[]{INPUT_KEY_METHOD}));
	        
	        this.parameters = operation.map(Operation::getParameters);
	        this.requestBody = operation.map(Operation::getRequestBody);
	        // The service named by the operation supplies the input signature; its params and
	        // requestBody fields are cast to records and later steer how content-typed values are
	        // mapped.
	        Optional<NSService> service = operation.map(opr -> Namespace.getService(opr.getServiceNSName()));
	        Optional<NSRecord> inputSignature = service.map(NSService::getSignature).map(NSSignature::getInput);
	        this.paramRecord = inputSignature.map(input -> input.getFieldByName(INPUT_KEY_PARAMS)).map(NSRecord.class::cast);
	        this.bodyRecord = inputSignature.map(input -> input.getFieldByName(INPUT_KEY_REQUEST_BODY)).map(NSRecord.class::cast);

	        url = removeTrailingSlash(serverURL + path);
	        this.httpMethod = httpMethod;
	        this.untitledPrefix = untitledPrefix;
	        
	        // Path placeholders are filled here, so once the builder exists the URL is complete up
	        // to the query string.
	        buildURL(params);
	    }
	    	    
	    public ClientRequest build() {
	        return new ClientRequest(this);
	    }
	    
	    private Builder buildURL(Optional<IData> params) {
	        Optional<IData> pathData = params.map(parms -> IDataUtil.getIData(parms.getCursor(), INPUT_KEY_PATHPARAM));
	        if (parameters.isPresent()) {
	            for (Parameter parameter : parameters.get()) {
	                if (parameter.getSourceType() == RESTParamSourceType.PATH) {
                        // Plain parameters go through StyleSerializer with the value stored under
                        // the parameter name in params/path; an empty result is reported as an
                        // InvalidInputException naming the parameter.
                        if(parameter.getContent() == null) {
                            String pathParam = StyleSerializer.createSerializer(parameter)
                                    .serialize(pathData.map(pathDta -> IDataUtil.get(pathDta.getCursor(),
                                            parameter.getName())), Optional.of(parameter))
	                                            .orElseThrow(() -> new InvalidInputException(
	                                                    BundleUtil.getString(bundle, "166.105", new Object[]{parameter.getName()})));
                            // String.replace swaps every occurrence, so a placeholder used twice
                            // gets the same value; the serialized text is inserted with no further
                            // encoding.
                            url = url.replace("{" + parameter.getName() + "}", pathParam);
                        } else {
                            // Content-typed path values are mapped to text by media type and
                            // URL-encoded; when nothing maps, the placeholder becomes an empty
                            // string instead of raising an error.
                            String documentasString = getParameterContentAsString(pathData, paramRecord, RESTParamSourceType.PATH, parameter).orElse("");
                            url = url.replace("{" + parameter.getName() + "}", EncodeURL.encode(documentasString));
                        }
                    }
                }
            }
	        return this;
	    }
	    
	    /**
	     * Runs after the constructor's path step and before buildAuth, because it appends a
	     * question mark whenever there are query values.
	     */
	    public Builder addQueryString(Optional<IData> params) {
	        Optional<IData> queryData = params.map(parms -> IDataUtil.getIData(parms.getCursor(), INPUT_KEY_QUERYPARAMS));
	        StringBuilder sb = new StringBuilder(url);
	        List<String> queryParams = new ArrayList<>();
	        parameters.ifPresent(opParameters -> {
	        	for (Parameter parameter : opParameters) {
		            if (parameter.getSourceType() == RESTParamSourceType.QUERY) {
		                if(parameter.getContent() == null) {
		                    // The serializer's output is added unchanged, while content-typed
		                    // values are written as name=encoded text; values absent from the
		                    // input add nothing.
		                    StyleSerializer.createSerializer(parameter)
		                            .serialize(queryData.map(queryDta -> IDataUtil.get(queryDta.getCursor(),
		                                    parameter.getName())), Optional.of(parameter))
		                            .ifPresent(queryParams::add);
		                } else {
		                    getParameterContentAsString(queryData, paramRecord, RESTParamSourceType.QUERY, parameter)
		                            .ifPresent(content -> queryParams
		                                    .add(parameter.getName() + "=" + EncodeURL.encode(content)));
		                }
		            }
		        }
	        });
	        // Entries are joined with ampersands: values a=1 and b=2 give url?a=1&b=2, and with
	        // none the URL is left untouched.
	        if(!queryParams.isEmpty()) sb.append("?").append(String.join("&", queryParams));
	        url = sb.toString();
	        return this;
	    }
	    
	    /**
	     * Each HEADER parameter becomes a header named after the parameter; content-typed values
	     * are URL-encoded after mapping.
	     */
	    public Builder headerParams(Optional<IData> params) {
	        Optional<IData> headerData = params.map(parms -> IDataUtil.getIData(parms.getCursor(), INPUT_KEY_HEADERPARAMS));
	        parameters.ifPresent(
	            opParameters -> {
	                for (Parameter parameter : opParameters) {
	                    if (parameter.getSourceType() == RESTParamSourceType.HEADER) {
	                        if(parameter.getContent() == null) {
	                            StyleSerializer.createSerializer(parameter)
	                                    .serialize(headerData.map(headerDta -> IDataUtil.get(headerDta.getCursor(),
	                                            parameter.getName())), Optional.of(parameter))
	                                    .ifPresent(headerParam -> addHeader(parameter.getName(), headerParam));
	                        } else {
	                            getParameterContentAsString(headerData, paramRecord, RESTParamSourceType.HEADER, parameter)
	                                    .ifPresent(content -> addHeader(parameter.getName(), EncodeURL.encode(content)));
	                        }
	                    }
	                }
	            }
	        );
	        return this;
	    }
	    
	    public Builder cookieParams(Optional<IData> params) {
	        Optional<IData> cookieData = params.map(parms -> IDataUtil.getIData(parms.getCursor(), INPUT_KEY_COOKIEPARAMS));
	        List<String> cookies = new ArrayList<>();
	        parameters.ifPresent(
	            opParameters -> {
	                for (Parameter parameter : opParameters) {
	                    if (parameter.getSourceType() == RESTParamSourceType.COOKIE) {
	                        if(parameter.getContent() == null) {
	                            StyleSerializer.createSerializer(parameter)
	                                    .serialize(cookieData.map(cookieDta -> IDataUtil.get(cookieDta.getCursor(),
	                                            parameter.getName())), Optional.of(parameter))
	                                    .ifPresent(cookies::add);
	                        } else {
	                            getParameterContentAsString(cookieData, paramRecord, RESTParamSourceType.COOKIE, parameter)
	                                    .ifPresent(content -> cookies.add(parameter.getName() + "=" + EncodeURL.encode(content)));
	                        }
	                    }
	                }
	            }    
	        );
	        // All cookies go into one Cookie header joined by a semicolon without a space, such as
	        // a=1;b=2, replacing any Cookie header set earlier.
	        if(!cookies.isEmpty()) addHeader("Cookie", String.join(";", cookies));
	        
	        return this;
	    }
	    
	    public Builder bodyData(String consumes, Optional<IData> bodyInput) {
	        // With an empty or null consumes value, no body and no Content-Type header are
	        // produced at all.
	        if(!Strings.isEmpty(consumes)) {
	            // The body's Content entry is chosen by matching consumes;
	            // ThrowingFunction.uncheck lets a checked failure from that lookup escape the
	            // Optional chain.
	            Optional<Content> content = requestBody
	                    .map(ThrowingFunction.uncheck(body -> PipelineTemplate.getContentByMedia(body.getContent(),consumes, "Content-Type")));
	            Optional<Schema> schema = content.map(Content::getSchema);
	            // Multipart bodies get no Content-Type header here; the media type is handed to
	            // the multipart builder instead.
	            if(RequestUtil.isMultipartRequest(consumes)) {
	                mimeStream = getMultipartContent(content, consumes,  bodyInput, bodyRecord);
	            } else if(FileUploadUtil.isFileUpload(schema.flatMap(schm -> bodyRecord.map(body -> body.getFieldByName(schm.getFieldName()))))) {
	                addHeader("Content-Type", consumes);
	                Optional<NSField> fileField = bodyRecord
	                        .flatMap(bodyRec -> schema.map(schm -> bodyRec.getFieldByName(schm.getFieldName())));
	                FileUploadUtil.getFileContent(fileField, bodyInput)
	                .ifPresent(fileContent -> file = fileContent);
	            } else {
	                addHeader("Content-Type", consumes);
	                // An absent request body or an unmatched schema leaves bodyData null, so
	                // getAsData adds no data key.
	                bodyData = getContentAsString(schema, consumes, bodyInput, bodyRecord).orElse(null);
	            }
	        }
	        return this;
	    }
	    
	    
	    public Builder trustStore(String trustStore) {
	        this.trustStore = trustStore;
	        return this;
	    }
	    
	    public Builder timeout(String timeout) {
            this.timeout = timeout;
            return this;
        }
	    
	    /**
	     * Finds the sub-record for this source, such as query or header, under the params record,
	     * then maps the value using the parameter's content entry.
	     */
	    private Optional<String> getParameterContentAsString(Optional<IData> inputData,
	        Optional<NSRecord> paramsRecord, RESTParamSourceType source, Parameter parameter) {
	        Optional<NSRecord> fldRecord = paramsRecord.map(field -> field.getFieldByName(source.getValue()))
	                .map(NSRecord.class::cast);
	        // Takes the first key of the content map as the media type; OpenAPI allows exactly one
	        // entry there, so the iteration order does not matter for valid definitions.
	        String mediaType = Optional.ofNullable(parameter.getContent()).map(Map::keySet).map(Set::toArray)
	                .map(arr -> arr[0]).map(String.class::cast).orElse("");
	        Optional<Schema> schema = Optional.ofNullable(parameter.getContent()).map(content -> content.get(mediaType))
	                .map(Content::getSchema);
	        return getContentAsString(schema, mediaType, inputData, fldRecord);
	    }
	    
	    /**
	     * Works like the parameter version, but the header record is passed in directly rather
	     * than looked up by source.
	     */
	    private Optional<String> getHeaderContentAsString(Optional<IData> inputData, Optional<NSRecord> headerRecord, Header header) {
	        String mediaType = Optional.ofNullable(header.getContent()).map(Map::keySet).map(Set::toArray)
	                .map(arr -> arr[0]).map(String.class::cast).orElse("");
	        Optional<Schema> schema = Optional.ofNullable(header.getContent()).map(content -> content.get(mediaType))
	                .map(Content::getSchema);
	        return getContentAsString(schema, mediaType, inputData, headerRecord);
	    }
	    
	    
	    private Optional<String> getContentAsString(Optional<Schema> schema, String consumes, Optional<IData> bodyInput, Optional<NSRecord> requestBodyField) {
	        String bodyAsString = null;
	        // Schema, record and input must all be present; otherwise the result is empty and no
	        // validation or mapping happens.
	        if(schema.isPresent() && requestBodyField.isPresent() && bodyInput.isPresent()) {
	            // Runs before mapping, so an untitled XML schema without xml metadata fails with
	            // InvalidInputException rather than producing a body.
	            isXMLDocumentValid(schema, requestBodyField, consumes);
	            ContentMapper cMapper = ContentMapper.getContentMapper(consumes, "consumer");
	            try {
	                // The mapper works on a deep clone, so mapping does not change the caller's
	                // input document.
	                Values clodeData =Values.use(IDataUtil.deepClone(bodyInput.get()));
	                bodyAsString = cMapper.mapFieldToStringContent(schema.get(),requestBodyField.get(),clodeData);
	                JournalLogger.logDebugPlus(5, 138, 166, bodyAsString);
	            } catch (ServiceException | IOException e) {
	                Server.logError(e);
	                throw new UncheckedServiceException(e);
	            }
	        }
	        return Optional.ofNullable(bodyAsString);
	    }
	    
	    
	    /**
	     * The schema's field name names both the multipart record inside the body record and the
	     * document inside the input; each child record is one part, looked up in the input by the
	     * part's name.
	     */
	    private InputStream getMultipartContent(Optional<Content> content, String consumes, Optional<IData> bodyInput, Optional<NSRecord> requestBodyField) {
	        Optional<Schema> schema = content.map(Content::getSchema);
	        Optional<Map<String, Encoding>> encodings = content.map(Content::getEncoding);
            String multiPartFieldName = schema.map(Schema::getFieldName).orElse("");
            Optional<Map<String,Schema>> schemaMap = schema.map(Schema::getProperties);
            Optional<NSRecord> multipartRecord  = requestBodyField
                    .map(field -> field.getFieldByName(multiPartFieldName))
                    .map(NSRecord.class::cast);
            Optional<NSField[]> parts = multipartRecord.map(NSRecord::getFields);
            Optional<IData> multipartData= bodyInput.map(input -> IDataUtil.getIData(input.getCursor(), multiPartFieldName));
            MultipartSourceBuilder builder = MultipartSourceBuilder.create().setContentType(consumes);
            if (parts.isPresent() && multipartData.isPresent()) {
                for (NSField field : parts.get()) {
                    // The cast assumes every child of the multipart record is a record; a part
                    // missing from the input is skipped.
                    NSRecord part = (NSRecord) field;
                    IData partData = IDataUtil.getIData(multipartData.get().getCursor(), part.getName());
                    if (partData == null) {
                        continue;
                    }
                    for (NSField partElement : part.getFields()) {
                        // Fields with no schema property of the same name are skipped, so a part
                        // record can also carry fields such as headers or fileName.
                        Optional<Schema> partSchema = schemaMap.map(map -> map.get(partElement.getName()));
                        if(!partSchema.isPresent()) {
                            continue;
                        }
                        // contentType, headers and fileName are read from the part's input
                        // document, not from the element.
                        Optional<String> contentType = Optional.ofNullable(IDataUtil.getString(partData.getCursor(), INPUT_KEY_CONTENT_TYPE));
                        IData partHeaders = IDataUtil.getIData(partData.getCursor(), MULTIPART_INPUT_KEY_HEADERS);
                        String fileName = IDataUtil.getString(partData.getCursor(), MULTIPART_INPUT_KEY_FILENAME);
                        Optional<Encoding> encoding = encodings.map(encs -> encs.get(partElement.getName()));
                        validateContentTypeForPart(encoding , contentType, partElement.getName());
                        
                        // Binary and byte schemas are sent as raw bytes, defaulting to
                        // application/octet-stream; every other type goes through
                        // buildPartContent.
                        Optional<Schema> binaryPartSchema = partSchema.filter(schma -> schma.getType() == ParameterType.BINARY
                                || schma.getType() == ParameterType.BYTE);
                       Map<String, String> mimeHeaders = getHeaders(Optional.ofNullable(partHeaders), encoding, Optional.ofNullable(part.getFieldByName("headers")).map(NSRecord.class::cast));
                       if(binaryPartSchema.isPresent()) {
                           // The part is named after the element, not after the enclosing record.
                           builder.addBinaryPart(partElement.getName(),
                                   (byte[]) IDataUtil.get(partData.getCursor(), partElement.getName()),
                                   contentType.orElse("application/octet-stream"), fileName, mimeHeaders);
                       } else {
                           buildPartContent(
                                   partSchema, contentType,
                                   Optional.ofNullable(partData), Optional.ofNullable(part), builder,
                                   mimeHeaders);
                       }
                       // only the first element with a known schema forms the part
                       break;
                    }
                }
            }
            return builder.build();
	    }
	    
	    /**
	     * Checks a supplied part content type against the encoding's contentType, ignoring
	     * parameters after a semicolon and treating an asterisk as a wildcard; if either side is
	     * missing there is nothing to check.
	     */
	    private void validateContentTypeForPart(Optional<Encoding> encoding, Optional<String> contentTypeInput, String partElement) {
	        Optional<String> contentTypePattern = encoding
                    .map(Encoding::getContentType)
                    .map(contType -> contType.split(";")[0])
                    .map(contType -> Pattern.quote(contType).replace("*", "\\E(.*)\\Q"));
            
            if( contentTypePattern.isPresent() && contentTypeInput.isPresent() && !contentTypeInput.get().matches(contentTypePattern.get())) {
                throw new InvalidInputException(BundleUtil.getString(bundle, "166.139", new Object[]{contentTypeInput.get(), partElement}));
            }
	    }
	    
	    
	    /**
	     * field is the part record; it is cast to NSRecord because getContentAsString needs the
	     * record that holds the schema's field.
	     */
	    private void buildPartContent(Optional<Schema> schema, Optional<String> contentType, Optional<IData> partData, Optional<NSField> field, 
	            MultipartSourceBuilder builder, Map<String, String> mimeHeaders) {
	        // Document schemas are mapped to text through ContentMapper, defaulting to JSON;
	        // scalars are taken straight from the input and default to text/plain.
	        Optional<Schema> documentSchema = schema.filter(schm -> schm.getType() == ParameterType.DOCUMENT 
	                || schm.getType() == ParameterType.DOCUMENT_REF);
            if (documentSchema.isPresent()) {
                String contntType = contentType.orElse("application/json");
                Optional<String> data = getContentAsString(schema, contntType, partData, field.map(NSRecord.class::cast));
                data.ifPresent(cont ->  builder.addStringPart(documentSchema.get().getFieldName(),cont, contntType, mimeHeaders));
            } else {
                // Optional.map turns a missing value into empty, so an absent field adds no part
                // rather than the text null.
                Optional<String> data = partData.map(part -> IDataUtil.get(part.getCursor(), schema.get().getFieldName())).map(String::valueOf);
                String contntType = contentType.orElse("text/plain");
                data.ifPresent(cont -> builder.addStringPart(schema.get().getFieldName(), cont, contntType, mimeHeaders));
            }
	    }
	    
	    /**
	     * Only headers declared in the part's encoding are sent; their values come from the part's
	     * headers document, and a header that serializes to nothing is left out.
	     */
	    private Map<String,String> getHeaders(Optional<IData> headersData, Optional<Encoding> encoding, Optional<NSRecord> headerRecord ) {
	        Map<String, String> mimeHeaders= new HashMap<>();
	        Optional<Map<String,Header>> headerMap = encoding.map(Encoding::getHeaders);
	        if(headerMap.isPresent()) {
	            for (Map.Entry<String, Header> entry : headerMap.get().entrySet()) {
	                Header header = entry.getValue();
	                Optional<String> serializedHeader;
	                if(header.getContent() == null) {
	                    Optional<Object> headerValue = headersData.map(hData -> IDataUtil.get(hData.getCursor(), entry.getKey()));
	                    serializedHeader = StyleSerializer.createSerializer(header.getStyle())
	                            .serialize(headerValue, Optional.of(header), entry.getKey());
	                } else {
	                    // Content-typed headers are mapped with the part's headers record and then
	                    // URL-encoded.
	                    serializedHeader = getHeaderContentAsString(headersData, headerRecord, header).map(EncodeURL::encode);
	                }
	                serializedHeader.ifPresent(sHeader -> mimeHeaders.put(entry.getKey(), sHeader));
	            }
	        }
	        return mimeHeaders;
	    }
	    
	    /**
	     * Applies only when the media type is exactly application/xml and the schema is untitled
	     * and not composed, so a media type with a charset parameter skips the check.
	     */
	    private void isXMLDocumentValid(Optional<Schema> schema, Optional<NSRecord> bodyRecord, String mediaType) {
            Optional<Schema> untitledSchema = schema.filter(schm -> schm.getFieldName().startsWith(untitledPrefix));
            Optional<Schema> composedSchema = untitledSchema.filter(ComposedSchema.class::isInstance);
            if(mediaType.equals("application/xml") && untitledSchema.isPresent() && !composedSchema.isPresent()) {
                Optional<NSField> field = bodyRecord.map(body -> body.getFieldByName(untitledSchema.get().getFieldName()));
                // A one-dimensional field passes when it has a wrapped XML setting that is true;
                // otherwise the field needs its own xml property, or the request is rejected.
                Optional<XMLProperty> wrappedXml = field.filter(fld -> fld.getDimensions() == 1)
                    .map(NSField::getJsonSchemaProperties)
                    .filter(OpenAPIProperties.class::isInstance).map(OpenAPIProperties.class::cast)
                    .map(OpenAPIProperties::getWrappedXML)
                    .filter(xml -> xml.isWrapped() != null && xml.isWrapped());
                
                Optional<XMLProperty> xml = field.map(NSField::getJsonSchemaProperties)
                        .filter(OpenAPIProperties.class::isInstance).map(OpenAPIProperties.class::cast)
                        .map(OpenAPIProperties::getXml);
                
                if(!xml.isPresent() && !wrappedXml.isPresent()) {
                    throw new InvalidInputException(BundleUtil.getString(bundle, "166.141", new Object[]{"request payload."}));  
                }  
            }
        }



	    
	    

	    /**
	     * Auth headers are merged after the earlier header steps, so they replace any headers of
	     * the same name.
	     */
	    public Builder buildAuth(Optional<IData> auth, NSConsumerDescriptor rad) {
	        this.auth = new Auth.AuthBuilder()
	                .buildAuth(auth, rad)
	                .build();
	        addHeaders(this.auth.headers);
	        if (!Strings.isEmpty(this.auth.apiKeyQueryString)) {
                StringBuilder sb = new StringBuilder(url);
                
                // Joins with an ampersand when the URL already has a question mark past position
                // zero, otherwise starts a query: url?a=1 becomes url?a=1& followed by the API key
                // string.
                sb = sb.indexOf("?") > 0 ?  sb.append("&") : sb.append("?") ;
                sb.append(this.auth.apiKeyQueryString) ;
                url = sb.toString();
            }

	        return this;
	    }
	    
	    /**
	     * A null media type leaves any existing Accept header unchanged.
	     */
	    public Builder addProduces(String mediatype) {
	        if(mediatype != null) {
	            addHeader("Accept", mediatype);
	        }
	        return this;
	    }
	    
	    
	    
	    private String removeTrailingSlash(String url) {
	        if(url != null && url.endsWith("/")) {
	            url=url.substring(0,url.length()-1);
	        }
            return url;
        }
        
        /**
         * Replaces the body record taken from the service signature; only bodyData calls made
         * afterwards see the new record.
         */
        public void setBodyRecord(Optional<NSRecord> bodyRecord) {
            this.bodyRecord = bodyRecord;
        }
	}
}
