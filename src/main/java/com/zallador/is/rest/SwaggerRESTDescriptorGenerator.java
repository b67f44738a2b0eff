/*
 * Turns a REST descriptor node into a Swagger 2.0 model and serializes it with a Jackson
 * ObjectWriter in the requested SwaggerFormat, YAML by default. getRESTDescriptor drives the work
 * in a fixed order: general and application info first, then external docs, security definitions,
 * API-wide security and tags for the restv2Descriptor sub-type only, then every definition as a
 * model, and finally every rest path with its operations. createOperation assembles each operation
 * through createParameter, createResponse and the recursive createProperty, and
 * setConstraintsInProperty copies string and numeric limits. All of these write into the single
 * Swagger object owned by the instance, while the host address and extra scheme come from server
 * configuration read once when the class loads.
 */
package com.zallador.is.rest;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.zallador.is.rest.swagger.SwaggerFormat;
import com.talrero.sc.StringUtils;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.CustomizedString;
import com.wm.lang.ns.rsd.RESTApplicationInfo;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTDescriptorGenerator;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RESTResponse;
import com.wm.lang.ns.rsd.RestExternalDoc;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.lang.ns.rsd.RestTag;
import com.wm.lang.ns.rsd.Scopes;
import com.wm.lang.ns.rsd.SecurityRequirement;
import com.wm.util.Config;
import com.wm.util.ValidationsUtil;

import io.swagger.models.ArrayModel;
import io.swagger.models.Contact;
import io.swagger.models.ExternalDocs;
import io.swagger.models.Info;
import io.swagger.models.License;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.auth.BasicAuthDefinition;
import io.swagger.models.auth.OAuth2Definition;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.AbstractNumericProperty;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.BinaryProperty;
import io.swagger.models.properties.ByteArrayProperty;
import io.swagger.models.properties.DateProperty;
import io.swagger.models.properties.DateTimeProperty;
import io.swagger.models.properties.DoubleProperty;
import io.swagger.models.properties.FloatProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.LongProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;

import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.apache.http.client.utils.URIBuilder;

/**
 * Each instance serves one descriptor node; createInstance hands back a new generator for another
 * node, so Swagger content never carries over between nodes.
 */
public class SwaggerRESTDescriptorGenerator implements RESTDescriptorGenerator {

	/**
	 * Filled in by the update and create methods and serialized at the end of getRESTDescriptor;
	 * nothing resets it, so a second call on the same instance works on the same object again.
	 */
	private Swagger swagger;
	/**
	 * Source node; its sub-type string decides whether the restv2-only steps run.
	 */
	private NSRESTDescriptor nsRESTDescriptor;

	/**
	 * Used with String.matches, so the whole string must consist of word characters (letters,
	 * digits, underscore) and whitespace; an empty string matches.
	 */
	private String ALLOWED_CHAR_REG_EXP = "[\\w\\s]*";
	/**
	 * Matches one character that is neither a word character nor whitespace, so replaceAll with it
	 * deletes each such character.
	 */
	private String INVALID_CHAR_REG_EXP = "[^\\w\\s]";

	// host address built from the watt.server.host.* properties, without the scheme
	private static final String _hostAddress = buildHostAddress();

	/**
	 * These keys are compile-time constants, so buildHostAddress can read them even though the
	 * static initializer above runs before these declarations.
	 */
	private static final String SERVER_HOST_PROTOCOL = "watt.server.host.protocol";// https,http
	private static final String SERVER_HOST_PORT = "watt.server.host.port";
	private static final String SERVER_HOST_VIRTUAL_HOST = "watt.server.host.virtualHost";
	private static final String SERVER_HOST_PREFIX = "watt.server.host.prefix";

	/**
	 * Evaluated once at class load; when the protocol property is absent or names no known scheme,
	 * forValue yields null and no extra scheme is added.
	 */
	private static final Scheme _scheme = Scheme.forValue(Config.getProperty(SERVER_HOST_PROTOCOL));

	/**
	 * Only stores the node; all Swagger content is built later by getRESTDescriptor.
	 */
	public SwaggerRESTDescriptorGenerator(NSRESTDescriptor nsNode) {
		swagger = new Swagger();
		nsRESTDescriptor = nsNode;

	}

	@Override
	public RESTDescriptorGenerator createInstance(NSRESTDescriptor nsNode) {
		return new SwaggerRESTDescriptorGenerator(nsNode);
	}

	/**
	 * Matches "http" and "https" case-insensitively and drops anything else, e.g.
	 * ["HTTPS","ftp","http"] becomes [HTTPS, HTTP]; a null input returns null, which
	 * updateGeneralInfo treats like no schemes.
	 */
	private List<Scheme> covertStringToSchemes(List<String> schemes) {
		if (schemes != null) {
			List<Scheme> convertedScheme = new ArrayList<Scheme>();
			for (String scheme : schemes) {
				if ("http".equalsIgnoreCase(scheme)) {
					convertedScheme.add(Scheme.HTTP);
				} else if ("https".equalsIgnoreCase(scheme)) {
					convertedScheme.add(Scheme.HTTPS);
				}
			}

			return convertedScheme;
		}
		return null;
	}

	/**
	 * Raw-typed so any list fits; false for both null and empty, which callers use to keep empty
	 * arrays out of the output.
	 */
	private boolean hasElements(List list) {
		return ((list != null) && (list.size() > 0));
	}

	/**
	 * Does nothing for a null info object, leaving host, base path, schemes and media types unset.
	 */
	private void updateGeneralInfo(RESTGeneralInfo generalInfo) {
		if (generalInfo != null) {
			// watt.server.host.protocol=https
			// watt.server.host.port=8080
			// watt.server.host.virtualHost=hostname
			// watt.server.host.prefix=/custompath

			// The host (name or ip) serving the API. This MUST be the host only
			// and does not include the scheme nor sub-paths.
			//
			// watt.server.host.port is optional
			// watt.server.host.virtualHost is optional, if not set, the local host name is used
			if (ValidationsUtil.isNullOREmpty(_hostAddress)) {
				// No configured host address (no watt.server.host.* key set, or a bad port), so
				// the descriptor's own host name is used.
				swagger.setHost(generalInfo.getHostName());
			} else {
				swagger.setHost(_hostAddress);
			}

			swagger.setBasePath(generalInfo.getBasePath());

			// the scheme from watt.server.host.protocol is added to the
			// descriptor's own schemes if not already present
			List<Scheme> schemes = covertStringToSchemes(generalInfo.getSchemes());

			// Example: descriptor schemes ["http"] with the protocol property set to https yields
			// [HTTP, HTTPS]; a list already holding HTTPS is left as is. With no descriptor
			// schemes, a new list holds only the configured scheme.
			if (_scheme != null) {
				schemes = (schemes == null) ? new ArrayList<>() : schemes;

				if (!schemes.contains(_scheme)) {
					schemes.add(_scheme);
				}
			}

			// Skipped when there are neither descriptor schemes nor a configured one, so the
			// schemes field stays absent.
			if (hasElements(schemes)) {
				swagger.setSchemes(schemes);
			}

			if (hasElements(generalInfo.getConsumes())) {
				swagger.setConsumes(generalInfo.getConsumes());
			}

			if (hasElements(generalInfo.getProduces())) {
				swagger.setProduces(generalInfo.getProduces());
			}

			// A declaration of which security schemes are applied for the API as a whole.
			// The list of values describes alternative security schemes that can be used
			// (that is, there is a logical OR between the security requirements).
			// Individual operations can override this definition.

			if (hasElements(generalInfo.getSecurity())) {
				List<SecurityRequirement> security = generalInfo.getSecurity();
				List<io.swagger.models.SecurityRequirement> securityList = new ArrayList<io.swagger.models.SecurityRequirement>();

				// One Swagger requirement per entry, each holding a single name with its scopes,
				// which gives the OR between alternatives described above.
				for (SecurityRequirement sr : security) {
					io.swagger.models.SecurityRequirement req = new io.swagger.models.SecurityRequirement();
					req.setRequirements(sr.getName(), sr.getScopes());
					securityList.add(req);
				}
				// For restv2 descriptors, updateSecurity runs later and replaces this list
				// whenever the descriptor's own security list is non-empty.
				swagger.setSecurity(securityList);
			}
		}
	}

	/**
	 * True as soon as any one of the four host keys has a non-null value, even an empty one; only
	 * then is a configured host address built.
	 */
	private static boolean isRunningInCloud() {
		if (Config.getProperty(SERVER_HOST_PROTOCOL) != null || Config.getProperty(SERVER_HOST_PORT) != null
				|| Config.getProperty(SERVER_HOST_VIRTUAL_HOST) != null
				|| Config.getProperty(SERVER_HOST_PREFIX) != null) {
			return true;
		}

		return false;
	}

	/**
	 * Returns null when no host key is set. The host name falls back from
	 * watt.server.host.virtualHost to watt.net.localhost, then to the local machine name, and to
	 * "localhost" if that lookup fails. The "http" scheme is only a placeholder that lets
	 * URIBuilder produce a URL; it is stripped again, so the protocol property never affects this
	 * string.
	 */
	private static String buildHostAddress() {

		if (!isRunningInCloud())
			return null;

		// go through all the variables
		String port = Config.getProperty("", SERVER_HOST_PORT);
		String hostName = Config.getProperty(SERVER_HOST_VIRTUAL_HOST);
		if (ValidationsUtil.isNullOREmpty(hostName)) {
			try {
				hostName = Config.getProperty("watt.net.localhost");
				if (ValidationsUtil.isNullOREmpty(hostName))
					hostName = Config.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				hostName = "localhost";
			}
		}
		String path = Config.getProperty("", SERVER_HOST_PREFIX);
		try {
			URL hostAddress = null;
			if (ValidationsUtil.isNullOREmpty(port)) {
				hostAddress = new URIBuilder().setScheme("http").setHost(hostName).setPath(path).build().toURL();
			} else {
				hostAddress = new URIBuilder().setScheme("http").setPort(Integer.parseInt(port)).setHost(hostName)
						.setPath(path).build().toURL();
			}
			return hostAddress.toString().replace("http://", "");
		} catch (NumberFormatException | MalformedURLException | URISyntaxException e) {
			return null;
		}

	}

	/**
	 * Info is replaced as a whole; a null appInfo leaves any existing info untouched.
	 */
	private void updateApplicationInfo(RESTApplicationInfo appInfo) {
		if (appInfo != null) {
			Info info = new Info();
			String title = appInfo.getTitle();
			if (title == null || title.trim().length() == 0) {
				// A null or blank title becomes a single space, so the title is never null or
				// empty in the output.
				title = " ";
			}
			info.setTitle(title);
			info.setDescription(appInfo.getDescription());
			info.setVersion(appInfo.getAppVersion());
			info.setTermsOfService(appInfo.getTermsOfService());
			Contact contact = new Contact();
			contact.setName(appInfo.getContactName());
			contact.setUrl(appInfo.getContactUrl());
			contact.setEmail(appInfo.getContactEmail());
			// A contact whose name is empty is left out even if a URL or email is present; the
			// license below follows the same rule.
			if (!StringUtils.isEmpty(contact.getName())) {
				info.setContact(contact);
			}
			License license = new License();
			license.setName(appInfo.getLicenseName());
			license.setUrl(appInfo.getLicenseUrl());
			if (!StringUtils.isEmpty(license.getName())) {
				info.setLicense(license);
			}
			swagger.setInfo(info);
		}
	}

	/**
	 * Documentation without a URL is skipped entirely, even when it has a description.
	 */
	private void updateExternalDocs(RestExternalDoc restExternalDoc) {
		if (restExternalDoc != null && StringUtils.isNotEmpty(restExternalDoc.getUrl())) {
			ExternalDocs externalDocs = new ExternalDocs(restExternalDoc.getDescription(), restExternalDoc.getUrl());
			swagger.setExternalDocs(externalDocs);
		}
	}

	/**
	 * Only the types "oauth2" and "basic" are converted; other types are skipped. The
	 * LinkedHashMap keeps the descriptor's key order, and the definitions are set only when the
	 * input map is non-empty.
	 */
	private void updateSecurityDefinition(Map<String, AbstractSecuritySchemeDefinition> securitydef) {
		Map<String, SecuritySchemeDefinition> securityDefinitions = new LinkedHashMap<String, SecuritySchemeDefinition>();
		if (securitydef != null && !securitydef.isEmpty()) {
			Iterator<Entry<String, AbstractSecuritySchemeDefinition>> iterator = securitydef.entrySet().iterator();

			while (iterator.hasNext()) {
				Entry<String, AbstractSecuritySchemeDefinition> name = iterator.next();
				if (name.getValue().getType().equals("oauth2")) {
					OAuth2Definition oauth = new OAuth2Definition();
					Map<String, String> scopeMap = new LinkedHashMap<String, String>();
					// The cast depends on the type string matching the concrete definition class.
					com.wm.lang.ns.rsd.OAuth2Definition test = (com.wm.lang.ns.rsd.OAuth2Definition) name.getValue();
					oauth.setAuthorizationUrl(test.getAuthorizationUrl());
					oauth.setTokenUrl(test.getTokenUrl());
					oauth.setFlow(test.getFlow());
					List<Scopes> scopes = test.getScopes();
					// Scopes become a name-to-description map; a repeated scope name keeps the
					// last description.
					scopes.forEach(scope -> scopeMap.put(scope.getName(), scope.getDescription()));
					oauth.setScopes(scopeMap);
					oauth.setType(test.getType());
					oauth.setDescription(test.getDescription());
					securityDefinitions.put(name.getKey(), oauth);
				} else if (name.getValue().getType().equals("basic")) {
					BasicAuthDefinition basic = new BasicAuthDefinition();

					com.wm.lang.ns.rsd.BasicAuthDefinition test = (com.wm.lang.ns.rsd.BasicAuthDefinition) name
							.getValue();
					basic.setType(test.getType());
					basic.setDescription(test.getDescription());
					securityDefinitions.put(name.getKey(), basic);
				}
			}
			swagger.setSecurityDefinitions(securityDefinitions);
		}

	}

	/**
	 * Tags are added in the map's iteration order; null entries are skipped, and a tag's external
	 * docs are attached only when they carry a URL.
	 */
	private void updateRestTags(Map<String, RestTag> restTags) {
		if (restTags != null) {
			for (RestTag restTag : restTags.values()) {
				if (restTag != null) {
					Tag tag = new Tag();
					tag.setName(restTag.getName());
					tag.setDescription(restTag.getDescription());
					RestExternalDoc restExternalDoc = restTag.getRestExternalDoc();
					if (restExternalDoc != null && StringUtils.isNotEmpty(restExternalDoc.getUrl())) {
						ExternalDocs externalDocs = new ExternalDocs(restExternalDoc.getDescription(),
								restExternalDoc.getUrl());
						tag.setExternalDocs(externalDocs);
					}
					swagger.addTag(tag);
				}
			}
		}
	}

	/**
	 * All resources of one rest path are merged into a single Path, one operation per HTTP method;
	 * when two resources define the same method, the one visited later replaces the earlier. index
	 * is the path's 1-based position and only feeds buildOperationID.
	 */
	private void updateRESTResource(RestPath restPath, int index) {
		Path p = new Path();
		Collection<RESTResource> restResources = restPath.getRestResources();
		for (RESTResource restResource : restResources) {
			Collection<RESTOperation> operations = restResource.getOperations().values();
			for (RESTOperation operation : operations) {
				Operation swaggerOperation = createOperation(operation);
				// Example: an operation id "get-order" on the third path becomes "getorder_3",
				// while "getOrder" stays unchanged.
				swaggerOperation.setOperationId(buildOperationID(swaggerOperation.getOperationId(), index));
				swaggerOperation.setTags(operation.getTagNames()); // setting tags
				switch (operation.getOperationType()) {
				case GET:
					p.setGet(swaggerOperation);
					break;
				case PUT:
					p.setPut(swaggerOperation);
					break;
				case POST:
					p.setPost(swaggerOperation);
					break;
				case PATCH:
					p.setPatch(swaggerOperation);
					break;
				case DELETE:
					p.setDelete(swaggerOperation);
					break;
				case HEAD:
					p.setHead(swaggerOperation);
					break;
				case DEFAULT:
					System.out.println("NEED TO HAVE SUPPORT FOR THIS");
					break;
				}
			}
		}
		// The path key is taken from any resource of the path; an empty resource collection makes
		// get() throw NoSuchElementException.
		this.swagger.path(restResources.stream().findAny().get().getResourcePath(), p);
	}

	/**
	 * Default form: an array param is wrapped into an ArrayProperty.
	 */
	private Property createProperty(RESTParam param) {
		return createProperty(param, true);
	}

	/**
	 * Returns null when the factory has no property for the param's type; updateRESTDefinition and
	 * createResponse skip that null. Passing false keeps array params unwrapped, which
	 * createParameter relies on when it builds an ArrayModel around the result itself.
	 */
	private Property createProperty(RESTParam param, boolean createArrayProperty) {
		Property prop = SwaggerElementsFactory.creatProperty(param.getType());
		if (prop != null) {
			prop.setName(param.getName());
			// A blank description is not copied, leaving the property's description unset.
			if (param.getDescription() != null && param.getDescription().trim().length() > 0) {
				prop.setDescription(param.getDescription());
			}
			prop.setRequired(param.isRequired());
			if (prop instanceof RefProperty) {
				RefProperty refProperty = (RefProperty) prop;
				prop.setDescription(null); // only schema object is allowed
				// to have description
				if (nsRESTDescriptor instanceof NSRESTV2Descriptor) {
					RESTDefinition restDefinition = nsRESTDescriptor.getRESTDefinitions()
							.get(param.getReferenceDefinition());
					if (restDefinition == null) {
						refProperty.asDefault(param.getDefinitionName());
					} else refProperty.asDefault(restDefinition.getName());

				} else {
					// Other descriptors prefer the definition name and use the reference key only
					// when the name is empty.
					if (StringUtils.isEmpty(param.getDefinitionName())) {
						refProperty.asDefault(param.getReferenceDefinition());
					} else {
						refProperty.asDefault(param.getDefinitionName());
					}
				}
			} else if (prop instanceof IntegerProperty) {

				// The factory's defaults are replaced by the param type's own type and format
				// strings.
				IntegerProperty refProperty = (IntegerProperty) prop;
				refProperty.setFormat(param.getType().getFormat());
				refProperty.setType(param.getType().getType());
			} else if (prop instanceof ObjectProperty && param.getNestedProperties() != null) {
				Map<String, Property> nestedProps = new LinkedHashMap<String, Property>();
				for (Entry<String, RESTParam> nestedParam : param.getNestedProperties().entrySet()) {
					nestedProps.put(nestedParam.getKey(), createProperty(nestedParam.getValue()));
				}
				((ObjectProperty) prop).setProperties(nestedProps);
			}

			// Constraints go on the array's items, not on the array itself, e.g. a string array
			// with max length 10 limits each element to 10 characters. The array keeps the
			// required flag.
			if (createArrayProperty && param.isArray()) {
				prop.setDescription(null); // only schema object is allowed to
				// have description
				Property arrayProperty = new ArrayProperty(prop);
				arrayProperty.setRequired(param.isRequired());
				prop = arrayProperty;
				setConstraintsInProperty(param, ((ArrayProperty) prop).getItems());
			} else {
				setConstraintsInProperty(param, prop);
			}
		}
		return prop;
	}

	/**
	 * Lengths of -1 mean "not set" and are skipped, and so is an empty pattern. With no customized
	 * string, only a ByteArrayProperty is touched.
	 */
	private void setConstraintsInProperty(RESTParam param, Property prop) {
		if (param.getCustomizedString() != null) {
			CustomizedString cs = param.getCustomizedString();
			if (prop instanceof StringProperty) {
				if (cs.getMinLength() > -1) {
					((StringProperty) prop).setMinLength(cs.getMinLength());
				}
				if (cs.getMaxLength() > -1) {
					((StringProperty) prop).setMaxLength(cs.getMaxLength());
				}
				if (cs.getPattern() != null && !cs.getPattern().isEmpty()) {
					((StringProperty) prop).setPattern(cs.getPattern());
				}
				if (cs.getEnumeration() != null) {
					((StringProperty) prop).setEnum(cs.getEnumeration());
				}
			} else if (prop instanceof AbstractNumericProperty) {
				// enumeration values in cs may contain non-numeric characters
				// (e.g. '123AB'); such a NumberFormatException is ignored

				try {

					if (cs.getMinimum() != null) {
						((AbstractNumericProperty) prop).setMinimum(cs.getMinimum());
						((AbstractNumericProperty) prop).setExclusiveMinimum(cs.isExclusiveMinimum());
					}
					if (cs.getMaximum() != null) {
						((AbstractNumericProperty) prop).setMaximum(cs.getMaximum());
						((AbstractNumericProperty) prop).setExclusiveMaximum(cs.isExclusiveMaximum());
					}
					// Enumeration strings are parsed with the parser of the exact numeric
					// subclass; one bad value, e.g. "1.5" for an integer, aborts the whole enum,
					// while the minimum and maximum set above remain.
					if (prop instanceof IntegerProperty) {
						if (cs.getEnumeration() != null) {
							((IntegerProperty) prop)
									.setEnum(cs.getEnumeration().stream().map(s -> Integer.parseInt(s)).collect(Collectors.toList()));
						}
					} else if (prop instanceof LongProperty) {
						if (cs.getEnumeration() != null) {
							((LongProperty) prop)
									.setEnum(cs.getEnumeration().stream().map(s -> Long.parseLong(s)).collect(Collectors.toList()));
						}
					} else if (prop instanceof FloatProperty) {
						if (cs.getEnumeration() != null) {
							((FloatProperty) prop)
									.setEnum(cs.getEnumeration().stream().map(s -> Float.parseFloat(s)).collect(Collectors.toList()));
						}
					} else if (prop instanceof DoubleProperty) {
						if (cs.getEnumeration() != null) {
							((DoubleProperty) prop)
									.setEnum(cs.getEnumeration().stream().map(s -> Double.parseDouble(s)).collect(Collectors.toList()));
						}
					}
				} catch (NumberFormatException e) {

				}

			} else if (prop instanceof DateProperty) {
				// Date, date-time and binary enumerations are copied as strings without any check.
				if (cs.getEnumeration() != null) {
					((DateProperty) prop).setEnum(cs.getEnumeration());
				}
			} else if (prop instanceof DateTimeProperty) {
				if (cs.getEnumeration() != null) {
					((DateTimeProperty) prop).setEnum(cs.getEnumeration());
				}
			} else if (prop instanceof BinaryProperty) {
				if (cs.getEnumeration() != null) {
					((BinaryProperty) prop).setEnum(cs.getEnumeration());
				}
				if (cs.getPattern() != null && !cs.getPattern().isEmpty()) {
					((BinaryProperty) prop).setPattern(cs.getPattern());
				}
			}

		} else if (prop instanceof ByteArrayProperty) {
			((ByteArrayProperty) prop).setPattern(null); // Base64 content
			// doesn't always comply
			// with a RegEx pattern
		}

	}

	/**
	 * A definition becomes an object model whose properties keep the parameter order; params
	 * without a property are dropped. restv2 nodes key the model by definition name and others by
	 * namespace name, and addDefinition replaces any model already stored under the same key.
	 */
	private void updateRESTDefinition(RESTDefinition restDefinition) {

		Model model = new ModelImpl();
		if (restDefinition.getDescription() != null) {
			model.setDescription(restDefinition.getDescription());
		}
		Map<String, Property> map = new LinkedHashMap<String, Property>();
		Collection<RESTParam> params = restDefinition.getParameters().values();
		for (RESTParam param : params) {
			Property prop = createProperty(param);
			if (prop != null) {
				map.put(param.getName(), prop);
			}
		}
		model.setProperties(map);
		String defKey = restDefinition.getNsName();
		if ("restv2Descriptor".equals(nsRESTDescriptor.getNodeTypeObj().getSubType())) {
			defKey = restDefinition.getName();
		}
		swagger.addDefinition(defKey, model);
	}

	/**
	 * The operation id is the node-name part of the operation's namespace name, later cleaned up
	 * by buildOperationID. For restv2 nodes, only params flagged for inclusion are added.
	 */
	private Operation createOperation(RESTOperation restOperation) {
		Operation operation = new Operation();
		operation.setSummary(restOperation.getSummary());
		operation.setDescription(restOperation.getDescription());
		operation.setOperationId(NSName.create(restOperation.getNsName()).getNodeName().toString());
		if (hasElements(restOperation.getConsumes())) {
			operation.setConsumes(restOperation.getConsumes());
		}

		if (hasElements(restOperation.getProduces())) {
			operation.setProduces(restOperation.getProduces());
		}

		Collection<RESTParam> params = restOperation.getParameters().values();

		for (RESTParam param : params) {
			if ("restv2Descriptor".equals(nsRESTDescriptor.getNodeTypeObj().getSubType())) {
				if (param.isIncludeInRAD())
					operation.addParameter(createParameter(param));
			} else
				operation.addParameter(createParameter(param));
		}

		Collection<RESTResponse> responses = restOperation.getResponses().values();
		for (RESTResponse response : responses) {
			// Every response of the operation shares the operation's one response param;
			// createResponse decides per status code whether to attach it.
			operation.addResponse(response.getStatusCode(), createResponse(response, restOperation.getResponseParam()));
		}

		List<SecurityRequirement> securitynew = restOperation.getSecurity();
		if (securitynew != null && securitynew.size() != 0) {
			for (SecurityRequirement restSeurity : securitynew) {
				operation.addSecurity(restSeurity.getName(), restSeurity.getScopes());
			}
		}

		RestExternalDoc restExternalDoc = restOperation.getRestExternalDoc();
		if (restExternalDoc != null && StringUtils.isNotEmpty(restExternalDoc.getUrl())) {
			ExternalDocs externalDocs = new ExternalDocs(restExternalDoc.getDescription(), restExternalDoc.getUrl());
			operation.setExternalDocs(externalDocs);
		}

		return operation;
	}

	/**
	 * Called again when createParameter swaps in a body parameter, so name, description, required
	 * flag and pattern carry over. Length limits only apply to serializable parameters, and -1
	 * means unset.
	 */
	private void updateParameter(RESTParam restParam, Parameter param) {
		param.setName(restParam.getName());
		param.setDescription(restParam.getDescription());
		param.setRequired(restParam.isRequired());

		if (restParam.getCustomizedString() != null) {
			CustomizedString customString = restParam.getCustomizedString();

			// length constraints are set on AbstractSerializableParameter
			if (param instanceof AbstractSerializableParameter && customString.getMinLength() > -1) {
				((AbstractSerializableParameter) param).setMinLength(customString.getMinLength());
			}
			if (param instanceof AbstractSerializableParameter && customString.getMaxLength() > -1) {
				((AbstractSerializableParameter) param).setMaxLength(customString.getMaxLength());
			}

			if (customString.getPattern() != null && !customString.getPattern().isEmpty()) {
				param.setPattern(customString.getPattern());
			}
		}
	}

	/**
	 * The factory picks the Parameter subclass from the param's source. Reference types always end
	 * up as a body parameter with a schema. Serializable parameters get a property plus a copy of
	 * its constraints, because in Swagger 2.0 non-body parameters carry their limits themselves.
	 * Other body parameters get an array, object or primitive model.
	 */
	private Parameter createParameter(RESTParam restParam) {
		Parameter param = SwaggerElementsFactory.createParameter(restParam.getSource());
		updateParameter(restParam, param);
		Property prop = null;
		if (restParam.getType() == RESTParamType.REFERENCE) {

			if (!(param instanceof BodyParameter)) {
				// for consistency, set the source type to payload ...this
				// indirectly sets parameter to body parameter
				param = SwaggerElementsFactory.createParameter(RESTParamSourceType.BODY);
				updateParameter(restParam, param);
			}

			BodyParameter bodyParam = (BodyParameter) param;
			if (restParam.isArray()) {
				// Items stay unwrapped here because the ArrayModel already provides the array
				// level.
				prop = createProperty(restParam, false);
				ArrayModel arrayModel = new ArrayModel();
				arrayModel.setItems(prop);
				bodyParam.setSchema(arrayModel);
			} else {
				RefModel refModel = new RefModel();

				// Order of $ref resolution: the reference key when no definition name exists;
				// otherwise the name of the definition found under the reference key, else the
				// definition name itself.
				if (StringUtils.isEmpty(restParam.getDefinitionName())) {
					refModel.set$ref(restParam.getReferenceDefinition());
				} else {
					Map<String, RESTDefinition> restDefinitionMap = nsRESTDescriptor.getRESTDefinitions();
					if (restDefinitionMap != null) {
						RESTDefinition def = restDefinitionMap.get(restParam.getReferenceDefinition());
						if (def != null)
							refModel.set$ref(def.getName());
						else refModel.set$ref(restParam.getDefinitionName());
					}

					// Covers a null definitions map and a resolved definition with an empty name,
					// both falling back to the definition name.
					if (StringUtils.isEmpty(refModel.get$ref())) {
						refModel.set$ref(restParam.getDefinitionName());
					}
				}
				bodyParam.setSchema(refModel);
			}
		}
		else if (param instanceof AbstractSerializableParameter) {
			prop = createProperty(restParam);
			AbstractSerializableParameter abstractParam = (AbstractSerializableParameter) param;
			abstractParam.setProperty(prop);
			// Values already checked by setConstraintsInProperty are copied from the property onto
			// the parameter.
			if (prop instanceof StringProperty) {
			// to copy pattern
			abstractParam.setPattern(((StringProperty) prop).getPattern());
		} else if (prop instanceof AbstractNumericProperty) {
			// copy the numeric range constraints

			AbstractNumericProperty abstractNumericProperty = (AbstractNumericProperty) prop;
			abstractParam.setMinimum(abstractNumericProperty.getMinimum());
			abstractParam.setExclusiveMinimum(abstractNumericProperty.getExclusiveMinimum());
			abstractParam.setMaximum(abstractNumericProperty.getMaximum());
			abstractParam.setExclusiveMaximum(abstractNumericProperty.getExclusiveMaximum());

		} else if (prop instanceof DateProperty) {
			abstractParam.setEnum(((DateProperty) prop).getEnum());
		} else if (prop instanceof DateTimeProperty) {
			abstractParam.setEnum(((DateTimeProperty) prop).getEnum());
		} else if (prop instanceof BinaryProperty) {
			abstractParam.setEnum(((BinaryProperty) prop).getEnum());
			abstractParam.setPattern(((BinaryProperty) prop).getPattern());
		}
		} else if (param instanceof BodyParameter) {

			if (restParam.isArray()) {

				prop = createProperty(restParam, false);
				ArrayModel arrayModel = new ArrayModel();
				arrayModel.setItems(prop);
				((BodyParameter) param).setSchema(arrayModel);

			} else

				// BodyParameter - payload
				{
					// Each anonymous nested entry sets the model's own type and format, while each
					// named one forces type object and adds a property; with a mix, the entry
					// visited last decides the type.
					Map<String, RESTParam> nestedProperties = restParam.getNestedProperties();
					if ((nestedProperties != null) && (nestedProperties.size() > 0)) {
						ModelImpl model = new ModelImpl();
						for (Map.Entry<String, RESTParam> paramEntry : nestedProperties.entrySet()) {
							if (paramEntry.getValue().isAnonymous()) {
								RESTParamType type = paramEntry.getValue().getType();
								model.setType(type.getType());
								model.setFormat(type.getFormat());
							} else {

								model.setType(RESTParamType.OBJECT.getType());
								model.addProperty(paramEntry.getKey(), createProperty(paramEntry.getValue(), true));
							}
						}
						((BodyParameter) param).setSchema(model);

					} else {
						// With no nested entries, the body is a bare primitive model typed from
						// the param, e.g. a string body gives type string.
						ModelImpl model = new ModelImpl();
						RESTParamType type = restParam.getType();
						model.setType(type.getType());
						model.setFormat(type.getFormat());
						((BodyParameter) param).setSchema(model);

					}
				}
		}
		return param;
	}

	/**
	 * The schema is attached only when a response param exists and this response is marked to
	 * return output; a property the factory cannot build is left out. Each header is built with
	 * array wrapping enabled.
	 */
	private Response createResponse(RESTResponse restResponse, RESTParam param) {
		Response response = new Response();
		response.setDescription(restResponse.getDescription());
		if ((param != null) && restResponse.returnOutput()) {
			Property prop = createProperty(param);
			if (prop != null) {
				response.setSchema(prop);
			}
		}
		Map<String, RESTParam> headers = restResponse.getHeaders();
		if ((headers != null) && !headers.isEmpty()) {
			for (Map.Entry<String, RESTParam> headersEntry : headers.entrySet()) {
				response.addHeader(headersEntry.getKey(), createProperty(headersEntry.getValue()));
			}
		}
		return response;
	}

	/**
	 * Uses YAML.
	 */
	@Override
	public String getRESTDescriptor() throws Exception {
		return getRESTDescriptor(SwaggerFormat.YAML);
	}

	/**
	 * Order matters: updateSecurity must run after updateGeneralInfo to take precedence over its
	 * security list. The node's definitions and paths must be non-null maps, since both are
	 * iterated directly.
	 */
	@Override
	public String getRESTDescriptor(SwaggerFormat format) throws Exception {

		RESTGeneralInfo generalInfo = nsRESTDescriptor.getGeneralInfo();
		updateGeneralInfo(generalInfo);
		RESTApplicationInfo appInfo = nsRESTDescriptor.getAppInfo();
		updateApplicationInfo(appInfo);

		if ("restv2Descriptor".equals(nsRESTDescriptor.getNodeTypeObj().getSubType())) {
			// The cast relies on the restv2Descriptor sub-type always being an NSRESTV2Descriptor.
			NSRESTV2Descriptor nsRESTV2Descriptor = (NSRESTV2Descriptor) nsRESTDescriptor;
			RestExternalDoc restExternalDoc = nsRESTV2Descriptor.getRestExternalDoc();
			updateExternalDocs(restExternalDoc);

			Map<String, AbstractSecuritySchemeDefinition> securityDefinitions = nsRESTV2Descriptor
					.getSecurityDefinitions();
			updateSecurityDefinition(securityDefinitions);
			List<SecurityRequirement> security = nsRESTV2Descriptor.getSecurity();
			updateSecurity(security);

			Map<String, RestTag> restTags = nsRESTV2Descriptor.getRestTags();
			updateRestTags(restTags);
		}

		Collection<RESTDefinition> restDefinitions = nsRESTDescriptor.getRESTDefinitions().values();
		for (RESTDefinition restDefinition : restDefinitions) {
			if (restDefinition != null) {
				updateRESTDefinition(restDefinition);
			}
		}

		Map<String, RestPath> restPathMap = nsRESTDescriptor.getRestPaths();
		// Pre-increment makes the first path index 1.
		int index = 0;
		for (Entry<String, RestPath> restPathEntry : restPathMap.entrySet()) {
			updateRESTResource(restPathEntry.getValue(), ++index);
		}

		// Any writer or serialization failure is rethrown wrapped, with the original as its cause.
		try {
			ObjectWriter writer = SwaggerWriterFactory.createInstance().createWriter(format);
			return writer.writeValueAsString(swagger);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	/**
	 * A null or empty list leaves any security set by updateGeneralInfo in place; a non-empty one
	 * replaces it.
	 */
	private void updateSecurity(List<SecurityRequirement> security) {
		List<io.swagger.models.SecurityRequirement> securityRequirements = new ArrayList<io.swagger.models.SecurityRequirement>();
		if (security != null && !security.isEmpty()) {
			for (SecurityRequirement requireMent : security) {
				io.swagger.models.SecurityRequirement req = new io.swagger.models.SecurityRequirement();
				req.setRequirements(requireMent.getName(), requireMent.getScopes());
				securityRequirements.add(req);
			}
			swagger.setSecurity(securityRequirements);
		}

	}

	@Override
	public void writeRESTDescriptor(NSRESTDescriptor nsNode, Writer writer) throws IOException {

	}

	/**
	 * Ids made only of word characters and whitespace are returned unchanged; otherwise every
	 * other character is removed and "_" plus the path index is appended, e.g. "order.v2" on path
	 * 2 becomes "orderv2_2". A null id throws NullPointerException.
	 */
	private String buildOperationID(String operationString, int index) {
		String operationId = operationString;

		if (!operationString.matches(ALLOWED_CHAR_REG_EXP)) {
			StringBuilder sb = new StringBuilder();
			sb.append(operationString.replaceAll(INVALID_CHAR_REG_EXP, ""));
			sb.append("_");
			sb.append(index);
			operationId = sb.toString();
		}

		return operationId;
	}

	/**
	 * True when the string holds any character other than word characters and whitespace; an empty
	 * string counts as legal.
	 */
	private boolean doesStringContainIllegalChar(String str) {
		if (str.matches(ALLOWED_CHAR_REG_EXP)) {
			return false;
		}
		return true;
	}

	// strips illegal characters from the name for restv2 descriptors
	private String removeIllegalChar(String str) {
		if ("restv2Descriptor".equals(nsRESTDescriptor.getNodeTypeObj().getSubType())) {
			// for Restv2 descriptor
			if (doesStringContainIllegalChar(str)) {
				return str.replaceAll(INVALID_CHAR_REG_EXP, "");
			}
		}

		return str;
	}
}
