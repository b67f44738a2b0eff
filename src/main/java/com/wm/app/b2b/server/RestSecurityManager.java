/*
 * Works out which authentication types a REST request may use by matching the caller's
 * Authorization header, or an access_token credential, against the security requirements declared
 * on a REST descriptor or an OpenAPI provider. getSecuritiesForOperation sends requests for spec
 * documents straight to Basic, then picks the REST-descriptor or OpenAPI branch by node type. Each
 * branch prefers operation-level requirements, falls back to descriptor-level ones, and passes
 * them to getAuthType to be matched against scheme definitions. isJwtCompliant finds the node from
 * the credentials' request URL and uses the resulting set to decide whether a JWT login applies.
 * The class keeps no state.
 */
package com.wm.app.b2b.server;

import com.nimbusds.jwt.SignedJWT;
import com.zallador.is.rest.openapi.RequestHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.Components;
import com.wm.lang.ns.openapi.models.HttpDefinition;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.SecurityRequirement;
import com.wm.util.text.Strings;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RestSecurityManager {

	private RestSecurityManager(){
	}

	protected static HashSet<AuthType> getSecuritiesForOperation(NSNode node, RADHandler handler, ProtocolState state, ISCredentials userCreds) throws AccessException{

		HashSet<AuthType> authTypeSet = new HashSet<AuthType>();
		
		String requestUrl = state.getRequestUrl();

		

		// Requests for the swagger or openapi document return Basic before the node is checked, so
		// a null node is accepted here.
		if(requestUrl.indexOf("?swagger.json") >= 0 || requestUrl.indexOf("swagger.yaml") >= 0){

			authTypeSet.add(AuthType.AUTH_BASIC);
			return authTypeSet;
		}else if( requestUrl.indexOf("?openapi.json") >= 0 || requestUrl.indexOf("?openapi.yaml")>=0 || requestUrl.indexOf("?openapi.yml")>=0){

			authTypeSet.add(AuthType.AUTH_BASIC);
			return authTypeSet;
		}
		// Any other URL with no resolved node is reported as not found.
		if(node == null){
			throw new NotFoundException();}


		if(node instanceof NSRESTV2Descriptor){
			NSRESTV2Descriptor rad = (NSRESTV2Descriptor) node;
			return getSecuritesForRad(rad, handler, state, authTypeSet, userCreds);

		}else if(node instanceof NSProviderDescriptor){
			NSProviderDescriptor rad = (NSProviderDescriptor) node;
			return getSecuritiesForOpenAPI(rad, state, authTypeSet, userCreds); 

		}
		// Node types other than the two descriptor kinds get an empty set.
		return authTypeSet;
	}

	protected static HashSet<AuthType> getSecuritesForRad(NSRESTV2Descriptor rad, RADHandler handler, ProtocolState state, HashSet<AuthType> authTypeSet, ISCredentials userCreds) throws NotFoundException, MethodNotAllowedException{

		List<SecurityRequirement> securities;
		RESTOperation restOperation = handler.getRestOperationFromRAD(rad, state);
		if(restOperation == null)
			throw new NotFoundException();

		securities = restOperation.getSecurity();

		// An empty operation list also falls back to the descriptor list, which may itself be
		// null; getAuthType treats null as having no requirements.
		if(securities == null || securities.isEmpty()){
			securities = rad.getSecurity();
		}

		Map<String, AbstractSecuritySchemeDefinition> secDefs = rad.getSecurityDefinitions();

		return getAuthType(secDefs,securities, state,authTypeSet,userCreds);				
	}	

	protected static HashSet<AuthType> getSecuritiesForOpenAPI(NSProviderDescriptor rad, ProtocolState state, HashSet<AuthType> authTypeSet, ISCredentials userCreds) throws AccessException{

		List<SecurityRequirement> securities;
		Operation operation;

		operation = RequestHandler.getMatchingOperation(state);

		securities = operation.getSecurityRequirements();
		if(securities == null || securities.isEmpty()){
			securities = rad.getSecurity();
		}
		Components components = rad.getComponents();

		Map<String, AbstractSecuritySchemeDefinition> securitySchemes = components.getSecuritySchemes();

		return getAuthType(securitySchemes, securities, state, authTypeSet, userCreds);

	}

	/**
	 * With null requirements, a Digest or Basic scheme yields that type and anything else yields
	 * AUTH_NONE. Otherwise each requirement is looked up in the scheme map, and any match is
	 * added. An empty result becomes Auth_MISMATCH.
	 */
	private static HashSet<AuthType> getAuthType( Map<String, AbstractSecuritySchemeDefinition> securitySchemes,
			List<SecurityRequirement> securities, ProtocolState state, HashSet<AuthType> authTypeSet, ISCredentials userCreds) {
		AuthType authType = AuthType.AUTH_NONE;
		String authValue = state.getRequestFieldValue( "Authorization" );

		String authorizationType = getQueryOrHeaderAuthType(authValue, userCreds);

		// These comparisons are case-sensitive, unlike the lower-cased lookup key built below.
		if (securities == null && authorizationType != null && authorizationType.equals("Digest")) {
			authTypeSet.add(AuthType.AUTH_DIGEST);
			return authTypeSet;
		}

		if(securities == null && authorizationType != null){
			
			if(authorizationType.equals("Basic")){
				
				authTypeSet.add(AuthType.AUTH_BASIC);
				return authTypeSet;
			}
		}
		if (securities == null) {
			authTypeSet.add(authType);
			return authTypeSet;
		}

		if( securitySchemes != null ){
			
			boolean flag = false;
			for (SecurityRequirement requireMent : securities) {

				// The supplied type never changes during the loop, so missing credentials add
				// AUTH_NONE on the first pass and end it.
				if (authorizationType == null) {
					authTypeSet.add(authType);
					break;
				}

				// After a non-token match sets flag, the remaining requirements are skipped. OAuth
				// and Bearer matches leave flag unset, so further token types can still collect.
				if (!flag) {

					String schemeName = requireMent.getName();
					// Non-HTTP schemes keep "." as their middle part. For example, a scheme of
					// type oauth2 with the header "Bearer xyz" gives "oauth2" + "." + "bearer" =
					// "oauth2.bearer", which maps to AUTH_OAUTH.
					String schemeValue = ".";
					AbstractSecuritySchemeDefinition abstractSecuritySchemeDefinition = securitySchemes.get(schemeName);
					String type = abstractSecuritySchemeDefinition.getType();

					if (abstractSecuritySchemeDefinition instanceof HttpDefinition) {
						HttpDefinition def = (HttpDefinition) abstractSecuritySchemeDefinition;
						schemeValue = (HttpDefinition.TYPE.value(def.getSchemeName())).toString();
					}

					// lookup key: scheme type + scheme value + lower-cased authorization type
					String isKeyPresent = type + schemeValue + authorizationType.toLowerCase();

					authType = getMatchedAuthType(isKeyPresent);

					// A key with no entry adds nothing. If every requirement misses, the set stays
					// empty and becomes Auth_MISMATCH below.
					if(authType != null){
						
						if((authType.equals(AuthType.AUTH_OAUTH) || authType.equals(AuthType.AUTH_BEARER))){
							
							authTypeSet.add(authType);
							continue;
						}
						authTypeSet.add(authType);
						flag = true;
					}
				}
			}
		}
		if (authTypeSet.isEmpty()) {
			authTypeSet.add(AuthType.Auth_MISMATCH);
		}
		return authTypeSet;
	}

	/**
	 * Returns the text before the first space of the header, so "Basic abc" gives "Basic". With no
	 * header, other credentials of exactly two entries whose first is "access_token" count as
	 * "Bearer".
	 */
	protected static String getQueryOrHeaderAuthType(String authValue, ISCredentials userCreds){
		
		String[] splitAuthHeader = null;
		
		if (!Strings.isEmpty(authValue)) {

			splitAuthHeader = authValue.split(" ");
			return splitAuthHeader[0];
		}

		if (splitAuthHeader == null) {

			splitAuthHeader = userCreds.getOtherCreds();

			if (splitAuthHeader != null && splitAuthHeader.length == 2
				&& splitAuthHeader[0].equals("access_token") ) {

				return "Bearer";
			}
		}
		return null;
	}

	/**
	 * The keys are all lower case and are matched against keys that getAuthType builds from a
	 * lower-cased authorization type.
	 */
	private static AuthType getMatchedAuthType(String key) {

		HashMap<String, AuthType> secuirtyMap = new HashMap<String, AuthType>();
		secuirtyMap.put("oauth2.bearer", AuthType.AUTH_OAUTH);
		secuirtyMap.put("httpbearerbearer", AuthType.AUTH_BEARER);
		secuirtyMap.put("basic.basic", AuthType.AUTH_BASIC);
		secuirtyMap.put("httpbasicbasic", AuthType.AUTH_BASIC);
		secuirtyMap.put("httpdigestdigest", AuthType.AUTH_DIGEST);
		return secuirtyMap.get(key);
	}

	/**
	 * identify is it a jwt request or not
	 */
	public static boolean isJwtCompliant(ISCredentials userCreds) throws AccessException {

		// The protocol state stays null unless the current invoke state carries a ProtocolState.
		ProtocolState state = null;
		InvokeState currentState = InvokeState.getCurrentState();

		if (currentState != null && currentState.getProtocolInfoIf() instanceof ProtocolState) {
			state = (ProtocolState) currentState.getProtocolInfoIf();
		}

		String uri = getUri(userCreds);

		NSNode node = Namespace.current().getNode(getRadNamespace(uri));
		RADHandler handler = new RADHandler();

		HashSet<AuthType> authSet = getSecuritiesForOperation(node, handler, state, userCreds);

		String password = null ;

		if(userCreds.getPassword() != null )
			password = new String (userCreds.getPassword());

		// A JWT applies when a REST-descriptor operation requires no authentication, or when
		// Bearer matched and the password parses as a signed JWT.
		boolean isValidJWT = authSet.contains(AuthType.AUTH_NONE) && node instanceof NSRESTV2Descriptor;
		boolean isValidJwtForOpenAPI = authSet.contains(AuthType.AUTH_BEARER) && !Strings.isEmpty(password) && isJWTToken(password);
		return isValidJwtForOpenAPI || isValidJWT;

	}

	/**
	 * Drops everything up to and including the first slash, so "/rad/x" gives "rad/x" and "a/b"
	 * gives "b". A URL with no slash is returned unchanged.
	 */
	private static String getUri( SagCredentials userCreds) {
		
		String uri = null;
		String url = ((ISCredentials) userCreds).getHttpReqUrl();
		uri = url;
		int idx = url.indexOf('/');
		if (idx == 0) {
			uri = url.substring(1);
		} else if (idx > 0) {
			uri = url.substring(idx + 1);
		}
		return uri ;
	}

	/**
	 * Returns the first path segment, so "a/b/c" gives "a", and a URI without a slash is returned
	 * whole.
	 */
	protected static String getRadNamespace(String uri) {
		
		String[] pathParams = null;

		if(uri != null ){
			if(uri.indexOf("/") < 0){
				return uri;
			}
			
			pathParams = uri.split("/");				
		}

		return pathParams[0];

	}

	/**
	 * Only parsing is tried here, not signature checking. Any string that parses counts as a JWT.
	 */
	private static boolean isJWTToken(String bearerToken) {
		
		boolean isJWTToken = true;

		try {
			SignedJWT.parse(bearerToken);
		} catch (ParseException e) {
			isJWTToken = false;
		}
		return isJWTToken;
	}
	
	/**
	 * True only when the text before the first slash is exactly "rad". For example, "rad/x" is
	 * true, while "/rad/x" (empty prefix) and "rad" (no slash) are false.
	 */
	public static boolean isRestRequest(String targetUrlPath){
		String directive=null;
		if(targetUrlPath!=null && targetUrlPath.indexOf('/')>=0){
			directive=targetUrlPath.substring(0, targetUrlPath.indexOf('/'));
			return (directive.equals("rad"));
		}else{
			return false;
		}
	}
}
