/*
 * Generates server services from an OpenAPI document, one per path and HTTP method, with callback
 * services under a callbacks folder and doctypes for inline schemas. Each service signature gets a
 * JSON input record holding a params record grouped by parameter location and a requestBody record
 * with one field per request media type, and an output record with one child per response code
 * that has content or a reference. A refresh backs up the previous services and callbacks, updates
 * those whose key still appears, creates new ones and deletes those that vanished. A rollback
 * undoes this from the backup. State flows through the shared OpenAPIData: previous and current
 * service maps, per-service media-type field mappings, pending inline schemas and registered
 * doctypes.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.OperationHolder;
import com.zallador.is.rest.RestData;
import com.zallador.is.rest.openapi.reference.ReferenceResolver;
import com.zallador.is.rest.openapi.schema.RefType;
import com.zallador.is.rest.openapi.schema.SchemaFactory;
import com.zallador.is.rest.openapi.schema.SchemaType;
import com.zallador.is.rest.swagger.GenericBuilder;
import com.zallador.is.rest.swagger.NSServiceFactory;
import com.zallador.is.rest.swagger.ServiceBuilder;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.net.HTTPMethod;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.callbacks.Callback;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Encoding;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.XML;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.parser.util.RefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

/*
 * This class will create services and its signature from the Swagger definition and call the service framework to generate services
 */
public class OpenAPIServiceBuilder extends ServiceBuilder
	{
	/**
	 * Name of the record that groups operation parameters by location inside a service input;
	 * createParamStructure looks it up by this name so all parameters share one record.
	 */
	public static final String PARAMS = "params";

	/**
	 * Values of a parameter's "in" attribute; each becomes the name of a child record under
	 * params, so they must match the OpenAPI spellings exactly.
	 */
	public static final String QUERY = "query";
	public static final String PATH = "path";
	public static final String HEADER = "header";
	public static final String COOKIE = "cookie";
	/**
	 * Name of the input field holding the request body media-type fields.
	 */
	public static final String REQUEST_BODY_KEY = "requestBody";
	public static final String CONTENT_TYPE_KEY = "contentType";
	public static final String SERVER_URL_KEY = "serverURL";
	public static final String HEADERS_KEY = "headers";
	public static final String ACCEPT_KEY = "accept";
	/**
	 * Prefix for multipart part records, numbered from 1, e.g. $part_1, $part_2.
	 */
	public static final String PART_PREFIX = "$part_";
	public static final String callbacksFolderNameOnly = "callbacks";
	/**
	 * Instance field initializers run after the superclass constructor returns, so this uses the
	 * assetFolder value the superclass holds at that point.
	 */
	private String callbacksFolder = assetFolder + "." + callbacksFolderNameOnly;
	/**
	 * Request header parameters with these exact, case-sensitive names are left out of the
	 * params/header record.
	 */
	protected static final List<String> ignoreHeaderParams;
	/**
	 * Response and multipart headers with this exact name are left out of the generated headers
	 * record.
	 */
	protected static final List<String> ignoreResponseHeader;
	/**
	 * Message bundle used to build the text of SwaggerBuilderException errors.
	 */
	protected static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
	static
		{
		// Accept, Content-Type and Authorization are skipped as header parameters; the comparison
		// is a plain List.contains, so "content-type" would not match.
		ignoreHeaderParams = new ArrayList<String>();
		ignoreHeaderParams.add("Accept");
		ignoreHeaderParams.add("Content-Type");
		ignoreHeaderParams.add("Authorization");

		// Only Content-Type is skipped among response headers.
		ignoreResponseHeader = new ArrayList<String>();
		ignoreResponseHeader.add("Content-Type");
		}

	/**
	 * Same object as the restData passed to the superclass, cast once here so the OpenAPI-specific
	 * getters are available everywhere.
	 */
	OpenAPIData openAPIData;

	/**
	 * The cast below fails with ClassCastException unless the RestData passed in is an
	 * OpenAPIData.
	 */
	public OpenAPIServiceBuilder(RestData restData, GenericBuilder nestedBuilder)
		{
		super(restData, nestedBuilder);
		this.openAPIData = (OpenAPIData) restData;
		}

	/**
	 * Creates the asset and services folders, parent first, then generates a service for every
	 * operation of every path, then turns the inline schemas collected while building signatures
	 * into doctypes.
	 */
	@Override
	protected void buildSelf() throws SwaggerBuilderException
		{
		OpenAPI swagger = openAPIData.getOpenAPI();
		Paths paths = swagger.getPaths();
		createFolder(assetFolder);
		createFolder(getServicesFolder());

		// Methods are checked in a fixed order (GET, PUT, POST, DELETE, PATCH, HEAD, OPTIONS,
		// TRACE), which fixes the order in which a path's services are generated.
		for (Map.Entry<String, PathItem> pathEntry : paths.entrySet())
			{
			PathItem pathObj = pathEntry.getValue();
			String path = pathEntry.getKey();
			String resourceName = this.computeResourceName(path);
			if (pathObj.getGet() != null)
				generateService(path, resourceName, HTTPMethod.GET.name(), new OperationHolder(path, pathObj.getGet()));
			if (pathObj.getPut() != null)
				generateService(path, resourceName, HTTPMethod.PUT.name(), new OperationHolder(path, pathObj.getPut()));
			if (pathObj.getPost() != null)
				generateService(path, resourceName, HTTPMethod.POST.name(), new OperationHolder(path, pathObj.getPost()));
			if (pathObj.getDelete() != null)
				generateService(path, resourceName, HTTPMethod.DELETE.name(), new OperationHolder(path, pathObj.getDelete()));
			if (pathObj.getPatch() != null)
				generateService(path, resourceName, HTTPMethod.PATCH.name(), new OperationHolder(path, pathObj.getPatch()));
			if (pathObj.getHead() != null)
				generateService(path, resourceName, HTTPMethod.HEAD.name(), new OperationHolder(path, pathObj.getHead()));
			if (pathObj.getOptions() != null)
				generateService(path, resourceName, HTTPMethod.OPTIONS.name(), new OperationHolder(path, pathObj.getOptions()));
			if (pathObj.getTrace() != null)
				generateService(path, resourceName, HTTPMethod.TRACE.name(), new OperationHolder(path, pathObj.getTrace()));

			}

		// Must run after all services are generated, since building their signatures is what fills
		// the inline schema map.
		createInlineSchemaDoctypes();

		}

	/**
	 * Loops until the inline schema map is empty, so entries added to it while a pass builds
	 * doctypes are handled in a later pass.
	 */
	protected void createInlineSchemaDoctypes() throws SwaggerBuilderException
		{

		/*
		 * Create doctypes found for inline schemas found in various services
		 */
		while (!this.openAPIData.getInlineSchemas().isEmpty())
			{
			// The docTypes folder and the generator are recreated on each pass; createFolder is
			// called once per pass.
			String doctypesFolder = assetFolder + ".docTypes";
			createFolder(doctypesFolder);
			OpenAPIDoctypeGenerator doctypeGenerator = new OpenAPIDoctypeGenerator(this.openAPIData, assetFolder + ".docTypes");
			for (Map.Entry<String, Schema> entry : this.openAPIData.getInlineSchemas().entrySet())
				{
				String key = entry.getKey();
				// The doctype name is registered in the shared data before the doctype is built.
				NSName docNsName = NSName.create(doctypesFolder, key);
				this.openAPIData.setDoctype(key, docNsName);
				Schema schema = entry.getValue();
				NSRecord doctype = doctypeGenerator.createDocType(key, schema, this.openAPIData.getDoctypes());
				this.createDoctypeNode(doctype);
				// Each processed key is removed so the enclosing while loop ends once nothing new
				// has been added.
				this.openAPIData.getInlineSchemas().remove(key);
				JournalLogger.logDebug(4, 166, doctype.getNSName());
				}
			}
		}

	/**
	 * Creates the target folders and backup folders for services and callbacks, copies the
	 * previous services into the backup, then updates or generates services.
	 */
	@Override
	protected void refreshSelf() throws SwaggerBuilderException
		{
		createFolder(assetFolder);
		createFolder(getServicesFolder());
		createFolder(this.assetFolder + ".$backup." + getServicesFolderName());
		createFolder(this.assetFolder + ".$backup." + callbacksFolderNameOnly);

		// A backup failure marks failure level 2 so rollbackRefreshSelf only removes backup
		// folders instead of restoring services that were never touched.
		try
			{
			backup(this.openAPIData.getPrevServices(), "services");
			backup(this.openAPIData.getPrevCallbackServices(), "callbacks");
			}catch (SwaggerBuilderException e)
			{
			this.openAPIData.setFailureLevel(2);
			throw e;
			}

		// Runs only after both backups succeed.
		updateOrGenerateServices();

		}

	/**
	 * Undoes a failed refresh in one of two ways, picked by the failure level recorded during
	 * refreshSelf.
	 */
	@Override
	protected void rollbackRefreshSelf() throws SwaggerBuilderException
		{
		JournalLogger.logInfo(8, 166, "Services");
		// Level 2 means the backup step failed, so the existing services are untouched and only
		// the backup folders are dropped.
		if (this.openAPIData.getFailureLevel() == 2)
			{
			this.removeBackup(getServicesFolderName());
			this.removeBackup(callbacksFolderNameOnly);
			}
		else
			{
			// Otherwise the services made in this run are removed and the previous ones copied
			// back, but only when a services backup folder exists.
			removeAssets(this.openAPIData.getServices(), getServicesFolder());
			if (this.openAPIData.getNamespace().nodeExists(NSName.create(backupFolder + "." + getServicesFolderName())))
				copyBackFromBackup(this.openAPIData.getPrevServices(), getServicesFolderName());

			// Callbacks are restored the same way, from their own backup folder.
			removeAssets(this.openAPIData.getCallbackServices(), callbacksFolderNameOnly);
			if (this.openAPIData.getNamespace().nodeExists(NSName.create(backupFolder + "." + callbacksFolderNameOnly)))
				copyBackFromBackup(this.openAPIData.getPrevCallbackServices(), callbacksFolderNameOnly);
			}
		JournalLogger.logInfo(9, 166, "Services");
		}

	/**
	 * Same path and method walk as buildSelf, but each operation is either updated in place or
	 * newly generated, after which stale services are deleted and new inline schemas become
	 * doctypes.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	protected void updateOrGenerateServices() throws SwaggerBuilderException
		{
		OpenAPI openAPI = this.openAPIData.getOpenAPI();
		Paths paths = openAPI.getPaths();
		for (Map.Entry<String, PathItem> pathEntry : paths.entrySet())
			{
			String path = pathEntry.getKey();
			PathItem pathItem = pathEntry.getValue();
			String resourceName = computeResourceName(pathEntry.getKey());
			if (pathItem.getGet() != null)
				updateGenerate(path, resourceName, HTTPMethod.GET.name(), new OperationHolder(path, pathItem.getGet()));
			if (pathItem.getPut() != null)
				updateGenerate(path, resourceName, HTTPMethod.PUT.name(), new OperationHolder(path, pathItem.getPut()));
			if (pathItem.getPost() != null)
				updateGenerate(path, resourceName, HTTPMethod.POST.name(), new OperationHolder(path, pathItem.getPost()));
			if (pathItem.getDelete() != null)
				updateGenerate(path, resourceName, HTTPMethod.DELETE.name(), new OperationHolder(path, pathItem.getDelete()));
			if (pathItem.getPatch() != null)
				updateGenerate(path, resourceName, HTTPMethod.PATCH.name(), new OperationHolder(path, pathItem.getPatch()));
			if (pathItem.getHead() != null)
				updateGenerate(path, resourceName, HTTPMethod.HEAD.name(), new OperationHolder(path, pathItem.getHead()));
			if (pathItem.getOptions() != null)
				updateGenerate(path, resourceName, HTTPMethod.OPTIONS.name(), new OperationHolder(path, pathItem.getOptions()));
			if (pathItem.getTrace() != null)
				updateGenerate(path, resourceName, HTTPMethod.TRACE.name(), new OperationHolder(path, pathItem.getTrace()));

			}

		// Must follow the loop, because it compares the previous maps against the services
		// recorded during this run.
		deleteServices();

		createInlineSchemaDoctypes();
		}

	/**
	 * Deletes nodes that existed before the refresh but were not recorded again in this run, for
	 * both services and callback services.
	 */
	protected void deleteServices() throws SwaggerBuilderException
		{
		for (Map.Entry<String, NSName> nsNameEntry : this.openAPIData.getPrevServices().entrySet())
			{
			// A previous service whose key has no current service is stale, e.g. an operation
			// removed from the document.
			if (this.openAPIData.getService(nsNameEntry.getKey()) == null)
				deleteNode(this.openAPIData.getPkg().getName(), nsNameEntry.getValue());
			}

		for (Map.Entry<String, NSName> nsNameEntry : this.openAPIData.getPrevCallbackServices().entrySet())
			{
			if (this.openAPIData.getCallbackServices().containsKey(nsNameEntry.getKey()) == false)
				deleteNode(this.openAPIData.getPkg().getName(), nsNameEntry.getValue());
			}
		}

	/**
	 * Key is path, underscore, method: path "/pets" with GET gives "/pets_GET"; a match in the
	 * previous services means update, otherwise a new service is generated.
	 */
	protected void updateGenerate(String path, String resourceName, String method, OperationHolder operationHolder) throws SwaggerBuilderException
		{
		String oprId = path + "_" + method;
		if (this.openAPIData.getPrevServices().containsKey(oprId))
			this.updateService(oprId, path, method, operationHolder);
		else
			this.generateService(path, resourceName, method, operationHolder);
		}

	/**
	 * The operationId from the OpenAPI operation; it may be null when the document defines none.
	 */
	@Override
	protected String getOperationId(OperationHolder operationHolder)
		{
		return operationHolder.getOpenAPIOperation().getOperationId();
		}

	/*
	 * Overriden method of ServiceBuilder class to generate NSSignature
	 * for a service
	 */
	@Override
	protected NSSignature getSignature(OperationHolder operationHolder, NSName svcNsName) throws SwaggerBuilderException
		{
		// The ServiceFields object is registered under the service's full name before it is
		// filled, so the media-type field mappings collected below are stored against that
		// service.
		Operation opr = operationHolder.getOpenAPIOperation();
		ServiceFields serviceFields = new ServiceFields();
		this.openAPIData.addServiceFieldMapping(svcNsName.getFullName(), serviceFields);
		NSRecord input = new NSRecord(this.openAPIData.getNamespace(), null, 0);
		NSRecord output = new NSRecord(this.openAPIData.getNamespace(), null, 0);
		// Both records are marked JSON and given OpenAPI schema properties.
		input.setJson(true);
		input.setJsonSchemaProperties(new OpenAPIProperties());
		output.setJson(true);
		output.setJsonSchemaProperties(new OpenAPIProperties());
		// Parameters are added to input first; the requestBody record is appended after
		// processResponse runs.
		processParameters(opr, input);
		NSRecord requestBody = getRequestBody(opr.getRequestBody(), serviceFields);
		processResponse(opr, output, serviceFields);
		// Placed after the params record, so input lists params then requestBody.
		input.addField(requestBody);
		return new NSSignature(input, output);
		}

	/*
	 * Add a record per response code that has content or a reference
	 */
	private boolean processResponse(Operation opr, NSRecord output, ServiceFields serviceFields) throws SwaggerBuilderException
		{
		// Responses are walked in the map's own iteration order, so output children follow the
		// document's response order when the map keeps insertion order.
		ApiResponses responses = opr.getResponses();
		boolean isResponseBody = false;
		for (Map.Entry<String, ApiResponse> responseEntry : responses.entrySet())
			{
			ApiResponse response = responseEntry.getValue();
			// Responses with neither content nor a $ref add nothing to the output.
			if (response.getContent() != null || response.get$ref() != null)
				{
				isResponseBody = true;
				output.addField(getResponse(responseEntry.getKey(), response, serviceFields));
				}
			}
		// True when at least one response record was added.
		return isResponseBody;
		}

	/*
	 * Add the operation parameters, grouped by their location, skipping ignored headers
	 */
	private void processParameters(Operation opr, NSRecord input) throws SwaggerBuilderException
		{
		// A null or empty parameter list leaves input without a params record.
		List<Parameter> opParams = opr.getParameters();
		if (opParams != null && !opParams.isEmpty())
			for (Parameter opParam : opParams)
				{
				String in = opParam.getIn();
				// Parameters with no location are skipped silently.
				if (Strings.isEmpty(in))
					continue;

				if (in.equals(HEADER) && ignoreHeaderParams.contains(opParam.getName()))
					continue;

				// Gets or creates params/<in>, e.g. params/query, then adds the typed field built
				// from the parameter schema.
				NSRecord paramTypeField = createParamStructure(input, in);
				NSField field = createParamField(opParam);
				paramTypeField.addField(field);
				}
		}

	/*
	 * Get the body for a service
	 */
	private NSRecord getRequestBody(RequestBody requestBody, ServiceFields serviceFields) throws SwaggerBuilderException
		{
		// Returns null when the operation has no request body; otherwise a requestBody record with
		// one field per media type.
		if (requestBody != null)
			{
			RequestBody actualBody = requestBody;
			NSRecord requestBodyRecord = new NSRecord(this.openAPIData.getNamespace(), REQUEST_BODY_KEY, 0);
			// A body with no content is treated as a $ref and resolved; a failed resolution raises
			// an error naming the reference.
			if (requestBody.getContent() == null)
				{
				actualBody = OpenAPIUtils.getRequestBodyRecursively(actualBody, this.openAPIData.getOpenAPI());
				if (actualBody == null)
					throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[]
						{ requestBody.get$ref() }));
				}

			requestBodyRecord.setJson(true);
			// Missing "required" counts as optional, e.g. required=true gives a mandatory record,
			// absent gives optional.
			if (actualBody.getRequired() != null)
				{
				requestBodyRecord.setOptional(!actualBody.getRequired().booleanValue());
				}
			else
				requestBodyRecord.setOptional(true);

			// The reference map and counter are per request body, so field de-duplication and
			// untitled numbering restart for each body.
			Map<String, FieldNames> addedRef = new HashMap<String, FieldNames>();
			Incrementer counter = new Incrementer(1);
			for (Map.Entry<String, MediaType> entry : actualBody.getContent().entrySet())
				addMediaType(entry.getKey(), entry.getValue(), addedRef, serviceFields.getRequestFields(), requestBodyRecord, counter);
			return requestBodyRecord;
			}

		return null;
		}

	/**
	 * Adds one field for a media type under requestBodyRecord and records key -> field name in
	 * mediaFieldMapping. Media types that reference the same schema in the same shape (single or
	 * array) share one field, and the shared field's comment lists all their media types.
	 */
	private void addMediaType(String key, MediaType mediaType, Map<String, FieldNames> addedRef, Map<String, String> mediaFieldMapping, NSRecord requestBodyRecord, Incrementer counter)
			throws SwaggerBuilderException
		{
		// Media types without a schema add nothing and get no mapping.
		Schema schema = mediaType.getSchema();
		if (schema == null)
			return;
		SchemaType schemaType = SchemaFactory.getInstance().getSchema(schema.getName(), schema);
		// Reference handling applies to a $ref schema or an array whose items are a $ref; both are
		// tracked under the referenced name.
		if (schemaType instanceof RefType || (schema instanceof ArraySchema && ((ArraySchema) (Object) schema).getItems().get$ref() != null))
			{

			String ref = null;
			boolean isArray = false;
			boolean exists = false;
			if (schemaType instanceof RefType)
				ref = schema.get$ref();
			else
				{
				ref = ((ArraySchema) (Object) schema).getItems().get$ref();
				isArray = true;
				}
			// Each reference keeps two field names, one for the single shape and one for the array
			// shape.
			FieldNames fieldNames = addedRef.get(ref);
			if (fieldNames == null)
				{
				fieldNames = new FieldNames();
				addedRef.put(ref, fieldNames);
				}
			// If the field for this shape already exists, the media type reuses it and only its
			// mapping is recorded.
			if (isArray)
				{
				if (!Strings.isEmpty(fieldNames.array))
					{
					exists = true;
					mediaFieldMapping.put(key, fieldNames.array);
					}
				}
			else
			if (!Strings.isEmpty(fieldNames.scalar))
				{
				exists = true;
				mediaFieldMapping.put(key, fieldNames.scalar);
				}

			if (!exists)
				{
				// A new field is built from the schema, and its dimension decides which shape slot
				// it fills.
				NSField body = schemaType.getField(this.openAPIData, schema.getName(), schema, this.openAPIData.getDoctypes(), true);
				int bodyDim = body.getDimensions();
				// The field is added unless its shape slot is already taken. E.g. with
				// application/json -> Pet and application/xml -> array of Pet, if both fields come
				// back named Pet, the array one becomes Pet_1 so names in the record stay unique.
				if ((bodyDim != 0 || Strings.isEmpty(fieldNames.scalar)) && (bodyDim != 1 || Strings.isEmpty(fieldNames.array)))
					{
					if (bodyDim == 0)
						{
						if (!Strings.isEmpty(fieldNames.array))
							body.setName(body.getName() + "_1");
						fieldNames.scalar = body.getName();
						}
					else
						{
						if (!Strings.isEmpty(fieldNames.scalar))
							body.setName(body.getName() + "_1");
						fieldNames.array = body.getName();
						}
					// The comment starts as this media type; later media types sharing the field
					// are appended.
					body.setComment(key);
					requestBodyRecord.addField(body);
					mediaFieldMapping.put(key, body.getName());
					}
				}
			else
			if (!Strings.isEmpty(ref))
				{
				// The existing field is found by the definition name computed from the reference.
				String defName = RefUtils.computeDefinitionName(ref);
				NSField bodyField = requestBodyRecord.getFieldByName(defName);
				String bodyComment = bodyField.getComment();
				// The media type list grows comma-separated, e.g. "application/json, text/json".
				if (Strings.isEmpty(bodyComment))
					bodyField.setComment(key);
				else
					bodyField.setComment(bodyComment + ", " + key);
				// For an array shared by an XML media type, the schema's xml settings are copied
				// onto the field as its wrapped-XML property.
				if (isArray && key.toLowerCase().contains("xml"))
					{
					XML xml = schema.getXml();
					if (xml != null)
						{
						OpenAPIProperties openAPIProperties = (OpenAPIProperties) bodyField.getJsonSchemaProperties();
						openAPIProperties.setWrappedXML(schemaType.getXMLProperty(xml));
						}
					}
				}
			}
		else
			{
			// Schemas without a reference get generated names: the untitled key plus a running
			// number, e.g. <untitled>_1 for the first such media type in this body and
			// <untitled>_2 for the next.
			String name = this.openAPIData.getUntitledKey() + "_" + counter.getAndIncrement();
			NSField body = null;
			// The prefix check is case-insensitive, so "Multipart/Form-Data" also gets a
			// part-per-property record.
			if (key.toLowerCase().startsWith("multipart/"))
				{
				body = createMultiPart(name, schemaType, schema, mediaType.getEncoding());
				}
			else
				body = schemaType.getField(this.openAPIData, name, schema, this.openAPIData.getDoctypes(), true);
			body.setComment(key);
			requestBodyRecord.addField(body);
			mediaFieldMapping.put(key, body.getName());
			}
		}

	/**
	 * Builds a record named name holding one part record per field of the schema. Each part
	 * carries a contentType field with allowed types, an optional headers record from the
	 * encoding, and the field itself.
	 */
	private NSRecord createMultiPart(String name, SchemaType schemaType, Schema schema, Map<String, Encoding> encodings) throws SwaggerBuilderException
		{

		NSRecord body = new NSRecord(this.openAPIData.getNamespace(), name, 0);
		NSField schemaField = schemaType.getField(this.openAPIData, name, schema, this.openAPIData.getDoctypes(), true);
		NSRecord multipartBody = null;
		// When the built field's type code is 1 or 3 it is wrapped in a new record of the same
		// name so there is a field list to iterate; otherwise the field itself is used as that
		// record.
		if (schemaField.getType() == 1 || schemaField.getType() == 3)
			{
			multipartBody = new NSRecord(this.openAPIData.getNamespace(), schemaField.getName(), 0);
			multipartBody.addField(schemaField);
			}
		else
			{
			multipartBody = (NSRecord) schemaField;
			}

		NSField[] multipartFields = multipartBody.getFields();
		// i runs from 1 so part names start at $part_1, while the field array is read at i - 1.
		for (int i = 1; i <= multipartFields.length; i++)
			{
			NSRecord part = new NSRecord(this.openAPIData.getNamespace(), PART_PREFIX + i, 0);
			part.setJsonSchemaProperties(new OpenAPIProperties());

			NSField contentTypeField = new NSField(this.openAPIData.getNamespace(), CONTENT_TYPE_KEY, 1, 0);
			contentTypeField.setJsonSchemaProperties(new OpenAPIProperties());
			// Defaults come from the field's schema type unless the encoding for that property
			// names content types.
			Set<String> contentTypeList = getDefaultContentType(multipartFields[i - 1]);
			NSRecord headers = null;
			if (encodings != null)
				{
				Encoding encoding = encodings.get(multipartFields[i - 1].getName());
				if (encoding != null)
					{
					String contentType = encoding.getContentType();
					if (!Strings.isEmpty(contentType))
						{
						// Each comma-separated entry loses any parameters after ';' and is
						// trimmed, e.g. "image/png; q=1, image/jpeg" gives {image/png,
						// image/jpeg}; Collectors.toSet does not keep order, unlike the default
						// LinkedHashSet.
						String[] arr = contentType.split(",");
						contentTypeList = Arrays.stream(arr).map(s -> s.substring(0, s.indexOf(';') == -1 ? s.length() : s.indexOf(';'))).map(String::trim)
								.collect(Collectors.toSet());
						}
					// Encoding headers become a headers record inside the part; headers stays null
					// otherwise.
					Map<String, Header> headerMap = encoding.getHeaders();
					if (headerMap != null && !headerMap.isEmpty())
						{
						headers = createHeaders(headerMap);
						}
					}
				}
			InputFieldBuilder.populateMediaTypeOptions(contentTypeField, contentTypeList);
			part.addField(contentTypeField);
			part.addField(headers);
			part.addField(multipartFields[i - 1]);
			body.addField(part);

			}

		return body;
		}

	/**
	 * Picks one default part content type from the field's OpenAPI type and format: string/binary
	 * gives application/octet-stream, object gives application/json, and anything else, such as
	 * integer or a plain string, gives text/plain.
	 */
	private Set<String> getDefaultContentType(NSField multipartField)
		{
		Set<String> contentType = new LinkedHashSet<String>();
		OpenAPIProperties openAPIProperties = (OpenAPIProperties) multipartField.getJsonSchemaProperties();
		String type = openAPIProperties.getType();
		String format = openAPIProperties.getFormat();
		if (type.equals("string") && "binary".equals(format))
			{
			contentType.add("application/octet-stream");
			}
		else
		if (type.equals("object"))
			{
			contentType.add("application/json");
			}
		else
			contentType.add("text/plain");
		return contentType;
		}


	/**
	 * Builds the record for one response code, e.g. "200" or "default", marked optional and JSON,
	 * holding media-type fields and a headers record when the response defines headers.
	 */
	private NSRecord getResponse(String code, ApiResponse response, ServiceFields serviceFields) throws SwaggerBuilderException
		{
		NSRecord codeRec = new NSRecord(this.openAPIData.getNamespace(), code, 0);
		codeRec.setOptional(true);
		codeRec.setJson(true);
		// A response with only a $ref is resolved before its content and headers are read.
		if (response.getContent() == null && response.get$ref() != null)
			{
			response = OpenAPIUtils.getResponseRecursively(response, this.openAPIData.getOpenAPI());
			}

		// De-duplication and untitled numbering restart for each response code, and the mappings
		// go into this code's own map.
		Map<String, FieldNames> addedRef = new HashMap<String, FieldNames>();
		Incrementer counter = new Incrementer(1);
		Map<String, String> mappingForCode = serviceFields.getResponseFields(code);
		// A resolved response without content adds no media type fields.
		if (response.getContent() != null)
			for (Map.Entry<String, MediaType> entry : response.getContent().entrySet())
				addMediaType(entry.getKey(), entry.getValue(), addedRef, mappingForCode, codeRec, counter);

		// Headers are read from the resolved response, so referenced responses also contribute
		// headers.
		Map<String, Header> headerMap = response.getHeaders();
		if (headerMap != null && !headerMap.isEmpty())
			{
			codeRec.addField(createHeaders(headerMap));
			}

		return codeRec;
		}

	/**
	 * Builds an optional headers record with one field per header, skipping names in
	 * ignoreResponseHeader.
	 */
	private NSRecord createHeaders(Map<String, Header> headerMap) throws SwaggerBuilderException
		{

		NSRecord headers = new NSRecord(this.openAPIData.getNamespace(), HEADERS_KEY, 0);
		headers.setJsonSchemaProperties(new OpenAPIProperties());
		headers.setOptional(true);

		for (Map.Entry<String, Header> headerEntry : headerMap.entrySet())
			{
			if (!ignoreResponseHeader.contains(headerEntry.getKey()))
				{
				NSField field = createHeaderField(headerEntry.getKey(), headerEntry.getValue());
				headers.addField(field);
				}

			}
		return headers;

		}

	/**
	 * Builds a typed field for one header, resolving a $ref first by component name and then
	 * through ReferenceResolver; if both fail an error names the reference.
	 */
	private NSField createHeaderField(String name, Header header) throws SwaggerBuilderException
		{
		Header actualHeader = header;
		if (!Strings.isEmpty(header.get$ref()))
			{
			actualHeader = (Header) this.openAPIData.getOpenAPI().getComponents().getHeaders().get(RefUtils.computeDefinitionName(header.get$ref()));
			if (actualHeader == null)
				{
				actualHeader = (Header) ReferenceResolver.resolve(this.openAPIData.getOpenAPI(), header.get$ref());
				}
			if (actualHeader == null)
				throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[]
					{ header.get$ref() }));
			}

		Schema schema = actualHeader.getSchema();
		// Without a schema, the schema of the first content media type is used.
		if (schema == null && actualHeader.getContent() != null)
			schema = ((MediaType) ((Map.Entry) actualHeader.getContent().entrySet().iterator().next()).getValue()).getSchema();

		SchemaType schemaType = SchemaFactory.getInstance().getSchema( name, schema);

		NSField field = schemaType.getField(this.openAPIData, name, schema, this.openAPIData.getDoctypes(), true);
		// Missing "required" makes the field optional.
		if (actualHeader.getRequired() != null)
			{
			field.setOptional(!actualHeader.getRequired().booleanValue());
			}
		else
			field.setOptional(true);

		return field;
		}

	/*
	 * Create a record field for a service
	 */
	private NSField createParamField(Parameter param) throws SwaggerBuilderException
		{
		// Schema source order: the parameter's own schema, then the schema of its first content
		// media type; if neither exists an error names the parameter.
		Schema paramSchema = param.getSchema();
		if (paramSchema == null && param.getContent() != null)
			paramSchema = ((MediaType) ((Map.Entry) param.getContent().entrySet().iterator().next()).getValue()).getSchema();
		if(paramSchema == null)
			throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.101", new Object[]
					{"Parameter \"" + param.getName() + "\" should have either a `schema` or `content` property" })) ;

		SchemaType schemaType = SchemaFactory.getInstance().getSchema(param.getName(), paramSchema);
		NSField field = schemaType.getField(this.openAPIData, param.getName(), paramSchema, this.openAPIData.getDoctypes(), true);
		// Missing "required" makes the field optional; required=false does the same.
		if (param.getRequired() != null)
			{
			field.setOptional(!param.getRequired().booleanValue());
			}
		else
			field.setOptional(true);

		return field;
		}

	/*
	 * Create various parameter structure to hold parameters of different types like query,path,header and cookie
	 */
	private NSRecord createParamStructure(NSRecord rootRecord, String in)
		{
		// Gets or creates params and then params/<in>, both optional, so repeated calls share
		// records: two query parameters end up together under params/query.
		NSRecord paramsField = (NSRecord) rootRecord.getFieldByName(PARAMS);
		if (paramsField == null)
			{
			paramsField = new NSRecord(this.openAPIData.getNamespace(), PARAMS, 0);
			paramsField.setOptional(true);
			rootRecord.addField(paramsField);
			}
		NSRecord paramTypeField = (NSRecord) paramsField.getFieldByName(in);
		if (paramTypeField == null)
			{
			paramTypeField = new NSRecord(this.openAPIData.getNamespace(), in, 0);
			paramTypeField.setOptional(true);
			paramsField.addField(paramTypeField);
			}

		return paramTypeField;
		}

	/**
	 * The service comment is set to the operation description, which may be null.
	 */
	@Override
	protected void setServiceImpl(NSService svc, String path, String method, OperationHolder getOp) throws SwaggerBuilderException
		{
		svc.setComment(getOp.getOpenAPIOperation().getDescription());
		}

	/**
	 * For each callback of the operation, resolves a $ref callback and generates a callback
	 * service for every method of every callback URL expression.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	protected void processOperation(String opIdentifier, String serviceName, OperationHolder operationHolder) throws SwaggerBuilderException
		{
		Operation op = operationHolder.getOpenAPIOperation();
		Map<String, Callback> callbacks = op.getCallbacks();
		if (callbacks != null && !callbacks.isEmpty())
			{
			// The callbacks folder is created only when the operation has at least one callback.
			createFolder(this.callbacksFolder);
			for (Map.Entry<String, Callback> callbackEntry : callbacks.entrySet())
				{
				Callback callback = callbackEntry.getValue();
				String callbackName = callbackEntry.getKey();

				Callback actualCallback = callback;
				if (!Strings.isEmpty(callback.get$ref()))
					{
					// A referenced callback is looked up first among the components by definition
					// name, then through ReferenceResolver; if both fail an error names the
					// reference.
					actualCallback = (Callback) this.openAPIData.getOpenAPI().getComponents().getCallbacks().get(RefUtils.computeDefinitionName(callback.get$ref()));
					if (actualCallback == null)
						actualCallback = (Callback) ReferenceResolver.resolve(this.openAPIData.getOpenAPI(), callback.get$ref());
					if (actualCallback == null)
						throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[]
							{ callback.get$ref() }));
					}

				// Keys are the callback URL expressions; each one's operations are handled in the
				// same fixed method order as paths.
				for (Map.Entry<String, PathItem> callbackOprEntry : actualCallback.entrySet())
					{
					PathItem pathObj = callbackOprEntry.getValue();
					String callbackUrl = callbackOprEntry.getKey();
					if (pathObj.getGet() != null)
						generateCallback(callbackName, callbackUrl, HTTPMethod.GET.name(), new OperationHolder(callbackUrl, pathObj.getGet()), opIdentifier, serviceName);
					if (pathObj.getPut() != null)
						generateCallback(callbackName, callbackUrl, HTTPMethod.PUT.name(), new OperationHolder(callbackUrl, pathObj.getPut()), opIdentifier, serviceName);
					if (pathObj.getPost() != null)
						generateCallback(callbackName, callbackUrl, HTTPMethod.POST.name(), new OperationHolder(callbackUrl, pathObj.getPost()), opIdentifier, serviceName);
					if (pathObj.getDelete() != null)
						generateCallback(callbackName, callbackUrl, HTTPMethod.DELETE.name(), new OperationHolder(callbackUrl, pathObj.getDelete()), opIdentifier, serviceName);
					if (pathObj.getPatch() != null)
						generateCallback(callbackName, callbackUrl, HTTPMethod.PATCH.name(), new OperationHolder(callbackUrl, pathObj.getPatch()), opIdentifier, serviceName);
					if (pathObj.getHead() != null)
						generateCallback(callbackName, callbackUrl, HTTPMethod.HEAD.name(), new OperationHolder(callbackUrl, pathObj.getHead()), opIdentifier, serviceName);
					if (pathObj.getOptions() != null)
						generateCallback(callbackName, callbackUrl, HTTPMethod.OPTIONS.name(), new OperationHolder(callbackUrl, pathObj.getOptions()), opIdentifier, serviceName);
					if (pathObj.getTrace() != null)
						generateCallback(callbackName, callbackUrl, HTTPMethod.TRACE.name(), new OperationHolder(callbackUrl, pathObj.getTrace()), opIdentifier, serviceName);

					}
				}
			}

		}

	/**
	 * Refresh counterpart of processOperation: same callback resolution, but each callback
	 * operation is updated if it existed before, otherwise generated.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	protected void updateOperation(String opIdentifier, String serviceName, OperationHolder operationHolder) throws SwaggerBuilderException
		{
		Operation op = operationHolder.getOpenAPIOperation();
		Map<String, Callback> callbacks = op.getCallbacks();
		if (callbacks != null && !callbacks.isEmpty())
			{
			createFolder(this.callbacksFolder);
			for (Map.Entry<String, Callback> callbackEntry : callbacks.entrySet())
				{
				Callback callback = callbackEntry.getValue();
				String callbackName = callbackEntry.getKey();

				Callback actualCallback = callback;
				if (!Strings.isEmpty(callback.get$ref()))
					{
					actualCallback = (Callback) this.openAPIData.getOpenAPI().getComponents().getCallbacks().get(RefUtils.computeDefinitionName(callback.get$ref()));
					if (actualCallback == null)
						actualCallback = (Callback) ReferenceResolver.resolve(this.openAPIData.getOpenAPI(), callback.get$ref());
					if (actualCallback == null)
						throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[]
							{ callback.get$ref() }));
					}

				for (Map.Entry<String, PathItem> callbackOprEntry : actualCallback.entrySet())
					{
					PathItem pathObj = callbackOprEntry.getValue();
					String callbackUrl = callbackOprEntry.getKey();
					if (pathObj.getGet() != null)
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.GET.name(), new OperationHolder(callbackUrl, pathObj.getGet()), serviceName);
					if (pathObj.getPut() != null)
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.PUT.name(), new OperationHolder(callbackUrl, pathObj.getPut()), serviceName);
					if (pathObj.getPost() != null)
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.POST.name(), new OperationHolder(callbackUrl, pathObj.getPost()), serviceName);
					if (pathObj.getDelete() != null)
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.DELETE.name(), new OperationHolder(callbackUrl, pathObj.getDelete()), serviceName);
					if (pathObj.getPatch() != null)
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.PATCH.name(), new OperationHolder(callbackUrl, pathObj.getPatch()), serviceName);
					if (pathObj.getHead() != null)
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.HEAD.name(), new OperationHolder(callbackUrl, pathObj.getHead()), serviceName);
					if (pathObj.getOptions() != null)
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.OPTIONS.name(), new OperationHolder(callbackUrl, pathObj.getOptions()), serviceName);
					if (pathObj.getTrace() != null)
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.TRACE.name(), new OperationHolder(callbackUrl, pathObj.getTrace()), serviceName);

					}
				}

			}
		}

	/**
	 * Key is opIdentifier, callback name, callback URL and method joined by underscores, the same
	 * format generateCallback records, so a refresh matches callbacks created earlier.
	 */
	private void updateGenerateCallback(String opIdentifier, String callbackName, String callbackUrl, String method, OperationHolder operationHolder, String serviceName)
			throws SwaggerBuilderException
		{
		String callbackId = opIdentifier + "_" + callbackName + "_" + callbackUrl + "_" + method;
		if (this.openAPIData.getPrevCallbackServices().containsKey(callbackId))
			this.updateCallback(operationHolder, callbackId);
		else
			this.generateCallback(callbackName, callbackUrl, method, operationHolder, opIdentifier, serviceName);
		}

	/**
	 * Creates a callback service node in the callbacks folder, sets its signature and origin URI,
	 * has the server create the node, then records it under its callback key.
	 */
	private void generateCallback(String callbackName, String callbackUrl, String method, OperationHolder operationHolder, String opIdentifier, String serviceName) throws SwaggerBuilderException
		{
		String callBackSvcName = generateCallbackServiceName(operationHolder.getOpenAPIOperation().getOperationId(), serviceName);
		String callbackId = opIdentifier + "_" + callbackName + "_" + callbackUrl + "_" + method;
		NSServiceFactory serviceBuilderFactory = NSServiceFactory.getInstance();
		// The service name comes from the callback operation's operationId, or from the parent
		// service name with a numeric suffix when that is unusable.
		NSService svc = (NSService) serviceBuilderFactory.createFromNodeDef(this.openAPIData.getPkg(), NSName.create(callbacksFolder, callBackSvcName), null);

		svc.setSignature(assembleSignature(operationHolder, svc.getNSName()));

		svc.setOriginURI(this.openAPIData.getSourceUri());

		IData svcData = svc.getAsData();
		// The lock flag is passed as a string in the node data sent to makeNode.
		IDataUtil.put(svcData.getCursor(), "LOCK_REQUIRED", Boolean.toString(this.isLockRequired()));
		try
			{
			// Node creation goes through the server's makeNode service; any failure is logged and
			// rethrown, using the message when present and the exception itself otherwise.
			Service.doInvoke(NSName.create("wm.server.ns:makeNode"), svcData);
			}catch (Exception e)
			{
			JournalLogger.logError(10, 166, svc.getNodeTypeObj().toString(), svc.getNSName().getFullName());
			if (e.getMessage() != null)
				throw new SwaggerBuilderException(e.getMessage());
			throw new SwaggerBuilderException(e);
			}
		JournalLogger.logDebug(5, 166, svc.getNSName());
		// Recording the callback key keeps this node from being deleted by deleteServices.
		this.openAPIData.addCallbackService(callbackId, svc.getNSName());
		}

	/**
	 * Rebuilds the signature of an existing callback service found by its key in the previous
	 * callbacks and saves it through putNode, keeping its name and location.
	 */
	private void updateCallback(OperationHolder operationHolder, String callbackId) throws SwaggerBuilderException
		{

		NSService svc = Namespace.getService(this.openAPIData.getPrevCallbackServices().get(callbackId));

		svc.setSignature(assembleSignature(operationHolder, svc.getNSName()));
		svc.setOriginURI(this.openAPIData.getSourceUri());
		IData svcData = svc.getAsData();
		IDataUtil.put(svcData.getCursor(), "LOCK_REQUIRED", Boolean.toString(this.isLockRequired()));
		try
			{
			Service.doInvoke(NSName.create("wm.server.ns:putNode"), svcData);
			}catch (Exception e)
			{
			JournalLogger.logError(10, 166, svc.getNodeTypeObj().toString(), svc.getNSName().getFullName());
			if (e.getMessage() != null)
				throw new SwaggerBuilderException(e.getMessage());
			throw new SwaggerBuilderException(e);
			}
		JournalLogger.logDebug(5, 166, svc.getNSName());
		// Re-recorded so the refreshed callback stays among the current ones.
		this.openAPIData.addCallbackService(callbackId, svc.getNSName());
		}

	/**
	 * Picks a callback service name: the operationId with illegal characters replaced by "_", or
	 * the parent service name plus the first free number from 1 when the name is empty, invalid or
	 * already taken.
	 */
	private String generateCallbackServiceName(String operationId, String serviceName)
		{

		int serviceNo = 1;
		String callbackSvcName = operationId;

		// from operation id generate service name
		if ((!Strings.isEmpty(callbackSvcName)) && !isValidName(callbackSvcName))
			callbackSvcName = replaceIllegalNodeChar(callbackSvcName, "_");


		// check if service exists or name is illegal
		if ((!Strings.isEmpty(NSName.validateName(callbackSvcName)))
				|| this.openAPIData.getNamespace().nodeExists(NSName.create(callbacksFolder, callbackSvcName)))
			{
			// generate svc name based on the service name with a numeric suffix
			String partialSvcName = serviceName;
			// E.g. with serviceName "getPets" and getPets1 already in the callbacks folder, the
			// loop settles on getPets2.
			callbackSvcName = partialSvcName + (serviceNo++);
			while (this.openAPIData.getNamespace().nodeExists(NSName.create(callbacksFolder, callbackSvcName)))
				callbackSvcName = partialSvcName + (serviceNo++);
			}
		return callbackSvcName;
		}

	/*
	 * Generate NSSignature for a callback service
	 */
	private NSSignature assembleSignature(OperationHolder operationHolder, NSName nsName) throws SwaggerBuilderException
		{
		// Same steps as getSignature, except the input and output records here get no OpenAPI
		// schema properties.
		Operation opr = operationHolder.getOpenAPIOperation();
		ServiceFields serviceFields = new ServiceFields();
		this.openAPIData.addServiceFieldMapping(nsName.getFullName(), serviceFields);
		NSRecord input = new NSRecord(this.openAPIData.getNamespace(), null, 0);
		NSRecord output = new NSRecord(this.openAPIData.getNamespace(), null, 0);
		input.setJson(true);
		output.setJson(true);
		processParameters(opr, input);
		NSRecord requestBody = getRequestBody(opr.getRequestBody(), serviceFields);
		processResponse(opr, output, serviceFields);
		input.addField(requestBody);
		return new NSSignature(input, output);
		}

	/**
	 * Mutable counter shared by addMediaType calls for one body or response so untitled fields get
	 * consecutive numbers; getAndIncrement returns the current value and then adds one, e.g. 1
	 * then 2.
	 */
	public static class Incrementer
		{
		int count;

		public Incrementer(int start)
			{
			this.count = start;
			}

		int getCounter()
			{
			return this.count;
			}

		int getAndIncrement()
			{
			int previous = this.count;
			this.count++;
			return previous;
			}
		}

	/**
	 * Names of the fields already created for one schema reference in one body or response, one
	 * for the single shape and one for the array shape; null means that shape has no field yet.
	 */
	public static class FieldNames
		{
		public String scalar;
		public String array;
		}
	}
