/*
 * Turns a parsed OpenAPI 3 model and the doctypes, services, callback services and REST resources
 * already generated from it into an NSProviderDescriptor node, and saves that node in the server
 * namespace. generateRAD builds a new descriptor and creates it through makeNode. refreshSelf
 * first copies the stored node into backupFolder, then updates it in place and saves it through
 * putNode; deleteBackup later removes that copy. Both paths run the same fixed sequence of set*
 * methods. setPaths drives most of the work, going from each resource operation to buildPathItem,
 * buildOperation, then the response, request-body, parameter and callback builders, and finally
 * the recursive buildSchema, while getRefComponent resolves $ref entries along the way.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.RestData;
import com.zallador.is.rest.openapi.reference.ReferenceResolver;
import com.zallador.is.rest.swagger.GenericBuilder;
import com.zallador.is.rest.swagger.RADBuilder;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.auth.OauthScope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.ComposedSchema;
import com.wm.lang.ns.openapi.models.HttpBasicAuthDefinition;
import com.wm.lang.ns.openapi.models.HttpBearerDefinition;
import com.wm.lang.ns.openapi.models.HttpDefinition;
import com.wm.lang.ns.openapi.models.HttpDefinition.TYPE;
import com.wm.lang.ns.openapi.models.HttpDigestAuthDefinition;
import com.wm.lang.ns.openapi.models.OAuthFlow;
import com.wm.lang.ns.openapi.models.OpenApiOAuth2Definition;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.PathItem;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Responses;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.lang.ns.rest.resources.RESTV2Bundle;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RestExternalDoc;
import com.wm.lang.ns.rsd.RestTag;
import com.wm.net.HTTPMethod;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.callbacks.Callback;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.links.Link;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.Encoding;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.OAuthFlows;
import io.swagger.v3.oas.models.security.Scopes;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.security.SecurityScheme.Type;
import io.swagger.v3.oas.models.servers.ServerVariable;
import io.swagger.v3.oas.models.servers.ServerVariables;
import io.swagger.v3.oas.models.tags.Tag;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * All state comes from restData, inherited from RADBuilder, and every getOpenAPIData() call casts
 * it to OpenAPIData, so restData must hold that subtype or a ClassCastException follows.
 */
public class OpenAPIRADBuilder extends RADBuilder {

	private static final String LOCAL_URL_PROTOCOL = "http";

	/**
	 * Field initializers run after the superclass constructor returns, so this cast takes whatever
	 * restData holds at that moment; generateRAD and refreshSelf read this field, while the other
	 * methods call getOpenAPIData() instead.
	 */
	OpenAPIData openAPIData=(OpenAPIData)this.restData;
	
	/**
	 * This constructor creates an instance of the OpenAPIRADBuilder class.
	 * 
	 * @param restData
	 *        parsed REST content from OpenAPI 3 specification
	 * @param nestedBuilder
	 *        generic service builder which could be used to peek to underlying doctypes properties
	 */

	public OpenAPIRADBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}
	
	@Override
	protected void generateRAD() throws SwaggerBuilderException {
		// The IData passed to NSProviderDescriptor.create carries the target name (the folder plus
		// the RAD name) and the owning package name; the cursor is destroyed once both entries are
		// inserted.
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		cursor.insertAfter("node_nsName", NSName.create(restData.getFolder(), restData.getRADName()));
		cursor.insertAfter("node_pkg", restData.getPkg().getName());
		cursor.destroy();	
		// instantiate a <code>APIDescriptor</code> instance 
		NSProviderDescriptor rad = NSProviderDescriptor.create(restData.getNamespace(), data);
		// Records the spec's source URI and URL, plus the name maps of every artifact generated
		// from it; refreshSelf sets these same six fields again on the stored node.
		rad.setSourceUri(restData.getSourceUri());
		rad.setSwaggerUrl(restData.getSwaggerUrl());
		
		rad.setGeneratedDoctypes(restData.getDoctypes());
		rad.setGeneratedServices(restData.getServices());
		rad.setGeneratedCallbackServices(openAPIData.getCallbackServices());
		rad.setGeneratedResources(restData.getRestResources());
		// Resource grouping and the untitled prefix are set only on creation; refreshSelf does not
		// set them again on the stored node.
		rad.setResourceGrouping(restData.getRadVersion());
		rad.setUntitledPrefix(openAPIData.getUntitledKey());
		// set properties in APIDescriptor
		try {	
			// Each setter reads the parsed model through getOpenAPIData() and fills one section of
			// the descriptor. setServerData needs the current invoke state to come from an HTTP
			// request, because createLocalServer casts it to HTTPState.
			setAPIVersion(rad);
			setInfoData(rad);
			setServerData(rad);
			setComponenets(rad);
			setPaths(rad);
			setTags(rad);
			setSecurities(rad);
			setExternalDocs(rad);
			
			// The descriptor is flattened to IData, and two extra entries are added before the
			// namespace makeNode service creates the node: a LOCK_REQUIRED flag, and the raw
			// OpenAPI text under openApiContent.
			IData restDescriptorIData = rad.getAsData();
			IDataUtil.put(restDescriptorIData.getCursor(), "LOCK_REQUIRED", "false");
			IDataUtil.put(restDescriptorIData.getCursor(), "openApiContent",((OpenAPIData)restData).getOpenAPIContent());
			Service.doInvoke(NSName.create("wm.server.ns:makeNode"), restDescriptorIData);
			
			JournalLogger.logInfo(7, 166, rad.getNSName());
		} catch (ServiceException e) {			
			JournalLogger.logError(17, 166, e.getMessage());
			throw new SwaggerBuilderException(e);
		} catch (Exception e) {
			// Unlike the first handler, this one logs the full exception to the server log, then
			// journals the node type and full name.
			Server.logError(e);
			JournalLogger.logError(1, 166, rad.getNodeTypeObj().toString(), rad.getNSName().getFullName());
			// When the exception has a message, only that text is passed on; when it has none, the
			// exception itself is wrapped so the cause is not lost.
			if (e.getMessage() != null) {
				throw new SwaggerBuilderException(e.getMessage());
			}
			throw new SwaggerBuilderException(e);
		}
	}
	
	@Override
	protected void refreshSelf() throws SwaggerBuilderException {
		try {
			// Copies the current node into backupFolder under the same RAD name before any change
			// is made; deleteBackup removes this copy later.
			copyNode(openAPIData.getFolder() + ":" + openAPIData.getRADName(), backupFolder + ":" + openAPIData.getRADName());
			// Loads the stored descriptor so that it is updated in place rather than recreated.
			NSProviderDescriptor rad = (NSProviderDescriptor)openAPIData.getNamespace().getNode(NSName.create(restData.getFolder(), restData.getRADName()));
			try {
				   // Scope handling for the old descriptor runs before its security schemes are
				   // rebuilt. A server ServiceException thrown here is printed and the refresh
				   // continues.
				   OauthScope.clearOrUpdatetheOldScope(rad);
				} catch (com.wm.app.b2b.server.ServiceException ex) {
				 ex.printStackTrace();
				} 
			rad.setSourceUri(restData.getSourceUri());
			rad.setSwaggerUrl(restData.getSwaggerUrl());
			rad.setGeneratedDoctypes(restData.getDoctypes());
			rad.setGeneratedServices(restData.getServices());
			rad.setGeneratedCallbackServices(openAPIData.getCallbackServices());
			rad.setGeneratedResources(restData.getRestResources());
			try {
				//setup basic REST api properties in APIDescriptor
				
				setAPIVersion(rad);
				setInfoData(rad);
				setServerData(rad);
				setComponenets(rad);
				setPaths(rad);
				setTags(rad);
				setSecurities(rad);
				setExternalDocs(rad);
				
				// No LOCK_REQUIRED entry is added here, unlike generateRAD, and putNode saves over
				// the existing node instead of creating a new one.
				IData restDescriptorIData = rad.getAsData();
				
				IDataUtil.put(restDescriptorIData.getCursor(), "openApiContent",((OpenAPIData)restData).getOpenAPIContent());
				Service.doInvoke(NSName.create("wm.server.ns:putNode"), restDescriptorIData);
				
				JournalLogger.logInfo(7, 166, rad.getNSName());			
			} catch (ServiceException e) {
				JournalLogger.logError(14, 166, e.getMessage());
				throw new SwaggerBuilderException(e);
			} catch (Exception e) {
				// Same message-or-cause rule as in generateRAD, but this branch does not write to
				// the server log.
				JournalLogger.logError(1, 166, rad.getNodeTypeObj().toString(), rad.getNSName().getFullName());
				if (e.getMessage() != null) {
					throw new SwaggerBuilderException(e.getMessage());
				}
				throw new SwaggerBuilderException(e);
			}
		} catch (SwaggerBuilderException e) {
			// Any SwaggerBuilderException raised in this method, whether from copyNode or from the
			// inner handlers, sets failure level 4 on restData before it is rethrown.
			restData.setFailureLevel(4);
			throw e;
		}
	}

	 /**
     * Sets the API version in APIDescriptor instance
     * @param rad
     *      APIDescriptor instance to set the API version
     */
    protected void setAPIVersion(APIDescriptor rad) {
        // Stores the spec's openapi field, not the API's own version; setInfoData takes that one
        // from info.
        rad.setVersion(getOpenAPIData().getOpenAPI().getOpenapi());
        rad.setExtensions(getOpenAPIData().getOpenAPI().getExtensions());

    }

    /**
     * Sets Info data inside APIDescriptor
     * @param rad
     *      APIDescriptor instance to set the info data
     * @throws ServiceException
     */
    protected void setInfoData(APIDescriptor rad) throws ServiceException {
		OpenAPI model = getOpenAPIData().getOpenAPI();
		Info info = model.getInfo();
		// With no info block, rad.setInfo is never called, so during a refresh the info already on
		// the stored node stays in place.
		if (info != null) {
			com.wm.lang.ns.openapi.models.Info apiInfo = new com.wm.lang.ns.openapi.models.Info(info.getTitle(), info.getVersion());
			apiInfo.setDescription(info.getDescription());
			apiInfo.setTermsOfService(info.getTermsOfService());
			// add contact info
			if (info.getContact() != null) {
				// Contact fields and their extensions are copied one by one into the descriptor's
				// own Contact model.
				Contact contact = info.getContact();
				com.wm.lang.ns.openapi.models.Contact apiContact = new com.wm.lang.ns.openapi.models.Contact();
				apiContact.setName(contact.getName());
				apiContact.setEmail(contact.getEmail());
				apiContact.setUrl(contact.getUrl());
				apiContact.setExtentions(contact.getExtensions());
				apiInfo.setContact(apiContact);
			}
			if (info.getLicense() != null) {
				License license = info.getLicense();
				// The license name and URL go into the constructor, and its extensions are
				// attached before the license is set on apiInfo.
				com.wm.lang.ns.openapi.models.License apiLicense = new com.wm.lang.ns.openapi.models.License(license.getName(), license.getUrl());
				apiLicense.setUrl(license.getUrl());
				apiLicense.setExtentions(license.getExtensions());
				apiInfo.setLicense(apiLicense);
			}
			apiInfo.setExtentions(info.getExtensions());
			rad.setInfo(apiInfo);
		}
	}

	 /**
     * Sets the server list inside APIDescriptor by parsing servers from swagger file
     * @param rad
     *      APIDescriptor instance to set the info data
     * @throws ServiceException
     */
	protected void setServerData(APIDescriptor rad) throws ServiceException {
		// Builds the server list from scratch on every call: an optional system entry pointing at
		// this server comes first, followed by each server declared in the spec, in spec order.
		List<io.swagger.v3.oas.models.servers.Server> servers = getOpenAPIData().getOpenAPI().getServers();
		if(rad.getServers() != null)
			rad.getServers().clear(); //delete the list first, if any

		boolean found = false;
        // The local URL is computed even when the spec has no servers, so this method depends on
        // the HTTP invoke state in every case.
        String localUrl=createLocalServer(rad);
        if(servers != null) {
            for(io.swagger.v3.oas.models.servers.Server savedServer : servers)
            {
                if(savedServer.getUrl().equals(localUrl) && ((savedServer.getVariables() == null) || (savedServer.getVariables().size() == 0)))
                {
                    found = true;
                    break;
                }
            }
        }
        if(!found) {
            com.wm.lang.ns.openapi.models.Server localServer = new com.wm.lang.ns.openapi.models.Server(localUrl);
            localServer.setDescription("This is a system generated server");
            rad.addServer(localServer);
		}
		// Each declared server keeps its URL, description and extensions; its variables are copied
		// by setServerVariablesData.
		if(servers != null && !servers.isEmpty()) {
			for (io.swagger.v3.oas.models.servers.Server server : servers) {
				com.wm.lang.ns.openapi.models.Server srv = new com.wm.lang.ns.openapi.models.Server(server.getUrl());
				srv.setDescription(server.getDescription());
				srv.setExtentions(server.getExtensions());
				ServerVariables variables = server.getVariables();
				setServerVariablesData(srv, variables);
				rad.addServer(srv);
			}
		}
	}
    
    public static String createLocalServer(APIDescriptor rad)
    {
        String protocol = null;
        // The transport properties of the current request supply the scheme; the subprotocol, when
        // it is not empty, takes priority over the protocol.
        ProtocolInfoIf state = InvokeState.getCurrentState().getProtocolInfoIf();
        IData transport = (IData)state.getProtocolProperty("transport");
        String thisScheme = IDataUtil.getString(transport.getCursor(), "protocol");
        String thisSubScheme = IDataUtil.getString(transport.getCursor(), "subprotocol");
        if(!Strings.isEmpty(thisSubScheme))
            protocol = thisSubScheme;
        else
            protocol = thisScheme;
        // The port is the local port on which the current request arrived, not a configured
        // listener port.
        int port = ((HTTPState)state).getLocalPort();
        StringBuilder localUrl = new StringBuilder();
        localUrl.append(protocol.toLowerCase()); //this needs to be like http or https
        localUrl.append("://");

        try {
            localUrl.append(Config.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        localUrl.append(":");
        localUrl.append(port);
        localUrl.append("/");
        localUrl.append("rad");
        localUrl.append("/");
        localUrl.append(rad.getNSName().toString());
        return localUrl.toString();
    }

	
	/**
	 * Sets the ServerVariables for a Server instance
	 * @param srv
	 *      Server class instance
	 * @param variables
	 *      io.swagger.v3.oas.models.servers.ServerVariables instance
	 */
	protected void setServerVariablesData(com.wm.lang.ns.openapi.models.Server srv, ServerVariables variables) throws ServiceException {
		// A null variables map adds nothing. Entries whose value is null are skipped, and each
		// other entry is added under its map key with its default, enum, description and
		// extensions.
		if(variables != null) {
			Iterator<Entry<String, ServerVariable>> iter = variables.entrySet().iterator();
			ServerVariable variable;
			String variableName;
			Map.Entry<String, ServerVariable> entry;
			while(iter.hasNext()) {
				entry= iter.next();
				variable = (ServerVariable) entry.getValue();
				variableName= (String)entry.getKey();

				if(variable != null) {
					com.wm.lang.ns.openapi.models.ServerVariable var = new com.wm.lang.ns.openapi.models.ServerVariable(variable.getDefault(), variable.getEnum());
					var.setExtentions(variable.getExtensions());
					var.setDescription(variable.getDescription());
					srv.addVariable(variableName, var);
				}
			}

		}
	}

	 /**
     * Sets the paths inside APIDescriptor instance
     * @param rad
     *      APIDescriptor instance to set paths
     * @throws ServiceException
     * @throws com.wm.app.b2b.server.ServiceException 
     */
	protected void setPaths(APIDescriptor rad) throws ServiceException, com.wm.app.b2b.server.ServiceException {
		// Paths are rebuilt from the generated REST resources rather than from the spec's path
		// list, so a spec path without a matching resource does not appear.
		Map<String, NSName> resources = restData.getRestResources();
		if(rad.getPaths() != null)
			rad.getPaths().clear();
		if(resources != null) {
			for (NSName nsname : resources.values()) {
				addResource(rad, nsname);
			}
		}
	}

	/**
	 * Creates a new Components object on each call and replaces the descriptor's whole components
	 * section. Only two kinds of entries are kept: security schemes, and schemas for generated
	 * doctypes.
	 */
	protected void setComponenets(APIDescriptor rad) throws ServiceException {
		Components components = getOpenAPIData().getOpenAPI().getComponents();
		com.wm.lang.ns.openapi.models.Components cmpnnts = new com.wm.lang.ns.openapi.models.Components();
		if(components!=null) {		
			// add security schemes
			cmpnnts.setSecuritySchemes(buildSecuritySchemeMap(components.getSecuritySchemes()));

		}
		// Each generated doctype key is looked up as a schema; getRefKey keeps the last segment,
		// so a plain key such as "Pet" is used unchanged. Only description and name are copied,
		// and the entry points at the generated doctype as a DOCUMENT_REF.
		Map<String, NSName> refDocs = restData.getDoctypes();
		if(refDocs != null) {
			Iterator<Entry<String, NSName>> iter = refDocs.entrySet().iterator();
			Map.Entry<String, NSName> entry;
			while(iter.hasNext()) {
				entry= iter.next();
				Schema schema=new Schema();
				io.swagger.v3.oas.models.media.Schema<?> refData = (io.swagger.v3.oas.models.media.Schema<?>) getRefComponent(entry.getKey(), io.swagger.v3.oas.models.media.Schema.class);
				// A doctype key that resolves to no component gets no schema entry.
				if(refData != null) {
					schema.setDescription(refData.getDescription());
					schema.setFieldName(entry.getKey());
					schema.setType(ParameterType.DOCUMENT_REF);
					schema.setDocumentRefNSName(entry.getValue());
					cmpnnts.addSchema(entry.getKey(), schema);
				}
			}
		}
		
		rad.setComponents(cmpnnts);
	}

	/**
	 * Top-level security requirements are filtered and flattened by buildSecurityRequirements; a
	 * spec with no security block leaves the descriptor's security null.
	 */
	protected void setSecurities(APIDescriptor rad) {
		List<SecurityRequirement> securities = getOpenAPIData().getOpenAPI().getSecurity();
		rad.setSecurity(buildSecurityRequirements(securities));
	}

	@Override
	protected void deleteBackup() {
		try {
			// The backup is removed from restData's package, and any failure is only journaled, so
			// cleanup never stops the caller.
			deleteNode(restData.getPkg().getName(), NSName.create(backupFolder, restData.getRADName()));
		} catch (Exception e) {
			JournalLogger.logError(0, 166, e.getMessage());
		}
	}

	protected void setTags(APIDescriptor rad) {
		List<Tag> tags = getOpenAPIData().getOpenAPI().getTags();
		if(tags != null) {
			// A LinkedHashMap keeps the spec's tag order. If two tags share a name, the later one
			// replaces the earlier value but stays in the earlier position.
			Map<String, RestTag> restTags = new LinkedHashMap<String, RestTag>();
			for (Tag tag : tags) {
				RestTag restTag= new RestTag(tag.getName(), tag.getDescription(),
						buildExternalDoc(tag.getExternalDocs()));
				restTag.setExtentions(tag.getExtensions());
				restTags.put(restTag.getName(), restTag);
			}
			rad.setRestTags(restTags);
		} else { // no tags exist
			// Setting the value to null rather than an empty map clears any tags left on a
			// refreshed node.
			rad.setRestTags(null);
		}
	}

	protected void setExternalDocs(APIDescriptor rad) {
		rad.setRestExternalDoc((buildExternalDoc(getOpenAPIData().getOpenAPI().getExternalDocs())));
	}

    /**
     * Creates a list of {@link com.wm.lang.ns.rsd.SecurityRequirement}s based on given list of SecurityRequirement reference
     * @param securities
     * @return
     */
    protected List<com.wm.lang.ns.rsd.SecurityRequirement> buildSecurityRequirements(List<io.swagger.v3.oas.models.security.SecurityRequirement> securities) {
		// Returns null for null input, not an empty list. Each requirement is a map from scheme
		// name to scopes, and every kept entry becomes its own SecurityRequirement in one flat
		// list, so the grouping of schemes within a requirement is not kept.
		List<com.wm.lang.ns.rsd.SecurityRequirement> securityList = null;
		if (securities != null) {
			Map<String, SecurityScheme> schemes = null;
            // get the security schemes from components
			if (getOpenAPIData().getOpenAPI().getComponents() != null)
                schemes = getOpenAPIData().getOpenAPI().getComponents().getSecuritySchemes();

			// Example: security [{basicAuth: [], oauth: [read]}, {apiKey: []}], where apiKey is an
			// apiKey-type scheme, yields one entry for basicAuth. The oauth entry is skipped
			// because basicAuth was already taken from that requirement, and apiKey is not HTTP or
			// OAUTH2.
			securityList= new LinkedList<com.wm.lang.ns.rsd.SecurityRequirement>();
			for (io.swagger.v3.oas.models.security.SecurityRequirement req : securities) {
				boolean flag = false;
				for (Map.Entry<String, List<String>> entry : req.entrySet()) {
					String schemeType=null;
					SecurityScheme scheme;
					// Entries are dropped when their scheme name is not defined in components, or
					// when components has no security schemes at all.
					if (schemes != null) {
						scheme = schemes.get(entry.getKey());
						if(scheme != null) {
							if(scheme.getType() == Type.HTTP || scheme.getType() == Type.OAUTH2) {
								// The flag resets for each requirement, so each requirement
								// contributes at most one entry, taken in the iteration order of
								// its map.
								if(flag ) {
//								Only the first HTTP or OAuth2 scheme of each requirement is used.
									continue;
								}
								schemeType = scheme.getType().name();
								com.wm.lang.ns.rsd.SecurityRequirement secReq = new com.wm.lang.ns.rsd.SecurityRequirement(entry.getKey(), entry.getValue(), schemeType);
								securityList.add(secReq);
								flag = true;
							}
						}
					}

				}
			}
		}
		return securityList;
	}
	
	/**
     * Create an instance of {@link RestExternalDoc RestExternalDoc} based on given external doc <code>doc</code>
     * @param doc
     * @return
     */
	private RestExternalDoc buildExternalDoc(ExternalDocumentation doc) {
		// Returns null for a null doc, so callers can pass an absent externalDocs straight
		// through.
		RestExternalDoc externalDocs = null;
		if (doc != null) {
			externalDocs = new RestExternalDoc(doc.getUrl(), doc.getDescription());
			externalDocs.setExtentions(doc.getExtensions());
		}
		return externalDocs;
	}

    /**
     * Parse the Swagger file for Security requirement and create a map Security Scheme
     * @param schemes
     * @return
     * @throws ServiceException
     */
    private Map<String,AbstractSecuritySchemeDefinition> buildSecuritySchemeMap(Map<String, SecurityScheme> schemes) throws ServiceException {
		// The result is a HashMap, so the spec's scheme order is not kept. Schemes that build to
		// null are left out: apiKey and openIdConnect types, and HTTP schemes with no scheme
		// value.
		Map<String,AbstractSecuritySchemeDefinition> schemeMap = new HashMap<String,AbstractSecuritySchemeDefinition>();
		if(schemes != null) {
			for (Entry<String, SecurityScheme> entry : schemes.entrySet()) {
				AbstractSecuritySchemeDefinition scheme = buildSecurityScheme(entry.getKey(), entry.getValue());
				if (scheme != null){
					schemeMap.put(entry.getKey(),scheme);
				}
			}
		}
		return schemeMap;
	}

    /**
     * Create a Security Scheme for a particular Security Scheme (HTTP - Basic, Digest, Bearer or OAuth2)
     * @param schemeName
     * @param scheme
     * @return
     * @throws ServiceException
     */
	protected AbstractSecuritySchemeDefinition buildSecurityScheme(String schemeName, SecurityScheme scheme) throws ServiceException {
	 // Returns null for a null scheme and for every type other than HTTP with a scheme value or
	 // OAUTH2. Extensions are attached only to a definition that was actually built.
	 Object o =null;
		if(scheme != null) {
			if(scheme.getType().equals(Type.HTTP) && scheme.getScheme() != null) {
				// The HTTP scheme string is mapped to the descriptor's own TYPE. A value it does
				// not recognise fails the whole build with a ServiceException that uses message
				// key 105 from RESTV2Bundle.
				TYPE schemeValue= HttpDefinition.TYPE.value(scheme.getScheme());
				if(schemeValue==null){
					throw new ServiceException(RESTV2Bundle.class, "105", null); 
				}
				switch (schemeValue) {
				case BASIC:
					o= new HttpBasicAuthDefinition(schemeName, scheme.getDescription());
					break;
				case DIGEST:
					o= new HttpDigestAuthDefinition(schemeName, scheme.getDescription());
					break;
				case BEARER:
					o = new HttpBearerDefinition(schemeName, scheme.getBearerFormat(), scheme.getDescription());
					break;
				default:
					o=null;
				}
			}
			// All four OAuth2 flow kinds are copied, each one becoming null when the spec leaves
			// it out; the type name, OAUTH2, is passed as the definition's first argument.
			if(scheme.getType().equals(Type.OAUTH2)) {
				OAuthFlows flows = scheme.getFlows();

				com.wm.lang.ns.openapi.models.OAuthFlows oauthFlows = new com.wm.lang.ns.openapi.models.OAuthFlows();
				oauthFlows.setAuthorizationCode(buildOAuthFlow(flows.getAuthorizationCode()));
				oauthFlows.setClientCredentials(buildOAuthFlow(flows.getClientCredentials()));
				oauthFlows.setImplicit(buildOAuthFlow(flows.getImplicit()));
				oauthFlows.setPassword(buildOAuthFlow(flows.getPassword()));
				oauthFlows.setExtentions(flows.getExtensions());
				o = new OpenApiOAuth2Definition(scheme.getType().name(), schemeName, scheme.getDescription(), oauthFlows);
			}

			if(o != null)
				((AbstractSecuritySchemeDefinition)o).setExtentions(scheme.getExtensions());
		}
		return (AbstractSecuritySchemeDefinition) o;
	}

	/**
	 * Returns null for a null flow. Scopes become a list of name and description pairs in the
	 * map's iteration order, and a flow without scopes leaves the scopes list unset.
	 */
	protected OAuthFlow buildOAuthFlow(io.swagger.v3.oas.models.security.OAuthFlow flow) {
		OAuthFlow oauthFlow = null;
		if(flow != null) {
			oauthFlow=new OAuthFlow();
			oauthFlow.setAuthorizationUrl(flow.getAuthorizationUrl());
			oauthFlow.setRefreshUrl(flow.getRefreshUrl());
			oauthFlow.setTokenUrl(flow.getTokenUrl());
			Scopes scopes = flow.getScopes();
			if(scopes != null) {
				List<com.wm.lang.ns.rsd.Scopes> oauthScopes= new LinkedList<com.wm.lang.ns.rsd.Scopes>();
				for (Map.Entry<String, String> entry : scopes.entrySet()) {
					com.wm.lang.ns.rsd.Scopes scope = new com.wm.lang.ns.rsd.Scopes();
					scope.setName(entry.getKey());
					scope.setDescription(entry.getValue());	
					oauthScopes.add(scope);
				}
				oauthFlow.setScopesList(oauthScopes);
			}
			oauthFlow.setExtentions(flow.getExtensions());
		}
		return oauthFlow;
	}

    /**
     * Create a resource (V3) based on the given parameters
     * @param rad
     *      APIDescriptor instance
     * @param resourceNsName
     *      Resource Name to add
     * @throws ServiceException
     * @throws com.wm.app.b2b.server.ServiceException 
     */
    protected void addResource(APIDescriptor rad, NSName resourceNsName) throws ServiceException, com.wm.app.b2b.server.ServiceException {
		// The resource node must already exist in the namespace, because it is read from there
		// rather than from the spec.
		NSRESTResource resource = (NSRESTResource) restData.getNamespace().getNode(resourceNsName);
		for (ResourceOperation operation : resource.getOperations()) {
			PathItem pathItem = buildPathItem(operation, resourceNsName);
			// Several resource operations can share one URL template. Only the operations of the
			// later PathItem are merged into the one already stored, and a method present in both
			// replaces the earlier operation; the later item's description, servers and parameters
			// are not copied.
			if(rad.getPaths().containsKey(operation.getUrlTemplate())) {
				PathItem item = rad.getPaths().get(operation.getUrlTemplate());
				item.getOperations().putAll(pathItem.getOperations());
			} else {
				rad.addPath(operation.getUrlTemplate(), pathItem);
			}
		}
	}

	protected PathItem buildPathItem(ResourceOperation operation, NSName resourceNsName)
			throws ServiceException, com.wm.app.b2b.server.ServiceException {
		// Looks up the template both as-is and with a trailing slash, so for operation "/pets"
		// both "/pets" and "/pets/" are candidates, tried in that order.
		Paths paths = getOpenAPIData().getOpenAPI().getPaths();
		PathItem pathItem = new PathItem();
		String path = operation.getUrlTemplate();

		List<io.swagger.v3.oas.models.PathItem> modelPathItems = new LinkedList<io.swagger.v3.oas.models.PathItem>();
		io.swagger.v3.oas.models.PathItem itemWithoutSlash = paths.get(path);
        io.swagger.v3.oas.models.PathItem itemWithSlash = paths.get(path + "/");
		if(itemWithoutSlash != null)
			modelPathItems.add(itemWithoutSlash);
		if(itemWithSlash != null)
			modelPathItems.add(itemWithSlash);
		
		// Each candidate overwrites the PathItem's description, path, summary and extensions. The
		// loop ends after any candidate for which getOperations() returns non-null; otherwise the
		// slash variant is processed too.
		for (io.swagger.v3.oas.models.PathItem modelPathItem : modelPathItems) {
			pathItem.setDescription(modelPathItem.getDescription());
			pathItem.setPath(path);
			if (modelPathItem.get$ref() != null) {
				pathItem.setRef(modelPathItem.get$ref());
			}
			pathItem.setSummary(modelPathItem.getSummary());
			if (modelPathItem.getServers() != null)// add server list
				pathItem.setServers(buildServers(modelPathItem.getServers()));
			if (modelPathItem.getParameters() != null) {// add parameter list
				pathItem.setParameters(buildParameters(modelPathItem.getParameters()));
			}
			// A spec method becomes an Operation only if the resource operation also lists it, and
			// it is bound to that operation's service. For example, when the spec defines get and
			// post but the resource lists only GET, only GET is added.
			if (modelPathItem.getGet() != null && operation.getHttpMethods().contains(HTTPMethod.GET)) {
				pathItem.addOperation(HTTPMethod.GET, buildOperation(modelPathItem.getGet(), operation.getServiceName(),
						resourceNsName, path, HTTPMethod.GET));
			}
			if (modelPathItem.getPut() != null && operation.getHttpMethods().contains(HTTPMethod.PUT)) {
				pathItem.addOperation(HTTPMethod.PUT, buildOperation(modelPathItem.getPut(), operation.getServiceName(),
						resourceNsName, path, HTTPMethod.PUT));
			}
			if (modelPathItem.getPost() != null && operation.getHttpMethods().contains(HTTPMethod.POST)) {
				pathItem.addOperation(HTTPMethod.POST, buildOperation(modelPathItem.getPost(),
						operation.getServiceName(), resourceNsName, path, HTTPMethod.POST));
			}
			if (modelPathItem.getPatch() != null && operation.getHttpMethods().contains(HTTPMethod.PATCH)) {
				pathItem.addOperation(HTTPMethod.PATCH, buildOperation(modelPathItem.getPatch(),
						operation.getServiceName(), resourceNsName, path, HTTPMethod.PATCH));
			}
			if (modelPathItem.getDelete() != null && operation.getHttpMethods().contains(HTTPMethod.DELETE)) {
				pathItem.addOperation(HTTPMethod.DELETE, buildOperation(modelPathItem.getDelete(),
						operation.getServiceName(), resourceNsName, path, HTTPMethod.DELETE));
			}
			if (modelPathItem.getHead() != null && operation.getHttpMethods().contains(HTTPMethod.HEAD)) {
				pathItem.addOperation(HTTPMethod.HEAD, buildOperation(modelPathItem.getHead(), operation.getServiceName(),
						resourceNsName, path, HTTPMethod.HEAD));
			}
			if (modelPathItem.getOptions() != null && operation.getHttpMethods().contains(HTTPMethod.OPTIONS)) {
				pathItem.addOperation(HTTPMethod.OPTIONS, buildOperation(modelPathItem.getOptions(),
						operation.getServiceName(), resourceNsName, path, HTTPMethod.OPTIONS));
			}
			if (modelPathItem.getTrace() != null && operation.getHttpMethods().contains(HTTPMethod.TRACE)) {
				pathItem.addOperation(HTTPMethod.TRACE, buildOperation(modelPathItem.getTrace(),
						operation.getServiceName(), resourceNsName, path, HTTPMethod.TRACE));
			}

			pathItem.setExtentions(modelPathItem.getExtensions());
			if (pathItem.getOperations() != null) {
				break;
			}
		}

		return pathItem;
	}

    /**
     * Builds an hierarchy for the APIDescriptor that can be saved in Software AG Designer
     * @param modelOperation
     * @param serviceName
     * @param resourceNSName
     * @param path
     * @param method 
     * @return
     * @throws ServiceException
     * @throws com.wm.app.b2b.server.ServiceException 
     */
    protected Operation buildOperation(io.swagger.v3.oas.models.Operation modelOperation, String serviceName, NSName resourceNSName, String path,
			HTTPMethod method) throws ServiceException, com.wm.app.b2b.server.ServiceException {
		// Returns null for a null model operation. serviceName must have an entry in the service
		// field mapping, because both responses and the request body read it through a cast.
		Operation operation = null;
		if(modelOperation != null) {		
			operation = new Operation(NSName.create(serviceName), buildResponses(modelOperation.getResponses(),serviceName)); 
			operation.setOperationId(modelOperation.getOperationId());

			if(modelOperation.getDeprecated() != null)
				operation.setDeprecated(modelOperation.getDeprecated());
			operation.setDescription(modelOperation.getDescription());
			operation.setSummary(modelOperation.getSummary());
			// Callback operations pass a null resource name, so only resource operations carry a
			// resource NSName.
			if(resourceNSName != null)
				operation.setResourceNSName(resourceNSName);
			if(serviceName != null)
				operation.setServiceNSName(NSName.create(serviceName));
			operation.setParameters(buildParameters(modelOperation.getParameters()));
			operation.setRequestBody(buildRequestBody(modelOperation.getRequestBody(),serviceName));
			operation.setServers(buildServers(modelOperation.getServers()));
			operation.setSecurityRequirements(buildSecurityRequirements(modelOperation.getSecurity()));
			operation.setExternalDoc(buildExternalDoc(modelOperation.getExternalDocs()));
			operation.setTags(modelOperation.getTags());
			operation.setPath(path);
			// The path and method name become the prefix used to find generated callback services;
			// callbacks nested in a callback operation get the callback expression as their path.
			operation.setCallbacks(buildCallbacks(modelOperation.getCallbacks(), path, method.name()));
			operation.setExtentions(modelOperation.getExtensions());
		}
		return operation;
	}

	protected Map<String, com.wm.lang.ns.openapi.models.Callback> buildCallbacks(
			Map<String, Callback> callbacks,
			String path,
			String method) throws ServiceException, com.wm.app.b2b.server.ServiceException 
	{
		// Returns null for a null map. Each named callback gets the key prefix path_METHOD_name,
		// for example "/pets_POST_onEvent", and callbacks whose value is null are skipped.
		Map<String,com.wm.lang.ns.openapi.models.Callback> callbackMap = null;
		if(callbacks != null) {
			callbackMap = new LinkedHashMap<String,com.wm.lang.ns.openapi.models.Callback>();
			Iterator<Entry<String, Callback>> iterator = callbacks.entrySet().iterator();
			while(iterator.hasNext()) {
			    Entry<String, Callback> entry = iterator.next();
			    String callbackName= entry.getKey();
			    //Creates Callback pathItem Map
			    Callback callback = entry.getValue();
				if(callback != null) {
					com.wm.lang.ns.openapi.models.Callback callbck = new com.wm.lang.ns.openapi.models.Callback();
					callbck.setExpressions(buildCallbackExpressions(callback,
																	path + "_" + method + "_" + callbackName));                    
					callbck.setExtentions(callback.getExtensions());
					callbackMap.put(callbackName, callbck);
				}	
			}
		}
		return callbackMap;
	}

	/**
	 * This builds callback pathItem expression from V3 pathItem callback expression
	 * @param callback
	 * @param serviceNameKey 
	 * @return
	 * @throws ServiceException
	 * @throws com.wm.app.b2b.server.ServiceException 
	 */
	protected Map<String, PathItem> buildCallbackExpressions(Callback callback,
			String serviceNameKey) throws ServiceException,
			com.wm.app.b2b.server.ServiceException {
	    // Each callback expression becomes its own PathItem carrying description, servers,
	    // parameters and extensions. The PathItem is added to the map even when none of its
	    // operations has a generated service.
	    Map<String, PathItem> callbacks = new LinkedHashMap<String, PathItem>();
		Iterator<Entry<String, io.swagger.v3.oas.models.PathItem>> itrtr =  callback.entrySet().iterator();
		while(itrtr.hasNext()) {
			Entry<String, io.swagger.v3.oas.models.PathItem> entry = (Entry<String, io.swagger.v3.oas.models.PathItem>) itrtr.next();
			String expression = entry.getKey();
			io.swagger.v3.oas.models.PathItem pathItem = entry.getValue();
			PathItem pItem = new PathItem();
			pItem.setDescription(pathItem.getDescription());
			pItem.setServers(buildServers(pathItem.getServers()));
			pItem.setParameters(buildParameters(pathItem.getParameters()));
			pItem.setPath(expression);			
			pItem.setExtentions(pathItem.getExtensions());
			// All eight methods are tried, and buildCallbackOperation adds only those the spec
			// defines that also have a generated callback service.
			buildCallbackOperation(pathItem.getGet(), pItem, serviceNameKey, HTTPMethod.GET, expression);
			buildCallbackOperation(pathItem.getPut(), pItem, serviceNameKey, HTTPMethod.PUT, expression);
			buildCallbackOperation(pathItem.getPost(), pItem, serviceNameKey, HTTPMethod.POST, expression);
			buildCallbackOperation(pathItem.getDelete(), pItem, serviceNameKey, HTTPMethod.DELETE, expression);
			buildCallbackOperation(pathItem.getPatch(), pItem, serviceNameKey, HTTPMethod.PATCH, expression);
			buildCallbackOperation(pathItem.getHead(), pItem, serviceNameKey, HTTPMethod.HEAD, expression);
			buildCallbackOperation(pathItem.getTrace(), pItem, serviceNameKey, HTTPMethod.TRACE, expression);
			buildCallbackOperation(pathItem.getOptions(), pItem, serviceNameKey, HTTPMethod.OPTIONS, expression);
			callbacks.put(expression, pItem);
		}
		return callbacks;
	}

	/**
	 * This builds callback operations from V3 callback operations
	 * @param operation
	 * @param pItem
	 * @param serviceNameKey
	 * @param method
	 * @param expression
	 * @throws ServiceException
	 * @throws com.wm.app.b2b.server.ServiceException 
	 */
	protected void buildCallbackOperation(
			io.swagger.v3.oas.models.Operation operation,
			PathItem pItem,
			String serviceNameKey,
			HTTPMethod method,
			String expression) throws ServiceException,
			com.wm.app.b2b.server.ServiceException {
	    // An operation is added only when the callbackServices map holds a service under the full
	    // key; otherwise the method is silently left out of the callback PathItem.
	    Map<String, NSName> callbackServices = getOpenAPIData().getCallbackServices();
		if(operation != null) {
			String key = getServiceNameKey(serviceNameKey, expression, method);
			NSName service = callbackServices.get(key);
			if(service != null)
				pItem.addOperation(method, buildOperation(operation, service.toString(),null, expression, method));
		}
	}

	/**
	 * This creates key from given elements as operationId, resource path, method to identify 
	 * a service as callback service in callbackServices map
	 * @param serviceNameKey
	 * @param expression
	 * @param method
	 * @return
	 */
	private String getServiceNameKey(String serviceNameKey, String expression, HTTPMethod method) {
		// Appends the expression and the method to the prefix from buildCallbacks, each joined
		// with "_". For example, "/pets_POST_onEvent" with expression "{$request.body#/url}" and
		// method POST gives "/pets_POST_onEvent_{$request.body#/url}_" followed by POST's string
		// form.
		StringBuilder sb = new StringBuilder(serviceNameKey);
		sb.append("_");
		sb.append(expression);
		sb.append("_");
		sb.append(method);
		return sb.toString();
	}

    /**
     * This method returns referenced component from OpenAPI Components section.
     * @param refString
     *        Reference string from ReferenceObject instance.
     * @param clazz
     *        Class to check component should be of type that class.
     * @return
     *        A component object from Components section for provided reference.
     */
    protected Object getRefComponent(String refString, Class<?> clazz) {
		// Looks in the components map that matches clazz, using only the last segment of the
		// reference. When nothing is found there, whether because the class matches no branch, the
		// map is absent or the key is missing, ReferenceResolver.resolve gets the full reference
		// string.
		Object refData = null;
		OpenAPI openAPI = getOpenAPIData().getOpenAPI();
		if (openAPI != null && openAPI.getComponents() != null) {
			Components components = openAPI.getComponents();
			// For example, "#/components/parameters/limit" gives the key "limit".
			String refKey = getRefKey(refString);

			if (clazz.equals(Parameter.class) && components.getParameters() != null) {
				refData = components.getParameters().get(refKey);
			} else if (clazz.equals(Link.class) && components.getLinks() != null) {
				refData = components.getLinks().get(refKey);
			} else if (clazz.equals(RequestBody.class) && components.getRequestBodies() != null) {
				refData = components.getRequestBodies().get(refKey);
			} else if (clazz.equals(ApiResponse.class) && components.getResponses() != null) {
				refData = components.getResponses().get(refKey);
			} else if (clazz.equals(Callback.class) && components.getCallbacks() != null) {
				refData = components.getCallbacks().get(refKey);
			} else if (clazz.equals(Header.class) && components.getHeaders() != null) {
				refData = components.getHeaders().get(refKey);
			} else if (clazz.equals(io.swagger.v3.oas.models.media.Schema.class) && components.getSchemas() != null) {
				refData = components.getSchemas().get(refKey);
			} 
		}
		// fall back to the reference resolver when not found in components
		if(refData == null) {
			refData =ReferenceResolver.resolve(openAPI, refString);
		}
		return refData;
	}

	 /**
     * This builds the parameter list from V3 parameters.
     * @param parameters
     *      V3 Parameter list
     * @return
     *      A list of {@link Parameter Parameter} 
     * @throws ServiceException
     */
	protected List<com.wm.lang.ns.openapi.models.Parameter> buildParameters(List<Parameter> parameters) throws ServiceException {
		// Returns null for null input. A $ref parameter is replaced by its resolved target when
		// one is found; otherwise the parameter as written is mapped.
		List<com.wm.lang.ns.openapi.models.Parameter> parameterList= null;
		if(parameters != null) {
			parameterList= new ArrayList<com.wm.lang.ns.openapi.models.Parameter>();
			for (Parameter param : parameters) {
				if (param.get$ref() != null) {
					Parameter refData = (Parameter) getRefComponent(param.get$ref(), com.wm.lang.ns.openapi.models.Parameter.class);
					if(refData != null)
						param = refData;
				}
				// Header parameters whose names appear in OpenAPIServiceBuilder.ignoreHeaderParams
				// are left out of the descriptor.
				if(param.getIn().equals("header") && OpenAPIServiceBuilder.ignoreHeaderParams.contains(param.getName())){
						continue;
				}
				// required defaults to false when the spec omits it; the other optional flags are
				// set only when present, so the Parameter keeps its own defaults for them.
				boolean required = false;
				if(param.getRequired()!=null){
					required=param.getRequired();
				}
				com.wm.lang.ns.openapi.models.Parameter parameter = new com.wm.lang.ns.openapi.models.Parameter(param.getName(),
						RESTParamSourceType.getSourceType(param.getIn()), required);
				if (param.getAllowEmptyValue() != null) {
					parameter.setAllowEmptyValues(param.getAllowEmptyValue());
				}
				if (param.getAllowReserved() != null) {
					parameter.setAllowReserved(param.getAllowReserved());
				}
				if (param.getRequired() != null) {
					parameter.setRequired(param.getRequired());
				}
				if (param.getDeprecated() != null) {
					parameter.setDeprecated(param.getDeprecated());
				}
				parameter.setDescription(param.getDescription());
				if (param.getExplode() != null) {
					parameter.setExplode(param.getExplode());
				}
				// With no style given, the default for the parameter's location is stored, so
				// every mapped parameter carries a style.
				if (param.getStyle() == null) {
					parameter.setStyle(getDefaultValueForStyle(param.getIn()));
				} else {
					parameter.setStyle(param.getStyle().toString());
				}
				// The parameter name becomes the field name of its schema and of every content
				// schema.
				if (param.getSchema() != null) {
					parameter.setSchema(buildSchema(param.getSchema(), param.getName()));
				}
				if (param.getContent() != null) {
					parameter.setContent(buildContent(param.getContent(), param.getName()));
				}
				parameter.setExtentions(param.getExtensions());
				parameterList.add(parameter);
			}
		}
		return parameterList;
	}

	
	   /**
     * Returns the default parameter style based on the "in" value of a parameter
     * @param parameterType
     * @return
     */
	private String getDefaultValueForStyle(String parameterType) {
		
		// Query and cookie parameters default to form style, header and path parameters to simple,
		// and any other location to form; each result is the StyleEnum's string form.
		switch (parameterType) {
		case "query":
			return Parameter.StyleEnum.FORM.toString();
		case "header":
			return Parameter.StyleEnum.SIMPLE.toString();
		case "path":
			return Parameter.StyleEnum.SIMPLE.toString();
		case "cookie":
			return Parameter.StyleEnum.FORM.toString();
		default:
			return Parameter.StyleEnum.FORM.toString();
		}
	}
	
	/**
     * This a V3 Responses object to V3.0 Responses mapping
     * @param responses
     *      responses from V3 
     * @param serviceName 
     * @return
     *      equivalent responses in V30 object representation
     * @throws ServiceException
     * @throws com.wm.app.b2b.server.ServiceException 
     */
	private Responses buildResponses(ApiResponses responses, String serviceName) throws ServiceException, com.wm.app.b2b.server.ServiceException {
		Responses rbody = null;
		if(responses != null) {
			rbody=new Responses();
			// The service must have an entry in the field mapping, because the cast result is used
			// directly. Each response code has its own map from media type to field name.
			Map<String,String> fieldMap=((ServiceFields)getOpenAPIData().getServiceFieldMapping().get(serviceName)).getResponseFields("default");
			// default is built from the "default" field map even when absent, and then becomes
			// null.
			rbody.setDefault(buildResponse(responses.getDefault(), fieldMap));
			for(Entry<String, ApiResponse> entry :responses.entrySet()) {
				// Every key, including "default", is checked by APIValidator before it is used;
				// numbered codes are then added with their own field map. For example, "200" reads
				// getResponseFields("200").
				APIValidator.validateResponseCode(entry.getKey());			
				if(!entry.getKey().equals("default")) {
					fieldMap=((ServiceFields)getOpenAPIData().getServiceFieldMapping().get(serviceName)).getResponseFields(entry.getKey());
					rbody.addHttpCode(entry.getKey(), buildResponse(entry.getValue(), fieldMap));
				}
			}
			rbody.setExtentions(responses.getExtensions());
		}
		return rbody;
	}
	/**
	 * This builds response object.
	 * @param response
	 *        V3 Response object
	 * @param fieldMap
	 *        This map contains content, mediatype mapped to field name
	 * @return
	 *      normalized response data
	 * @throws ServiceException
	 */
	private Response buildResponse(ApiResponse response,  Map<String,String> fieldMap) throws ServiceException {
		// Returns null for a null response. A $ref is replaced by its resolved component when
		// found; the content schemas take their field names from fieldMap, one per media type.
		Response resp = null;
		if(response != null) {
			if(response.get$ref()!=null){
				ApiResponse refData = (ApiResponse) getRefComponent(response.get$ref(), ApiResponse.class);
				if(refData != null)
					response = refData;
			}
			resp=new Response(response.getDescription());
			resp.setContent(buildContent(response.getContent(), fieldMap));
			resp.setHeaders(buildHeaders(response.getHeaders()));
			resp.setLinks(buildLinks(response.getLinks()));
			resp.setExtentions(response.getExtensions());
		}
		return resp;
	}

	private Map<String, com.wm.lang.ns.openapi.models.Link> buildLinks(Map<String, Link> links) throws ServiceException {
		// Returns null for a null map; the HashMap does not keep the spec's link order. A $ref
		// link is replaced by its resolved component when found.
		Map<String, com.wm.lang.ns.openapi.models.Link> linkMap= null;
		if(links != null) {
			linkMap=new HashMap<String, com.wm.lang.ns.openapi.models.Link>();
			Iterator<Entry<String, Link>> itrtr = links.entrySet().iterator();

			while(itrtr.hasNext()) {
				Entry<String, Link> entry = (Entry<String, Link>) itrtr.next();
				Link link= entry.getValue();
				if(link.get$ref() != null) {
					Link refData = (Link) getRefComponent(link.get$ref(), Link.class);
					if(refData != null) {
						link=refData;
					}
				}
				com.wm.lang.ns.openapi.models.Link lnk= new com.wm.lang.ns.openapi.models.Link();
				lnk.setDescription(link.getDescription());
				lnk.setOperationId(link.getOperationId());
				lnk.setOperationRef(link.getOperationRef());
				lnk.setRequestBody(link.getRequestBody());
				lnk.setParameters(link.getParameters());
				lnk.setExtentions(link.getExtensions());
				// A link's server is copied with its variables through buildServerVariables.
				if(link.getServer() != null) {
					com.wm.lang.ns.openapi.models.Server server = new com.wm.lang.ns.openapi.models.Server(link.getServer().getUrl());
					server.setDescription(link.getServer().getDescription());
					server.setVariables(buildServerVariables(link.getServer().getVariables()));
					server.setExtentions(link.getServer().getExtensions());
					lnk.setServer(server);
				}
				linkMap.put(entry.getKey(), lnk);

			}


		}

		return linkMap;
	}

	private Map<String, com.wm.lang.ns.openapi.models.Header> buildHeaders(Map<String, Header> headers) throws ServiceException {
		// Returns null for a null map. Headers listed in
		// OpenAPIServiceBuilder.ignoreResponseHeader are skipped, and a $ref header is replaced by
		// its resolved component when found.
		Map<String, com.wm.lang.ns.openapi.models.Header> respHeaders= null;
		if(headers != null) {
			respHeaders= new HashMap<String, com.wm.lang.ns.openapi.models.Header>();
			for (Entry<String, Header> entry : headers.entrySet()) {
				if(OpenAPIServiceBuilder.ignoreResponseHeader.contains(entry.getKey())) {					
					continue;
				}
				Header header=entry.getValue();

				if(header.get$ref() != null) {
					Header	refData=(Header) getRefComponent(header.get$ref(), Header.class);
					if(refData!=null){
						header=refData;
					}

				}
				com.wm.lang.ns.openapi.models.Header respHeader= new com.wm.lang.ns.openapi.models.Header();
				if(header.getDeprecated() != null)
					respHeader.setDeprecated(header.getDeprecated());

				respHeader.setDescription(header.getDescription());

				if(header.getExplode() != null)
					respHeader.setExplode(header.getExplode());

				// Only style gets a default; deprecated, explode and required are set only when
				// the spec gives them.
				if(header.getStyle() != null)
					respHeader.setStyle(header.getStyle().toString());
				else // Simple is the default value
					respHeader.setStyle(Parameter.StyleEnum.SIMPLE.toString());

				if(header.getRequired() != null)
					respHeader.setRequired(header.getRequired());

				// The header name becomes the field name of its schema and content schemas.
				if(header.getSchema() != null)
					respHeader.setSchema((buildSchema(header.getSchema(), entry.getKey())));
				if(header.getContent() != null)
					respHeader.setContent(buildContent(header.getContent(), entry.getKey()));

				respHeader.setExtentions(header.getExtensions());
				respHeaders.put(entry.getKey(), respHeader);

			}
		}
		return respHeaders;
	}

	/**
	 * Builds the server list available in V3 specification
	 * @param servers
	 *        V3 servers list
	 * @return
	 *     a list of {@link com.wm.lang.ns.openapi.models.Server Server}     
	 * @throws ServiceException
	 */
	protected List<com.wm.lang.ns.openapi.models.Server> buildServers(List<io.swagger.v3.oas.models.servers.Server> servers) throws ServiceException {
		// Returns null for null input and an empty list for an empty one, so a missing list and an
		// empty list stay distinct.
		List<com.wm.lang.ns.openapi.models.Server> srvrs=null;
		if(servers != null) {
			srvrs=new ArrayList<com.wm.lang.ns.openapi.models.Server>();
			for (io.swagger.v3.oas.models.servers.Server server : servers) {
				com.wm.lang.ns.openapi.models.Server srvr= new com.wm.lang.ns.openapi.models.Server(server.getUrl());
				srvr.setDescription(server.getDescription());
				srvr.setVariables(buildServerVariables(server.getVariables()));
				srvr.setExtentions(server.getExtensions());
				srvrs.add(srvr);
			}
		}
		return srvrs;
	}

	 /**
     * Builds the a {@link ServerVariable ServerVariable} from V3 variable map. 
     * @param variableMaps
     *      map of V3 ServerVariables
     * @return
     *      a map of normalized Server Variables.
     * @throws ServiceException
     */
	private Map<String, com.wm.lang.ns.openapi.models.ServerVariable> buildServerVariables(Map<String, ServerVariable> variableMaps) throws ServiceException {
		// Returns null for null input; default and enum are copied but not the description, unlike
		// setServerVariablesData.
		Map<String, com.wm.lang.ns.openapi.models.ServerVariable> variableMap = null;
		if(variableMaps != null) {
			variableMap = new HashMap<String, com.wm.lang.ns.openapi.models.ServerVariable>();
			Iterator<Entry<String, ServerVariable>> itrtr = variableMaps.entrySet().iterator();

			while(itrtr.hasNext()) {
				Entry<String, ServerVariable> variableEntry = (Entry<String, ServerVariable>) itrtr.next();
				ServerVariable variable = variableEntry.getValue();
				com.wm.lang.ns.openapi.models.ServerVariable srvVariable = new com.wm.lang.ns.openapi.models.ServerVariable(variable.getDefault());
				srvVariable.setEnum(variable.getEnum());
				srvVariable.setExtentions(variable.getExtensions());
				variableMap.put(variableEntry.getKey(), srvVariable);
			}
		}
		return variableMap;
	}

	private Map<String, com.wm.lang.ns.openapi.models.Content> buildContent(Content content, String fieldName) throws ServiceException {
		// Every media type in this content gets the same field name, namely the parameter or
		// header name from the caller.
		Map<String, com.wm.lang.ns.openapi.models.Content> contentMap = null;
		if(content != null) {
			contentMap= new HashMap<String, com.wm.lang.ns.openapi.models.Content>();
			for(Entry<String, MediaType> entry :  content.entrySet()) {
				String mediaType = entry.getKey();
				MediaType contnt = entry.getValue();
				com.wm.lang.ns.openapi.models.Content bodyContent= new com.wm.lang.ns.openapi.models.Content();
				bodyContent.setSchema(buildSchema(contnt.getSchema(), fieldName));
				bodyContent.setEncoding(buildEncoding(contnt.getEncoding()));
				bodyContent.setExtentions(contnt.getExtensions());
				contentMap.put(mediaType, bodyContent);
			}
		}
		return contentMap;
	}

	/**
	 * Here the field name depends on the media type. A media type missing from fieldMapping gets a
	 * null field name, so a $ref schema then falls back to its reference key.
	 */
	private Map<String, com.wm.lang.ns.openapi.models.Content> buildContent(Content content, Map<String, String> fieldMapping) throws ServiceException {
		Map<String, com.wm.lang.ns.openapi.models.Content> contentMap = null;
		if(content != null) {
			contentMap= new HashMap<String, com.wm.lang.ns.openapi.models.Content>();
			for(Entry<String, MediaType> entry :  content.entrySet()) {
				String mediaType = entry.getKey();
				MediaType contnt = entry.getValue();
				com.wm.lang.ns.openapi.models.Content bodyContent= new com.wm.lang.ns.openapi.models.Content();
				String fieldName=fieldMapping.get(mediaType);
				bodyContent.setSchema(buildSchema(contnt.getSchema(), fieldName));
				bodyContent.setEncoding(buildEncoding(contnt.getEncoding()));
				bodyContent.setExtentions(contnt.getExtensions());
				contentMap.put(mediaType, bodyContent);
			}
		}

		return contentMap;
	}

	 /**
     * Recursive function building a complete {@link Schema Schema}
     * hierarchy based on the V3 complex schema data. 
     * @param schema
     *        V3 Schema object to be normalized. 
     *        
     *        If <code>schema</code> is null, return null
     *        
     *        If <code>schema</code> is instance of {@link io.swagger.v3.oas.models.media.ComposedSchema ComposedSchema},
     *        set the composition type and add schemas.
     *        
     *        If <code>schema.getNot()</code> is not null, create composed schema with 
     *        {@link ComposedSchema.CompositionType#NOT NOT} composition type and recursively add schemas
     *        normalized from   <code>schema.getNot()</code> 
     *        
     *        Otherwise, build a single level schema hierarchy.
     *        
     * @param fieldName
     *        Field name for the respective schema
     * @return
     *        normalized Schema instance
     */
	private Schema buildSchema(io.swagger.v3.oas.models.media.Schema<?> schema, String fieldName) {
		// Dispatches on shape: composed schemas, then schemas with not, then everything else. A
		// not schema becomes a NOT composition whose single member is named after the nested
		// schema's own name.
		if(schema == null)
			return null;
		if(schema instanceof io.swagger.v3.oas.models.media.ComposedSchema) {
			return buildComposedSchema(schema, fieldName);
		}
		if(schema.getNot() != null) {
			ComposedSchema cSchema = new ComposedSchema();
			cSchema.setFieldName(fieldName);
			cSchema.setCompositionType(ComposedSchema.CompositionType.NOT);
			cSchema.addSchema(buildSchema(schema.getNot(), schema.getNot().getName()));
			return cSchema;
		}
		// if only one schema build single hierarchy
		return buildSingleSchema(schema, fieldName);
	}

	 /**
     * This builds a single level Schema hierarchy. 
     * @param schema
     *        V3 Schema object to be normalized.
     *        
     *        If <code>schema.get$ref()</code> is not null, create a reference to the
     *        referenced document and return 
     *        
     *        else populate the schema instance as per the data type and format for <code>schema</code>.
     *        If <code>schema.getType()</code> is array, build the schema instance from
     *        the array items and set its dimension to 1.
     *        
     *        else set the data type and format to the schema instance
     *        
     *        After the data type and format is populated, recursively populate
     *        the schema instance properties if available.
     * @param fieldName
     *        Field name for the respective schema properties
     * @return
     *        normalized Schema instance
     */
	private Schema buildSingleSchema(io.swagger.v3.oas.models.media.Schema<?> schema, String fieldName) {
		// A $ref schema is not expanded: it becomes a DOCUMENT_REF to the generated doctype for
		// the reference's last segment. For example, "#/components/schemas/Pet" with a null
		// fieldName gives field "Pet" and restData.getDoctype("Pet").
		Schema schm = new Schema();
		if(schema.get$ref() != null) { //handle $ref
			String refKey = getRefKey(schema.get$ref());
			if(fieldName != null) {
				schm.setFieldName(fieldName);
			}else {
				schm.setFieldName(refKey);
			}
			schm.setType(ParameterType.DOCUMENT_REF);
			schm.setDocumentRefNSName(restData.getDoctype(refKey));
		} else { // non ref types
			if(schema.getType() != null) {
				// An array is replaced by the schema built from its items, with dimension set to
				// 1; the array's own properties, if any, are then added to that item schema.
				if(schema.getType().equals("array")) {
					io.swagger.v3.oas.models.media.Schema<?> itemSchema=((ArraySchema)schema).getItems();
					schm = buildSingleSchema(itemSchema, fieldName);
					schm.setDimension(1);
				} else {
					// Scalar and object types are mapped from the type and format together; for
					// example, "integer" with format "int64" gives
					// ParameterType.getParameterType("integer", "int64").
					schm.setType(ParameterType.getParameterType(schema.getType(), schema.getFormat()));
				}
			}

			// A schema without a type still gets its field name and properties, but no parameter
			// type.
			schm.setFieldName(fieldName);
			buildSchemaProperties(schema, schm);
		}
		return schm;
	}

	/**
	 * Members come from allOf, anyOf and oneOf, in that order, and all go into one composed
	 * schema. When several lists are present, the last one checked sets the composition type; each
	 * member is named by its own schema name.
	 */
	private Schema buildComposedSchema(io.swagger.v3.oas.models.media.Schema<?> schema, String fieldName) {		
		ComposedSchema cSchema = new ComposedSchema();
		io.swagger.v3.oas.models.media.ComposedSchema composedSchema =(io.swagger.v3.oas.models.media.ComposedSchema)schema;
		cSchema.setFieldName(fieldName);
		if(composedSchema.getAllOf() != null) {
			cSchema.setCompositionType(ComposedSchema.CompositionType.ALL_OF);
			for (io.swagger.v3.oas.models.media.Schema<?> sc : composedSchema.getAllOf()) {
				cSchema.addSchema(buildSchema(sc, sc.getName()));
			}
		}
		if(composedSchema.getAnyOf() != null) {
			cSchema.setCompositionType(ComposedSchema.CompositionType.ANY_OF);
			for (io.swagger.v3.oas.models.media.Schema<?> sc : composedSchema.getAnyOf()) {
				cSchema.addSchema(buildSchema(sc, sc.getName()));
			}
		}
		if(composedSchema.getOneOf() != null) {
			cSchema.setCompositionType(ComposedSchema.CompositionType.ONE_OF);
			for (io.swagger.v3.oas.models.media.Schema<?> sc : composedSchema.getOneOf()) {
				cSchema.addSchema(buildSchema(sc, sc.getName()));
			}
		}
		return cSchema;
	}
	
	/**
	 * Add schema properties to given <code>schema</code>
	 * @param schema
	 * @param schm
	 */
	private void buildSchemaProperties(io.swagger.v3.oas.models.media.Schema<?> schema, Schema schm){
		// Each property is built recursively under its own key. The recursion stops at any $ref,
		// because referenced schemas become DOCUMENT_REF entries and are not expanded.
		if(schema.getProperties() != null) {

			for (Entry<String, io.swagger.v3.oas.models.media.Schema> property : schema.getProperties().entrySet()) {
				schm.addProperty(property.getKey(), (buildSchema(property.getValue(), property.getKey())));	
			}
		}
	}

	 /**
     * This builds a {@link com.wm.lang.ns.openapi.models.RequestBody com.wm.lang.ns.openapi.models.RequestBody} data from the V3 <code>body</code>
     * @param body
     *        <code>null</code> if no such node exist in V3 specification and return accordingly
     *        
     *        Otherwise build the content map of the body using the request field mapping
     *        of the service and return
     * @param serviceName
     * @return
     *        normalized Request body instance.
     * @throws ServiceException
     */
	private com.wm.lang.ns.openapi.models.RequestBody buildRequestBody(RequestBody body, String serviceName) throws ServiceException {
		// Returns null for a null body. A $ref body is resolved through OpenAPIUtils against the
		// whole model before its content is read.
		com.wm.lang.ns.openapi.models.RequestBody rbody= null;
		if(body != null) {
			Content content;
			Map<String, com.wm.lang.ns.openapi.models.Content> cntntMap;
			if (body.get$ref() != null) {
				body = OpenAPIUtils.getRequestBodyRecursively(body, getOpenAPIData().getOpenAPI());
			}
			// The service must have a field-mapping entry; request fields map each media type to
			// the field name used for its schema.
			Map<String, String> fieldMap = ((ServiceFields) getOpenAPIData().getServiceFieldMapping().get(serviceName)).getRequestFields();
			content = body.getContent();
			cntntMap = buildContent(content,fieldMap);
			rbody = new com.wm.lang.ns.openapi.models.RequestBody(cntntMap);
			if (body.getRequired() != null) {
				rbody.setRequired(body.getRequired());
			}
			rbody.setDescription(body.getDescription());
			rbody.setExtentions(body.getExtensions());
		}
		return rbody;
	}
	
	/**
	 * Returns null for null input. Encoding headers go through buildHeaders, so the names ignored
	 * for response headers are dropped here as well.
	 */
	private Map<String, com.wm.lang.ns.openapi.models.Encoding> buildEncoding(Map<String, Encoding> encodings) throws ServiceException {
		Map<String, com.wm.lang.ns.openapi.models.Encoding> encodingMap= null;
		if(encodings != null) {
			encodingMap= new HashMap<String, com.wm.lang.ns.openapi.models.Encoding>();
			for(Entry<String, Encoding> entry : encodings.entrySet()) {
				com.wm.lang.ns.openapi.models.Encoding encdng= new com.wm.lang.ns.openapi.models.Encoding();
				Encoding encoding= entry.getValue();
				if(encoding.getAllowReserved() != null) {
					encdng.setAllowReserved(encoding.getAllowReserved());
				}
				if(encoding.getStyle() != null) {
					encdng.setStyle(encoding.getStyle().toString());
				}
				if(encoding.getExplode() != null) {
					encdng.setExplode(encoding.getExplode());
				}
				encdng.setContentType(encoding.getContentType());
				encdng.setHeaders(buildHeaders(encoding.getHeaders()));
				encdng.setExtentions(encoding.getExtensions());
				encodingMap.put(entry.getKey(), encdng);
			}
		}
		return encodingMap;
	}
	
	// returns the last segment of a reference string
	private String getRefKey(String refString) {
		// String.split drops trailing empty segments, so "#/components/schemas/Pet/" also gives
		// "Pet", while a string without "/" is returned whole.
		String refKey= null;
		String[] arr = refString.split("/");
		if(arr != null && arr.length > 0)
			refKey= arr[arr.length-1];
		return refKey;
	}

    /**
     * Casts on every call instead of using the openAPIData field, so it reflects restData as it is
     * at the time of the call.
     */
    protected OpenAPIData getOpenAPIData() {
    	return ((OpenAPIData)restData);
    }

}
