/*
 * Checks a REST V2 asset descriptor and throws a ServiceException with a RESTV2Bundle message key
 * on the first problem found. The base path, when present, must start with a slash, contain no
 * unsupported character, and still compile as a regex after its placeholders are replaced. Each
 * listed resource node must then exist and have operations. Only after that are operations checked
 * for colliding patterns and repeated HTTP methods.
 */
package com.wm.app.b2b.server.util.validator;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.lang.ns.rest.resources.RESTV2Bundle;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.OAuth2Definition;
import com.wm.lang.ns.rsd.Scopes;
import com.wm.net.HTTPMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;

/**
 * Performs all the necessary validation for REST Asset Descriptor of type REST_V2
 */

public class RADValidator  {

	/**
	 * The class matches a space, #, ?, %, a single quote, a double quote, <, [ or ]. A single
	 * occurrence anywhere makes the base path invalid.
	 */
	public static final String URL_TEMPLATE_UNSUPPORTED_CHARSET = "[ #?%'\"<\\[\\]]" ; // Set of unsupported characters that cannot be entered on basePath.
    private List<String> operationDefList =null;
	List<String> scopeDefList =null;

	/**
	 * A null or empty base path skips all three base-path checks, because each one is guarded by
	 * isNotEmpty.
	 */
	public void validate(NSRESTV2Descriptor rad) throws ServiceException {


		// basePath is optional and if it is not empty or null given then it should start with /
		if(StringUtils.isNotEmpty(rad.getGeneralInfo().getBasePath()) && !rad.getGeneralInfo().getBasePath().startsWith("/")) {
			throw new ServiceException(RESTV2Bundle.class, "18", null);
		}
		// basePath cannot contains unsupported characters
		if(StringUtils.isNotEmpty(rad.getGeneralInfo().getBasePath()) && !isValidURICharacters(rad.getGeneralInfo().getBasePath())) {
			throw new ServiceException(RESTV2Bundle.class, "11", null,new Object[]{rad.getGeneralInfo().getBasePath() });
		}
		// basePath cannot contains invalid template pattern
		try {
			validateCompiledPattern(rad.getGeneralInfo().getBasePath());
		}catch(PatternSyntaxException ex) {
			// A regex that does not compile is reported under the same key "11" as a bad
			// character, with the exception added as an extra argument.
			throw new ServiceException(RESTV2Bundle.class, "11", null,new Object[]{rad.getGeneralInfo().getBasePath(), ex });
		}

		//Basic sanity check on resource paths
		Set<String> resourceNodeNSNames = rad.getResourceNodeNSNames();
		// A null set skips the resource checks entirely, and an empty set passes both loops.
		if(resourceNodeNSNames != null) {
			// This must run first, because validateAmbiguousPaths dereferences each node and its
			// operation list without null checks.
			validateRestV2ResourcePathsNotEmpty(resourceNodeNSNames);

			//Check for ambiguous paths
			validateAmbiguousPaths(resourceNodeNSNames);
		}
	}



	/**
	 * Maps each security scheme name to scope names, in definition order. OAuth2 entries get their
	 * scope names, and every other scheme gets an empty list.
	 */
	private Map<String, List<String>> getSecurityDefMap(Map<String, AbstractSecuritySchemeDefinition> securityDefinitions) {
		Map<String, List<String>> securityDefMap = new LinkedHashMap<>();

		List<String> oauthScopeList = new ArrayList<>();
		if (securityDefinitions != null) {
			securityDefinitions.entrySet().forEach(securityentry -> {
				AbstractSecuritySchemeDefinition value = securityentry.getValue();
				if (value instanceof OAuth2Definition) {
					OAuth2Definition oauth = (OAuth2Definition) value;
					List<Scopes> scopes = oauth.getScopes();
					for (Scopes scope : scopes) {
						oauthScopeList.add(scope.getName());
					}
					securityDefMap.put(securityentry.getKey(), oauthScopeList);
				} else {
					//other than oauth scheme we dont create list of scopes
					List<String> scopes = new ArrayList<String>();
					securityDefMap.put(securityentry.getKey(), scopes);
				}
			});
		}

		return securityDefMap;

	}


	/**
	 * Each name is resolved in the current namespace. A missing node throws "47", and a node with
	 * a null or empty operation list throws "20".
	 */
	private void validateRestV2ResourcePathsNotEmpty(Set<String> resourceNodeNSNames) throws ServiceException {
		NSRESTResource restV2Node;
		for(String resourceNodeNSName : resourceNodeNSNames) {
			restV2Node = (NSRESTResource)Namespace.current().getNode(resourceNodeNSName);
			if(restV2Node == null) {
				throw new ServiceException(RESTV2Bundle.class, "47", null,new Object[]{resourceNodeNSName });
			}
			List<ResourceOperation> resourceOperations = restV2Node.getResource().getOperations();
			if( resourceOperations == null  || resourceOperations.isEmpty()) {
				throw new ServiceException(RESTV2Bundle.class, "20", null,new Object[]{resourceNodeNSName });
			}
		}
	}

	private boolean isValidURICharacters(String urlTemplate) {
		// find searches anywhere in the text. For example, "/orders list" contains a space and is
		// rejected.
		Pattern regex = Pattern.compile( URL_TEMPLATE_UNSUPPORTED_CHARSET) ;
		Matcher matcher = regex.matcher(urlTemplate);
		if (matcher.find()) {
			return false;
		}
		return true;
	}

	private void validateCompiledPattern(String basePath) {
		if(org.apache.commons.lang.StringUtils.isNotEmpty(basePath)) {
			// Each {name} segment without slashes or braces becomes a capture group; for example,
			// "/api/{id}" becomes "/api/([^/]+)". The compiled pattern is not kept; only whether
			// compile throws matters.
			String newTemplate = basePath.replaceAll("([{][^/^{^}]+[}])", "([^/]+)");
			Pattern p = Pattern.compile(newTemplate, Pattern.CASE_INSENSITIVE);
		}
	}


	/**
	 * Groups operations by the string form of their pattern, across all resources. Within a group,
	 * every operation must share the same URL template, ignoring case, and each HTTP method name
	 * may appear only once; otherwise "17" is thrown.
	 */
	private void validateAmbiguousPaths(Set<String> resourceNodeNSNames)throws ServiceException {
		Map<String, Set<String>> urlToHttpMethods = new HashMap<>();
		Map<String, String> urlPatterns = new HashMap<>();
		NSRESTResource restV2Node;
		for(String resourceNodeNSName : resourceNodeNSNames) {
			restV2Node = (NSRESTResource)Namespace.current().getNode(resourceNodeNSName);
			List<ResourceOperation> resourceOperations = restV2Node.getResource().getOperations();
			for(ResourceOperation resourceOperation : resourceOperations) {
				String pattern = resourceOperation.getPattern().toString();
				String url = resourceOperation.getUrlTemplate();
				if(urlToHttpMethods.containsKey(pattern)) {
					// more than one occurrence with url template registered in given pattern
					String uri = urlPatterns.get(pattern);
					if (!uri.equalsIgnoreCase(url)) {
						throw new ServiceException(RESTV2Bundle.class, "17", null, new Object[0]);
					}
				}
				Set<String> httpMethods= urlToHttpMethods.get(pattern);
				if(httpMethods==null)
					httpMethods = new HashSet<>();
				for(HTTPMethod httpMethod : resourceOperation.getHttpMethods() ){
					// For example, two operations with the same pattern and template, one GET and
					// one POST, pass; a second GET makes add return false.
					boolean success=httpMethods.add(httpMethod.getName()) ;
					if(!success)
						throw new ServiceException(RESTV2Bundle.class, "17", null, new Object[0]);
				}
				urlToHttpMethods.put(pattern, httpMethods);
				urlPatterns.put(pattern,url);
			}

		}
	}

}
