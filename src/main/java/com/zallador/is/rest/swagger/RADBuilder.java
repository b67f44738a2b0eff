/*
 * Turns the parsed Swagger 2.0 model held in restData into a REST API descriptor node and
 * registers it in the server namespace by invoking wm.server.ns:makeNode. generateRAD fills an
 * NSRESTV2Descriptor with the generated doctypes, services and resources recorded in restData,
 * then with application and general info, security, tags, definitions and paths. Schema
 * properties, parameters and responses become RESTParam trees through a recursive group of
 * helpers. createRestParam routes each property by its type, and setParamFromModel resolves body
 * schemas and chained references, pointing at a recorded doctype where one exists. If a definition
 * needs a doctype but restData has none for it, a SwaggerBuilderException carrying bundle message
 * 166.18 is thrown. The rollback and refresh methods delete, copy and restore the node using the
 * inherited assetFolder and backupFolder, so a refresh must take its backup before it deletes
 * anything.
 */
package com.zallador.is.rest.swagger;

import com.zallador.is.rest.RestData;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.RESTHandlerV2;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.RESTDescriptor;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.CollectionFormat;
import com.wm.lang.ns.rsd.CustomizedString;
import com.wm.lang.ns.rsd.RESTApplicationInfo;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTOperationType;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RESTResponse;
import com.wm.lang.ns.rsd.RestExternalDoc;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.lang.ns.rsd.RestTag;
import com.wm.lang.ns.rsd.Scopes;
import com.wm.lang.ns.rsd.SwaggerXMLProperty;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import io.swagger.models.ArrayModel;
import io.swagger.models.Contact;
import io.swagger.models.ExternalDocs;
import io.swagger.models.HttpMethod;
import io.swagger.models.License;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.SecurityRequirement;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.Xml;
import io.swagger.models.auth.BasicAuthDefinition;
import io.swagger.models.auth.OAuth2Definition;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.RefParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.models.properties.UntypedProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

public class RADBuilder extends SwaggerGenericBuilder {

	/**
	 * Swagger type string compared against property, item and parameter types to send them into
	 * the array handling.
	 */
	private static final String ARRAY = "array";
	/**
	 * Name given to the response parameter when a response schema is an inline object, either
	 * directly or as array items.
	 */
	private static final String RESPONSE_FIELD_NAME = "_responseField";
	/**
	 * Source of the 166.18 message text that is thrown whenever a referenced definition needs a
	 * doctype that restData has not recorded.
	 */
	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
	
	/**
	 * Every method below casts restData to SwaggerData, so the builder only works when it is given
	 * a SwaggerData instance.
	 */
	public RADBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}

	/**
	 * Building delegates wholly to generateRAD, which refreshSelf also calls after deleting the
	 * existing node.
	 */
	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		generateRAD();
	}

	/**
	 * The IData names the new node folder:RADName in restData's package, with type
	 * NSRESTDescriptor.TYPE and subtype restv2Descriptor. That subtype makes setSecurityInfo take
	 * its non-consumer OAuth2 branch.
	 */
	protected void generateRAD() throws SwaggerBuilderException {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		cursor.insertAfter("node_nsName", NSName.create(restData.getFolder(), restData.getRADName()));
		cursor.insertAfter("node_pkg", restData.getPkg().getName());
		cursor.insertAfter("node_type", NSRESTDescriptor.TYPE);
		cursor.insertAfter("node_subtype", "restv2Descriptor");
		cursor.insertAfter("matchRequestResponsePayloadWithRad", true);
		// The cursor is only needed for the inserts; the values stay in data, which
		// NSRESTV2Descriptor.create reads next.
		cursor.destroy();

		NSRESTV2Descriptor restDescriptor = NSRESTV2Descriptor.create(restData.getNamespace(), data);
		restDescriptor.setRadSource("swagger");
		restDescriptor.setRADVersion(restData.getRadVersion());
		
		// set generated Doctypes
		restDescriptor.setGeneratedDoctypes(restData.getDoctypes());

		// set generated services
		restDescriptor.setGeneratedServices(restData.getServices());

		// set generated rest resource
		restDescriptor.setGeneratedResources(restData.getRestResources());
		// setCommonInfo must run before setSecurityInfo, because setSecurityInfo writes the
		// root-level security list into the general info that setCommonInfo installs.
		setCommonInfo(restDescriptor);
		setSecurityInfo(restDescriptor);
		restDescriptor.setRestTags(getSwaggerTags());

		// Passing false means every Swagger definition accepted by isDoctype is converted, not
		// only keys already in restData.getDoctypes(). A definition without a recorded doctype
		// still fails with 166.18.
		restDescriptor.setRESTDefinitions(getSwaggerDefinitions(false));
		restDescriptor.setRestPaths(getRsdRestResources());
		restDescriptor.setPreRefresh(Boolean.FALSE);
		// makeNode receives only this IData snapshot, so every setter on restDescriptor has to run
		// before this line.
		IData restDescriptorIData = restDescriptor.getAsData();
		// LOCK_REQUIRED is set to "false" in the exact IData that makeNode is invoked with.
		IDataUtil.put(restDescriptorIData.getCursor(), "LOCK_REQUIRED", "false");

		try {
			// Any failure of makeNode is logged with the node type and full name. It is then
			// rethrown as a SwaggerBuilderException that keeps the message text when there is one,
			// and wraps the exception itself otherwise.
			Service.doInvoke(NSName.create("wm.server.ns:makeNode"), restDescriptorIData);

			JournalLogger.logInfo(7, 166, restDescriptor.getNSName());
		} catch (Exception e) {
			JournalLogger.logError(1, 166, restDescriptor.getNodeTypeObj().toString(),
					restDescriptor.getNSName().getFullName());
			if (e.getMessage() != null)
				throw new SwaggerBuilderException(e.getMessage());
			else
				throw new SwaggerBuilderException(e);
		}
	}

	/**
	 * Set configuration details of security scheme.
	 * 
	 * @param restDescriptor
	 */
	protected void setSecurityInfo(RESTDescriptor restDescriptor) {
		// set security scheme definitions for API and Consumer Descriptor
		if (RESTHandlerV2.isSecuritySupportAvailable()) {
			// Maps each converted scheme name to its type. Global requirements are later kept only
			// if they name a scheme in this map.
			Map<String, String> schemeMap = new LinkedHashMap<String, String>();
			Map<String, SecuritySchemeDefinition> securityDefinitions = ((SwaggerData) restData).getSwagger()
					.getSecurityDefinitions();
			Map<String, AbstractSecuritySchemeDefinition> restsecurityDefinitions = new LinkedHashMap<String, AbstractSecuritySchemeDefinition>();
			if (securityDefinitions != null) {
				for (Map.Entry<String, SecuritySchemeDefinition> entry : securityDefinitions.entrySet()) {
					// Only basic and oauth2 schemes are converted. Any other type is dropped, and
					// requirements that name it are skipped further down.
					if (entry.getValue().getType().equals("basic") ) {
						BasicAuthDefinition basicDef = (BasicAuthDefinition) entry.getValue();

						com.wm.lang.ns.rsd.BasicAuthDefinition basic = new com.wm.lang.ns.rsd.BasicAuthDefinition(
								basicDef.getType(), entry.getKey());
						restsecurityDefinitions.put(entry.getKey(), basic);

						schemeMap.put(basic.getName(), basic.getType());

					} else if (entry.getValue().getType().equals("oauth2") ) {
						OAuth2Definition oauthDef = (OAuth2Definition) entry.getValue();

						Map<String, String> scopes = oauthDef.getScopes();
						List<Scopes> scopeList = new ArrayList<Scopes>();

						Scopes scope = null;

						// An oauth2 scheme whose scopes map is null is not converted at all, so it
						// appears neither in the definitions nor in schemeMap.
						if (scopes != null) {
							for (Entry<String, String> entry1 : scopes.entrySet()) {
								scope = new Scopes(entry1.getKey(), entry1.getValue());
								scopeList.add(scope);
							}

							com.wm.lang.ns.rsd.OAuth2Definition oauth = null;
							// For a descriptor of subtype consumerDescriptor, the constructor gets
							// an extra trailing false. The restv2Descriptor built by generateRAD
							// uses the six-argument form.
							if ("consumerDescriptor"
									.equalsIgnoreCase(restDescriptor.getNodeTypeObj().getSubType())) {
								oauth = new com.wm.lang.ns.rsd.OAuth2Definition(oauthDef.getType(),
										oauthDef.getAuthorizationUrl(), oauthDef.getTokenUrl(), oauthDef.getFlow(),
										scopeList, entry.getKey(), false);
							} else {
								oauth = new com.wm.lang.ns.rsd.OAuth2Definition(oauthDef.getType(),
										oauthDef.getAuthorizationUrl(), oauthDef.getTokenUrl(), oauthDef.getFlow(),
										scopeList, entry.getKey());
							}
							restsecurityDefinitions.put(entry.getKey(), oauth);

							schemeMap.put(oauth.getName(), oauth.getType());

						}

					}
				}

				// Set whenever the Swagger security definitions map is non-null, even if none of
				// its schemes were converted and the map is empty.
				restDescriptor.setSecurityDefinitions(restsecurityDefinitions);
			}
			List<SecurityRequirement> security = (List<SecurityRequirement>) ((SwaggerData) restData).getSwagger()
					.getSecurity();
			List<com.wm.lang.ns.rsd.SecurityRequirement> schemeList = new ArrayList<com.wm.lang.ns.rsd.SecurityRequirement>();
			com.wm.lang.ns.rsd.SecurityRequirement securityRequirement;

			// Each global requirement adds at most one SecurityRequirement: the first entry, in
			// map order, whose scheme is in schemeMap. For example, {apiKeyA, oauthB} where only
			// oauthB was converted yields one entry for oauthB. tempList serves only as the
			// per-requirement "already taken" flag.
			if (security != null) {
				for (SecurityRequirement requirement : security) {
					List<com.wm.lang.ns.rsd.SecurityRequirement> tempList = new ArrayList<com.wm.lang.ns.rsd.SecurityRequirement>();
					Map<String, List<String>> requirements = requirement.getRequirements();
					for (Map.Entry<String, List<String>> entry : requirements.entrySet()) {
						if (schemeMap.get(entry.getKey()) != null && tempList.isEmpty()) {
							securityRequirement = new com.wm.lang.ns.rsd.SecurityRequirement(entry.getKey(),
									(List<String>) entry.getValue());
							schemeList.add(securityRequirement);
							tempList.add(securityRequirement);
						}

					} 
				}
				// The same list goes on the descriptor and into the general info. Both are set
				// only when the Swagger document has a top-level security list.
				restDescriptor.setSecurity(schemeList);

				// set security to root level of rsd
				restDescriptor.getGeneralInfo().setSecurity(schemeList);
			}
		}
	}

	/**
	 * Copies the source location and Swagger URL and marks the descriptor as not modifiable. It
	 * also attaches app info, general info and, if present, the document's external docs.
	 */
	protected void setCommonInfo(RESTDescriptor restDescriptor) {
		restDescriptor.setSourceUri(restData.getSourceUri());
		restDescriptor.setSwaggerUrl(restData.getSwaggerUrl());
		restDescriptor.setModifiable(false);
		restDescriptor.setAppInfo(getAppInfo());
		restDescriptor.setGeneralInfo(getGeneralInfo());

		ExternalDocs externalDocs = ((SwaggerData) restData).getSwagger().getExternalDocs();
		if (externalDocs != null) {
			RestExternalDoc restExternalDoc = new RestExternalDoc(externalDocs.getUrl(), externalDocs.getDescription());
			restDescriptor.setRestExternalDoc(restExternalDoc);
		}
	}

	/**
	 * Reads the Swagger info block, which must be present. Contact and license fields are copied
	 * only when those optional blocks exist.
	 */
	protected RESTApplicationInfo getAppInfo() {
		Swagger swagger = ((SwaggerData) restData).getSwagger();
		RESTApplicationInfo appInfo = new RESTApplicationInfo();
		appInfo.setAppVersion(swagger.getInfo().getVersion());
		appInfo.setDescription(swagger.getInfo().getDescription());
		appInfo.setTitle(swagger.getInfo().getTitle());
		appInfo.setTermsOfService(swagger.getInfo().getTermsOfService());
		Contact contact = swagger.getInfo().getContact();
		if (contact != null) {
			appInfo.setContactName(contact.getName());
			appInfo.setContactUrl(contact.getUrl());
			appInfo.setContactEmail(contact.getEmail());
		}
		License license = swagger.getInfo().getLicense();
		if (license != null) {
			appInfo.setLicenseName(license.getName());
			appInfo.setLicenseUrl(license.getUrl());
		}
		return appInfo;
	}

	protected RESTGeneralInfo getGeneralInfo() {
		Swagger swagger = ((SwaggerData) restData).getSwagger();
		RESTGeneralInfo generalInfo = new RESTGeneralInfo();
		// An empty or slash-only base path is replaced with a /rad/ path built from the RAD's own
		// name; see getBasePath.
		generalInfo.setBasePath(getBasePath(swagger.getBasePath()));
		generalInfo.setSpecVersion(swagger.getSwagger());
		setHostDetails(generalInfo);
		List<Scheme> schemes = swagger.getSchemes();
		if (schemes != null) {
			// Each Scheme is turned into its Swagger string form, for example HTTPS becomes
			// "https". A null scheme list leaves the general info's schemes unset.
			List<String> schemesStrList = schemes.stream().map(Scheme::toValue).collect(Collectors.toList());
			generalInfo.setSchemes(schemesStrList);
		}
		generalInfo.setConsumes(swagger.getConsumes());
		generalInfo.setProduces(swagger.getProduces());

		return generalInfo;
	}

	/**
	 * null, "", "/" and "///" all count as missing. For folder "a.b" and RAD name "api", any of
	 * them gives "/rad/a.b:api". Any other value is returned unchanged.
	 */
	protected String getBasePath(String basePath) {
		if (basePath == null || basePath.isEmpty() || (basePath.replace("/", "").isEmpty()))
			basePath = "/rad/" + restData.getFolder() + ":" + restData.getRADName();
		return basePath;
	}

	protected void setHostDetails(RESTGeneralInfo generalInfo) {
		String hostName = Config.getProperty("watt.net.localhost");
		// A watt.net.localhost value wins; without one the local host name is resolved, and
		// "localhost" is kept if resolving it throws.
		if ((hostName == null) || (hostName.trim().length() == 0)) {
			hostName = "localhost";
			try {
				hostName = Config.getLocalHost().getHostName();
			} catch (Exception e) {
			}
		}
		// The port lookup passes 5555 together with the watt.server.port key. The host entry is
		// host and port joined by a colon, for example "host1:5555".
		String port = Config.getProperty("5555", "watt.server.port");
		generalInfo.setHostName(hostName + ":" + port);
	}

	/**
	 * Converts Swagger tags to RestTags keyed by name, keeping document order through the
	 * LinkedHashMap.
	 */
	protected Map<String, RestTag> getSwaggerTags() {
		List<Tag> tags = ((SwaggerData) restData).getSwagger().getTags();
		// A document without tags yields an immutable empty map.
		if (tags == null)
			return Collections.emptyMap();
		Map<String, RestTag> restTags = new LinkedHashMap<String, RestTag>();
		for (Tag tag : tags) {
			String tagName = tag.getName();
			// Duplicate tag names keep the first occurrence; later tags with the same name are
			// ignored.
			if (!restTags.containsKey(tagName)) {
				String description = tag.getDescription();
				ExternalDocs externalDocs = tag.getExternalDocs();
				RestExternalDoc restExternalDoc = null;
				if (externalDocs != null) {
					restExternalDoc = new RestExternalDoc(externalDocs.getUrl(), externalDocs.getDescription());
				}
				RestTag restTag = new RestTag(tagName, description, restExternalDoc);
				restTags.put(restTag.getName(), restTag);
			}
		}

		return restTags;
	}

	/**
	 * Builds one RESTDefinition per accepted Swagger definition. With checkDoctypeExists true,
	 * only keys already present in restData.getDoctypes() are considered.
	 */
	protected Map<String, RESTDefinition> getSwaggerDefinitions(boolean checkDoctypeExists)
			throws SwaggerBuilderException {
		Map<String, Model> definitions = ((SwaggerData) restData).getSwagger().getDefinitions();
		if (definitions == null)
			return Collections.emptyMap();
		Map<String, RESTDefinition> definitionMap = new LinkedHashMap<String, RESTDefinition>();
		for (Entry<String, Model> modelEntry : ((SwaggerData) restData).getSwagger().getDefinitions().entrySet()) {
			String key = modelEntry.getKey();
			Model model = modelEntry.getValue();

			if ((!checkDoctypeExists || restData.getDoctypes().containsKey(key)) && isDoctype(model)) {

				// isRefAtRoot is checked before the doctype lookup, so such a schema never
				// triggers the 166.18 error.
				if (isRefAtRoot(model)) {
					// a schema that is only a reference at its root gets no
					// definition of its own
					continue;
				}

				// Any definition that reaches this point must have a doctype recorded in restData;
				// otherwise the whole generation stops with 166.18.
				if (restData.getDoctype(key) == null) {
					throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
				}
				String doctypeName = restData.getDoctype(key).getFullName();
				RESTDefinition restDefinition = new RESTDefinition(key, doctypeName);

				// An array schema becomes a single parameter named after the definition key, built
				// from its item property and marked as an array. Only the object branch below
				// applies XML properties.
				if (model instanceof ArrayModel) {
					Property property = ((ArrayModel) model).getItems();
					RESTParam param = createRestParam(key, property);
					param.setArray(true);
					restDefinition.addParameter(param);
				} else if (model.getProperties() != null) {
					for (Entry<String, Property> propertyEntry : model.getProperties().entrySet()) {
						RESTParam param = createRestParam(propertyEntry.getKey(), propertyEntry.getValue());

						if (param != null) {
							restDefinition.addParameter(param);
						}
					}

					// A definition-level XML block is applied only to a ModelImpl that has
					// properties.
					if (model instanceof io.swagger.models.ModelImpl && ((ModelImpl) model).getXml() != null) {
						restDefinition.setXmlProp(getSwaggerXMLProperty(((ModelImpl) model).getXml()));
					}
				}

				restDefinition.setDescription(model.getDescription());
				ExternalDocs externalDocs = model.getExternalDocs();
				if (externalDocs != null) {
					RestExternalDoc restExternalDoc = new RestExternalDoc(externalDocs.getUrl(),
							externalDocs.getDescription());
					restDefinition.setRestExternalDoc(restExternalDoc);
				}

				// The map is keyed by the doctype's full name rather than the Swagger key, so two
				// keys that resolve to the same doctype name leave only the later definition.
				definitionMap.put(doctypeName, restDefinition);
			}

		}
		return definitionMap;
	}

	/**
	 * Returns null for null input, so callers can pass getXml() straight through. When the schema
	 * has no xml block, such a call sets null.
	 */
	private SwaggerXMLProperty getSwaggerXMLProperty(Xml xmlProp) {
		if (xmlProp == null)
			return null;

		SwaggerXMLProperty swaggerXMLProperty = new SwaggerXMLProperty();
		swaggerXMLProperty.setName(xmlProp.getName());
		swaggerXMLProperty.setAttribute(xmlProp.getAttribute());
		swaggerXMLProperty.setNamespace(xmlProp.getNamespace());
		swaggerXMLProperty.setPrefix(xmlProp.getPrefix());
		swaggerXMLProperty.setWrapped(xmlProp.getWrapped());

		return swaggerXMLProperty;
	}

	/**
	 * Routing order: an "array" type, then a "ref" type, then any StringProperty, then an object
	 * that has properties; everything else, including an object with null properties, becomes a
	 * simple parameter.
	 */
	private RESTParam createRestParam(String key, Property prop) throws SwaggerBuilderException {
		RESTParam param = null;
		String type = prop.getType();
		if (ARRAY.equals(type)) {
			param = createParamForArray(key, (ArrayProperty) prop);
		} else if ("ref".equals(type)) {
			param = createParamForRef(key, (RefProperty) prop);
		} else if (prop instanceof StringProperty) {
			param = createStringParam(key, (StringProperty) prop);
		} else if ("object".equals(type) && (prop instanceof ObjectProperty)
				&& ((ObjectProperty) prop).getProperties() != null) {
			param = createParamForObject(key, (ObjectProperty) prop);
		} else {
			param = createSimpleParam(key, prop);
		}

		// Arrays manage their own item and array XML in createParamForArray. For other types, the
		// property's xml is applied only when the builder has not already set one, for example
		// from a referenced model in setParamFromModel.
		if (!ARRAY.equals(type)) {
			Xml xmlProp = prop.getXml();
			if (xmlProp != null && param.getXmlProp() == null)
				param.setXmlProp(getSwaggerXMLProperty(xmlProp));
		}
		return param;
	}

	/**
	 * Creates a body-source parameter typed from type and format, then adds each nested property
	 * recursively, keyed by the nested parameter's name, which is the property key.
	 */
	private RESTParam createParamForObject(String key, ObjectProperty prop) throws SwaggerBuilderException {
		RESTParam param;
		param = new RESTParam(key, RESTParamSourceType.BODY,
				RESTParamType.getRestParamType(prop.getType(), prop.getFormat()), prop.getDescription(),
				prop.getRequired(), true);
		if (prop.getProperties() != null) {
			for (Entry<String, Property> propertyEntry : prop.getProperties().entrySet()) {
				RESTParam nestedParam = createRestParam(propertyEntry.getKey(), propertyEntry.getValue());
				param.addNestedProperty(nestedParam.getName(), nestedParam);
			}
		}
		return param;
	}

	/**
	 * A CustomizedString is always attached here, with -1 for each missing length bound and null
	 * for a missing pattern. getCustomizedString instead returns null when none of these are set.
	 */
	private RESTParam createStringParam(String key, StringProperty prop) {
		RESTParam param = createSimpleParam(key, prop);
		int maxLength = -1, minLength = -1;
		String pattern = null;
		if (prop.getMaxLength() != null) {
			maxLength = prop.getMaxLength();
		}
		if (prop.getMinLength() != null) {
			minLength = prop.getMinLength();
		}
		if (prop.getPattern() != null) {
			pattern = prop.getPattern();
		}
		// This constructor uses the same arguments as createSimpleParam, so the parameter built at
		// the top of the method is replaced by an equivalent one.
		param = new RESTParam(key, RESTParamSourceType.BODY,
				RESTParamType.getRestParamType(prop.getType(), prop.getFormat()), prop.getDescription(),
				prop.getRequired(), true);
		param.setCustomizedString(new CustomizedString(minLength, maxLength, pattern));
		return param;
	}

	/**
	 * Every property-derived parameter uses BODY as its source, whatever the property is nested
	 * in.
	 */
	private RESTParam createSimpleParam(String key, Property prop) {
		return new RESTParam(key, RESTParamSourceType.BODY,
				RESTParamType.getRestParamType(prop.getType(), prop.getFormat()), prop.getDescription(),
				prop.getRequired(), true);
	}

	/**
	 * Looks up the referenced Swagger definition by its simple name and decides whether the
	 * parameter points at a doctype or inlines the schema.
	 */
	private RESTParam createParamForRef(String key, RefProperty prop) throws SwaggerBuilderException {
		RESTParam param = createSimpleParam(key, prop);
		Model refModel = ((SwaggerData) restData).getSwagger().getDefinitions().get(prop.getSimpleRef());
		// A doctype definition that is not a reference at its root becomes a pointer to the
		// doctype's full name. A missing doctype for it is the 166.18 error.
		if (isDoctype(refModel) && !isRefAtRoot(refModel)) {
			if (prop.getSimpleRef() != null && restData.getDoctype(prop.getSimpleRef()) == null) {
				throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
			}
			param.setReferenceDefinition(restData.getDoctype(prop.getSimpleRef()).getFullName());
			param.setDefinitionName(prop.getSimpleRef());
		} else {
			// Any other target is inlined. setParamFromModel first sets the type to REFERENCE and
			// then refines it from the model.
			setParamFromModel(refModel, param);
		}
		return param;
	}

	/**
	 * Unwraps the item property. Nested arrays recurse, so an array of arrays of strings collapses
	 * into one string parameter marked as an array. When items exist, the description and required
	 * flag come from the items, not from the array property.
	 */
	private RESTParam createParamForArray(String key, ArrayProperty prop) throws SwaggerBuilderException {
		RESTParam param = null;
		Property nestedProp = prop.getItems();
		// Missing or untyped items give an OBJECT parameter carrying the array's own description
		// and required flag, and it is not marked as an array.
		if (nestedProp != null && !(nestedProp instanceof UntypedProperty)) {
			String type = nestedProp.getType();
			if (ARRAY.equals(type)) {
				param = createParamForArray(key, (ArrayProperty) nestedProp);
			} else if ("ref".equals(type)) {
				param = createParamForRef(key, (RefProperty) nestedProp);
			} else if ("object".equals(type) && (nestedProp instanceof ObjectProperty)
					&& ((ObjectProperty) nestedProp).getProperties() != null) {
				param = createParamForObject(key, (ObjectProperty) nestedProp);
			} else {
				param = createSimpleParam(key, nestedProp);
			}
			param.setArray(true);
		} else {
			param = new RESTParam(key, RESTParamSourceType.BODY, RESTParamType.OBJECT,
					prop.getDescription(), prop.getRequired(), true);
		}

		// The items' xml goes to xmlProp, replacing anything the recursive call set. The array's
		// own xml goes to arrayXmlProp.
		if (nestedProp != null) {
			Xml xmlProp = nestedProp.getXml();
			if (xmlProp != null)
				param.setXmlProp(getSwaggerXMLProperty(xmlProp));
		}

		if (prop.getXml() != null) {
			param.setArrayXmlProp(getSwaggerXMLProperty(prop.getXml()));
		}

		return param;
	}

	// ------------ RESOURCES -------------
	private Map<String, RestPath> getRsdRestResources() throws SwaggerBuilderException {
		// RAD versions "1.0" and "3.0" produce one resource per path, and "2.0" produces resources
		// grouped by tag. Any other version returns null, and generateRAD passes that straight to
		// setRestPaths.
		if ("1.0".equals(restData.getRadVersion()) || "3.0".equals(restData.getRadVersion())) {
			return getRsdRestResourcesTree();
		} else if ("2.0".equals(restData.getRadVersion())) {
			return getRsdRestResourcesByTag();
		}

		return null;
	}

	// RAD 2.0 Generation where one resource will be generated per tag
	private Map<String, RestPath> getRsdRestResourcesByTag() throws SwaggerBuilderException {
		// Paths are keyed by their Swagger path string in document order. Each RestPath may hold
		// several resources, one per distinct tag resource among its operations.
		Map<String, RestPath> restPaths = new LinkedHashMap<>();
		Swagger swagger = ((SwaggerData) restData).getSwagger();
		Map<String, Path> paths = swagger.getPaths();
		for (Entry<String, Path> path : paths.entrySet()) {
			String pathStr = path.getKey();
			Map<String, RESTOperation> resourceOperationList = new LinkedHashMap<String, RESTOperation>();
			Map<HttpMethod, Operation> operationMap = path.getValue().getOperationMap();
			for (Entry<HttpMethod, Operation> operationEntry : operationMap.entrySet()) {
				HttpMethod httpMethod = operationEntry.getKey();
				Operation op = operationEntry.getValue();

				// The service is looked up by path plus method name; for example, GET on
				// "/pets/{id}" uses "/pets/{id}_GET".
				String opIdentifier = pathStr + "_" + operationEntry.getKey().name();

				RESTOperation rsdOperation = getRestOperation(httpMethod, op, restData.getService(opIdentifier));
				resourceOperationList.put(httpMethod.name(), rsdOperation);

				// get restPath for given path if exists otherwise create new
				RestPath restPath = restPaths.get(pathStr);
				if (restPath == null) {
					restPath = new RestPath();
					restPaths.put(pathStr, restPath);
				}

				// get resource from existing resource list
				Collection<RESTResource> restResourceList = restPath.getRestResources();
				// The resource is chosen by the tag name that getTagName derives from the
				// operation's tags. restData must hold a resource for that name, since its full
				// name is read directly.
				String resNsName = restData.getRestResource(getTagName(op.getTags())).getFullName();

				// Operations on the same path whose tags map to the same resource are merged. For
				// example, on /pets, GET tagged "pets" and POST tagged "admin" produce two
				// resources with one operation each.
				Optional<RESTResource> opRestResource = restResourceList.stream()
						.filter(rr -> resNsName.equals(rr.getNsName())).findFirst();

				RESTResource rsdRestResource = null;
				if (opRestResource.isPresent())
					rsdRestResource = opRestResource.get();
				// create a new resource with nsName if does not exist otherwise
				// add rest operation to existing resource
				if (rsdRestResource == null) {
					rsdRestResource = new RESTResource(NSName.create(resNsName));
					rsdRestResource.setPath(pathStr);
					rsdRestResource.addOperation(rsdOperation);
					restPath.addRestResource(rsdRestResource);
				} else {
					rsdRestResource.addOperation(rsdOperation);
				}

			}
		}
		return restPaths;
	}

	/**
	 * Each path gets exactly one resource, named by computeResourceName for that path, and every
	 * HTTP method on the path is added to it as an operation.
	 */
	private Map<String, RestPath> getRsdRestResourcesTree() throws SwaggerBuilderException {
		Map<String, RestPath> restPaths = new LinkedHashMap<String, RestPath>();
		Swagger swagger = ((SwaggerData) restData).getSwagger();
		Map<String, Path> paths = swagger.getPaths();
		for (Entry<String, Path> path : paths.entrySet()) {
			String pathStr = path.getKey();
			RestPath restPath = new RestPath();
			Map<String, RESTOperation> resourceOperationList = new LinkedHashMap<String, RESTOperation>();
			Map<HttpMethod, Operation> operationMap = path.getValue().getOperationMap();

			// restData must already hold the generated resource under this computed name, because
			// the RESTResource is built from the NSName it returns.
			String resourceName = computeResourceName(pathStr);
			RESTResource rsdRestResource = new RESTResource(restData.getRestResource(resourceName));

			for (Entry<HttpMethod, Operation> operationEntry : operationMap.entrySet()) {
				HttpMethod httpMethod = operationEntry.getKey();
				Operation op = operationEntry.getValue();

				// Same service key rule as the tag mode: path, underscore, method name, for
				// example "/pets_POST".
				String opIdentifier = pathStr + "_" + httpMethod.name();
				NSName serviceName = restData.getService(opIdentifier);

				RESTOperation rsdOperation = getRestOperation(httpMethod, op, serviceName);
				resourceOperationList.put(httpMethod.name(), rsdOperation);
				rsdRestResource.setPath(pathStr);
				rsdRestResource.addOperation(rsdOperation);
			}

			restPath.addRestResource(rsdRestResource);
			restPaths.put(pathStr, restPath);
		}
		return restPaths;
	}

	/**
	 * Always returns an immutable empty list, which every operation receives as its required
	 * definitions.
	 */
	private List<String> getDefinitions() {
		List<String> definitionList = Collections.emptyList();
		return definitionList;
	}

	/**
	 * Converts each response code into a RESTResponse with its description, its body parameter
	 * from getResponseParam, and its headers built as property parameters.
	 */
	private Map<String, RESTResponse> getResponses(Map<String, Response> responses) throws SwaggerBuilderException {
		Map<String, RESTResponse> responseMap = new LinkedHashMap<String, RESTResponse>();
		for (Entry<String, Response> responseEntry : responses.entrySet()) {
			Response response = responseEntry.getValue();
			RESTResponse restResponse = new RESTResponse(responseEntry.getKey(),
					responseEntry.getValue().getDescription());
			restResponse.setResponseParam(getResponseParam(responseEntry.getValue()));
			Map<String, Property> headers = response.getHeaders();

			if (headers != null) {
				for (Entry<String, Property> headerEntry : headers.entrySet()) {
					restResponse.addHeader(headerEntry.getKey(),
							createRestParam(headerEntry.getKey(), headerEntry.getValue()));
				}

			}
			// Output is returned for code "200" or for any response with a body parameter. For
			// example, "201" with a schema returns output, while "404" without one does not.
			if ("200".equals(responseEntry.getKey()) || restResponse.getResponseParam() != null)
				restResponse.setReturnOutput(true);
			responseMap.put(responseEntry.getKey(), restResponse);
		}
		return responseMap;
	}

	/**
	 * The Swagger method name must match a RESTOperationType constant, since Enum.valueOf throws
	 * IllegalArgumentException otherwise. serviceName must be non-null.
	 */
	protected RESTOperation getRestOperation(HttpMethod httpMethod, Operation op, NSName serviceName)
			throws SwaggerBuilderException {
		RESTOperation rsdOperation = new RESTOperation(RESTOperationType.valueOf(httpMethod.name()));
		rsdOperation.setNsName(serviceName.getFullName());
		rsdOperation.setSummary(op.getSummary());
		rsdOperation.setDescription(op.getDescription());
		rsdOperation.setTagNames(op.getTags());
		rsdOperation.setConsumes(op.getConsumes());
		rsdOperation.setProduces(op.getProduces());
		rsdOperation.setParameters(getOperationParameter(op.getParameters()));
		rsdOperation.setResponses(getResponses(op.getResponses()));
		// The operation-level response parameter comes only from the "200" response, so an
		// operation that defines only "201" gets null here.
		rsdOperation.setResponseParam(getResponseParam(op.getResponses().get("200")));
		rsdOperation.setRequiredDefinitions(getDefinitions());
		ExternalDocs externalDocs = op.getExternalDocs();
		if (externalDocs != null) {
			RestExternalDoc restExternalDoc = new RestExternalDoc(externalDocs.getUrl(), externalDocs.getDescription());
			rsdOperation.setRestExternalDoc(restExternalDoc);
		}

		/**
		 * Fetch security definitions for operation and set it to rsd operation
		 */
		if (RESTHandlerV2.isSecuritySupportAvailable()) {
			// Operation-level security follows the global rules, but schemes are selected by class
			// rather than type string. Unlike setSecurityInfo, an oauth2 scheme with null scopes
			// still counts as known here.
			List<Map<String, List<String>>> opSecurityList = op.getSecurity();
			Map<String, SecuritySchemeDefinition> securityDefinitions = ((SwaggerData) restData).getSwagger()
					.getSecurityDefinitions();
			Map<String, String> schemeMap = new LinkedHashMap<String, String>();
			if (securityDefinitions != null) {
				for (Entry<String, SecuritySchemeDefinition> securityDefentry : securityDefinitions.entrySet()) {
					if (securityDefentry.getValue() instanceof BasicAuthDefinition
							|| securityDefentry.getValue() instanceof OAuth2Definition) {
						schemeMap.put(securityDefentry.getKey(), securityDefentry.getValue().getType());
					}
				}
			}
			List<com.wm.lang.ns.rsd.SecurityRequirement> securityList = new ArrayList<com.wm.lang.ns.rsd.SecurityRequirement>();

			if (opSecurityList != null) {
				for (Map<String, List<String>> opEntry : opSecurityList) {
					List<com.wm.lang.ns.rsd.SecurityRequirement> tempList = new ArrayList<com.wm.lang.ns.rsd.SecurityRequirement>();
					for (Entry<String, List<String>> opSecurityEntry : opEntry.entrySet()) {
						// Like the global list, each requirement contributes only its first entry,
						// in map order, whose scheme is known.
						if (schemeMap.get(opSecurityEntry.getKey()) != null && tempList.isEmpty()) {
							com.wm.lang.ns.rsd.SecurityRequirement securityRequirement = new com.wm.lang.ns.rsd.SecurityRequirement(
									opSecurityEntry.getKey(), opSecurityEntry.getValue());
							tempList.add(securityRequirement);
							securityList.add(securityRequirement);
						}

					}
				}
				// Security is set only when at least one requirement matched. An explicitly empty
				// Swagger security list is therefore treated the same as having no list at all.
				if (!securityList.isEmpty()) {
					rsdOperation.setSecurity(securityList);
				}
			}
		}
		return rsdOperation;

	}

	/**
	 * Returns null when there is no response or no schema. Otherwise the schema decides the shape:
	 * untyped, array, reference, inline object or simple type.
	 */
	private RESTParam getResponseParam(Response response) throws SwaggerBuilderException {
		if (response == null)
			return null;
		Property prop = response.getSchema();
		Model responseModel = response.getResponseSchema();
		if (prop == null)
			return null;
		else if (prop instanceof UntypedProperty) {
			// An untyped schema becomes an OBJECT named "Untitled", with nested parameters built
			// from the response model's properties.
			Model model = response.getResponseSchema();
			Map<String, Property> modelProps = model.getProperties();
			RESTParam restParam = new RESTParam("Untitled", RESTParamSourceType.BODY, RESTParamType.OBJECT,
					model.getDescription(), false, true);
			if (modelProps != null) {
				for (Entry<String, Property> entry : modelProps.entrySet()) {
					restParam.addNestedProperty(entry.getKey(), createRestParam(entry.getKey(), entry.getValue()));
				}
			}
			return restParam;
		} else {
			String type = prop.getType();
			String format = prop.getFormat();
			boolean isArray = false;
			String referenceDef = null;

			// For arrays, the item property supplies the type, format and any reference, and the
			// parameter is marked as an array.
			if (ARRAY.equals(prop.getType())) {
				isArray = true;

				Property innerProp = ((ArrayProperty) prop).getItems();
				type = innerProp.getType();
				format = innerProp.getFormat();

				if ("ref".equals(innerProp.getType())) {
					referenceDef = ((RefProperty) innerProp).getSimpleRef();
				} else if ("object".equals(innerProp.getType()) && innerProp instanceof ObjectProperty) {
					// Inline object items return early as a _responseField array parameter, with
					// the items' XML and the response model's array XML. The response model is
					// cast to ArrayModel here.
					RESTParam restParam = createParamForObject(RESPONSE_FIELD_NAME, (ObjectProperty) innerProp);
					restParam.setArray(isArray);
					restParam.setXmlProp(getSwaggerXMLProperty(innerProp.getXml()));
					Xml arrayXML = ((ArrayModel) responseModel).getXml();
					if (arrayXML != null)
						restParam.setArrayXmlProp(getSwaggerXMLProperty(arrayXML));
					return restParam;
				}
			} else if ("ref".equals(prop.getType())) {
				// A direct reference is resolved later by the referenceDef block, after the typed
				// parameter has been created.
				referenceDef = ((RefProperty) prop).getSimpleRef();
			} else if ("object".equals(prop.getType()) && prop instanceof ObjectProperty) {
				// An inline object returns early as _responseField. Its XML comes from the
				// response model when that model is a ModelImpl.
				RESTParam responseParam = createParamForObject(RESPONSE_FIELD_NAME, (ObjectProperty) prop);
				if (responseModel instanceof ModelImpl) {
					responseParam.setXmlProp(getSwaggerXMLProperty(((ModelImpl) responseModel).getXml()));
				}
				return responseParam;
			}

			// Simple types and references start as a typed body parameter named after the schema
			// property. XML is taken from the response model, either as element XML or as array
			// XML.
			RESTParam restParam = new RESTParam(prop.getName(), RESTParamSourceType.BODY,
					RESTParamType.getRestParamType(type, format), prop.getDescription(), prop.getRequired(), true);

			restParam.setArray(isArray);
			if (responseModel instanceof ModelImpl) {
				restParam.setXmlProp(getSwaggerXMLProperty(((ModelImpl) responseModel).getXml()));
			} else if (responseModel instanceof ArrayModel) {
				restParam.setArrayXmlProp(getSwaggerXMLProperty(((ArrayModel) responseModel).getXml()));
			}

			// With a recorded doctype, the parameter points at it. Otherwise the definition is
			// inlined, which fails with 166.18 if it should have been a doctype. The parameter is
			// then renamed to the reference, and the wrapper name defaults to the reference name
			// when empty.
			if (referenceDef != null) {
				if (restData.getDoctype(referenceDef) != null) {
					restParam.setReferenceDefinition(restData.getDoctype(referenceDef).getFullName());
					restParam.setDefinitionName(referenceDef);
					restParam.setArray(isArray);
					if (Strings.isEmpty(restParam.getWrapperName()))
						restParam.setWrapperName(referenceDef);
				} else {
					Model actualModel = ((SwaggerData) restData).getSwagger().getDefinitions().get(referenceDef);
					if (isDoctype(actualModel) && !isRefAtRoot(actualModel))
						throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
					setParamFromModel(actualModel, restParam);
					restParam.setName(referenceDef);
					if (Strings.isEmpty(restParam.getWrapperName()))
						restParam.setWrapperName(referenceDef);
					if (actualModel instanceof ModelImpl)
						restParam.setXmlProp(getSwaggerXMLProperty(((ModelImpl) actualModel).getXml()));
				}
			}
			return restParam;
		}
	}

	/**
	 * Builds operation parameters keyed by name. A query and a header parameter with the same name
	 * therefore leave only the later one.
	 */
	private Map<String, RESTParam> getOperationParameter(List<Parameter> parameters) throws SwaggerBuilderException {
		Map<String, RESTParam> opParameters = new LinkedHashMap<String, RESTParam>();
		for (Parameter param : parameters) {
			String name = param.getName();
			RESTParam restParam = new RESTParam(name, RESTParamSourceType.getSourceType(param.getIn()), null,
					param.getDescription(), param.getRequired(), true);

			// Body parameters are resolved through their schema. They are not
			// AbstractSerializableParameter instances, so the typing branch below does not apply
			// to them.
			if (RESTParamSourceType.BODY.getValue().equals(param.getIn())) {
				processBodyParameter(param, restParam);
			}

			if (param instanceof AbstractSerializableParameter<?>) {
				processSerializableParameter(param, restParam);
			} else if (param instanceof RefParameter) {
				// A $ref parameter is looked up among the document's global parameters, and the
				// name, required flag, source and description are all taken from that target.
				Parameter refParameter = ((SwaggerData) restData).getSwagger()
						.getParameter(((RefParameter) param).getSimpleRef());
				name = refParameter.getName();
				restParam.setName(name);
				restParam.setRequired(refParameter.getRequired());
				restParam.setSource(RESTParamSourceType.getSourceType(refParameter.getIn()));
				restParam.setDescription(refParameter.getDescription());
				if (RESTParamSourceType.BODY.getValue().equals(refParameter.getIn())) {
					processBodyParameter(refParameter, restParam);
				} else {
					processSerializableParameter(refParameter, restParam);
				}
			}
			// For a $ref parameter, the key is the resolved target's name, not the reference.
			opParameters.put(name, restParam);
		}
		return opParameters;
	}

	/**
	 * Types a non-body parameter. An array is marked as such and typed by its items; for example,
	 * a query array of int32 integers becomes an integer/int32 parameter marked as an array.
	 */
	private void processSerializableParameter(Parameter param, RESTParam restParam) {

		AbstractSerializableParameter<?> serializableParameter = (AbstractSerializableParameter<?>) param;

		String type = serializableParameter.getType();
		String format = serializableParameter.getFormat();

		if (ARRAY.equals(type)) {
			// The collection format is set only when given, and its string must name a
			// CollectionFormat constant for valueOf to succeed.
			restParam.setArray(true);
			if (!Strings.isEmpty(serializableParameter.getCollectionFormat()))
				restParam.setCollectionFormat(CollectionFormat.valueOf(serializableParameter.getCollectionFormat()));

			// Items without a type are treated as strings. Arrays without items keep the "array"
			// type string itself.
			if (serializableParameter.getItems() != null) {
				type = serializableParameter.getItems().getType();
				if (type == null)
					type = "string";
				format = serializableParameter.getItems().getFormat();
			}
		}

		restParam.setType(RESTParamType.getRestParamType(type, format));

		// Only string-typed parameters get length and pattern rules, and getCustomizedString may
		// return null for them.
		if (type.equals("string")) {
			restParam.setCustomizedString(getCustomizedString(param));
		}
		// A default value of any kind is stored as its toString() text.
		if (serializableParameter.getDefaultValue() != null)
			restParam.setDefaultValue(serializableParameter.getDefaultValue().toString());
	}

	/**
	 * The parameter must be a BodyParameter; its schema model is inlined or referenced by
	 * setParamFromModel.
	 */
	private void processBodyParameter(Parameter param, RESTParam restParam) throws SwaggerBuilderException {
		Model model = ((BodyParameter) param).getSchema();
		setParamFromModel(model, restParam);
	}

	/**
	 * Starts every parameter as REFERENCE and then refines it by model kind: a reference, an
	 * array, an inline object, or anything else as OBJECT. The method recurses to follow chained
	 * references.
	 */
	private void setParamFromModel(Model model, RESTParam restParam) throws SwaggerBuilderException {
		restParam.setType(RESTParamType.REFERENCE);
		// For example, a body with $ref Pet and a recorded Pet doctype points at that doctype's
		// full name, with definition and wrapper name "Pet".
		if (model instanceof RefModel) {
			String reference = ((RefModel) model).getSimpleRef();
			// Without a recorded doctype, the target is inlined, and the 166.18 error is raised if
			// it should have had one. The wrapper name defaults to the reference name only if
			// recursion left it empty.
			if (restData.getDoctype(reference) == null) {
				Model actualModel = ((SwaggerData) restData).getSwagger().getDefinitions().get(reference);
				if (isDoctype(actualModel) && !isRefAtRoot(actualModel))
					throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
				setParamFromModel(actualModel, restParam);
				if (Strings.isEmpty(restParam.getWrapperName()))
					restParam.setWrapperName(reference);
				if (actualModel instanceof ModelImpl)
					restParam.setXmlProp(getSwaggerXMLProperty(((ModelImpl) actualModel).getXml()));
			} else {
				restParam.setReferenceDefinition(restData.getDoctype(reference).getFullName());
				restParam.setDefinitionName(reference);
				restParam.setWrapperName(reference);
			}
		} else if (model instanceof ArrayModel) {
			// Array bodies take element XML from the items and wrapper XML from the array model
			// itself.
			restParam.setArray(true);
			Property refProp = ((ArrayModel) model).getItems();
			restParam.setXmlProp(getSwaggerXMLProperty(refProp.getXml()));
			Xml arrayXML = ((ArrayModel) model).getXml();
			if (arrayXML != null)
				restParam.setArrayXmlProp(getSwaggerXMLProperty(arrayXML));
			// Reference items either point at a doctype or are inlined as an OBJECT. Inlining
			// follows a further reference, adds the properties as nested parameters, or uses a
			// simple type.
			if (RESTParamType.REFERENCE.getType().equals(refProp.getType())) {
				String reference = ((RefProperty) refProp).getSimpleRef();
				Model refModel = ((SwaggerData) restData).getSwagger().getDefinitions().get(reference);

				if (isDoctype(refModel) && !isRefAtRoot(refModel)) {
					if (restData.getDoctype(reference) == null) {
						throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
					}
					restParam.setReferenceDefinition(restData.getDoctype(reference).getFullName());
					restParam.setDefinitionName(reference);
				} else {
					restParam.setType(RESTParamType.OBJECT);

					// A definition that is itself a reference is resolved one step and handed back
					// to this method, which retypes the parameter from that next model.
					if (refModel instanceof RefModel) {
						// it will either be non doctype, or refAtRoot
						String nestedRef = ((RefModel) refModel).getSimpleRef();
						Model nestedActualModel = ((SwaggerData) restData).getSwagger().getDefinitions().get(nestedRef);
						setParamFromModel(nestedActualModel, restParam);
					} else if (refModel.getProperties() != null) {
						for (Entry<String, Property> propertyEntry : refModel.getProperties().entrySet()) {
							RESTParam nestedParam = createRestParam(propertyEntry.getKey(), propertyEntry.getValue());
							restParam.addNestedProperty(nestedParam.getName(), nestedParam);
						}
					}
					// referenced definition with a simple type and no properties
					else if (((ModelImpl) refModel).getType() != null) {
						String format = ((ModelImpl) refModel).getFormat();
						String type = ((ModelImpl) refModel).getType();
						restParam.setType(RESTParamType.getRestParamType(type, format));
						restParam.setXmlProp(getSwaggerXMLProperty(((ModelImpl) refModel).getXml()));
					}
				}
			} else if (RESTParamType.OBJECT.getType().equals(refProp.getType())
					&& ((ObjectProperty) refProp).getProperties() != null) {
				// Inline object items add their properties as nested parameters. Items of any
				// other type give the parameter their simple type.
				restParam.setType(RESTParamType.OBJECT);
				for (Entry<String, Property> propertyEntry : ((ObjectProperty) refProp).getProperties().entrySet()) {
					RESTParam nestedParam = createRestParam(propertyEntry.getKey(), propertyEntry.getValue());
					restParam.addNestedProperty(nestedParam.getName(), nestedParam);
				}
			} else {
				String format = refProp.getFormat();
				String type = refProp.getType();
				restParam.setType(RESTParamType.getRestParamType(type, format));
			}
		} else if (model instanceof ModelImpl) {
			// An inline schema with properties becomes an OBJECT with nested parameters. Without
			// properties, it takes the schema's simple type when one is declared.
			restParam.setType(RESTParamType.OBJECT);
			if (model.getProperties() != null) {
				for (Entry<String, Property> propertyEntry : model.getProperties().entrySet()) {
					RESTParam nestedParam = createRestParam(propertyEntry.getKey(), propertyEntry.getValue());
					restParam.addNestedProperty(nestedParam.getName(), nestedParam);
				}
			}
			else if (((ModelImpl) model).getType() != null) {
				String format = ((ModelImpl) model).getFormat();
				String type = ((ModelImpl) model).getType();
				restParam.setType(RESTParamType.getRestParamType(type, format));
			}
			// Always called for a ModelImpl, so a schema without an xml block sets the XML
			// property to null.
			restParam.setXmlProp(getSwaggerXMLProperty(((ModelImpl) model).getXml()));
		} else {
			// Any other model kind, including null, is typed as a plain OBJECT.
			restParam.setType(RESTParamType.OBJECT);
		}
	}

	/**
	 * Each length bound uses -1 to mean unset. For example, maxLength 10 alone gives (-1, 10,
	 * null), and a string with no bounds and no pattern returns null.
	 */
	private CustomizedString getCustomizedString(Parameter param) {
		int minLength = -1, maxLength = -1;
		String pattern = null;
		CustomizedString string = null;

		if (((AbstractSerializableParameter<?>) param).getMinLength() != null) {
			minLength = ((AbstractSerializableParameter<?>) param).getMinLength();
		}
		if (((AbstractSerializableParameter<?>) param).getMaxLength() != null) {
			maxLength = ((AbstractSerializableParameter<?>) param).getMaxLength();
		}
		if (param.getPattern() != null) {
			pattern = param.getPattern();
		}
		if (minLength > -1 || maxLength > -1 || pattern != null) {
			string = new CustomizedString(minLength, maxLength, pattern);
		}
		return string;
	}

	/**
	 * Deletes the RAD node only if it exists, then removes the asset folder. A failure deleting
	 * the RAD propagates, while the asset folder failure is only logged.
	 */
	@Override
	protected void rollbackSelf() throws SwaggerBuilderException {
		JournalLogger.logInfo(8, 166, restData.getRADName());

		// delete Rad node
		if (restData.getNamespace().nodeExists(NSName.create(restData.getFolder(), restData.getRADName())))
			deleteNode(restData.getPkg().getName(), NSName.create(restData.getFolder(), restData.getRADName()));
		JournalLogger.logInfo(9, 166, restData.getRADName());
		removeAssetFolder();
	}

	/**
	 * Deletes the whole assetFolder node in restData's package, and logs instead of throwing if
	 * that fails.
	 */
	private void removeAssetFolder() {
		try {
			deleteNode(restData.getPkg().getName(), NSName.create(this.assetFolder));
		} catch (SwaggerBuilderException e) {
			JournalLogger.logError(0, 166, e.getMessage());
		}
	}

	/**
	 * Copies the current node into backupFolder before deleting and regenerating it, so
	 * rollbackRefreshSelf has something to restore.
	 */
	@Override
	protected void refreshSelf() throws SwaggerBuilderException {
		try {
			copyNode(restData.getFolder() + ":" + restData.getRADName(),
					this.backupFolder + ":" + restData.getRADName());
			deleteNode(restData.getPkg().getName(), NSName.create(restData.getFolder(), restData.getRADName()));
			generateRAD();
		} catch (SwaggerBuilderException e) {
			// Any failure here sets failure level 4 and rethrows, including a failure of the
			// backup copy itself.
			restData.setFailureLevel(4);
			throw e;
		}
	}

	/**
	 * Removes the backup copy of the RAD and only logs any error, so cleanup never aborts the
	 * caller.
	 */
	@Override
	protected void deleteBackup() {
		try {
			deleteNode(restData.getPkg().getName(), NSName.create(this.backupFolder, restData.getRADName()));
		} catch (Exception e) {
			JournalLogger.logError(0, 166, e.getMessage());
		}
	}

	/**
	 * Acts only if a backup exists. It first removes whatever node refreshSelf may have
	 * half-built, then copies the backup back into place. Without a backup, only the log entries
	 * are written.
	 */
	@Override
	protected void rollbackRefreshSelf() throws SwaggerBuilderException {
		JournalLogger.logInfo(8, 166, "Rest Api Descriptor");
		if (isBackUpTaken()) {
			if (restData.getNamespace().nodeExists(NSName.create(restData.getFolder(), restData.getRADName())))
				deleteNode(restData.getPkg().getName(), NSName.create(restData.getFolder(), restData.getRADName()));
			copyNode(this.backupFolder + ":" + this.restData.getRADName(),
					this.restData.getFolder() + ":" + this.restData.getRADName());
		}
		JournalLogger.logInfo(9, 166, "Rest Api Descriptor");
	}

	/**
	 * Checks the backup in Namespace.current(), whereas the other existence checks use restData's
	 * namespace.
	 */
	private boolean isBackUpTaken() {
		NSName backupNodeName = NSName.create(this.backupFolder, this.restData.getRADName());
		return Namespace.current().nodeExists(backupNodeName);
	}
}
