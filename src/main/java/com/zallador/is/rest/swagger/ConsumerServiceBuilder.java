/*
 * Generates consumer flow services from a Swagger model held in ConsumerData, with one service per
 * path and HTTP method, placed in a connectors subfolder of the asset folder. For each operation,
 * getSignature builds an input record (params, body, auth, secure, scheme, host, consumes,
 * produces, timeout) and an output record with code, phrase and one optional record per numeric
 * status. setServiceImpl then builds a flow that maps those inputs into pub.client:restClient and
 * branches on the returned code. getInput records each operation's body field in serviceSigMapping
 * under the service's full name, and getRestClientInputFlowMap reads it back, so a service's
 * signature must be built before its implementation. When ConsumerData names selected operations,
 * building, regeneration and operation identifiers are all limited to those path and method pairs.
 */
package com.zallador.is.rest.swagger;

import com.zallador.is.rest.FlowGenerator;
import com.zallador.is.rest.OperationHolder;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.net.HTTPMethod;
import com.wm.util.Strings;
import com.wm.util.Values;

import io.swagger.models.ArrayModel;
import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.SecurityRequirement;
import io.swagger.models.Swagger;
import io.swagger.models.auth.ApiKeyAuthDefinition;
import io.swagger.models.auth.BasicAuthDefinition;
import io.swagger.models.auth.OAuth2Definition;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.UntypedProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class ConsumerServiceBuilder extends ServiceBuilder {

	static final String CONNECTORS = "connectors";
	/**
	 * Computed once when the instance is created, after the superclass constructor has run, from
	 * whatever assetFolder holds at that point; later changes to assetFolder do not move it.
	 * getServicesFolder returns it, and buildSelf creates it right after the asset folder.
	 */
	private String connectorFolder = assetFolder + ".connectors";

	public enum AuthType {
		BASIC, OAUTH2, APIKEY, BASIC_AND_OAUTH2, BASIC_AND_APIKEY, OAUTH2_AND_APIKEY, OAUTH2_AND_BASIC, APIKEY_AND_BASIC, APIKEY_AND_OAUTH2
	}

	private static final String AUTH_API_KEY = "apiKey";
	private static final String AUTH_TOKEN = "token";
	private static final String AUTH_PASSWORD = "password";
	private static final String AUTH_USERNAME = "username";
	private static final String AUTH_TYPE = "type";
	private static final String FIELD_AUTH = "auth";
	private static final String FIELD_BASE_PATH = "basePath";
	private static final String FIELD_PATH = "path";
	private static final String FIELD_HTTP_METHOD = "httpMethod";
	private static final String FIELD_CONSUMES = "consumes";
	private static final String FIELD_PRODUCES = "produces";
	private static final String FIELD_HOST = "host";
	private static final String FIELD_RADNAME = "radName";
	private static final String FIELD_PARAMS = "params";
	private static final String FIELD_SCHEME = "scheme";
	private static final String FIELD_TIMEOUT = "timeout";
	public static final String STRING_RESPONSE = "response";
	public static final String STRING_RESPONSE_HEADERS = "headers";
	private static final String SERVICE_RESTCLIENT = "pub.client:restClient";
	private static final String PARAM_PATH = "path";
	private static final String PARAM_QUERY = "query";
	private static final String PARAM_HEADER = "header";
	private static final String PARAM_FORM = "formData";
	private static final String UNNAMED_VARIABLE = "Untitled";
	private static final String NO_AUTH_TYPE = "NONE";
	private static final String AUTH_TYPE_BASIC = "BASIC";

	/**
	 * Maps a service's full namespace name to the body input field that getInput created for it,
	 * and getRestClientInputFlowMap reads the entry back when wiring the body into restClient.
	 * Entries are keyed by service name, so rebuilding a service replaces its previous entry.
	 */
	private Map<String, NSField> serviceSigMapping = new HashMap<String, NSField>();

	public ConsumerServiceBuilder(ConsumerData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}

	@Override
	protected void buildSelf() throws SwaggerBuilderException {

		Swagger swagger = ((ConsumerData) this.restData).getSwagger();
		Map<String, Path> paths = swagger.getPaths();

		// A duplicate operation id is rejected before createFolder runs, so no folder is created
		// for such a document.
		if (!validateOperationId()) {
			throw new SwaggerBuilderException("Duplicate Operation Id in swagger is not allowed.");
		}
		validatePaths();

		this.createFolder(this.assetFolder);
		// The connectors folder name is the asset folder name with ".connectors" appended, so the
		// asset folder is created first as its parent.
		this.createFolder(connectorFolder);

		Map<String, Collection<HTTPMethod>> selectedOpr = ((ConsumerData) this.restData).getSelectedOperations();
		// A null or empty selection means every operation of every path is generated; otherwise
		// only the path keys and methods listed in the selection are.
		if (selectedOpr == null || selectedOpr.isEmpty()) {

			// For each path, methods are generated in the fixed order GET, PUT, POST, DELETE,
			// PATCH, HEAD, OPTIONS, and only where the path defines that operation.
			for (Entry<String, Path> pathEntry : paths.entrySet()) {

				Path pathObj = pathEntry.getValue();
				String resourceName = computeResourceName(pathEntry.getKey());
				if (pathObj.getGet() != null) {
					generateService(pathEntry.getKey(), resourceName, HttpMethod.GET.name(),
							new OperationHolder(pathObj.getGet()));
				}
				if (pathObj.getPut() != null) {
					generateService(pathEntry.getKey(), resourceName, HttpMethod.PUT.name(),
							new OperationHolder(pathObj.getPut()));
				}
				if (pathObj.getPost() != null) {
					generateService(pathEntry.getKey(), resourceName, HttpMethod.POST.name(),
							new OperationHolder(pathObj.getPost()));
				}
				if (pathObj.getDelete() != null) {
					generateService(pathEntry.getKey(), resourceName, HttpMethod.DELETE.name(),
							new OperationHolder(pathObj.getDelete()));
				}
				if (pathObj.getPatch() != null) {
					generateService(pathEntry.getKey(), resourceName, HttpMethod.PATCH.name(),
							new OperationHolder(pathObj.getPatch()));
				}
				if (pathObj.getHead() != null) {
					generateService(pathEntry.getKey(), resourceName, HttpMethod.HEAD.name(),
							new OperationHolder(pathObj.getHead()));
				}
				if (pathObj.getOptions() != null) {
					generateService(pathEntry.getKey(), resourceName, HttpMethod.OPTIONS.name(),
							new OperationHolder(pathObj.getOptions()));
				}
			}
		} else {

			for (Entry<String, Path> pathEntry : paths.entrySet()) {
				Path pathObj = pathEntry.getValue();

				// Paths absent from the selection are skipped entirely; a selected method that the
				// path does not define is ignored rather than reported.
				if (selectedOpr.containsKey(pathEntry.getKey())) {
					Collection<HTTPMethod> methods = selectedOpr.get(pathEntry.getKey());
					String resourceName = computeResourceName(pathEntry.getKey());

					if (methods.contains(HTTPMethod.GET) && pathObj.getGet() != null) {
						generateService(pathEntry.getKey(), resourceName, HttpMethod.GET.name(),
								new OperationHolder(pathObj.getGet()));
					}
					if (methods.contains(HTTPMethod.PUT) && pathObj.getPut() != null) {
						generateService(pathEntry.getKey(), resourceName, HttpMethod.PUT.name(),
								new OperationHolder(pathObj.getPut()));
					}
					if (methods.contains(HTTPMethod.POST) && pathObj.getPost() != null) {
						generateService(pathEntry.getKey(), resourceName, HttpMethod.POST.name(),
								new OperationHolder(pathObj.getPost()));
					}
					if (methods.contains(HTTPMethod.DELETE) && pathObj.getDelete() != null) {
						generateService(pathEntry.getKey(), resourceName, HttpMethod.DELETE.name(),
								new OperationHolder(pathObj.getDelete()));
					}
					if (methods.contains(HTTPMethod.PATCH) && pathObj.getPatch() != null) {
						generateService(pathEntry.getKey(), resourceName, HttpMethod.PATCH.name(),
								new OperationHolder(pathObj.getPatch()));
					}
					if (methods.contains(HTTPMethod.HEAD) && pathObj.getHead() != null) {
						generateService(pathEntry.getKey(), resourceName, HttpMethod.HEAD.name(),
								new OperationHolder(pathObj.getHead()));
					}
					if (methods.contains(HTTPMethod.OPTIONS) && pathObj.getOptions() != null) {
						generateService(pathEntry.getKey(), resourceName, HttpMethod.OPTIONS.name(),
								new OperationHolder(pathObj.getOptions()));
					}

				}
			}
		}
	}

	/**
	 * With a selection, returns one identifier per selected method that the path actually defines,
	 * built from the path key, an underscore and the HTTPMethod's name(); without one, defers to
	 * the superclass. updateOrGenerateServices builds the same string to look up earlier services,
	 * so the two formats must stay identical.
	 */
	@Override
	protected List<String> generateOperationIdentifiers() {
		Map<String, Collection<HTTPMethod>> selectedOpr = ((ConsumerData) this.restData).getSelectedOperations();

		if (selectedOpr != null && !selectedOpr.isEmpty()) {
			List<String> operationIdentifiers = new ArrayList<String>();
			Swagger swagger = ((ConsumerData) this.restData).getSwagger();

			Map<String, Path> paths = swagger.getPaths();
			for (Entry<String, Path> pathEntry : paths.entrySet()) {
				String pathKey = pathEntry.getKey();
				Path path = paths.get(pathKey);
				if (selectedOpr.containsKey(pathEntry.getKey())) {
					Collection<HTTPMethod> methods = selectedOpr.get(pathEntry.getKey());

					for (HTTPMethod httpMethod : methods) {
						// HttpMethod.valueOf throws IllegalArgumentException if the selected
						// method's getName() has no matching Swagger HttpMethod constant.
						if (path.getOperationMap().containsKey(HttpMethod.valueOf(httpMethod.getName()))) {
							String opIdentifier = pathKey + "_" + httpMethod.name();
							operationIdentifiers.add(opIdentifier);
						}
					}
				}
			}
			return operationIdentifiers;
		} else {
			return super.generateOperationIdentifiers();
		}
	}

	/**
	 * Without a selection the superclass handles regeneration. With one, each selected and defined
	 * operation is updated in place when a previous service is recorded under its identifier and
	 * still exists in the namespace. Otherwise it is generated afresh.
	 */
	@Override
	protected void updateOrGenerateServices() throws SwaggerBuilderException {
		Map<String, Collection<HTTPMethod>> selectedOpr = ((ConsumerData) this.restData).getSelectedOperations();
		if (selectedOpr == null || selectedOpr.isEmpty()) {
			super.updateOrGenerateServices();
		} else {
			Swagger swagger = ((ConsumerData) this.restData).getSwagger();
			Map<String, Path> paths = swagger.getPaths();
			validatePaths();
			for (Entry<String, Path> pathEntry : paths.entrySet()) {
				String pathKey = pathEntry.getKey();
				Path path = paths.get(pathKey);
				Map<HttpMethod, Operation> operationMap = path.getOperationMap();
				if (selectedOpr.containsKey(pathEntry.getKey())) {
					Collection<HTTPMethod> methods = selectedOpr.get(pathEntry.getKey());

					for (HTTPMethod httpMethod : methods) {
						HttpMethod swaggerMethod = HttpMethod.valueOf(httpMethod.getName());
						if (operationMap.containsKey(swaggerMethod)) {
							String opIdentifier = pathKey + "_" + httpMethod.name();
							String resourceName = computeResourceName(pathKey);
							if (this.restData.getPrevServices().containsKey(opIdentifier)) {
								NSService svc = Namespace
										.getService((NSName) this.restData.getPrevServices().get(opIdentifier));
								// A recorded name whose service no longer exists in the namespace
								// is treated like a new operation.
								if (svc == null) {
									generateService(pathKey, resourceName, swaggerMethod.name(),
											new OperationHolder(operationMap.get(swaggerMethod)));
								} else {
									updateService(opIdentifier, pathKey, swaggerMethod.name(),
											new OperationHolder(operationMap.get(swaggerMethod)));
								}

							} else {
								generateService(pathKey, resourceName, swaggerMethod.name(),
										new OperationHolder(operationMap.get(swaggerMethod)));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Input is built first because getInput also records the body field in serviceSigMapping;
	 * getOutput throws when the operation declares no responses.
	 */
	@Override
	protected NSSignature getSignature(OperationHolder opr, NSName svcNsName) throws SwaggerBuilderException {
		NSRecord input = getInput(opr.getSwaggerOperation(), svcNsName);
		NSRecord output = getOutput(opr.getSwaggerOperation());
		return new NSSignature(input, output);
	}

	/**
	 * Requires svc to already carry the signature from getSignature, because the branch reads its
	 * output record and the restClient input map reads the body field recorded while that input
	 * was built. The resulting flow is a root holding one sequence that first invokes restClient
	 * and then branches on the returned status code.
	 */
	@Override
	protected void setServiceImpl(NSService svc, String path, String method, OperationHolder operationHolder)
			throws SwaggerBuilderException {
		FlowSvcImpl fsi = (FlowSvcImpl) svc;

		// add service comment
		svc.setComment(operationHolder.getSwaggerOperation().getDescription());

		// set parent RAD if a RAD name exists
		if (((ConsumerData) this.restData).getRADName() != null) {
			// The parent RAD is stored as the full name built from the ConsumerData folder and RAD
			// name.
			fsi.setParentRAD(NSName
					.create(((ConsumerData) this.restData).getFolder(), ((ConsumerData) this.restData).getRADName())
					.getFullName());
		}

		// set service type
		fsi.getServiceType().setSubtype("restConsumer");

		FlowRoot froot = new FlowRoot(new Values());
		FlowSequence flowSequence = FlowGenerator.createFlowSequence("", "failure");
		// generating main pub.client service flow invocation
		FlowInvoke finvokeRC = generateRestClientInvokeSvc(path, HttpMethod.valueOf(method),
				operationHolder.getSwaggerOperation(), svc.getNSName());
		// generating branch
		FlowBranch fbranch = generateBranchSequence(operationHolder.getSwaggerOperation().getResponses(),
				svc.getSignature().getOutput());

		// The invoke is added before the branch so the branch runs on the restClient results.
		froot.addNode(flowSequence);
		flowSequence.addNode(finvokeRC);
		flowSequence.addNode(fbranch);

		fsi.setFlowRoot(froot);

	}

	/**
	 * Wraps one pub.client:restClient invocation, using the input map from
	 * getRestClientInputFlowMap and the shared output map from FlowGenerator. A null or empty
	 * path, or a null method, raises SwaggerBuilderException with bundle message 166.18.
	 */
	protected FlowInvoke generateRestClientInvokeSvc(String path, HttpMethod method, Operation op, NSName svcNSName)
			throws SwaggerBuilderException {
		if (path != null && !path.isEmpty() && method != null) {
			FlowInvoke finvokeRC = FlowGenerator.generateFlowInvokeSvc(SERVICE_RESTCLIENT);
			finvokeRC.setInputMap(getRestClientInputFlowMap(path, method, op, svcNSName));
			finvokeRC.setOutputMap(FlowGenerator.getRestClientOutputFlowMap());
			return finvokeRC;
		}
		throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
	}

	/**
	 * Builds a branch on /code with one case per response status that has a schema or headers,
	 * followed by a default sequence added last. Responses with neither are skipped, matching
	 * getOutput, which adds no output record for them. Each case maps the response into the record
	 * named after the status, then invokes clear-pipeline with code, phrase and that status name.
	 */
	protected FlowBranch generateBranchSequence(Map<String, Response> responses, NSRecord output)
			throws SwaggerBuilderException {
		FlowBranch branch = FlowGenerator.createFlowBranch("/code");

		if (branch != null) {
			if (responses == null || responses.isEmpty()) {
				throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
			}

			for (Entry<String, Response> responseEntry : responses.entrySet()) {
				String httpStatus = responseEntry.getKey();
				Response response = responseEntry.getValue();
				Property property = response.getSchema();
				if (property == null && (response.getHeaders() == null || response.getHeaders().isEmpty())) {
					continue;
				}

				// The sequence label is the raw status key, for example "200" or "404", which the
				// branch compares against /code.
				FlowSequence fseq = FlowGenerator.createFlowSequence(httpStatus, "failure");
				fseq.addNode(generateResponseFlowMap(httpStatus, output));
				fseq.addNode(FlowGenerator.generateClearPipelineInvokeSvc(new String[] { "code", "phrase", httpStatus }));

				branch.addNode(fseq);
			}
			FlowSequence fdseq = FlowGenerator.generateDefaultSequence();
			branch.addNode(fdseq);
		}
		return branch;
	}

	/**
	 * Fills the output record named by to from the restClient pipeline, with the record's first
	 * field deciding the copy. For a body field, response is copied into to/<field name> with the
	 * field's dimensions, passing the target document name when the field's type is 4, the
	 * NSRecordRef case. The headers record is then always copied to to/headers. Example: a 200
	 * record holding Pet and headers yields response to 200/Pet and headers to 200/headers, while
	 * a 204 record holding only headers yields just the headers copy. A null or unknown name gives
	 * an empty map.
	 */
	protected FlowMap generateResponseFlowMap(String to, NSRecord output) {
		FlowMap fmap = new FlowMap(new Values());
		if (to != null) {
			NSRecord statusField = (NSRecord) output.getFieldByName(to);
			if (statusField != null) {
				NSField field = statusField.getField(0);
				if (field != null) {
					FlowMapCopy fmc = new FlowMapCopy(null);
					// getOutput adds the body field before headers, so a first field named headers
					// means the status defines headers but no schema.
					if (!"headers".equals(field.getName())) {
						fmc.setMapFrom("response", 3, field.getDimensions());
						fmc.setMapTo(new String[] { to, field.getName() }, new int[] { 2, field.getType() },
								new int[] { 0, field.getDimensions() },
								new NSName[] { null, NSName
										.create(field.getType() == 4 ? ((NSRecordRef) field).getTargetName()
												.getFullName() : null) });
						fmap.addNode(fmc);
					}
					FlowMapCopy headerFMC = new FlowMapCopy(null);
					headerFMC.setMapFrom("headers", 2, 0);
					headerFMC.setMapTo(new String[] { to, "headers" }, new int[] { 2, 2 }, new int[] { 0, 0 });

					fmap.addNode(headerFMC);
				}
			}
		}

		return fmap;
	}

	/**
	 * Builds the service input record in this order: params, body, auth, secure, scheme, host,
	 * consumes, produces, timeout. As a side effect it stores the body field in serviceSigMapping
	 * under svcNsName, which getRestClientInputFlowMap later needs.
	 */
	private NSRecord getInput(Operation opr, NSName svcNsName) throws SwaggerBuilderException {
		NSRecord input = new NSRecord(this.restData.getNamespace(), null, 0);
		Swagger swagger = ((ConsumerData) this.restData).getSwagger();
		NSField scheme = generateSchemes(swagger.getSchemes());
		NSRecord secure = generateSecure(swagger.getSchemes());
		// isSignature is true here, so an API key scheme contributes a plain apiKey string field
		// rather than the in/name record used in the restClient mapping.
		NSRecord auth = generateAuth(opr, swagger.getSecurityDefinitions(), true, secure != null ? true : false);
		NSField host = new NSField(this.restData.getNamespace(), "host", 1, 0);
		// host is always a string input; the document's host becomes its default only when it is
		// non-empty.
		if (!Strings.isEmpty(swagger.getHost())) {
			host.setDefaultValue(swagger.getHost());
		}
		List<String> consumesList = opr.getConsumes();
		// Operation-level consumes and produces override the document-level lists; an empty
		// operation list counts as unset and falls back to the document.
		if (consumesList == null || consumesList.isEmpty()) {
			consumesList = ((ConsumerData) this.restData).getSwagger().getConsumes();
		}
		NSField consumes = getPickList("consumes", consumesList);

		List<String> producesList = opr.getProduces();
		if (producesList == null || producesList.isEmpty()) {
			producesList = ((ConsumerData) this.restData).getSwagger().getProduces();
		}

		NSField produces = getPickList("produces", producesList);
		NSField body = null;

		NSRecord params = new NSRecord(this.restData.getNamespace(), "params", 0);
		// One optional group per parameter location. A parameter whose in value is not body and
		// matches none of these groups is dropped.
		Map<String, NSRecord> paramsMap = getParamsMap(new String[] { "path", "query", "header", "formData" });
		List<Parameter> opParams = opr.getParameters();
		for (Parameter opParam : opParams) {
			// Parameters for which createServiceField returns null are skipped entirely.
			NSField field = createServiceField(opParam);
			if (field != null) {
				boolean isRequired = opParam.getRequired();
				field.setOptional(!isRequired);
				field.setComment(opParam.getDescription());
				String in = opParam.getIn();
				if (in != null) {
					// Only one body field is kept: a later body parameter replaces the earlier
					// one, both here and in serviceSigMapping.
					if ("body".equals(in)) {
						field.setName(opParam.getName());
						body = field;
						this.serviceSigMapping.put(svcNsName.getFullName(), body);
						continue;
					}
					NSRecord param = paramsMap.get(in);
					if (param != null) {
						param.addField(field);
						// A group becomes required as soon as one required parameter is added and
						// is never made optional again, so a query group with one required and one
						// optional parameter ends up required.
						if (isRequired)
							param.setOptional(!isRequired);
					}
				}
			}
		}
		// Empty groups are left out, and params itself appears only when some group has fields.
		// Groups are visited in HashMap order, not in the order of the location array.
		for (Entry<String, NSRecord> entry : paramsMap.entrySet()) {
			NSRecord record = entry.getValue();
			if (record != null && record.getActualFieldCount() > 0) {
				params.addField(record);
			}
		}

		if (params.getActualFieldCount() > 0) {
			input.addField(params);
		}
		if (body != null) {
			input.addField(body);
		}

		input.addField(auth);
		input.addField(secure);

		input.addField(scheme);
		input.addField(host);

		input.addField(consumes);

		input.addField(produces);

		// timeout is always present and optional, with no default value.
		NSField timeout = new NSField(this.restData.getNamespace(), "timeout", 1, 0);
		timeout.setOptional(true);
		input.addField(timeout);

		return input;
	}

	/**
	 * Output always starts with code and phrase strings, followed by one optional record per
	 * response whose key is all digits and that has a schema or headers. An invalid status key
	 * raises 166.43 naming that key. A key that passes isValidHttpStatus but is not all digits
	 * adds no record.
	 */
	private NSRecord getOutput(Operation opr) throws SwaggerBuilderException {
		Map<String, Response> responses = opr.getResponses();
		if (responses == null || responses.isEmpty()) {
			throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
		}
		NSRecord output = new NSRecord(this.restData.getNamespace(), null, 0);

		NSField code = new NSField(this.restData.getNamespace(), "code", 1, 0);
		NSField phrase = new NSField(this.restData.getNamespace(), "phrase", 1, 0);
		output.addField(code);
		output.addField(phrase);
		for (Entry<String, Response> responseEntry : responses.entrySet()) {
			String httpStatus = responseEntry.getKey();
			if (!isValidHttpStatus(httpStatus)) {
				throw new SwaggerBuilderException(
						BundleUtil.getString(bundle, "166.43", "'" + httpStatus + "'"));
			}
			if (httpStatus != null && httpStatus.matches("\\d+")) {
				Response response = responseEntry.getValue();
				Property property = response.getSchema();
				NSRecord responseRec = null;
				if (property != null) {
					responseRec = new NSRecord(this.restData.getNamespace(), httpStatus, 0);
					responseRec.setOptional(true);
					// For an untyped schema, the properties of the response's model are flattened
					// into a record named Untitled; a model without properties leaves that record
					// empty.
					if (property instanceof UntypedProperty) {
						Model model = response.getResponseSchema();
						Map<String, Property> modelProps = model.getProperties();
						NSRecord responseField = new NSRecord(this.restData.getNamespace(), "Untitled", 0);
						responseRec.addField(responseField);
						if (modelProps != null) {
							for (Entry<String, Property> entry : modelProps.entrySet()) {
								NSField modelField = createField(entry.getKey(), entry.getValue());
								responseField.addField(modelField);
							}
						}
					} else {
						NSField responseField = null;
						if (property instanceof RefProperty) {
							String ref = ((RefProperty) property).getSimpleRef();
							Model actualModel = (Model) ((SwaggerData) this.restData).getSwagger().getDefinitions()
									.get(ref);
							// A reference whose definition passes isRefAtRoot is built from the
							// model itself. Otherwise, and for any non-reference schema,
							// createField builds the field from the property.
							if (isRefAtRoot(actualModel)) {
								responseField = getFieldFromModel(property.getName(), actualModel);
							}
						}
						if (responseField == null) {
							responseField = createField(property.getName(), property);
						}
						// The field is renamed from getResponseFieldName, falling back to Untitled
						// when that yields an empty name.
						String responseFieldName = getResponseFieldName(property);
						if (Strings.isEmpty(responseFieldName)) {
							responseFieldName = "Untitled";
						}
						responseField.setName(responseFieldName);
						responseRec.addField(responseField);
					}
				}
				// A status with headers but no schema still gets a record so its headers can be
				// returned. generateResponseFlowMap relies on headers coming after the body field.
				if (response.getHeaders() != null && !response.getHeaders().isEmpty()) {
					if (responseRec == null) {
						responseRec = new NSRecord(this.restData.getNamespace(), httpStatus, 0);
					}
					NSRecord headers = new NSRecord(this.restData.getNamespace(), "headers", 0);
					processHeaders(response.getHeaders(), headers);
					responseRec.addField(headers);
				}
				if (responseRec != null) {
					responseRec.setOptional(true);
					output.addField(responseRec);
				}

			}
		}

		return output;
	}

	/**
	 * Returns null for a null array; otherwise it returns one empty, optional record per name,
	 * keyed by that name. For duplicate names, only the last record is kept.
	 */
	protected Map<String, NSRecord> getParamsMap(String[] params) {
		Map<String, NSRecord> map = null;
		if (params != null) {
			map = new HashMap<String, NSRecord>();
			for (String param : params) {
				NSRecord record = new NSRecord(this.restData.getNamespace(), param, 0);
				record.setOptional(true);
				map.put(param, record);
			}
		}
		return map;
	}

	/**
	 * Returns null for a null list, and callers pass that on unchanged. Otherwise the field offers
	 * every entry as an option and defaults to the first; for example, [application/json,
	 * application/xml] defaults to application/json. An empty list gives a field with no options
	 * and no default.
	 */
	protected NSField getPickList(String name, List<String> list) {
		NSField field = null;
		if (list != null) {
			field = new NSField(this.restData.getNamespace(), name, 1, 0);
			field.setStringOptions(list.toArray(new String[0]));
			if (!list.isEmpty()) {
				field.setDefaultValue(list.get(0));
			}
		}
		return field;
	}

	/**
	 * Built only when HTTPS is among the document's schemes; otherwise returns null. The record is
	 * optional, marked closed, and holds a single optional truststoreAlias string.
	 */
	protected NSRecord generateSecure(List<Scheme> schemes) {
		NSRecord secure = null;
		if (schemes != null && schemes.contains(Scheme.HTTPS)) {
			secure = new NSRecord(this.restData.getNamespace(), "secure", 0);
			NSField trustStoreAlias = new NSField(this.restData.getNamespace(), "truststoreAlias", 1, 0);
			trustStoreAlias.setOptional(true);
			secure.addField(trustStoreAlias);
			secure.setOptional(true);
			secure.setClosed(true);
		}
		return secure;
	}

	/**
	 * Null entries are dropped and each scheme becomes its Swagger string value; for example,
	 * [HTTPS, HTTP] gives options https and http, with https as the default. A null list, or one
	 * with no non-null entries, gives null.
	 */
	protected NSField generateSchemes(List<Scheme> schemes) {
		NSField scheme = null;
		if (schemes != null) {
			List<String> schemesStrList = schemes.stream().filter(Objects::nonNull)
					.map(Scheme::toValue).collect(Collectors.toList());
			if (schemesStrList != null && !schemesStrList.isEmpty()) {
				scheme = getPickList("scheme", schemesStrList);
			}
		}
		return scheme;
	}

	/**
	 * Sets a literal at a nested pipeline path, where names, types and dims each hold one entry
	 * per path level.
	 */
	private FlowMapSet getFlowMapSet(String[] names, int[] types, int[] dims, Object value) {
		FlowMapSet fms = new FlowMapSet(new Values());
		fms.setField(names, types, dims);
		fms.setInput(value);
		return fms;
	}

	private FlowMapCopy getFlowMapCopy(String[] fromNames, int[] fromTypes, int[] fromDims, String[] toNames,
			int[] toTypes, int[] toDims) {
		FlowMapCopy fmc = new FlowMapCopy(null);
		fmc.setMapFrom(fromNames, fromTypes, fromDims);
		fmc.setMapTo(toNames, toTypes, toDims);
		return fmc;
	}

	/**
	 * Builds the input map for the restClient invoke. basePath, path and httpMethod are always
	 * written from the document. host, consumes, produces, scheme and radName are written with
	 * overwrite off, so values the caller passes to the service take precedence over these
	 * defaults. Consumes, produces and schemes fall back from the operation to the document, and
	 * each default is the first entry of the chosen list.
	 */
	protected FlowMap getRestClientInputFlowMap(String path, HttpMethod method, Operation op, NSName svcNSName) {
		FlowMap fm = new FlowMap(new Values());
		if (!Strings.isEmpty(path) && method != null) {
			fm.addNode(FlowGenerator.getFlowMapSet(FIELD_BASE_PATH, 1, 0,
					((ConsumerData) this.restData).getSwagger().getBasePath()));
			fm.addNode(FlowGenerator.getFlowMapSet(FIELD_PATH, 1, 0, path));
			fm.addNode(FlowGenerator.getFlowMapSet(FIELD_HTTP_METHOD, 1, 0, method.name()));

			FlowMapSet hostMapSet = FlowGenerator.getFlowMapSet(FIELD_HOST, 1, 0,
					((ConsumerData) this.restData).getSwagger().getHost());
			hostMapSet.setOverwrite(false);
			fm.addNode(hostMapSet);

			List<String> consumes = op.getConsumes();
			if (consumes == null || consumes.isEmpty())
				consumes = ((ConsumerData) this.restData).getSwagger().getConsumes();
			if (consumes != null && !consumes.isEmpty()) {
				FlowMapSet consumesMapSet = FlowGenerator.getFlowMapSet(FIELD_CONSUMES, 1, 0, consumes.get(0));
				consumesMapSet.setOverwrite(false);
				fm.addNode(consumesMapSet);
			}

			List<String> produces = op.getProduces();
			if (produces == null || produces.isEmpty())
				produces = ((ConsumerData) this.restData).getSwagger().getProduces();
			if (produces != null && !produces.isEmpty()) {
				FlowMapSet producesMapSet = FlowGenerator.getFlowMapSet(FIELD_PRODUCES, 1, 0, produces.get(0));
				producesMapSet.setOverwrite(false);
				fm.addNode(producesMapSet);
			}

			List<Scheme> schemes = op.getSchemes();
			if (schemes == null || schemes.isEmpty())
				schemes = ((ConsumerData) this.restData).getSwagger().getSchemes();

			if (schemes != null && !schemes.isEmpty()) {

				FlowMapSet schemeMapSet = FlowGenerator.getFlowMapSet(FIELD_SCHEME, 1, 0, schemes.get(0).toValue());
				schemeMapSet.setOverwrite(false);
				fm.addNode(schemeMapSet);
			}

			// isSecure comes from the list chosen above, which may be the operation's own schemes,
			// whereas getInput's secure record looks only at the document's schemes.
			boolean isSecure = (schemes != null && schemes.contains(Scheme.HTTPS));

			// isSignature is false, so an API key scheme appears as an apiKey record whose in and
			// name defaults are copied into the restClient auth here rather than exposed to
			// callers.
			NSRecord authRec = generateAuth(op,
					((ConsumerData) this.restData).getSwagger().getSecurityDefinitions(), false, isSecure);

			if (authRec != null) {

				NSRecord apiKeyRec = (NSRecord) authRec.getFieldByName("apiKey");

				if (apiKeyRec != null) {
					NSField inField = apiKeyRec.getFieldByName("in");
					NSField nameField = apiKeyRec.getFieldByName("name");

					// Sets auth/apiKey/in and auth/apiKey/name from the definition defaults,
					// copies the caller's auth/apiKey string into auth/apiKey/value, and copies
					// auth/type across under the same name.
					FlowMapSet inMapSet = getFlowMapSet(new String[]{FIELD_AUTH, AUTH_API_KEY, "in"}, new int[]{2, 2, 1}, new int[]{0, 0, 0}, inField.getDefaultValue());
					FlowMapSet nameMapSet = getFlowMapSet(new String[]{FIELD_AUTH, AUTH_API_KEY, "name"}, new int[]{2, 2, 1},
							new int[]{0, 0, 0}, nameField.getDefaultValue());
					FlowMapCopy fmcApiKey = getFlowMapCopy(new String[]{FIELD_AUTH, AUTH_API_KEY}, new int[]{2, 1}, new int[]{0, 0},
							new String[]{FIELD_AUTH, AUTH_API_KEY, "value"}, new int[]{2, 2, 1},
							new int[]{0, 0, 0});
					FlowMapCopy fmcType = getFlowMapCopy(new String[]{FIELD_AUTH, AUTH_TYPE}, new int[]{2, 1}, new int[]{0, 0},
							new String[]{FIELD_AUTH, AUTH_TYPE}, new int[]{2, 1}, new int[]{0, 0});

					fm.addNode(inMapSet);
					fm.addNode(nameMapSet);
					fm.addNode(fmcApiKey);
					fm.addNode(fmcType);

				}
			}

			// Pass body parameter
			Optional<Parameter> parameterOptional = op.getParameters().stream()
					.filter(parameter -> parameter.getIn().equals("body")).findFirst();
			// Only the first body parameter is wired, and its field must already have been stored
			// by getInput under this service name. For a record reference, the source carries the
			// referenced document name and the target type becomes 2 instead of the field's own
			// type.
			if (parameterOptional.isPresent()) {
				BodyParameter bodyParam = (BodyParameter) parameterOptional.get();
				NSField bodyField = this.serviceSigMapping.get(svcNSName.getFullName());
				NSName bodyNSName = null;
				int bodyType = bodyField.getType();
				if (bodyField instanceof NSRecordRef) {
					bodyNSName = ((NSRecordRef) bodyField).getTargetName();
					bodyType = 2;
				}
				FlowMapCopy bodyMap = new FlowMapCopy(null);
				bodyMap.setMapFrom(new String[] { bodyField.getName() }, new int[] { bodyField.getType() },
						new int[] { bodyField.getDimensions() }, new NSName[] { bodyNSName });
				bodyMap.setMapTo("body", bodyType, bodyField.getDimensions());
				fm.addNode(bodyMap);
			}

			// radName joins folder and RAD name with a colon; for example, folder a.b and RAD r
			// give a.b:r.
			if (this.restData.getRADName() != null) {
				FlowMapSet radMapSet = FlowGenerator.getFlowMapSet(FIELD_RADNAME, 1, 0,
						this.restData.getFolder() + ":" + this.restData.getRADName());
				radMapSet.setOverwrite(false);
				fm.addNode(radMapSet);
			}
		}

		return fm;
	}

	/**
	 * Returns each global security requirement's scheme map, skipping null entries, or null when
	 * the document declares no global security.
	 */
	private List<Map<String, List<String>>> getGlobalSecurityDef() {
		List<Map<String, List<String>>> securityDefs = null;

		List<SecurityRequirement> globalSecurity = ((ConsumerData) this.restData).getSwagger().getSecurity();
		if (globalSecurity != null) {
			securityDefs = globalSecurity.stream().filter(Objects::nonNull)
					.map(SecurityRequirement::getRequirements).collect(Collectors.toList());
		}
		return securityDefs;
	}

	/**
	 * Both credentials are optional; setPasswordFieldType gives the password field its password
	 * type.
	 */
	private void addBasicAuthDefinitions(NSRecord auth) {
		NSField username = new NSField(this.restData.getNamespace(), "username", 1, 0);
		NSField password = new NSField(this.restData.getNamespace(), "password", 1, 0);
		username.setOptional(true);
		password.setOptional(true);
		setPasswordFieldType(AUTH_PASSWORD, password);
		auth.addField(username);
		auth.addField(password);
	}

	private void addOAuth2Definitions(NSRecord auth) {
		NSField token = new NSField(this.restData.getNamespace(), "token", 1, 0);
		token.setOptional(true);
		auth.addField(token);
	}

	private void addApiKeyDefinitions(NSRecord auth) {
		NSField apiKey = new NSField(this.restData.getNamespace(), "apiKey", 1, 0);
		apiKey.setOptional(true);
		auth.addField(apiKey);
	}

	/**
	 * Defaults in to header when the definition omits it, and name to apiKey when the name is
	 * empty.
	 */
	private NSRecord getApiKeyRecord(ApiKeyAuthDefinition definition) {
		NSRecord apikey = new NSRecord(this.restData.getNamespace(), "apiKey", 0);
		NSField in = new NSField(this.restData.getNamespace(), "in", 1, 0);
		NSField name = new NSField(this.restData.getNamespace(), "name", 1, 0);
		in.setDefaultValue(definition.getIn() == null || Strings.isEmpty(definition.getIn().toValue()) ? "header"
				: definition.getIn().toValue());
		name.setDefaultValue(Strings.isEmpty(definition.getName()) ? AUTH_API_KEY : definition.getName());
		apikey.addField(in);
		apikey.addField(name);

		return apikey;
	}

	/**
	 * Uses the operation's security, or the document's when the operation has none. An explicitly
	 * empty operation list returns null, as does missing global security. Each requirement map is
	 * one alternative: its scheme types, uppercased and joined with _&_, become one option of the
	 * type pick list, so basic plus apiKey gives BASIC_&_APIKEY, and NONE is added whenever any
	 * option exists. Credential fields are added once per scheme type. isSignature chooses the
	 * apiKey form.
	 */
	private NSRecord generateAuth(Operation opr, Map<String, SecuritySchemeDefinition> map, boolean isSignature,
			boolean isSecure) {
		NSRecord auth = null;
		HashSet<String> authSet = new HashSet<String>();
		if (opr != null) {
			HashSet<String> pickList = new HashSet<String>();
			List<Map<String, List<String>>> securityDefs = opr.getSecurity();
			if (securityDefs == null) {
				securityDefs = getGlobalSecurityDef();
			} else if (securityDefs.isEmpty()) {
				return null;
			}
			if (securityDefs != null) {
				auth = new NSRecord(this.restData.getNamespace(), FIELD_AUTH, 0);

				for (Map<String, List<String>> securityDef : securityDefs) {
					StringBuilder exp = new StringBuilder();
					for (Entry<String, List<String>> entry : securityDef.entrySet()) {
						String key = entry.getKey();
						// Scheme names without a definition, or definitions without a type,
						// contribute neither fields nor an option.
						SecuritySchemeDefinition definition = map.get(key);
						if (definition != null && definition.getType() != null) {
							String authType = definition.getType();

							if (!authSet.contains(authType)) {
								if (definition instanceof BasicAuthDefinition) {
									addBasicAuthDefinitions(auth);
								} else if (definition instanceof OAuth2Definition) {
									addOAuth2Definitions(auth);
								} else if (definition instanceof ApiKeyAuthDefinition) {
									if (isSignature) {
										addApiKeyDefinitions(auth);
									} else {
										auth.addField(getApiKeyRecord((ApiKeyAuthDefinition) definition));
									}
								}
							}

							authSet.add(definition.getType());

							// indexOf is a substring test, so a type already in this requirement's
							// expression is not appended twice.
							if (exp.indexOf(authType.toUpperCase()) < 0) {
								exp.append(authType.toUpperCase());
								exp.append("_&_");
							}
						}
					}
					if (exp.length() > 0) {
						// Strips the trailing _&_ separator.
						exp = exp.delete(exp.lastIndexOf("_&_"), exp.length());
						String authExp = exp.toString();
						if (!Strings.isEmpty(authExp)) {
							pickList.add(authExp);
						}
					}
				}
				if (!securityDefs.isEmpty() && !pickList.isEmpty()) {
					pickList.add(NO_AUTH_TYPE);
					// The options come from a HashSet, so their order, and with it the default
					// first option, does not follow the document order.
					List<String> pList = new ArrayList<String>(pickList);
					NSField fieldPickList = getPickList(AUTH_TYPE, pList);
					auth.addField(fieldPickList);
					// Moves the type field to the front of auth.
					auth.reorderField(auth.getFieldByName(AUTH_TYPE), 0);
				}
				// auth is required whenever it is built, even if no scheme resolved to fields.
				auth.setOptional(false);
			}
		}
		return auth;
	}

	/**
	 * Generated services go into the connectors folder rather than directly into the asset folder.
	 */
	@Override
	protected String getServicesFolder() {
		return this.connectorFolder;
	}

	/**
	 * Names a record after a RefModel's document node name, an ArrayModel's property name, or a
	 * ModelImpl's own name. Other models, a RefModel without a doctype, or an ArrayModel without a
	 * property give null.
	 */
	@Override
	protected String getRecordNameByModel(Model model, NSName doctype, Property prop) {
		String recordName = null;
		if (model instanceof RefModel && doctype != null) {
			recordName = doctype.getNodeName().toString();

		} else if (model instanceof ArrayModel && prop != null) {
			recordName = prop.getName();
		} else if (model instanceof ModelImpl) {
			recordName = ((ModelImpl) model).getName();
		}
		return recordName;
	}

	/**
	 * Consumer generation always reports that no lock is required.
	 */
	@Override
	protected boolean isLockRequired() {
		return false;
	}
}
