package com.wm.app.b2b.server.util.validator;

import com.zallador.is.rest.swagger.NSServiceFactory;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.lang.ns.rest.RestResourceAttribute;
import com.wm.lang.ns.rest.resources.RESTV2Bundle;
import com.wm.net.HTTPMethod;
import com.wm.util.ValidationsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

// This class is for REST V2 Descriptor validation.
public class RESTV2ResourceValidator {
	/**
	 * Set by both constructors; restResource is set only by the NSRESTResource constructor, so
	 * methods that use restResource fail with a NullPointerException on a validator built from a
	 * plain RESTResource.
	 */
	RESTResource							resource;
	NSRESTResource							restResource;
	// It keeps the newly created services information to persist.
	Map<String, List<ResourceOperation>>	newServiceMap	= new HashMap<String, List<ResourceOperation>>();
	// Characters that are not allowed in a URL template.
	public static final String				URL_TEMPLATE_UNSUPPORTED_CHARSET	= "[&;?@#|\\[\\] ]";

	// Constructor for a plain rest resource
	public RESTV2ResourceValidator(RESTResource resource) {
		this.resource = resource;
	}

	// Constructor for a rest resource namespace node
	public RESTV2ResourceValidator(NSRESTResource restResource) {
		this.restResource = restResource;
		resource = restResource.getResource();
	}

	// This method validates the descriptor paths either for the newly created rest descriptor or for the existing descriptor.
	public void validate() throws ServiceException {
		if (restResource.isJsonApi()) {
			if (CollectionUtils.isEmpty(restResource.getAttributes())) {
				// JSON:API resource must have at least one attribute
				throw new ServiceException(RESTV2Bundle.class, "28", null, new Object[] { restResource.getResourceName() });
			}
			// Unique Identifier is required for JSON:API Type
			if (ValidationsUtil.isNullOREmpty(restResource.getUniqueIdentifier())) {
				throw new ServiceException(RESTV2Bundle.class, "30", null, new Object[] { restResource.getResourceName() });
			}
		}
		// Unique identifier must be of type String
		if (!ValidationsUtil.isNullOREmpty(restResource.getUniqueIdentifier())) {
			// The filter runs only when the attribute map and the attribute named by the unique
			// identifier both exist; a missing map, a missing attribute or a non-String type all
			// end in the same "29" exception.
			Optional.ofNullable(restResource.getAttributeMap()).map(attributeMap -> attributeMap.get(restResource.getUniqueIdentifier())).filter(attribute -> attribute.getAttributeType().equals("String")).orElseThrow(() -> new ServiceException(RESTV2Bundle.class, "29", null, new Object[] { restResource.getUniqueIdentifier(), restResource.getResourceName() }));
		}

		List<ResourceOperation> operations = resource.getOperations();
		if (operations != null) {
			// Each operation is checked for ambiguity only against the operations before it, so
			// every pair is compared once and the earlier operation is reported as the conflicting
			// one.
			List<ResourceOperation> templOperations = new ArrayList<ResourceOperation>();
			for (ResourceOperation operation : operations) {
				// The ambiguity check must run before the operation is added, or the operation
				// would be compared with itself and, sharing its own methods, always be reported
				// as ambiguous.
				validateAmbiguousPaths(operation, templOperations);
				templOperations.add(operation);
				validateResourceOperation(operation);
			}
		}
	}

	// For newly generated rest descriptor, create required NSNames and signatures. For an existing descriptor, these are validated for MW or user defined operations.
	public void validateAndCreateFlow() throws Exception {
		for (Map.Entry<String, List<ResourceOperation>> entry : newServiceMap.entrySet()) {
			String referenceDoc = restResource.getAssocDocTypeName();
			List<ResourceOperation> operations = entry.getValue();
			// All operations in a list share one new service name, so the first operation is
			// enough to build the NSName and the signature's reference.
			ResourceOperation operation = operations.get(0);
			// The new service is placed in the resource's service folder
			NSName nsName = createAndValidateNSName(new StringBuilder(restResource.getServiceFolderName()).append(":").append(operation.getServiceName()).toString());
			boolean isNewService = true;
			// For JSON:API, the service must be created when it doesn't exists.
			if (restResource.isJsonApi() && operation.isAutoGeneratedUrlPattern()) {
				if (Namespace.current().getNode(nsName) != null) {
					isNewService = false;
				}
				// For JSON:API, the service signature depends on the document type of the related attribute.
				referenceDoc = getReferenceDocumentName(operation.getUrlTemplate());
			}
			if (isNewService) {
				// Create a new namespace, service and signature, and then save them.
				NSServiceFactory serviceBuilderFactory = NSServiceFactory.getInstance();
				NSService svc = (NSService) serviceBuilderFactory.createFromNodeDef((com.wm.app.b2b.server.Package) restResource.getPackage(), nsName, null);
				// The path params of every operation sharing the service are merged, so the one
				// signature covers all their templates.
				svc.setSignature(buildServiceIOSignature(getPathParams(operations), referenceDoc, operations));
				NSFacade.saveNewNSNode(svc);
			}
			// Set the new name in operation, so it can be set with the main descriptor for xml descriptor generation.
			for (ResourceOperation resOperation : operations) {
				// After this, a map value's service name no longer matches its key, and
				// adjustNewServiceNSNames relies on that to read the full name back by the short
				// key.
				resOperation.setServiceName(nsName.getFullName());
			}
			entry.setValue(operations);
		}
	}


	private Set<HTTPMethod> getSupportedMethods(List<ResourceOperation> operations) {
		Set<HTTPMethod> supportedMethods = new HashSet<HTTPMethod>();
		for (ResourceOperation operation : operations) {
			supportedMethods.addAll(operation.getHttpMethods());
		}
		return supportedMethods;
	}

	// Creates a string field marked with the auto-generated unique identifier hint.
	private NSField getUIDNSField(String name) {
		// Type 1 with dimension 0 is the same shape that isStringVarPresent and the UID cleanup in
		// validateServiceSignature look for.
		NSField uidField = new NSField(Namespace.current(), name, 1, 0);
		IData hints = IDataFactory.create();
		// validateServiceSignature finds and removes previously generated UID fields by this exact
		// hint key and value, so both must stay in step with that check.
		IDataUtil.put(hints.getCursor(), "_UIDF", "_autoGenerated");
		uidField.setHints(hints);
		return uidField;
	}

	// For newly created rest descriptor, it creates the service signature for the first operation containing pub.rest.jsonapi doc template types with appropriate dimension and pathParams as String.
	private NSSignature buildServiceIOSignature(String[] pathParams, String assocDocName, List<ResourceOperation> operations) {
		IData data = IDataFactory.create();
		NSRecord inputRecord = new NSRecord(Namespace.current());
		// nullToEmpty lets an operation with no path params produce an input record with no path
		// fields instead of failing.
		for (String param : ArrayUtils.nullToEmpty(pathParams)) {
			// If the current path param is equal to Unique Identifier, it will create a field with the auto-generated UID hint
			if (restResource.getUniqueIdentifier() != null && restResource.getUniqueIdentifier().equals(param)) {
				inputRecord.addField(getUIDNSField(param));
			} else {
				// For general path param, add the field with type as string and dimension as 0 for a string.
				inputRecord.addField(param, 1, 0);
			}
		}
		// Without an associated document type only the input record is stored, so the signature
		// has no output.
		if (assocDocName != null) {
			// If it's a self link, it'll use resource identifier template and if it's a related link or main resource operation, it'll be associate doc type.
			NSRecord outputRecord = new NSRecord(Namespace.current());
			ResourceOperation operation = operations.get(0);
			// When no matching relation exists, the placeholder attribute has an empty
			// relationship type and falls into the "" case, which handles the main resource
			// operations.
			RestResourceAttribute relationAttribute = getRelatedAttribute(operation.getUrlTemplate());
			boolean isSelfLink = isSelfLink(operation, relationAttribute.getAttributeName());
			// Based on the relationship to the associate doc type, adjust the dimension
			switch (relationAttribute.getRelationshipType()) {
			case "OneToOne":
				// Dimension 0 is a single document and 1 a list; a OneToOne relation always
				// returns one document.
				outputRecord.addField("output", 4, 0, isSelfLink ? "pub.rest.jsonapi:resourceIdentifierTemplate" : assocDocName);
				// Add the input field only for update operations, and for DELETE on a self link.
				if (isUpdateOperation(operations, isSelfLink)) {
					inputRecord.addField("input", 4, 0, isSelfLink ? "pub.rest.jsonapi:resourceIdentifierTemplate" : assocDocName);
				}
				break;
			case "OneToMany":
				outputRecord.addField("output", 4, 1, isSelfLink ? "pub.rest.jsonapi:resourceIdentifierTemplate" : assocDocName);
				if (isUpdateOperation(operations, isSelfLink)) {
					// A self link on OneToMany takes a list of identifiers, while a related link
					// takes a list of associated documents.
					inputRecord.addField("input", 4, 1, isSelfLink ? "pub.rest.jsonapi:resourceIdentifierTemplate" : assocDocName);
				}
				break;
			case "":
				// A main resource template is singular when it ends with the unique identifier or
				// supports POST, DELETE or PATCH; otherwise GET returns a list.
				outputRecord.addField("output", 4, isJSONAPIURLTemplateSingular(operation) ? 0 : 1, assocDocName);
				// Exclude GET to add the input field
				if (isUpdateOperation(operations, isSelfLink)) {
					inputRecord.addField("input", 4, 0, isSelfLink ? "pub.rest.jsonapi:resourceIdentifierTemplate" : assocDocName);
				}
				break;
			default:
				break;
			}
			if (restResource.isJsonApi() && operation.isAutoGeneratedUrlPattern()) {
				outputRecord.addField("errors", 4, 1, "pub.rest.jsonapi:errorTemplate");
			}
			IDataUtil.put(data.getCursor(), "sig_out", outputRecord);
		}
		IDataUtil.put(data.getCursor(), "sig_in", inputRecord);
		return NSSignature.create(Namespace.current(), data);
	}

	public boolean isUpdateOperation(List<ResourceOperation> operations, boolean isSelfLink) {
		Set<HTTPMethod> supportedMethods = getSupportedMethods(operations);
		// DELETE counts as an update only on a self link, where the identifiers to unlink are sent
		// as input.
		return supportedMethods.contains(HTTPMethod.PUT) || supportedMethods.contains(HTTPMethod.POST) || supportedMethods.contains(HTTPMethod.PATCH) || ((isSelfLink) && (supportedMethods.contains(HTTPMethod.DELETE)));
	}


	public boolean isSelfLink(ResourceOperation operation, String relationName) {
		// For example, with unique identifier id and relation author, a self link ends with
		// "/{id}/relationships/author", while isRelatedLink matches "/{id}/author".
		return (restResource.isJsonApi() && operation.isAutoGeneratedUrlPattern() && operation.getUrlTemplate().endsWith("/{" + restResource.getUniqueIdentifier() + "}/relationships/" + relationName));
	}

	public boolean isRelatedLink(ResourceOperation operation, String relationName) {
		return (restResource.isJsonApi() && operation.isAutoGeneratedUrlPattern() && operation.getUrlTemplate().endsWith("/{" + restResource.getUniqueIdentifier() + "}/" + relationName));
	}

	// The last token of the url template gives the relationship name.
	public RestResourceAttribute getRelatedAttribute(String urlTemplate) {
		// For "/books/{id}/author" the name is "author"; a template without "/" uses the whole
		// string because lastIndexOf returns -1.
		String relationshipName = urlTemplate.substring(urlTemplate.lastIndexOf("/") + 1);
		// The placeholder has empty name and type, so callers can read its fields without a null
		// check.
		RestResourceAttribute relationAttribute = new RestResourceAttribute("", "", "", "");
		return restResource.getRelations().stream().filter(attribute -> attribute.getAttributeType().equals("Resource") && attribute.getAttributeName().equals(relationshipName)).findAny().map(attribute -> {
			NSNode node = Namespace.current().getNode(attribute.getAttributeRef());
			// A relation whose referenced node is not in the namespace is treated like no relation
			// at all.
			if (node != null) {
				return attribute;
			}
			return relationAttribute;
		}).orElse(relationAttribute);
	}

	/** An auto-generated JSON:API operation is singular when its url template ends with the unique identifier
	*	or when it supports POST, DELETE or PATCH.
	**/
	public boolean isJSONAPIURLTemplateSingular(ResourceOperation operation) {
		boolean isSingular = false;
		Set<HTTPMethod> httpMethods = Stream.of(HTTPMethod.POST, HTTPMethod.DELETE, HTTPMethod.PATCH).collect(Collectors.toCollection(HashSet::new));
		if (restResource.isJsonApi() && operation.isAutoGeneratedUrlPattern()) {
			// If url template ends with UID i.e, read and update on a particular resource, it'll be singular
			isSingular = operation.getUrlTemplate().endsWith("{" + restResource.getUniqueIdentifier() + "}") ? true : operation.getHttpMethods().stream().anyMatch(httpMethods::contains);
		}
		return isSingular;
	}


	boolean isSelfLinkSingular(ResourceOperation operation) {
		RestResourceAttribute relationAttribute = getRelatedAttribute(operation.getUrlTemplate());
		boolean isSelfLink = isSelfLink(operation, relationAttribute.getAttributeName());
		return isSelfLink && relationAttribute.getRelationshipType().equals("OneToOne");
	}

	// retrieves the pathparams from all the operations
	private String[] getPathParams(List<ResourceOperation> operations) {
		Set<String> pathParams = new HashSet<String>();
		for (ResourceOperation operation : operations) {
			String[] pathParamsArr = operation.getPathParams();
			if (pathParamsArr != null) {
				pathParams.addAll(Arrays.asList(pathParamsArr));
			}
		}
		// The order of the returned names is not defined, because they come from a HashSet.
		return pathParams.toArray(new String[] {});
	}

	// Replaces the new service names in the input operations with the full names created for them, and flags that a new service was created.
	public void adjustNewServiceNSNames(IData in) {
		IData restResource = IDataUtil.getIData(in.getCursor(), "restResource");
		IData[] operations = IDataUtil.getIDataArray(restResource.getCursor(), "operations");
		if (operations != null) {
			for (IData operation : operations) {
				// newServiceMap is keyed by the short name from the descriptor, so only operations
				// still holding that name are rewritten.
				String serviceName = IDataUtil.getNonEmptyString(operation.getCursor(), "serviceName");
				if (newServiceMap.containsKey(serviceName)) {
					IDataUtil.put(operation.getCursor(), "serviceName", newServiceMap.get(serviceName).get(0).getServiceName());
					// The flag is set only once, however many operations are renamed.
					if (!in.getCursor().first("newServiceCreated")) {
						IDataUtil.put(in.getCursor(), "newServiceCreated", "true");
					}
				}
			}
		}
	}

	// This method validates and caches the service in newServiceMap if it's a newly created service, validates the service if it's existing in server.
	private void validateResourceOperation(ResourceOperation operation) throws ServiceException {
		String urlTemplate = operation.getUrlTemplate();
		if (ValidationsUtil.isNullOREmpty(urlTemplate)) {
			throw new ServiceException(RESTV2Bundle.class, "1", null, new Object[] { "urlTemplate" });
		}
		if (!isValidURICharacters(urlTemplate)) {
			throw new ServiceException(RESTV2Bundle.class, "11", null, new Object[] { urlTemplate });
		}
		String[] pathParams = operation.getPathParams();
		// A null array means the template has no variables; only an array with a null or blank
		// entry is rejected.
		if (pathParams != null && isPathParamEmpty(pathParams)) {
			throw new ServiceException(RESTV2Bundle.class, "1", null, new Object[] { "each path parameter" });
		}
		Set<String> duplicateVarParams = getDuplicateVarParams(pathParams);
		if (!duplicateVarParams.isEmpty()) {
			throw new ServiceException(RESTV2Bundle.class, "10", null, new Object[] { urlTemplate, duplicateVarParams });
		}
		try {
			// A malformed template turns into the same "11" error as an unsupported character,
			// with the cause attached.
			validateCompiledPattern(operation);
		} catch (PatternSyntaxException ex) {
			throw new ServiceException(RESTV2Bundle.class, "11", null, new Object[] { urlTemplate, ex });
		}
		// Two adjacent variables such as "{a}{b}" have no literal between them to split the
		// segment, so they are rejected.
		if (urlTemplate.contains("}{")) {
			throw new ServiceException(RESTV2Bundle.class, "16", null, new Object[] { urlTemplate });
		}
		if (operation.getHttpMethods() == null || operation.getHttpMethods().isEmpty()) {
			throw new ServiceException(RESTV2Bundle.class, "1", null, new Object[] { "httpMethods" });
		} else {
			for (HTTPMethod httpMethod : operation.getHttpMethods()) {
				// OPTIONS cannot be mapped to a service, so any operation listing it is rejected.
				if (httpMethod.equals(HTTPMethod.OPTIONS)) {
					throw new ServiceException(RESTV2Bundle.class, "6", null, new Object[] { httpMethod.getName() });
				}
			}
		}
		if (ValidationsUtil.isNullOREmpty(operation.getServiceName())) {
			throw new ServiceException(RESTV2Bundle.class, "1", null, new Object[] { "serviceName" });
		}
		validateService(operation);
	}

	private boolean isValidURICharacters(String urlTemplate) {
		// The pattern is compiled on every call; the character class rejects &, ;, ?, @, #, |,
		// square brackets and spaces.
		Pattern regex = Pattern.compile(URL_TEMPLATE_UNSUPPORTED_CHARSET);
		Matcher matcher = regex.matcher(urlTemplate);
		return !matcher.find();
	}

	private void validateService(ResourceOperation operation) throws ServiceException {
		NSName nsName = createAndValidateNSName(operation.getServiceName());
		// Names with no folder separator are only collected here; their services are created later
		// by validateAndCreateFlow, so no namespace check is possible yet.
		if (isNewService(operation.getServiceName())) {
			List<ResourceOperation> operations = newServiceMap.get(operation.getServiceName());
			if (operations == null) {
				operations = new ArrayList<ResourceOperation>();
			}
			operations.add(operation);
			newServiceMap.put(operation.getServiceName(), operations);
		} else {
			validateNSNode(nsName);
			validateServiceSignature(operation);
			NSNode node = Namespace.current().getNode(operation.getServiceName());
			com.wm.app.b2b.server.Package pkg = node != null ? (com.wm.app.b2b.server.Package) node.getPackage() : null;
			// Services in the root package cannot be used as operation targets.
			if (pkg != null && pkg.getName().equals(PackageManager.ROOT_PKGNAME)) {
				throw new ServiceException(RESTV2Bundle.class, "13", null, new Object[] { operation.getServiceName() });
			}
			// Validate whether the service support the checked http methods or not.
			validateAllowedHTTPMethods(nsName, Arrays.asList(operation.getHTTPMethodsAsStringArray()), operation.getServiceName());
		}
	}

	// This method returns the duplicate variable names in the path params
	private Set<String> getDuplicateVarParams(String[] pathParams) {
		if (pathParams != null) {
			Set<String> allParams = new HashSet<String>();
			// A name repeated three times appears once in the result because it is collected into
			// a set.
			return Arrays.stream(pathParams).filter(n -> !allParams.add(n)).collect(Collectors.toSet());
		}
		return Collections.emptySet();
	}

	// This method validates the NSName and creates the new NSName if it is valid.
	private NSName createAndValidateNSName(String name) throws ServiceException {
		String err = NSName.validateName(name);
		if (err != null) {
			throw new ServiceException(RESTV2Bundle.class, "2", null, new Object[] { name });
		}
		return NSName.create(name);
	}

	// This method validates the service by namespace.
	private void validateNSNode(NSName nsName) throws ServiceException {
		NSService service = Namespace.getService(nsName);
		if (service == null) {
			throw new ServiceException(RESTV2Bundle.class, "3", null, new Object[] { nsName.getFullName() });
		}
	}

	// Validate whether the service support the checked http methods or not.
	private void validateAllowedHTTPMethods(NSName nsName, List<String> httpMethods, String svcName) throws ServiceException {
		BaseService baseService = Namespace.getBaseService(nsName);
		if (baseService != null) {
			// The result holds the requested methods that the service does not allow; an unknown
			// base service skips this check.
			Collection<?> methodsNotAllowedList = CollectionUtils.subtract(httpMethods, Arrays.asList(baseService.getAllowedHTTPMethodsAsArray()));
			if (!methodsNotAllowedList.isEmpty()) {
				throw new ServiceException(RESTV2Bundle.class, "14", null, new Object[] { svcName, methodsNotAllowedList });
			}
		}
	}

	// This method compiles the url pattern so that a PatternSyntaxException surfaces before the ambiguous paths are validated.
	private void validateCompiledPattern(ResourceOperation operation) {
		// Replace each {var} part with a single path segment matcher.
		String newTemplate = operation.getUrlTemplate().replaceAll("([{][^/^{^}]+[}])", "([^/]+)");
		// Compile the url path.
		Pattern.compile(newTemplate, Pattern.CASE_INSENSITIVE);
	}

	// This method validates the ambiguous operation path and valid http methods in the path by removing the common http methods across the paths.
	// For example /files/{id}/{+name} and /files/test.jpg/name are ambiguous and supports GET. On the other hand /files/{id} and /files/{+name} are valid paths since it doesn't support the same methods in the path.
	private void validateAmbiguousPaths(ResourceOperation newOperation, List<ResourceOperation> operations) throws ServiceException {
		// An operation without a compiled pattern is never compared, and earlier operations are
		// assumed to have one.
		if (newOperation.getPattern() == null) {
			return;
		}
		for (ResourceOperation operation : operations) {
			String newTemplate = newOperation.getUrlTemplate();
			String newPatternStr = newOperation.getPattern().toString();
			// The leading character of the new template and pattern is dropped when the earlier
			// template has no leading slash, so both sides line up for comparison.
			if (!operation.getUrlTemplate().startsWith("/")) {
				// Removing the prefixed slash for validation. For eg, /test/{id} and /{+path}/{id} are ambiguous.
				newTemplate = newTemplate.substring(1);
				newPatternStr = newPatternStr.substring(1);
			}
			// Patterns are compared ignoring case, in line with the CASE_INSENSITIVE compile flag
			// used for templates.
			if (operation.getPattern().toString().equalsIgnoreCase(newPatternStr)) {
				// Identical templates conflict only on shared methods, but a different template
				// that the earlier pattern matches conflicts regardless of methods.
				if (operation.getUrlTemplate().equalsIgnoreCase(newTemplate)) {
					// If there is a common http method in the interacting path, it's an ambiguious path validation issue.
					Set<HTTPMethod> interactionSet = new HashSet<HTTPMethod>(newOperation.getHttpMethods());
					interactionSet.retainAll(operation.getHttpMethods());
					if (!interactionSet.isEmpty()) {
						throw new ServiceException(RESTV2Bundle.class, "5", null, new Object[] { newOperation.getUrlTemplate(), operation.getUrlTemplate(), interactionSet });
					}
				} else {
					Matcher matcher = operation.getPattern().matcher(newTemplate);
					if (matcher.matches()) {
						throw new ServiceException(RESTV2Bundle.class, "5", null, new Object[] { newOperation.getUrlTemplate(), operation.getUrlTemplate(), operation.getHttpMethods() });
					}
				}
			} else if (operation.getPattern().matcher(newTemplate).matches()) {
				// A different template that the earlier pattern matches, such as /files/test.jpg/name
				// after /files/{id}/{+name}, conflicts on the methods they share.
				Set<HTTPMethod> interactionSet = new HashSet<HTTPMethod>(newOperation.getHttpMethods());
				interactionSet.retainAll(operation.getHttpMethods());
				if (!interactionSet.isEmpty()) {
					throw new ServiceException(RESTV2Bundle.class, "5", null, new Object[] { newOperation.getUrlTemplate(), operation.getUrlTemplate(), interactionSet });
				}
			}
		}
	}

	// It returns the related resource's document type based on the resource attribute name at the end of the url template. If no attribute matches, it returns the default document type; an empty name gives null.
	private String getReferenceDocumentName(String urlTemplate) {
		String relatedResource = urlTemplate.substring(urlTemplate.lastIndexOf("/") + 1);
		String refDocName = restResource.getAttributes().stream().filter(attribute -> attribute.getAttributeType().equals("Resource") && attribute.getAttributeName().equals(relatedResource)).findAny().map(attribute -> {
			NSNode node = Namespace.current().getNode(attribute.getAttributeRef());
			if (node != null) {
				// The cast assumes every "Resource" attribute refers to a REST resource node.
				return ((NSRESTResource) node).getAssocDocTypeName();
			}
			return "";
		}).orElse(restResource.getAssocDocTypeName());
		// An empty string from a missing related node or an empty associated type becomes null,
		// which validateServiceSignature turns into the "31" error.
		return refDocName.isEmpty() ? null : refDocName;
	}

	// This method validates the existing service signature with pathParams, if presents. Also validates the Document Template Types for JSON:API format.
	private void validateServiceSignature(ResourceOperation operation) throws ServiceException {
		NSService service = Namespace.getService(NSName.create(operation.getServiceName()));
		NSSignature signature = service.getSignature();
		NSRecord inputSignature = null;
		String[] pathParams = operation.getPathParams();
		if (restResource.isJsonApi() && operation.isAutoGeneratedUrlPattern()) {
			if (signature == null) {
				throw new ServiceException(RESTV2Bundle.class, "27", null, new Object[] { operation.getServiceName() });
			}
			RestResourceAttribute relationAttribute = getRelatedAttribute(operation.getUrlTemplate());
			boolean isSelfLink = isSelfLink(operation, relationAttribute.getAttributeName());
			int fieldDimension = 0;
			if (isSelfLink || isRelatedLink(operation, relationAttribute.getAttributeName())) {
				if (relationAttribute.getRelationshipType().equals("OneToMany")) {
					fieldDimension = 1;
				} else if (relationAttribute.getRelationshipType().equals("OneToOne")) {
					fieldDimension = 0;
				}
			} else {
				fieldDimension = isJSONAPIURLTemplateSingular(operation) ? 0 : 1;
			}
			inputSignature = signature.getInput() != null ? signature.getInput() : new NSRecord(Namespace.current());
			NSRecord outputSignature = signature.getOutput() != null ? signature.getOutput() : new NSRecord(Namespace.current());
			// Output field validation
			NSField output = outputSignature.getField("output", 4, fieldDimension);
			NSField errors = outputSignature.getField("errors", 4, 1);
			if (output == null) {
				String errString = fieldDimension == 0 ? "reference" : "reference list";
				throw new ServiceException(RESTV2Bundle.class, "21", null, new Object[] { errString, operation.getServiceName() });
			}
			String associatedDocTypeName = Optional.ofNullable(getReferenceDocumentName(operation.getUrlTemplate())).orElseThrow(() -> new ServiceException(RESTV2Bundle.class, "31", null, new Object[] { restResource.getResourceName() }));
			if (isSelfLink) {
				// The cast to NSRecordRef holds because the field was looked up with type 4, which
				// denotes a document reference.
				if (!(((NSRecordRef) output).getTargetName().getFullName()).equals("pub.rest.jsonapi:resourceIdentifierTemplate")) {
					throw new ServiceException(RESTV2Bundle.class, "24", null, new Object[] { "resource identifier", "pub.rest.jsonapi:resourceIdentifierTemplate", operation.getServiceName() });
				}
			} else if (!((NSRecordRef) output).getTargetName().getFullName().equals(associatedDocTypeName)) {
				throw new ServiceException(RESTV2Bundle.class, "24", null, new Object[] { "associate", associatedDocTypeName, operation.getServiceName() });
			}
			if (errors == null) {
				throw new ServiceException(RESTV2Bundle.class, "22", null, new Object[] { operation.getServiceName() });
			} else if (!((NSRecordRef) errors).getTargetName().getFullName().equals("pub.rest.jsonapi:errorTemplate")) {
				throw new ServiceException(RESTV2Bundle.class, "25", null, new Object[] { "pub.rest.jsonapi:errorTemplate", operation.getServiceName() });
			}
			if (operation.getHttpMethods().stream().anyMatch(Stream.of(HTTPMethod.PUT, HTTPMethod.PATCH, HTTPMethod.POST).collect(Collectors.toSet())::contains)
			// For resource identifier template, the input is also expected on DELETE.
			        || (isSelfLink && operation.getHttpMethods().contains(HTTPMethod.DELETE))) {
				// Input field validation
				NSField input = inputSignature.getField("input", 4, fieldDimension);
				if (input == null) {
					String errString = fieldDimension == 0 ? "reference" : "reference list";
					throw new ServiceException(RESTV2Bundle.class, "23", null, new Object[] { errString, operation.getServiceName() });
				}
				if (isSelfLink) {
					if (!(((NSRecordRef) input).getTargetName().getFullName()).equals("pub.rest.jsonapi:resourceIdentifierTemplate")) {
						throw new ServiceException(RESTV2Bundle.class, "26", null, new Object[] { "resource identifier", "pub.rest.jsonapi:resourceIdentifierTemplate", operation.getServiceName() });
					}
				} else if (!((NSRecordRef) input).getTargetName().getFullName().equals(associatedDocTypeName)) {
					throw new ServiceException(RESTV2Bundle.class, "26", null, new Object[] { "associate", associatedDocTypeName, operation.getServiceName() });
				}
			}
			boolean isSignatureChanged = false;

			for (String pathParam : ArrayUtils.nullToEmpty(pathParams)) {
				// A UID field is regenerated only when no String field of that name exists, so a
				// user-defined field of the same name is kept.
				if (inputSignature.getField(pathParam, 1, 0) == null && restResource.getUniqueIdentifier().equals(pathParam)) {
					// Remove the previously auto-generated UID fields first, then add the new UID field.
					for (NSField field : inputSignature.getActualFields()) {
						if (field.getType() == 1 && field.getDimensions() == 0) {
							IData hints = field.getHints();
							Object hintStr = hints != null ? IDataUtil.get(hints.getCursor(), "_UIDF") : null;
							if (hintStr != null && (hintStr instanceof String) && ((String) hintStr).equals("_autoGenerated")) {
								inputSignature.removeField(field);
							}
						}
					}
					inputSignature.addField(getUIDNSField(pathParam));
					isSignatureChanged = true;
				}
			}
			// Update the signature with the new UID field.
			if (isSignatureChanged) {
				signature.setInput(inputSignature);
				service.setSignature(signature);
				try {
					// Saving the changed signature persists it to the service node as a side
					// effect of validation.
					NSFacade.updateNSNode(service);
				} catch (Exception e) {
					throw new ServiceException(e);
				}
			}
		}
		if (pathParams != null) {
			if (signature == null) {
				throw new ServiceException(RESTV2Bundle.class, "7", null, new Object[] { operation.getServiceName(), Arrays.asList(pathParams).toString() });
			}
			inputSignature = signature.getInput() != null ? signature.getInput() : new NSRecord(Namespace.current());
			for (String pathParam : pathParams) {
				NSField[] fields = inputSignature.getFieldsByName(pathParam);
				// A path param is satisfied by a String field of any dimension except 1; a list of
				// strings cannot carry a single path value.
				if (fields == null || !isStringVarPresent(fields)) {
					throw new ServiceException(RESTV2Bundle.class, "7", null, new Object[] { operation.getServiceName(), Arrays.asList(pathParams).toString() });
				}
			}
		}
	}

	private boolean isStringVarPresent(NSField[] fields) {
		for (NSField field : fields) {
			if (field.getType() == 1 && field.getDimensions() != 1) {
				return true;
			}
		}
		return false;
	}

	// A service name without folder separators denotes a new service.
	private boolean isNewService(String serviceName) {
		StringTokenizer st = new StringTokenizer(serviceName, ".:", false);
		// For example "myService" is one token and new, while "folder:myService" or "a.b:c" are
		// existing service names.
		return st.countTokens() == 1;
	}

	// This method validates the services of all operations against their current signatures.
	public void validateSvcSignatureChange() throws ServiceException {
		// An operation list that is null throws here, since only emptiness is checked.
		if (resource != null && !resource.getOperations().isEmpty()) {
			for (ResourceOperation operation : resource.getOperations()) {
				validateService(operation);
			}
		}
	}

	// This method checks whether any path param is null or blank.
	private static boolean isPathParamEmpty(String[] pathParams) {
		return Stream.of(pathParams).anyMatch(param -> (param == null) || (param.trim().equals("")));
	}

	// For each referenced RAD, it checks the resource contains at least one operation, otherwise it throws the exception.
	// It also checks there are no ambiguous HTTP Methods across the operations.
	public void validateReferencedRADs(String[] references) throws ServiceException {
		for (String reference : ArrayUtils.nullToEmpty(references)) {
			NSNode rsdNode = Namespace.current().getNode(NSName.create(reference));
			if (rsdNode != null && rsdNode instanceof NSRESTV2Descriptor) {
				// This checks the resource being validated, not the referenced descriptor, and
				// fails on the first descriptor reference found.
				if (resource.getOperations() == null || resource.getOperations().isEmpty()) {
					throw new ServiceException(RESTV2Bundle.class, "20", null, new Object[] { resource.getNsName() });
				}
				validateRADPaths((NSRESTV2Descriptor) rsdNode);
			}
		}
	}

	// It checks the combination of rest resource notations have same urlTemplates and there are no ambiguous methods have same urlTemplate. Otherwise, it throws the exception.
	private void validateRADPaths(NSRESTV2Descriptor rad) throws ServiceException {
		Map<String, Set<String>> urlToHttpMethods = new HashMap<String, Set<String>>();
		Map<String, String> urlPatterns = new HashMap<String, String>();
		for (String resourceNodeNSName : rad.getResourceNodeNSNames()) {
			List<ResourceOperation> resourceOperations = null;
			if (resourceNodeNSName.equals(resource.getNsName())) {
				resourceOperations = resource.getOperations();
			} else {
				NSRESTResource restV2Node = (NSRESTResource) Namespace.current().getNode(resourceNodeNSName);
				// A missing resource node adds no operations instead of failing.
				resourceOperations = restV2Node != null ? restV2Node.getResource().getOperations() : Collections.emptyList();
			}
			for (ResourceOperation resourceOperation : resourceOperations) {
				String pattern = resourceOperation.getPattern().toString();
				String url = resourceOperation.getUrlTemplate();
				if (urlToHttpMethods.containsKey(pattern)) {
					String uri = urlPatterns.get(pattern);
					// Resources in one descriptor may share a pattern only with the same template
					// text, ignoring case.
					if (!uri.equalsIgnoreCase(url)) {
						throw new ServiceException(RESTV2Bundle.class, "19", null, new Object[] {});
					}
				}
				Set<String> httpMethods = urlToHttpMethods.get(pattern);
				if (httpMethods == null) {
					httpMethods = new HashSet<String>();
				}
				for (HTTPMethod httpMethod : resourceOperation.getHttpMethods()) {
					// A method already used for the same pattern by any resource in the descriptor
					// is an ambiguity.
					boolean success = httpMethods.add(httpMethod.getName());
					if (!success) {
						throw new ServiceException(RESTV2Bundle.class, "19", null, new Object[] {});
					}
				}
				urlToHttpMethods.put(pattern, httpMethods);
				urlPatterns.put(pattern, url);
			}
		}
	}

	// Returns the REST resource node this validator was created with.
	public NSRESTResource getRestResource() {
		return restResource;
	}

}
