/*
 * Keeps the OAuth scope mappings held in ConfigStore in step with the REST and OpenAPI descriptor
 * nodes that reference them. getScopeMapFromRADNode walks a node's paths and operations and maps
 * each declared OAuth scope an operation requires to a set of url templates of the form
 * method_radName+path. The public add, update and clear methods then merge that set into the
 * stored Scope of the same name, swap it there, or subtract it. Several descriptors can add
 * templates to one stored scope, so update and clear remove only the templates this node
 * contributed. When a scope would end up empty while ConfigStore reports it in use,
 * rollBackToOldScopes restores templates and a ServiceException with a localized message is
 * thrown.
 */
package com.wm.app.b2b.server.auth;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.config.Scope;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.OAuthFlow;
import com.wm.lang.ns.openapi.models.OAuthFlows;
import com.wm.lang.ns.openapi.models.OpenApiOAuth2Definition;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.PathItem;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.OAuth2Definition;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTOperationType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.lang.ns.rsd.Scopes;
import com.wm.lang.ns.rsd.SecurityRequirement;
import com.wm.net.HTTPMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.ehcache.CacheException;

@SuppressWarnings("squid:S2447")
public class OauthScope {


	/**
	 * Add the New Scope to the Cache
	 * 
	 * @param radNode
	 * @throws ServiceException 
	 */
	public static void addScopetoCache(NSNode radNode) throws ServiceException {

		// When Server.inILive() is true, a restv2Descriptor whose RAD source is "swagger" adds
		// nothing to the cache. Every other node is handled.
		if(Server.inILive()) {
			if(radNode.getNodeTypeObj().getSubType().equals("restv2Descriptor")) {
				NSRESTV2Descriptor rad = (NSRESTV2Descriptor) radNode;
				if(rad.getRadSource()!=null && rad.getRadSource().equals("swagger")) {
					return;
				}
			}
		}
		// The map is never null: a node that is neither descriptor type gives an empty map, and
		// then nothing is stored.
		Map<Scopes, Set<String>> scopeMap = getScopeMapFromRADNode(radNode);
		addScopetoCache(scopeMap);
	}

	public static void addScopetoCache(Map<Scopes, Set<String>> scopeMap) throws ServiceException {
		String description=null;
		if(scopeMap!=null) {
			// A bad name throws on that entry, so scopes from earlier entries stay stored; the
			// LinkedHashMap order decides which ones those are.
			for(Map.Entry<Scopes, Set<String>> scopeEntry: scopeMap.entrySet()) {
				Scopes ascope = scopeEntry.getKey();
				if(!isValidScope(ascope.getName())) {
					String exMessage =BundleUtil.getString(getBundle(),"ISS.0010.8012", ascope.getName());
					throw new ServiceException(exMessage);
				}
				Set<String> templates = scopeEntry.getValue();
				// Scopes with no templates are skipped, so they never create or touch a mapping.
				if(templates !=null && !templates.isEmpty()) {
					Scope scope =ConfigStore.getInstance().getScopeMapping(ascope.getName());
					if(scope!=null) {
						if(scope.getUrlTemplates()!=null && scope.getUrlTemplates().length>0) {
							// The templates already stored are merged into the caller's own set,
							// so the map passed in is changed as well.
							templates.addAll(Arrays.asList(scope.getUrlTemplates()));
						}
						if(description!=null) {
							scope.setDescription("auto_generated");
						}
					}else {
						// A scope not yet in the store is created with the "auto_generated"
						// description.
						scope = new Scope();
						scope.setName(ascope.getName());
						scope.setDescription("auto_generated");
					}
					// Copies the set into a String[]; the order comes from the set's iteration, so
					// callers cannot rely on it.
					scope.setUrlTemplates(Arrays.stream(templates.toArray()).toArray(String[]::new));


					try {
						ConfigStore.getInstance().storeScopeMapping(ascope.getName(),scope);
					} catch (CacheException e) {
						throw new ServiceException(e);
					}
				}
			}
		}
	}


	/**
	 * rollBacktoOldScopes
	 * @param oldScopes
	 * @throws ServiceException
	 */
	private static void rollBackToOldScopes(Map<Scopes, Set<String>> oldScopes, Map<Scopes, Set<String>> newScopes) throws ServiceException {
		if(newScopes!=null) {

			try {
				// Deletes the whole mapping for every scope still keyed in newScopes, before the
				// old templates are re-added below.
				newScopes.keySet().stream().forEach(newScope -> ConfigStore.getInstance().removeScopeMapping(newScope.getName()));
			} catch (CacheException e) {
			}
		}
		// The old RAD's templates are merged back into an existing scope; templates other RADs had
		// added to it are kept.
		if(oldScopes!=null) {
			for(Map.Entry<Scopes, Set<String>> entry: oldScopes.entrySet()) {
				Scope scope = ConfigStore.getInstance().getScopeMapping(entry.getKey().getName());
				// If the scope was removed, it is rebuilt from the old Scopes name and description
				// with only the old RAD's templates.
				if(scope==null) {
					scope = new Scope();
					scope.setName(entry.getKey().getName());
					scope.setDescription(entry.getKey().getDescription());
					scope.setUrlTemplates(Arrays.stream(entry.getValue().toArray()).toArray(String[]::new));
				}else {
					Set<String> restored = new HashSet<>(entry.getValue());
					if(scope.getUrlTemplates()!=null) {
						restored.addAll(Arrays.asList(scope.getUrlTemplates()));
					}
					scope.setUrlTemplates(restored.toArray(new String[0]));
				}
				try {
					ConfigStore.getInstance().storeScopeMapping(entry.getKey().getName(),scope);
				} catch (CacheException e) {
					throw new ServiceException(e);

				}
			}
		}
	}

	/**
	 * Update the Existing Scope inside the Cache
	 * 
	 * @param oldNode
	 * @param newNode
	 * @throws ServiceException 
	 */
	public static void updateScopeMappings(NSNode oldNode, NSNode newNode) throws ServiceException {
		if(Server.inILive()) {
			if(newNode.getNodeTypeObj().getSubType().equals("restv2Descriptor")) {
				NSRESTV2Descriptor rad = (NSRESTV2Descriptor) newNode;
				if(rad.getRadSource()!=null && rad.getRadSource().equals("swagger")) {
					return;
				}
			}
		}
		// Both maps are built before anything in the store changes, so the rollback can use either
		// one.
		Map<Scopes, Set<String>> oldScopeMap = getScopeMapFromRADNode(oldNode);
		Map<Scopes, Set<String>> newScopeMap = getScopeMapFromRADNode(newNode);
		if(oldScopeMap!=null) {
			for(Map.Entry<Scopes, Set<String>> entry: oldScopeMap.entrySet()) {

				try {
					Scope scope = ConfigStore.getInstance().getScopeMapping(entry.getKey().getName());
					if(scope!=null && scope.getUrlTemplates()!=null) {
						String[] templatesInScope=scope.getUrlTemplates();
						Set<String> templatesInRad = entry.getValue();
						List<String> templatesInScopeList = new ArrayList<>(Arrays.asList(templatesInScope));
						// Removes only the templates the old node contributed. For example, stored
						// {"GET_s/b", "GET_r/a"} with old {"GET_r/a"} and new {"POST_r/a"} becomes
						// {"GET_s/b", "POST_r/a"}.
						templatesInScopeList.removeAll(templatesInRad);

						Set<String> newTemplates = newScopeMap.get(entry.getKey());
						if(newTemplates!=null) {
							templatesInScopeList.addAll(newTemplates);
							// Scopes used by both the old and new node are handled here and
							// dropped from newScopeMap, so the final addScopetoCache only adds
							// scopes new to this node.
							newScopeMap.remove(entry.getKey());
						}
						templatesInScope = Arrays.stream(templatesInScopeList.toArray()).toArray(String[]::new);

						// A scope with no values and no templates left is deleted, unless
						// ConfigStore reports it in use.
						if((scope.getValues() == null || scope.getValues().length == 0) && (templatesInScope == null || templatesInScope.length == 0)) {

							if(ConfigStore.getInstance().isScopeInUse(entry.getKey().getName())) {
								String exMessage =BundleUtil.getString(getBundle(), "ISS.0010.9013", new Object[] {entry.getKey().getName()});
								// Rollback runs before the throw, so the store goes back to the
								// old node's templates for its scopes.
								rollBackToOldScopes(oldScopeMap, newScopeMap);
								throw new ServiceException(exMessage);
							}else {
								ConfigStore.getInstance().removeScopeMapping(entry.getKey().getName());
							}

						}else {

							scope.setUrlTemplates(templatesInScope);
							scope.setDescription("auto_generated");
							ConfigStore.getInstance().storeScopeMapping(entry.getKey().getName(),scope);
						}
					}
				} catch (CacheException e) {
					Server.logError(e);
					String exMessage =BundleUtil.getString(getBundle(), "ISS.0010.9021", new Object[] {entry.getKey().getName()});
					rollBackToOldScopes(oldScopeMap, newScopeMap);
					throw new ServiceException(exMessage);

				}

			}
		}
		// Adds the scopes that only the new node uses. Invalid names are rejected there, after the
		// old scopes have already been changed.
		addScopetoCache(newScopeMap);



	}

	/**
	 * clear the Existing Scope when Delete/Reload RAD service
	 * 
	 * @param radNode
	 * @throws ServiceException 
	 */
	public static void clearOrUpdatetheOldScope(NSNode radNode) throws ServiceException {
		// Unlike the add and update paths, no "swagger" source check is made here.
		Map<Scopes, Set<String>> scopeMap = getScopeMapFromRADNode(radNode);
		for(Map.Entry<Scopes, Set<String>> entry: scopeMap.entrySet()) {
			Scope scope;
			try {
				scope = ConfigStore.getInstance().getScopeMapping(entry.getKey().getName());
				if(scope!=null && scope.getUrlTemplates()!=null) {
					String[] urlTemplates=scope.getUrlTemplates();
					Set<String> value = entry.getValue();
					List<String> list = new ArrayList<>(Arrays.asList(urlTemplates));
					// Templates are removed only when every one of this node's templates is still
					// in the stored list; otherwise the list is written back unchanged.
					if(list.containsAll(value)) {
						list.removeAll(value);
					}
					urlTemplates = Arrays.stream(list.toArray()).toArray(String[]::new);
					scope.setUrlTemplates(urlTemplates);
					//scope will not be deleted if value is available
					if((scope.getValues() != null && scope.getValues().length != 0) || ((scope.getUrlTemplates() != null && scope.getUrlTemplates().length != 0))) {
						ConfigStore.getInstance().storeScopeMapping(entry.getKey().getName(), scope);
					}else if(ConfigStore.getInstance().isScopeInUse(entry.getKey().getName())){
						String exMessage =BundleUtil.getString(getBundle(), "ISS.0010.9013", new Object[] {entry.getKey().getName()});
						// Passing null for the new scopes means nothing is removed, and this
						// node's templates are merged back into all of its scopes. That includes
						// scopes already cleared earlier in this loop.
						rollBackToOldScopes(scopeMap, null);
						throw new ServiceException(exMessage);
						
					}else {
						ConfigStore.getInstance().removeScopeMapping(entry.getKey().getName());

					}
				}

			} catch (CacheException e) {
				throw new ServiceException(e);

			}
		}

	}

	/**
	 * Check is scope is valid or not
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isValidScope(String str) {
		// A null name throws NullPointerException here. An empty name has no characters to reject,
		// so it passes.
		char[] chars = str.toCharArray();
		for (char c : chars) {
			// Allows printable ASCII from '!' to '~' except double quote, backslash and comma. For
			// example, "read:items" passes, while "read items" fails on the space (32).
			if (c < 33 /* Control chars < '!' */ || c > 126 /* Control chars > '~' */ || c == 34 /* '\"' */
					|| c == 92 /* '\\' */ || c == 44 /* ',' */) {
				return false;
			}
		}
		return true;
	}

	private static ResourceBundle getBundle() {
		// Looked up on each call with the current invocation's locale, so error messages follow
		// the caller's locale.
		return BundleUtil.getBundle("com.zallador.is.resources.OAuthErrorBundle", InvokeState.getCurrentLocale());        
	}

	/**
	 * get Scope Mapping from Both REST RAD and Open API RAD
	 * 
	 * @param nsNode
	 * @return
	 */
	public static Map<Scopes, Set<String>> getScopeMapFromRADNode(NSNode nsNode) {
		// A LinkedHashMap keeps scopes in the order first met, which sets the processing order in
		// the callers.
		Map<Scopes, Set<String>> scopeMap = new LinkedHashMap<>();
		if(nsNode instanceof NSRESTV2Descriptor) {
			NSRESTV2Descriptor radNode = (NSRESTV2Descriptor) nsNode;
			List<SecurityRequirement> apiSecurity = radNode.getSecurity();
			Map<String, RestPath> restPathMap = radNode.getRestPaths();
			for (Map.Entry<String, RestPath> nodeNSName : restPathMap.entrySet()) {
				RestPath restPath = nodeNSName.getValue();
				Collection<RESTResource> restResources = restPath.getRestResources();
				for (RESTResource restResource : restResources) {
					Map<String, RESTOperation> operations = restResource.getOperations();
					String path = restResource.getPath();
					for (Map.Entry<String, RESTOperation> entry : operations.entrySet()) {
						RESTOperation restOperation = entry.getValue();
						List<SecurityRequirement> securityList = restOperation.getSecurity();
						// Operation-level security overrides the API-level list. An empty
						// operation list falls back to it, and if the API list is null the
						// operation adds nothing.
						if (securityList != null && !securityList.isEmpty()) {
							addScopeToMap(securityList, scopeMap, radNode.getNSName().toString(), restOperation.getOperationType().toString(), path, radNode.getSecurityDefinitions());
						} else if(apiSecurity!=null){
							addScopeToMap(apiSecurity, scopeMap, radNode.getNSName().toString(), restOperation.getOperationType().toString(), path, radNode.getSecurityDefinitions());
						}

						//handle head method
						if(restOperation.getOperationType() == RESTOperationType.GET ) {
							if (securityList != null && !securityList.isEmpty()) {
								addScopeToMap(securityList, scopeMap, radNode.getNSName().toString(), RESTOperationType.HEAD.toString(), path, radNode.getSecurityDefinitions());
							}else if(apiSecurity!=null) {
								addScopeToMap(apiSecurity, scopeMap, radNode.getNSName().toString(), RESTOperationType.HEAD.toString(), path, radNode.getSecurityDefinitions());
							}
						}

					}
				}
			}
			return scopeMap;
		} else if(nsNode instanceof NSProviderDescriptor) {
			NSProviderDescriptor radApiNode = (NSProviderDescriptor) nsNode;
			Map<String, PathItem> restPathMap = radApiNode.getPaths();

			List<SecurityRequirement> apiSecurity = radApiNode.getSecurity();
			for (Map.Entry<String, PathItem> nodeNSName : restPathMap.entrySet()) {
				PathItem pathItem = nodeNSName.getValue();
				String path = pathItem.getPath();
				Map<HTTPMethod, Operation> operations = pathItem.getOperations();
				for ( Map.Entry<HTTPMethod, Operation> operationMap: operations.entrySet()) {
					Operation operationValue = operationMap.getValue();
					List<SecurityRequirement> securityRequirements = operationValue.getSecurityRequirements();
					if(securityRequirements!=null && !securityRequirements.isEmpty()) {
						// OpenAPI descriptors take scheme definitions from components and use the
						// HTTPMethod key's text as the method part of the template.
						addScopeToMap(securityRequirements, scopeMap, radApiNode.getNSName().toString(), operationMap.getKey().toString(), path,radApiNode.getComponents().getSecuritySchemes());
					}else if(apiSecurity!=null){
						addScopeToMap(apiSecurity, scopeMap, radApiNode.getNSName().toString(), operationMap.getKey().toString(), path,radApiNode.getComponents().getSecuritySchemes());
					}
				} 
			}
			return scopeMap;
		}
		return scopeMap;
	}


	/**
	 * add Scope to the map
	 * 
	 * @param securityList
	 * @param scopeMap
	 * @param radnsName
	 * @param httpMethod
	 * @param path
	 */
	private static void addScopeToMap(List<SecurityRequirement> securityList, Map<Scopes, Set<String>> scopeMap, String radnsName,
			String httpMethod, String path, Map<String,AbstractSecuritySchemeDefinition> secDefs ) {
		for(SecurityRequirement requireMent: securityList) {
			String schemeName = requireMent.getName();
			// The scheme is found by the requirement's name. A name with no definition gives null,
			// which fails both instanceof checks, so the requirement is skipped, as are non-OAuth
			// schemes.
			if(secDefs.get(schemeName) instanceof OAuth2Definition) {
				OAuth2Definition def = (OAuth2Definition) secDefs.get(schemeName);
				List<String> scopeList = requireMent.getScopes();
				if(scopeList!=null && !scopeList.isEmpty()) {
					for(String scope :scopeList) {
						// Only names declared in the scheme's own scope list count; a required
						// scope the definition does not declare is ignored.
						Scopes oauthScope = def.getScopes().stream().filter(scopeVal -> scopeVal.getName().equals(scope)).findAny().orElse(null);
						if(oauthScope!=null) {
							if(scopeMap.containsKey(oauthScope)) {
								Set<String> opeList = scopeMap.get(oauthScope);
								// With method "GET", RAD name "r" and path "/items", the template
								// is "GET_r/items". Since the value is a set, repeated operations
								// add it once.
								opeList.add(httpMethod+"_"+radnsName+path);
								scopeMap.put(oauthScope,opeList);
							}else {
								Set<String> opeList = new HashSet<>();
								opeList.add(httpMethod+"_"+radnsName+path);
								scopeMap.put(oauthScope,opeList);
							}
						}
					}
				}
				
			} else if(secDefs.get(schemeName) instanceof OpenApiOAuth2Definition) {
				OpenApiOAuth2Definition def = (OpenApiOAuth2Definition) secDefs.get(schemeName);
				OAuthFlows oauthflows = def.getOauthflows();
				List<OAuthFlow> flowList =new ArrayList<>();
				OAuthFlow authorizationCode = oauthflows.getAuthorizationCode();
				OAuthFlow clientCredentials = oauthflows.getClientCredentials();
				OAuthFlow implicit = oauthflows.getImplicit();
				OAuthFlow password = oauthflows.getPassword();
				
				
				List<String> scopeList = requireMent.getScopes();
				flowList.add(authorizationCode);
				flowList.add(clientCredentials);
				flowList.add(implicit);
				flowList.add(password);
				//remove Null value from list
				flowList = flowList.stream().filter( x -> x != null).collect(Collectors.toList());
				for(OAuthFlow flow : flowList) {
					addOrUpdateScope(flow,scopeList,scopeMap,httpMethod,radnsName,path);
				}

			}
		}
	}

	/**
	 * add or update scope inside the Map
	 * 
	 * @param oauthFlow
	 * @param scopeList
	 * @param scopeMap
	 * @param httpMethod
	 * @param radnsName
	 * @param path
	 */
	private static void addOrUpdateScope(OAuthFlow oauthFlow, List<String> scopeList, Map<Scopes, Set<String>> scopeMap, String httpMethod,
			String radnsName, String path) {

		// scopeList may be null when the requirement lists no scopes; then nothing is added.
		if(scopeList==null) {
			return;
		}
		for(String scope:scopeList) {
			// A scope is matched against this flow's declared scopes only. When several flows
			// declare it, each match adds the same template under the key its Scopes object maps
			// to.
			Scopes oauthScope = oauthFlow.getScopesList().stream().filter(scopeVal-> scopeVal.getName().equals(scope)).findAny().orElse(null);
			if(oauthScope!=null) {
				if(scopeMap.containsKey(oauthScope)) {
					Set<String> opeList = scopeMap.get(oauthScope);
					opeList.add(httpMethod+"_"+radnsName+path);
					scopeMap.put(oauthScope,opeList);
				}else {
					Set<String> opeList = new HashSet<>();
					opeList.add(httpMethod+"_"+radnsName+path);
					scopeMap.put(oauthScope,opeList);
				}
			}
		}
	}

}
