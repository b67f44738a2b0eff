/*
 * Turns a Swagger definition into platform services, one for each path-and-method pair, inside a
 * services subfolder of the asset folder. A full build (buildSelf) checks operation ids and path
 * keys, creates the folders, and then handles each operation in turn. For each one it picks a
 * service name, builds an input/output signature from the parameters and responses, registers the
 * node through makeNode, and records it in the shared RestData under the key "<path>_<METHOD>". A
 * refresh backs up the previously recorded services, deletes those whose key no longer occurs,
 * updates the survivors through putNode and generates the rest. The rollback methods undo either
 * mode, and subclasses hook in through updateOperation, processOperation, setServiceImpl and
 * isLockRequired.
 */
package com.zallador.is.rest.swagger;

import com.zallador.is.rest.OperationHolder;
import com.zallador.is.rest.RestData;
import com.talrero.sc.StringUtils;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.WmString;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.parameters.RefParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.UntypedProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Builds services from Swagger operations. Services are created in the folder
 * services.
 *
 */
public class ServiceBuilder extends SwaggerGenericBuilder {

	/**
	 * Computed once while the object is constructed, after the superclass constructor has run, so
	 * it uses whatever assetFolder holds at that moment. Later changes to assetFolder do not move
	 * it. SERVICES can be used here before its declaration because it is a compile-time constant.
	 */
	private String servicesFolder = assetFolder + "." + SERVICES;
	/**
	 * Message bundle used to look up the localized text of the exceptions thrown below, by key and
	 * with optional arguments.
	 */
	protected static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	protected int SERVICE_COUNT = 100;

	/**
	 * Name of the services subfolder. It also names the backup folder and the log entries, through
	 * getServicesFolderName.
	 */
	public static final String SERVICES = "services";

	/**
	 * Constructor for the builder
	 * 
	 * @param restData
	 *            data container
	 * @param nestedBuilder
	 *            the next builder in the list of builders
	 */
	public ServiceBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}

	/**
	 * Generates services based on the operations defined in the swagger
	 * definition
	 * 
	 * @throws SwaggerBuilderException
	 *             when a service could not be generated
	 * 
	 * @see com.zallador.is.rest.swagger.SwaggerGenericBuilder#buildSelf()
	 */
	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		// restData must be a SwaggerData here and in every other method that reads the definition,
		// otherwise the cast throws ClassCastException.
		Swagger swagger = ((SwaggerData) restData).getSwagger();
		Map<String, Path> paths = swagger.getPaths();
		
		// Both validations run before any folder is created, so a definition with a duplicate
		// operation id or a bad path key fails without leaving anything in the namespace.
		if (!validateOperationId())
			throw new SwaggerBuilderException("Duplicate Operation Id in swagger is not allowed.");

		validatePaths();

		// The asset folder is created first because the services folder is nested inside it.
		createFolder(assetFolder);
		createFolder(getServicesFolder());

		// Within each path the methods are checked in a fixed order: GET, PUT, POST, DELETE,
		// PATCH, HEAD, OPTIONS. Each non-null operation yields one service, and the resource name
		// computed for the path is shared by all of them.
		for (Map.Entry<String, Path> pathEntry : paths.entrySet()) {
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
	}

	/**
	 * Deletes all the services added till the point of failure
	 * 
	 * @throws SwaggerBuilderException
	 */
	@Override
	protected void rollbackSelf() throws SwaggerBuilderException {
		// Each recorded service is deleted and then dropped through the iterator's own remove,
		// which empties the map while iterating without a ConcurrentModificationException.
		JournalLogger.logInfo(8, 166, getServicesFolderName());
		Map<String, NSName> services = restData.getServices();
		for (Iterator<String> it = services.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			NSName nsName = services.get(name);
			deleteNode(restData.getPkg().getName(), nsName);
			it.remove();
		}
		// The folder is deleted only if a node exists under the name formed from the RestData
		// folder and the services folder. This means a rollback that happens before that node was
		// created does not try to delete it.
		if (restData.getNamespace().nodeExists(NSName.create(restData.getFolder() + "." + getServicesFolder()))) {

			deleteNode(restData.getPkg().getName(), NSName.create(restData.getFolder() + "." + getServicesFolder()));
		}
		JournalLogger.logInfo(9, 166, getServicesFolderName());
	}

	/**
	 * Backs up the previous services, removes services whose operations no
	 * longer exist and updates or generates the remaining ones
	 */
	@Override
	protected void refreshSelf() throws SwaggerBuilderException
	{
		createFolder(assetFolder);
		createFolder(getServicesFolder());
		// The backup folder is named from the asset folder, the "$backup" segment and the services
		// folder name, for example "<asset>.$backup.services".
		createFolder(assetFolder + ".$backup." + getServicesFolderName());

		// A failed backup sets failure level 2 before rethrowing. rollbackRefreshSelf reads that
		// level and then only removes the partial backup, because no service has been changed yet.
		try {
			backup(restData.getPrevServices(), getServicesFolderName());
		} catch (SwaggerBuilderException e) {
			restData.setFailureLevel(2);
			throw e;
		}

		// Keys are taken from the new definition. Any previously recorded key that is missing from
		// this list belongs to an operation that was removed.
		List<String> tempOperationIdentifiers = generateOperationIdentifiers();

		// Removal happens before update and generation, so names held by deleted services are
		// already free when generateServiceName checks nodeExists.
		removeUnusedServices(tempOperationIdentifiers);
		updateOrGenerateServices();
	}

	/**
	 * Builds one key per operation in the form "<path>_<METHOD>", for example "/pets" with GET
	 * gives "/pets_GET". This matches the keys under which generateService and updateService
	 * record services.
	 */
	protected List<String> generateOperationIdentifiers() {
		List<String> operationIdentifiers = new ArrayList<String>();

		Swagger swagger = ((SwaggerData) restData).getSwagger();
		Map<String, Path> paths = swagger.getPaths();
		for (Iterator<String> pathIterator = paths.keySet().iterator(); pathIterator.hasNext();) {
			String pathKey = pathIterator.next();
			Path path = paths.get(pathKey);
			Map<HttpMethod, Operation> opMap = path.getOperationMap();
			for (Iterator<HttpMethod> opIterator = opMap.keySet().iterator(); opIterator.hasNext();) {
				HttpMethod method = opIterator.next();
				String opIdentifier = pathKey + "_" + method.name();
				operationIdentifiers.add(opIdentifier);
			}
		}
		return operationIdentifiers;
	}

	/**
	 * Operations without an id, or with an empty one, are skipped, so any number of them may
	 * coexist. The method returns false as soon as a non-empty id is seen a second time, in any
	 * path.
	 */
	protected boolean validateOperationId() {

		List<String> operationIds = new ArrayList<String>();

		Swagger swagger = ((SwaggerData) restData).getSwagger();
		Map<String, Path> paths = swagger.getPaths();
		for (Map.Entry<String, Path> pathEntry : paths.entrySet()) {
			Path path = pathEntry.getValue();
			Map<HttpMethod, Operation> opMap = path.getOperationMap();
			for (Map.Entry<HttpMethod, Operation> operationEntry : opMap.entrySet()) {
				String operationId = operationEntry.getValue().getOperationId();
				if (!StringUtils.isEmpty(operationId)) {
					if (operationIds.contains(operationId))
						return false;
					else
						operationIds.add(operationId);
				}
			}
		}
		return true;
	}

	/**
	 * Every path key must be non-empty and start with "/". For example "/pets" passes, while
	 * "pets" throws with the quoted key in the message.
	 */
	protected void validatePaths() throws SwaggerBuilderException {
		Swagger swagger = ((SwaggerData) restData).getSwagger();
		Map<String, Path> paths = swagger.getPaths();
		for (Map.Entry<String, Path> pathEntry : paths.entrySet()) {

			String path = pathEntry.getKey();
			if (StringUtils.isEmpty(path) || !path.startsWith("/")) {
				throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.44", "\'" + path + "\'"));
			}
		}
	}

	@Override
	void deleteBackup() {
		try {
			removeBackup(getServicesFolderName());

		} catch (Exception e) {
			JournalLogger.logError(0, 166, e.getMessage());
		}

	}

	protected void updateOrGenerateServices() throws SwaggerBuilderException {
		Swagger swagger = ((SwaggerData) restData).getSwagger();
		Map<String, Path> paths = swagger.getPaths();
		// Validation is repeated here because the refresh path does not go through buildSelf.
		validatePaths();
		for (Iterator<String> pathIterator = paths.keySet().iterator(); pathIterator.hasNext();) {
			String pathKey = pathIterator.next();
			Path path = paths.get(pathKey);
			Map<HttpMethod, Operation> opMap = path.getOperationMap();
			for (Iterator<HttpMethod> opIterator = opMap.keySet().iterator(); opIterator.hasNext();) {
				HttpMethod method = opIterator.next();
				String opIdentifier = pathKey + "_" + method.name();
				NSName serviceNSName = restData.getPrevServices().get(opIdentifier);
				String resourceName = computeResourceName(pathKey);
				// An existing service is updated only when it was recorded before, its node still
				// exists, and its full name starts with the current services folder. If, for
				// example, the previous service node was deleted by hand, a new one is generated
				// under a freshly chosen name.
				if (serviceNSName != null && restData.getNamespace().nodeExists(serviceNSName)
						&& serviceNSName.getFullName().startsWith(getServicesFolder())) {
					updateService(opIdentifier, pathKey, method.name(), new OperationHolder(opMap.get(method)));
				} else {
					generateService(pathKey, resourceName, method.name(), new OperationHolder(opMap.get(method)));
				}
			}
		}
	}

	protected void removeUnusedServices(List<String> operationIdentifiers) throws SwaggerBuilderException {

		// Only the namespace node is deleted. The prevServices map is read but never modified, so
		// plain iteration over its key set is enough.
		for (String key : restData.getPrevServices().keySet()) {
			if (!operationIdentifiers.contains(key)) {
				NSName serviceNSName = restData.getPrevServices().get(key);
				// A node that no longer exists is skipped, so removing an already deleted service
				// does not fail.
				NSNode node = Namespace.current().getNode(serviceNSName);
				if (node != null) {
					deleteNode(restData.getPkg().getName(), serviceNSName);
				}
			}
		}
	}

	protected void updateService(String opIdentifier, String path, String method, OperationHolder operation)
			throws SwaggerBuilderException {
		NSService svc = Namespace.getService(restData.getPrevServices().get(opIdentifier));

		NSServiceFactory serviceBuilderFactory = NSServiceFactory.getInstance();
		String factoryType = serviceBuilderFactory.getNodeFactoryType();
		// This type check applies only when the factory produces flow services. In that case the
		// existing node must itself be a flow service.
		if ("flow".equals(factoryType) && (svc == null || !"flow".equals(svc.getServiceType().getType()))) {
			throw new SwaggerBuilderException(
					"Node " + restData.getPrevServices().get(opIdentifier) + " already exists with an incorrect type");
		}
		// The signature is rebuilt from the current operation and replaces whatever the stored
		// service had.
		svc.setSignature(getSignature(operation, svc.getNSName()));
		setServiceImpl(svc, path, method, operation);
		svc.setOriginURI(restData.getSourceUri());
		IData svcData = svc.getAsData();
		// Holds the negation of isLockRequired. With the default of true, the flag is stored as
		// "false", which mirrors the LOCK_REQUIRED flag that generateService sends to makeNode.
		IDataUtil.put(svcData.getCursor(), "UNLOCK_REQUIRED", Boolean.toString(!isLockRequired()));
		try {
			// Any exception is logged and then rethrown as SwaggerBuilderException. Its message is
			// used when there is one; otherwise the exception itself is wrapped so the cause is
			// kept.
			Service.doInvoke(NSName.create("wm.server.ns:putNode"), svcData);
		} catch (Exception e) {
			JournalLogger.logError(10, 166, svc.getNodeTypeObj().toString(), svc.getNSName().getFullName());
			if (e.getMessage() != null) {
				throw new SwaggerBuilderException(e.getMessage());
			} else {
				throw new SwaggerBuilderException(e);
			}
		}
		// The service is recorded only after putNode succeeded. updateOperation then receives the
		// full service name.
		restData.setService(opIdentifier, svc.getNSName());
		updateOperation(opIdentifier, svc.getNSName().getFullName(), operation);
	}

	/**
	 * Empty hook that subclasses can override to act on each updated service.
	 */
	protected void updateOperation(String opIdentifier, String svcName, OperationHolder operation)
			throws SwaggerBuilderException {

	}

	protected void generateService(String path, String resourceName, final String method, OperationHolder operationHolder)
			throws SwaggerBuilderException {
		// A null holder produces no service and no error.
		if (operationHolder != null) {
			String operationId = getOperationId(operationHolder);
			String opIdentifier = path + "_" + method;
			String serviceName = generateServiceName(operationId, resourceName, method);
			// Names of 256 characters or more are rejected before any node is made, while a name
			// of 255 characters passes.
			if (!Strings.isEmpty(serviceName) && serviceName.length() >= 256) {

				throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.54", serviceName));
			}

			NSServiceFactory serviceBuilderFactory = NSServiceFactory.getInstance();
			NSService svc = (NSService) serviceBuilderFactory.createFromNodeDef(restData.getPkg(),
					NSName.create(getServicesFolder(), serviceName), null);
			svc.setSignature(getSignature(operationHolder, svc.getNSName()));
			setServiceImpl(svc, path, method, operationHolder);
			svc.setOriginURI(restData.getSourceUri());

			IData svcData = svc.getAsData();
			// Sent with the node data so that makeNode is told whether the new node must be
			// locked, as decided by isLockRequired.
			IDataUtil.put(svcData.getCursor(), "LOCK_REQUIRED", Boolean.toString(isLockRequired()));
			try {
				Service.doInvoke(NSName.create("wm.server.ns:makeNode"), svcData);
			} catch (Exception e) {
				JournalLogger.logError(10, 166, svc.getNodeTypeObj().toString(), svc.getNSName().getFullName());
				if (e.getMessage() != null) {
					throw new SwaggerBuilderException(e.getMessage());
				} else {
					throw new SwaggerBuilderException(e);
				}
			}

			JournalLogger.logDebug(5, 166, svc.getNSName());
			// The service is recorded only after makeNode succeeded, so rollbackSelf later deletes
			// only services that were really created. processOperation receives the short service
			// name, whereas updateOperation receives the full name.
			restData.setService(opIdentifier, svc.getNSName());
			processOperation(opIdentifier, serviceName, operationHolder);

		}
	}

	/**
	 * Empty hook that subclasses can override to act on each newly generated service.
	 */
	protected void processOperation(String opIdentifier, String serviceName, OperationHolder operationHolder)
			throws SwaggerBuilderException {

	}

	/**
	 * May return null or an empty string. generateServiceName then falls back to a name built from
	 * the method and the resource.
	 */
	protected String getOperationId(OperationHolder operationHolder) {
		return operationHolder.getSwaggerOperation().getOperationId();
	}

	/**
	 * Default that subclasses can override. It decides the LOCK_REQUIRED and UNLOCK_REQUIRED flags
	 * sent when a service is saved.
	 */
	protected boolean isLockRequired() {
		return true;
	}

	/**
	 * By default it only copies the operation description into the service comment. Subclasses
	 * override it to add an implementation.
	 */
	protected void setServiceImpl(NSService svc, String path, String method, OperationHolder getOp)
			throws SwaggerBuilderException {
		svc.setComment(getOp.getSwaggerOperation().getDescription());
	}

	// Uses the operation id when it is a valid, unused name; otherwise falls back
	// to <method>_<resource>_svc<n> with the first free number
	private String generateServiceName(String operationId, String resourceName, final String method) {
		int serviceNo = 1;
		String serviceName = operationId;
		// The operation id is first made legal by replacing each illegal node character with "_".
		if (!StringUtils.isEmpty(serviceName) && !isValidName(serviceName)) {
			serviceName = replaceIllegalNodeChar(serviceName, "_");
		}
		// A non-empty result from validateName marks the name as invalid. Either an invalid name
		// or an already used one switches to the numbered fallback.
		if (!StringUtils.isEmpty(NSName.validateName(serviceName))
				|| restData.getNamespace().nodeExists(NSName.create(getServicesFolder(), serviceName))) {
			String strippedResName = resourceName;
			if (resourceName.startsWith("/")) {
				strippedResName = resourceName.substring(1);
			}
			// With method GET and resource name "/pets", the prefix before character replacement
			// is "GET_pets_svc". The first candidate appends 1, and the loop keeps trying 2, 3 and
			// so on until nodeExists is false.
			String partialSvcName = method + "_" + strippedResName + "_" + "svc";

			partialSvcName = replaceIllegalNodeChar(partialSvcName, "_");

			serviceName = partialSvcName + (serviceNo++);

			while (restData.getNamespace().nodeExists(NSName.create(getServicesFolder(), serviceName))) {
				serviceName = partialSvcName + (serviceNo++);
			}
		}
		return serviceName;
	}

	/**
	 * The input record gets one field per parameter, and the output record gets one entry per
	 * response status. The 200 response body and headers go straight into the output, while every
	 * other status gets its own optional record named after the status.
	 */
	protected NSSignature getSignature(OperationHolder operationHolder, NSName svcNsName) throws SwaggerBuilderException {
		Operation getOp = operationHolder.getSwaggerOperation();
		List<Parameter> opParams = getOp.getParameters();
		NSRecord input = new NSRecord(restData.getNamespace(), null, 0);
		NSRecord output = new NSRecord(restData.getNamespace(), null, 0);
		for (Parameter opParam : opParams) {
			NSField field = createServiceField(opParam);
			// Parameters for which createServiceField returns null are left out. A field is
			// optional unless its parameter is marked required.
			if (field != null) {
				field.setOptional(!opParam.getRequired());
				input.addField(field);
			}
		}

		Map<String, Response> responses = getOp.getResponses();
		// Operations with no responses are rejected, so every generated service declares at least
		// one output case.
		if (responses == null || responses.isEmpty()) {
			throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
		}
		for (Map.Entry<String, Response> responseEntry : responses.entrySet()) {
			String httpStatus = responseEntry.getKey();

			// Each status key is checked before its schema is read, and one invalid key aborts the
			// whole signature.
			if (!isValidHttpStatus(httpStatus)) {
				throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.43", "\'" + httpStatus + "\'"));
			}
			if ("200".equals(httpStatus)) {
				Response response = responseEntry.getValue();
				Property property = response.getSchema();
				if (property != null) {
					// An untyped schema is an inline object. Its properties become fields of a new
					// "_generatedResponse" record, which is empty when the model has no
					// properties.
					if (property instanceof UntypedProperty) {
						Model model = response.getResponseSchema();
						Map<String, Property> modelProps = model.getProperties();
						NSRecord responseField = new NSRecord(restData.getNamespace(), "_generatedResponse", 0);
						output.addField(responseField);
						if (modelProps != null) {
							for (Map.Entry<String, Property> entry : modelProps.entrySet()) {
								NSField field = createField(entry.getKey(), entry.getValue());
								responseField.addField(field);
							}
						}

					} else {
						NSField responseField = null;
						// A reference is resolved against the definitions. Only when isRefAtRoot
						// accepts the model is the field built from the model; otherwise, and for
						// other property types, createField builds it from the property.
						if (property instanceof RefProperty) {
							String ref = ((RefProperty) property).getSimpleRef();
							Model actualModel = ((SwaggerData) restData).getSwagger().getDefinitions().get(ref);
							if (isRefAtRoot(actualModel)) {
								responseField = getFieldFromModel(property.getName(), actualModel);
							}
						}
						if (responseField == null) {
							responseField = createField(property.getName(), property);
						}
						// Whichever way the field was built, it is renamed and marked optional, so
						// the 200 body always appears as an optional "_generatedResponse".
						responseField.setName("_generatedResponse");
						responseField.setOptional(true);
						output.addField(responseField);

					}
				}
				// Response headers of the 200 status go into a "headers" record at the top level
				// of the output, with one field per header.
				if (response.getHeaders() != null && !response.getHeaders().isEmpty()) {
					NSRecord headers = new NSRecord(restData.getNamespace(), "headers", 0);
					processHeaders(response.getHeaders(), headers);
					output.addField(headers);
				}

			} else {
				Response response = responseEntry.getValue();
				Property property = response.getSchema();
				NSRecord responseRec = null;
				if (property != null) {
					// For example, a 404 response with a schema becomes an optional record named
					// "404" that holds the body field and any headers.
					responseRec = new NSRecord(restData.getNamespace(), httpStatus, 0);
					if (property instanceof UntypedProperty) {

						Model model = response.getResponseSchema();
						Map<String, Property> modelProps = model.getProperties();
						NSRecord responseField = new NSRecord(restData.getNamespace(), "_generatedResponse", 0);
						if (modelProps != null) {
							for (Map.Entry<String, Property> entry : modelProps.entrySet()) {
								NSField field = createField(entry.getKey(), entry.getValue());
								responseField.addField(field);
							}
						}
						responseRec.addField(responseField);

					} else {
						NSField responseField = null;
						if (property instanceof RefProperty) {
							String ref = ((RefProperty) property).getSimpleRef();
							Model actualModel = ((SwaggerData) restData).getSwagger().getDefinitions().get(ref);
							if (isRefAtRoot(actualModel)) {
								responseField = getFieldFromModel(property.getName(), actualModel);
							}
						}
						if (responseField == null) {
							responseField = createField(property.getName(), property);
						}
						// Inside a status record, a body that is a record reference is named after
						// the target node's name, and any other body is named "Untitled".
						if (responseField instanceof NSRecordRef) {
							responseField.setName(((NSRecordRef) responseField).getTargetName().getNodeName().toString());
						} else {
							responseField.setName("Untitled");
						}
						responseRec.addField(responseField);

					}
				}
				if (response.getHeaders() != null && !response.getHeaders().isEmpty()) {
					// A response with headers but no schema still gets its status record, holding
					// only the headers.
					if (responseRec == null) {
						responseRec = new NSRecord(restData.getNamespace(), httpStatus, 0);
					}
					NSRecord headers = new NSRecord(restData.getNamespace(), "headers", 0);
					processHeaders(response.getHeaders(), headers);
					responseRec.addField(headers);
				}
				// A status with neither schema nor headers adds nothing to the output.
				if (responseRec != null) {
					responseRec.setOptional(true);
					output.addField(responseRec);
				}
			}
		}
		return new NSSignature(input, output);
	}

	/**
	 * Accepts any three-digit string, "default", or any key starting with "x-". For example "200",
	 * "999", "default" and "x-rate" pass, while "20" and "2XX" fail.
	 */
	protected boolean isValidHttpStatus(String httpStatus) {
		if (StringUtils.isEmpty(httpStatus))
			return false;
		if (httpStatus.length() == 3 && httpStatus.matches("[0-9]+"))
			return true;
		else if ("default".equals(httpStatus) || httpStatus.startsWith("x-"))
			return true;
		else
			return false;
	}

	/**
	 * Adds one field per header, named by the header key and typed by createField.
	 */
	protected void processHeaders(Map<String, Property> headers, NSRecord record) throws SwaggerBuilderException {
		if (headers != null && !headers.isEmpty()) {
			for (Map.Entry<String, Property> header : headers.entrySet()) {
				record.addField(createField(header.getKey(), header.getValue()));
			}
		}
	}

	/**
	 * Chooses a builder by the parameter's location. A RefParameter is resolved through the
	 * definition's global parameters and handled recursively. Any other location gives null, which
	 * getSignature skips.
	 */
	protected NSField createServiceField(Parameter opParam) throws SwaggerBuilderException {
		NSField field = null;
		String in = opParam.getIn();
		if ("query".equals(in)) {
			field = processQuery(opParam);
		} else if ("body".equals(in)) {
			field = processBody(opParam);
		} else if ("path".equals(in)) {
			field = processPath(opParam);
		} else if ("formData".equals(in)) {
			field = processFormData(opParam);
		} else if ("header".equals(in))
			field = processHeaderData(opParam);
		else if (opParam instanceof RefParameter) {
			Parameter refParameter = ((SwaggerData) restData).getSwagger().getParameter(((RefParameter) opParam).getSimpleRef());
			field = createServiceField(refParameter);
		}
		// The parameter description becomes the field comment, and this also applies to fields
		// resolved from a reference.
		if (field != null)
			field.setComment(opParam.getDescription());
		return field;
	}

	protected NSField processBody(Parameter opParam) throws SwaggerBuilderException {
		NSField field = null;
		// The parameter must be a BodyParameter. Its schema model is turned into a field named
		// after the parameter.
		Model model = ((BodyParameter) opParam).getSchema();
		field = getFieldFromModel(opParam.getName(), model);
		return field;
	}

	/**
	 * Length and pattern constraints are applied whatever the parameter type is, unlike form
	 * parameters, where they apply only to the string type.
	 */
	private NSField processPath(Parameter opParam) {

		PathParameter pathParameter = (PathParameter) opParam;

		NSField field = getField(pathParameter.getType(), pathParameter.getFormat(), pathParameter.getName(),
				pathParameter.getItems());
		// The value -1 marks a bound that is not set, and setContentType skips it.
		int maxLength = -1;
		int minLength = -1;
		String pattern = null;

		if (pathParameter.getMaxLength() != null)
			maxLength = pathParameter.getMaxLength();
		if (pathParameter.getMinLength() != null)
			minLength = pathParameter.getMinLength();

		if (pathParameter.getPattern() != null && !pathParameter.getPattern().isEmpty()) {
			pattern = pathParameter.getPattern();
		}
		setContentType(field, minLength, maxLength, pattern);

		return field;
	}

	private NSField processFormData(Parameter opParam) {
		NSField field;

		FormParameter formParameter = (FormParameter) opParam;

		// The parameter itself is passed along so that the string constraints can be read from it.
		field = getField(formParameter.getType(), formParameter.getFormat(), formParameter.getName(),
				formParameter.getItems(), (AbstractSerializableParameter) formParameter);
		return field;
	}

	private NSField getField(String ptype, String format, String name, Property items,
			AbstractSerializableParameter formParameter) {
		NSField field = getField(ptype, format, name, items);
		// The password type is set here again from the parameter format, after the three-argument
		// getField has already set it from the items or parameter format.
		setPasswordFieldType(format, field);
		// Constraints apply only to string parameters, and only when a parameter is given.
		if ("string".equals(ptype) && formParameter != null) {
			int maxLength = -1;
			int minLength = -1;
			String pattern = null;

			if (formParameter.getMaxLength() != null)
				maxLength = formParameter.getMaxLength();
			if (formParameter.getMinLength() != null)
				minLength = formParameter.getMinLength();

			if (formParameter.getPattern() != null && !formParameter.getPattern().isEmpty()) {
				pattern = formParameter.getPattern();
			}
			setContentType(field, minLength, maxLength, pattern);
		}
		return field;
	}

	/**
	 * Builds one string constraint per bound that is set, with the value as a string. For example,
	 * minLength 0, maxLength -1 and no pattern give a single constraint "0", because 0 counts as
	 * set. When nothing is set, the field's content type is left unchanged.
	 */
	private void setContentType(NSField field, int minLength, int maxLength, String pattern) {
		ContentType type = null;
		Datatype datatype;
		try {
			datatype = Datatype.create("string");

			ArrayList<Constraint> list = new ArrayList<Constraint>();
			if (minLength > -1) {
				list.add(Constraint.create(1, new String[] { "" + minLength }, true));
			}
			if (maxLength > -1) {
				list.add(Constraint.create(2, new String[] { "" + maxLength }, true));
			}
			if (pattern != null) {
				list.add(Constraint.create(3, new String[] { pattern }, true));
			}
			if (!list.isEmpty()) {
				((WmString) datatype).setConstraints(list.toArray(new Constraint[0]));
				field.setContentType(datatype);
			}

		} catch (NSException e) {
			JournalLogger.logError(0, 166, e.getMessage());
		}
	}

	private NSField processHeaderData(Parameter opParam) throws SwaggerBuilderException {
		NSField field;

		HeaderParameter headerParameter = (HeaderParameter) opParam;
		// An array header must declare items, otherwise it is rejected. The items are then passed
		// on as null, so getField types the array from the header's own type and format.
		if (headerParameter.getType().equals("array")) {
			if (headerParameter.getItems() == null) {
				throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
			}
		}
		field = getField(headerParameter.getType(), headerParameter.getFormat(), headerParameter.getName(), null);
		return field;
	}

	/**
	 * Unwraps arrays recursively down to the item property. For example, an array of a reference
	 * to "Pet" gives "Pet", and any other property gives its own name.
	 */
	protected String getResponseFieldName(Property property) {
		if (property instanceof RefProperty) {
			return ((RefProperty) property).getSimpleRef();

		} else if (property instanceof ArrayProperty) {
			Property arrayProp = ((ArrayProperty) property).getItems();
			return getResponseFieldName(arrayProp);

		} else
			return property.getName();
	}

	/**
	 * Query parameters get type, format and items only. No length or pattern constraints are
	 * applied.
	 */
	private NSField processQuery(Parameter opParam) {
		NSField field;
		QueryParameter queryParameter = (QueryParameter) opParam;
		field = getField(queryParameter.getType(), queryParameter.getFormat(), queryParameter.getName(),
				queryParameter.getItems());
		return field;
	}

	/**
	 * An "array" parameter becomes a field of dimension 1, whose element type comes from the items
	 * when they are given and from the parameter otherwise. Every other type gives a scalar field
	 * of dimension 0.
	 */
	private NSField getField(String paramType, String paramFormat, String paramName, Property property) {
		NSField field;
		int dim = 0;
		if ("array".equals(paramType)) {
			dim = 1;
			field = new NSField(restData.getNamespace(), paramName, 1, dim);
			if (property != null) {
				setType(property.getType(), property.getFormat(), field);
				setPasswordFieldType(property.getFormat(), field);

			} else {
				setType(paramType, paramFormat, field);
				setPasswordFieldType(paramFormat, field);
			}
		} else {
			field = new NSField(restData.getNamespace(), paramName, 1, dim);
			setType(paramType, paramFormat, field);
			setPasswordFieldType(paramFormat, field);
		}
		return field;
	}

	@Override
	protected void rollbackRefreshSelf() throws SwaggerBuilderException {
		JournalLogger.logInfo(8, 166, "Services");
		// At level 2 the backup itself failed, so only the partial backup is removed. Otherwise
		// the newly recorded services are removed and, if the backup folder exists, the previous
		// services are copied back from it.
		if (restData.getFailureLevel() == 2) {
			removeBackup(getServicesFolderName());
		} else {
			removeAssets(restData.getServices(), getServicesFolder());
			if (restData.getNamespace().nodeExists(NSName.create(backupFolder + "." + getServicesFolderName())))
				copyBackFromBackup(restData.getPrevServices(), getServicesFolderName());
		}
		JournalLogger.logInfo(9, 166, "Services");
	}

	/**
	 * Returns the full services folder path that is used to create, check and name services.
	 * getServicesFolderName returns only the last segment.
	 */
	protected String getServicesFolder() {
		return servicesFolder;
	}

	/**
	 * Every model-derived record gets this fixed name, whatever the model, doctype or property.
	 */
	@Override
	protected String getRecordNameByModel(Model model, NSName doctype, Property prop) {
		return "_generatedInput";
	}

	/**
	 * Gives the short folder name that is used for the backup folder and for the rollback log
	 * entries.
	 */
	protected String getServicesFolderName() {
		return SERVICES;
	}

}
