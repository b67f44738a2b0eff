/*
 * Checks a parsed Swagger model and the raw text it came from, and validate() throws a
 * ServiceException with a bundle message at the first rule that fails. The checks run in a fixed
 * order: required info; a base path that no HTTP handler already holds (skipped for consumer
 * requests); duplicate keys in the raw text; ambiguous paths; repeated tags; optional path
 * parameters; OAuth2 definition fields; then security scheme and scope references.
 * getSecurityDefMap builds one scheme-to-scopes map that the four reference checks share. The
 * scope checks also write the two list fields as scratch state. validateOperationExist is a
 * separate check of a selection of paths and methods against the model.
 */
package com.zallador.is.rest.swagger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.talrero.sc.StringUtils;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.ServiceException;
import com.wm.net.HTTPMethod;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.SecurityRequirement;
import io.swagger.models.Swagger;
import io.swagger.models.auth.OAuth2Definition;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.models.parameters.Parameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 *         Utility class with validation methods for Swagger
 */

public class SwaggerValidator {

    /**
     * Every ServiceException text in validate() is looked up by key in this bundle, which is
     * loaded once for the class.
     */
    private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
    /**
     * Matches one template segment such as {id}: an opening brace, one or more characters other
     * than '/', '^', '{' or '}', then a closing brace. getCompiledPathPattern replaces each match
     * with a group that accepts any single path segment.
     */
    public static final String URL_TEMPLATE_REGX = "([{][^/^{^}]+[}])";
    /**
     * A zero-width lookahead that matches the position just before each listed regex-special
     * character. Replacing with a backslash therefore puts an escape in front of each of those
     * characters and leaves the character itself in place.
     */
    public static final String REGX_RESERVE_CHARS = "(?=[]\\[+&|!()^\"~*?:\\\\-])";
    /**
     * These scratch lists are written by getInvalidOperationSecurityScopeInSwagger,
     * getInvalidSecurityScopeInSwagger and getDuplicateScope. The filter lambdas read scopeDefList
     * through the field, and any values left here carry over from one call to the next.
     */
    List<String> operationDefList = null;
    List<String> scopeDefList = null;

    /**
     * Raw JSON or YAML text. Only validateSwaggerContainsNoDuplicatePaths reads it, and a null
     * value makes that check pass.
     */
    protected String content;
    private Swagger swaggerModel;
    /**
     * When true, validate() skips the check that rejects a base path already held by an HTTP
     * handler.
     */
    private boolean isConsumerRequest;
    public SwaggerValidator(String content, Swagger swaggerModel, boolean isConsumerRequest) {
        super();
        this.content = content;
        this.swaggerModel = swaggerModel;
        this.isConsumerRequest = isConsumerRequest;
    }

    /**
     * Same as the three-argument constructor with isConsumerRequest false, so the base-path
     * handler check does apply.
     */
    public SwaggerValidator(String content, Swagger swaggerModel)
    {
        this(content, swaggerModel, false);
    }

    /**
     * Later checks call getPaths() and getSecurityDefinitions() on the model without null guards
     * for the model itself. This is why validateSwaggerContainsRequiredInfo has to run first: it
     * rejects a null model, null info and null paths.
     */
    public void validate() throws Exception {

        if (!validateSwaggerContainsRequiredInfo()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.18"));
        }

        String basePath = swaggerModel.getBasePath();
        // substring(1) drops the first character, so a base path of /api is looked up as handler
        // api. The isNotEmpty test keeps substring from failing on an empty string.
        if (StringUtils.isNotEmpty(basePath) && basePath.length() > 0 && !isConsumerRequest() && HTTPDispatch.getHandler(swaggerModel.getBasePath().substring(1)) != null) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.39", new Object[]{basePath}));
        }

        if (!validateSwaggerContainsNoDuplicatePaths()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.29"));
        }

        if (!validateSwaggerContainsNoAmbiguousPaths()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.31"));
        }

        if (!validateOperationContainsNoDuplicateTags()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.34"));
        }

        List<String> pathParams = getInvalidPathVarInSwagger();
        if (!pathParams.isEmpty()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.30", new Object[]{pathParams}));
        }

        // The map is built once and passed to all four reference checks. With no
        // securityDefinitions it is empty rather than null, so every scheme named in any security
        // section is then reported as undefined.
        Map<String, List<String>> securityDefMap = getSecurityDefMap(swaggerModel.getSecurityDefinitions());

        // The scheme and scope reference checks below assume well-formed OAuth2 entries. These
        // checks reject an OAuth2 definition with no flow, a missing URL, no scopes map or an
        // unknown flow.
        if (!validateOauthFeildValue()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.36"));
        }

        if (!validateOauthScopesValue()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.35"));
        }

        if (!validateFlowInOauth()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.37"));
        }

        // Operation-level scheme names are checked before top-level ones. Both checks report
        // through the same message, with the undefined names in first-seen order.
        Set<String> opsSchemeParms = getInvalidOperationSecurityrSchemeInSwagger(securityDefMap);
        if (!opsSchemeParms.isEmpty()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.32", new Object[]{opsSchemeParms}));
        }

        Set<String> schemeParms = getInvalidSecuritySchemeInSwagger(securityDefMap);
        if (!schemeParms.isEmpty()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.32", new Object[]{schemeParms}));
        }

        // The scope checks run only after every referenced scheme is known to be defined, so each
        // scheme lookup here finds an entry.
        Set<String> operationSecurityScopes = getInvalidOperationSecurityScopeInSwagger(securityDefMap);
        if (!operationSecurityScopes.isEmpty()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.33", new Object[]{operationSecurityScopes}));
        }

        Set<String> scopeParms = getInvalidSecurityScopeInSwagger(securityDefMap);
        if (!scopeParms.isEmpty()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.33", new Object[]{scopeParms}));
        }
        // Repeats within a single scope list are reported, operation lists first, then the
        // top-level security section.
        Set<String> duplicateOpsScope = getDuplicateScopeInOperation();
        if (!duplicateOpsScope.isEmpty()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.40", new Object[]{duplicateOpsScope}));
        }
        Set<String> duplicateScope = getDuplicateScope();
        if (!duplicateScope.isEmpty()) {
            throw new ServiceException(BundleUtil.getString(bundle, "166.40", new Object[]{duplicateScope}));
        }
    }
    /**
     * Fails on the first OAuth2 definition whose scopes map is null. An empty map passes, and a
     * null definitions map or a non-OAuth2 definition is ignored.
     */
    private boolean validateOauthScopesValue() {

        Map<String, SecuritySchemeDefinition> securityDefinitions = swaggerModel.getSecurityDefinitions();
        if (securityDefinitions != null) {
            for (SecuritySchemeDefinition securityDefValue : securityDefinitions.values()) {

                if (securityDefValue instanceof OAuth2Definition) {
                    OAuth2Definition oauth = (OAuth2Definition) securityDefValue;
                    Map<String, String> scopes = oauth.getScopes();
                    if (scopes == null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Fails when an OAuth2 flow is not in the server's list of supported flows. A null flow also
     * fails, since equals against null never matches, though validateOauthFeildValue has already
     * rejected that case.
     */
    private boolean validateFlowInOauth() {

        Map<String, SecuritySchemeDefinition> securityDefinitions = swaggerModel.getSecurityDefinitions();
        if (securityDefinitions != null) {
            for (SecuritySchemeDefinition securityDefValue : securityDefinitions.values()) {

                if (securityDefValue instanceof OAuth2Definition) {
                    OAuth2Definition oauth = (OAuth2Definition) securityDefValue;
                    String flow = oauth.getFlow();
                    List<String> oauthFlowList = com.wm.lang.ns.rsd.OAuth2Definition.getOauthFlowList();
                    if (!oauthFlowList.stream().anyMatch(flowVal -> flowVal.equals(flow))) {
                        return false;
                    }
                }
            }
        }
        return true;

    }

    /**
     * Checks the URLs each OAuth2 flow needs: tokenUrl for every flow except implicit, and
     * authorizationUrl for implicit and accessCode. For example, accessCode needs both URLs,
     * implicit needs only authorizationUrl, and password needs only tokenUrl.
     */
    private boolean validateOauthFeildValue() {
        Map<String, SecuritySchemeDefinition> securityDefinitions = swaggerModel.getSecurityDefinitions();
        if (securityDefinitions != null) {
            for (SecuritySchemeDefinition securityDefValue : securityDefinitions.values()) {

                if (securityDefValue instanceof OAuth2Definition) {
                    OAuth2Definition oauth = (OAuth2Definition) securityDefValue;
                    String flow = oauth.getFlow();
                    if (flow == null) {
                        return false;
                    }
                    if (!flow.equals("implicit")) {
                        if (oauth.getTokenUrl() == null) {
                            return false;
                        }
                    }
                    if (flow.equals("implicit") || (flow.equals("accessCode"))) {
                        if (oauth.getAuthorizationUrl() == null) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Finds any security scheme used at the operations level, but not specified in
     * securityDefinitions section at top-level, in the Swagger.
     *
     * @param securityDefMap Map of securitySchemes defined at top-level securityDefinitions key.
     * @return list of security scheme names found
     * @throws ServiceException
     */
    public Set<String> getInvalidOperationSecurityrSchemeInSwagger(Map<String, List<String>> securityDefMap)
        throws ServiceException {
        // A LinkedHashSet reports each name once, in the order it was first found.
        Set<String> opsSchemeParms = new LinkedHashSet<String>();
        // A null map skips the check; validate() passes the map from getSecurityDefMap, which is
        // never null.
        if (securityDefMap != null) {
            Map<String, Path> pathMap = this.swaggerModel.getPaths();
            Set<String> keySet = securityDefMap.keySet();
            for (String path : pathMap.keySet()) {
                Path pathObj = pathMap.get(path);
                Map<HttpMethod, Operation> operationMap = pathObj.getOperationMap();
                Collection<Operation> values = operationMap.values();
                for (Operation operation : values) {
                    // Operations without a security list, and null requirement maps within one,
                    // are skipped.
                    List<Map<String, List<String>>> securities = operation.getSecurity();
                    if (securities != null) {
                        for (Map<String, List<String>> security : securities) {
                            if (security != null) {
                                Set<Map.Entry<String, List<String>>> entrySet = security.entrySet();
                                for (Map.Entry<String, List<String>> entry : entrySet) {
                                    // Any scheme name missing from securityDefinitions is
                                    // collected, whatever scopes it lists.
                                    if (!keySet.contains(entry.getKey())) {
                                        opsSchemeParms.add(entry.getKey());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return opsSchemeParms;

    }

    /**
     * Returns a list of scopes used at the swagger's operation security level, but not specified in its
     * securityDefinitions section of a specific security scheme, of the definitions section.
     *
     * <code>
     * paths: {
     *      <path> : {
     *              <method> : {
     *                      security : [{
     *                             schemeName1 : [
     *                                      "scope1",
     *                                      "scope2",
     *                                      ..
     *                                      ]
     *                               }
     *                      ]
     *               }
     *       }
     *  }
     * </code>
     *
     * @param securityDefMap
     * @return list of undefined scopes
     * @throws ServiceException
     */
    public Set<String> getInvalidOperationSecurityScopeInSwagger(Map<String, List<String>> securityDefMap)
        throws ServiceException {
        // Scopes are compared only for entries with a non-null scope list whose scheme is defined.
        // Non-OAuth2 schemes map to null in securityDefMap, so scopes listed under them are not
        // checked.
        Set<String> securityParms = new LinkedHashSet<String>();
        if (securityDefMap != null) {
            Map<String, Path> pathMap = this.swaggerModel.getPaths();
            Set<String> keySet = securityDefMap.keySet();
            for (String path : pathMap.keySet()) {
                Path pathObj = pathMap.get(path);
                Map<HttpMethod, Operation> operationMap = pathObj.getOperationMap();
                Collection<Operation> values = operationMap.values();
                for (Operation operation : values) {
                    // A new map per operation; each entry is put and then read straight back, so
                    // operationDefList is the entry's own scope list.
                    Map<String, List<String>> operationDefMap = new HashMap<String, List<String>>();
                    List<Map<String, List<String>>> securities = operation.getSecurity();
                    if (securities != null) {
                        for (Map<String, List<String>> security : securities) {
                            if (security != null) {
                                Set<Map.Entry<String, List<String>>> entrySet = security.entrySet();
                                for (Map.Entry<String, List<String>> entry : entrySet) {
                                    Set<String> notMatchedScope = new LinkedHashSet<String>();
                                    operationDefMap.put(entry.getKey(), entry.getValue());
                                    if (entry.getValue() != null && keySet.contains(entry.getKey())) {
                                        // Stored in the fields because the filter lambda reads
                                        // scopeDefList from there.
                                        scopeDefList = securityDefMap.get(entry.getKey());
                                        operationDefList = operationDefMap.get(entry.getKey());
                                        // Example: the definition holds [read, write] and the
                                        // operation lists [read, admin]. containsAll is false, the
                                        // filter keeps admin, and admin is added to the result.
                                        if (scopeDefList != null && !scopeDefList.containsAll(operationDefList)) {
                                            notMatchedScope = operationDefList.stream().filter(aObject -> !(scopeDefList.contains(aObject)))
                                                .collect(Collectors.toSet());
                                            securityParms.addAll(notMatchedScope);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return securityParms;

    }

    /**
     * Validate and returns duplicate scopes in operation.
     *
     * <code>
     * paths: {
     *      <path> : {
     *              <method> : {
     *                      security : [{
     *                             schemeName1 : [
     *                                      "scope1",
     *                                      "scope2",
     *                                      "scope2",
     *                                      ..
     *                                      ]
     *                               }
     *                      ]
     *               }
     *       }
     *  }
     * </code>
     * @return duplicate scope in operation.
     * @throws ServiceException
     */
    public Set<String> getDuplicateScopeInOperation() throws ServiceException {
        // Each scheme entry gets a fresh set, so a scope repeated inside one list is reported. The
        // same scope under two schemes or two operations is not.
        Set<String> scopeParms = new LinkedHashSet<String>();
        Map<String, Path> pathMap = this.swaggerModel.getPaths();
        for (String path : pathMap.keySet()) {
            Path pathObj = pathMap.get(path);
            Map<HttpMethod, Operation> operationMap = pathObj.getOperationMap();
            Collection<Operation> values = operationMap.values();
            for (Operation operation : values) {
                List<Map<String, List<String>>> securities = operation.getSecurity();
                if (securities != null) {
                    for (Map<String, List<String>> security : securities) {
                        if (security != null)   {
                            Set<Map.Entry<String, List<String>>> entrySet = security.entrySet();
                            for (Map.Entry<String, List<String>> entry : entrySet) {
                                Set<String> notMatchedScope = new LinkedHashSet<String>();
                                // A local list that shadows the field, unlike getDuplicateScope,
                                // which writes the field.
                                List<String> operationDefList = entry.getValue();
                                if (operationDefList != null) {
                                    for (String scope : operationDefList) {
                                        // add returns false when the scope was seen earlier in
                                        // this list. For [a, b, b, b], b is reported once, because
                                        // scopeParms is a set.
                                        if (!notMatchedScope.add(scope)) {
                                            //swagger has duplicate scope
                                            scopeParms.add(scope);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return scopeParms;
    }

    /**
     * Validate and returns duplicate scopes in the top-level security section.
     *
     * <code>
     *  security : [{
     *      petstore_auth: [
     *          petstore_auth
     *          petstore_auth
     *      ]
     *  }]
     * </code>
     * @return set of duplicate scopes in the top-level security section.
     * @throws ServiceException
     */
    public Set<String> getDuplicateScope() throws ServiceException {
        // Same repeat check as getDuplicateScopeInOperation, applied to each requirement of the
        // top-level security section. A null section gives an empty result.
        Set<String> scopeParms = new LinkedHashSet<String>();
        List<SecurityRequirement> security = swaggerModel.getSecurity();
        if (security != null) {
            for (SecurityRequirement requirement : security) {
                Map<String, List<String>> requirements = requirement.getRequirements();
                for (Map.Entry<String, List<String>> requirementsSet : requirements.entrySet()) {
                    Set<String> notMatchedScope = new LinkedHashSet<String>();
                    // Writes the shared operationDefList field, replacing whatever an earlier
                    // scope check left there.
                    operationDefList = requirementsSet.getValue();
                    if (operationDefList != null) {
                        for (String scope : operationDefList) {
                            if (!notMatchedScope.add(scope)) {
                                //swagger has duplicate scope
                                scopeParms.add(scope);
                            }
                        }
                    }
                }
            }
        }
        return scopeParms;
    }

    /**
     * Returns a set of scopes used at the swagger's security level, but not specified in its securityDefinitions
     * section of a specific security scheme, of the definitions section.
     *
     * <code>
     *  security : [{
     *      petstore_auth: [
     *          petstore_auth
     *          petstore_auth1
     *      ]
     *  }]
     * </code>
     *
     * @param securityDefMap
     * @return set of undefined scopes
     * @throws ServiceException
     */
    public Set<String> getInvalidSecurityScopeInSwagger(Map<String, List<String>> securityDefMap) throws ServiceException {
        // The top-level counterpart of getInvalidOperationSecurityScopeInSwagger. It collects
        // scopes that a defined OAuth2 scheme's definition does not declare, and skips schemes
        // that are undefined or non-OAuth2.
        Set<String> scopeParms = new LinkedHashSet<String>();
        if (securityDefMap != null) {
            Set<String> keySet = securityDefMap.keySet();
            List<SecurityRequirement> security = swaggerModel.getSecurity();
            if (security != null) {
                for (SecurityRequirement requirement : security) {
                    Set<String> notMatchedScope = new LinkedHashSet<String>();
                    Map<String, List<String>> requirements = requirement.getRequirements();
                    for (Map.Entry<String, List<String>> requirementsSet : requirements.entrySet()) {
                        // Undefined schemes are left to getInvalidSecuritySchemeInSwagger, which
                        // validate() runs earlier.
                        if (requirementsSet.getValue() != null && keySet.contains(requirementsSet.getKey())) {
                            scopeDefList = securityDefMap.get(requirementsSet.getKey());
                            operationDefList = requirementsSet.getValue();
                            if (scopeDefList != null && !scopeDefList.containsAll(operationDefList)) {
                                notMatchedScope = operationDefList.stream().filter(aObject -> !(scopeDefList.contains(aObject))).collect(Collectors.toSet());
                                scopeParms.addAll(notMatchedScope);
                            }
                        }
                    }
                }
            }
        }
        return scopeParms;

    }

    /**
     * Returns a list of security scheme names used at the swagger's security level, but not specified.
     * in its securityDefinitions section at top-level
     *
     * <code>
     * security: [
     *      {
     *          <schemeName1> : [
     *          ..
     *          ]
     *      }
     * ]
     * </code>
     *
     * @param securityDefMap
     * @return list of security scheme names found
     */
    private Set<String> getInvalidSecuritySchemeInSwagger(Map<String, List<String>> securityDefMap) {
        // Collects top-level requirement scheme names that have no securityDefinitions entry. A
        // null section or a null map gives an empty set.
        Set<String> schemeParms = new LinkedHashSet<String>();
        if (securityDefMap != null) {
            Set<String> keySet = securityDefMap.keySet();
            List<SecurityRequirement> security = swaggerModel.getSecurity();
            if (security != null) {
                for (SecurityRequirement requirement : security) {
                    Map<String, List<String>> requirements = requirement.getRequirements();
                    for (Map.Entry<String, List<String>> requirementsSet : requirements.entrySet()) {
                        // Membership is by key only, so a non-OAuth2 scheme, mapped to null,
                        // counts as defined.
                        if (!keySet.contains(requirementsSet.getKey())) {
                            schemeParms.add(requirementsSet.getKey());
                        }
                    }
                }
            }
        }
        return schemeParms;

    }

    /**
     * @param securityDefinitions, map of security definIitions keyed on their names
     * @return mapping of security definition name to the scopes it defines
     */
    private Map<String, List<String>> getSecurityDefMap(Map<String, SecuritySchemeDefinition> securityDefinitions) {

        // Every definition name gets an entry: an OAuth2 definition maps to its scope names, one
        // with no scopes map maps to an empty list, and any other kind maps to null. The null
        // value is what makes the scope checks skip non-OAuth2 schemes while the scheme checks
        // still treat the name as defined.
        Map<String, List<String>> securityDefMap = new HashMap<String, List<String>>();
        if (securityDefinitions != null) {
            securityDefinitions.entrySet().forEach((securityentry) -> {
                SecuritySchemeDefinition value = securityentry.getValue();
                if (value instanceof OAuth2Definition) {
                    OAuth2Definition oauth = (OAuth2Definition) value;
                    Map<String, String> scopes = oauth.getScopes();
                    if (scopes != null) {
                        // Only the scope names (the map keys) are kept; their descriptions are
                        // dropped.
                        List<String> scopesList = scopes.keySet().stream().collect(Collectors.toList());
                        securityDefMap.put(securityentry.getKey(), scopesList);
                    } else {
                        //It will fail in openapi validation
                        securityDefMap.put(securityentry.getKey(), new ArrayList<String>());
                    }
                } else {
                    securityDefMap.put(securityentry.getKey(), null);
                }
            });
        }
        return securityDefMap;

    }

    /**
     * Null or empty version or title fails. A non-null paths map is what lets the other checks
     * iterate getPaths() without a null test.
     */
    private boolean validateSwaggerContainsRequiredInfo() {
        return swaggerModel != null && swaggerModel.getInfo() != null
            && !StringUtils.isEmpty(swaggerModel.getInfo().getVersion())
            && !StringUtils.isEmpty(swaggerModel.getInfo().getTitle()) && swaggerModel.getPaths() != null;
    }

    /**
     * Re-reads the raw text because repeated keys cannot be seen in the model's maps, which hold
     * one value per key. Jackson's strict duplicate detection throws on the second occurrence of a
     * key in the same object.
     */
    public boolean validateSwaggerContainsNoDuplicatePaths() throws IOException {
        try {
            if (content != null) {
                // Text that starts with '{' after trimming is parsed as JSON; anything else is
                // parsed as YAML.
                if (content.trim().startsWith("{")) {
                    ObjectMapper mapper = new ObjectMapper(new JsonFactory());
                    mapper.enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
                    mapper.readTree(content);
                } else {
                    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
                    mapper.enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
                    mapper.readTree(content);
                }
            }
        } catch (JsonParseException e) {
            // Only a parse error whose message mentions a duplicate field gives false. Any other
            // JsonParseException is swallowed and gives true, while other IOExceptions propagate.
            if (e.getMessage() != null && e.getMessage().contains("Duplicate field")) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return false, if there is an ambiguous path or a duplicate path+operation combination in the Swagger object
     */
    public boolean validateSwaggerContainsNoAmbiguousPaths() throws IOException {
        Set<String> pathOperCombinations = new HashSet<String>();
        Set<String> patternSet = new HashSet<String>();
        Map<String, Path> pathMap = this.swaggerModel.getPaths();
        for (String path : pathMap.keySet()) {
            Path pathObj = pathMap.get(path);
            //A trailing "/" is removed for the comparison, so "/a" and "/a/" count as the same path.
            String newPath = path;
            // Paths of up to two characters keep their slash, so '/' is not reduced to an empty
            // pattern.
            if (path.endsWith("/") && path.length() > 2) {
                newPath = path.substring(0, path.length() - 1);
            }
            Pattern pathPattern = getCompiledPathPattern(newPath);

            // Patterns are compared by text. /users/{id} and /users/{name} both become
            // /users/([^/]+) and count as ambiguous.
            if (!patternSet.add(pathPattern.toString())) {
                return false;
            }
            for (HttpMethod httpMethod : pathObj.getOperationMap().keySet()) {
                if (!pathOperCombinations.add(path.toString() + httpMethod.name())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compile path and return compiled pattern.
     *
     * @param path- path to be compiled
     * @return pattern- pattern obtained.
     */
    public Pattern getCompiledPathPattern(String path) {

        // Escaping must come first, or the brackets and plus sign inserted by the template
        // replacement would be escaped as well. Example: /a-b/{id} becomes /a\-b/{id}, then
        // /a\-b/([^/]+). The replacement string is a single literal backslash.
        String newPath = path.replaceAll(REGX_RESERVE_CHARS, "\\\\");
        newPath = newPath.replaceAll(URL_TEMPLATE_REGX, "([^/]+)");
        final Pattern pattern = Pattern.compile(newPath);
        return pattern;
    }

    /**
     * Invalid path variables in swagger
     *
     * @return invalid path variables.
     */
    public List<String> getInvalidPathVarInSwagger() {

        // A name is added once per offending operation, so the same name can appear more than
        // once.
        List<String> pathparms = new ArrayList<String>();

        for (Path path : swaggerModel.getPaths().values()) {
            Map<HttpMethod, Operation> operationMap = path.getOperationMap();

            for (HttpMethod httpMethod : operationMap.keySet()) {

                Operation operation = operationMap.get(httpMethod);
                List<Parameter> parameters = operation.getParameters();
                for (Parameter parameter : parameters) {
                    // Only parameters located in path that are not marked required are collected;
                    // the location is compared ignoring case.
                    if (parameter.getIn() != null && parameter.getIn().equalsIgnoreCase("path") && !parameter.getRequired()) {
                        pathparms.add(parameter.getName());
                    }
                }
            }
        }

        return pathparms;
    }

    /**
     *
     * Find and return Boolean value of swagger for Duplicate Tags value in Operation
     *
     * @return boolean value of swagger
     * @throws IOException
     */
    public boolean validateOperationContainsNoDuplicateTags() throws IOException {
        // Only repeats within one operation's tag list fail. The same tag on different operations
        // is allowed.
        for (Path path : swaggerModel.getPaths().values()) {
            for (Operation operation : path.getOperations()) {
                List<String> tagsList = operation.getTags();
                if (tagsList != null && !tagsList.isEmpty()) {
                    Set<String> tagsSet = new HashSet<String>(tagsList);
                    // A list that shrinks when copied into a set has a repeat: [pets, store, pets]
                    // gives sizes 3 and 2, so the check fails.
                    if (tagsList.size() > tagsSet.size()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }


    public Swagger getSwaggerModel() {
        return swaggerModel;
    }

    public void setSwaggerModel(Swagger swaggerModel) {
        this.swaggerModel = swaggerModel;
    }
	
	public boolean isConsumerRequest() {
        return this.isConsumerRequest;
    }

    public void setConsumerRequest(boolean isConsumerRequest) {
        this.isConsumerRequest = isConsumerRequest;
    }

    /**
     * A null selection passes. Each path key is trimmed before lookup, and the first missing path
     * or method throws. HttpMethod.valueOf needs the exact enum constant name and throws
     * IllegalArgumentException for any other name.
     */
    public void validateOperationExist(Map<String, Collection<HTTPMethod>> selectedOpr) throws SwaggerBuilderException {
    	 if(selectedOpr != null){
		    for(Map.Entry<String,  Collection<HTTPMethod>> oprEntry: selectedOpr.entrySet()) {
		    	Path path = this.swaggerModel.getPath(oprEntry.getKey().trim());
		    	if(path == null) {
		    		throw new SwaggerBuilderException("Select Operation Path: "+oprEntry.getKey() +" does not exist");
		    	}else {
		    		for (HTTPMethod httpMethod : oprEntry.getValue()) {  
		    			Operation op = path.getOperationMap().get(HttpMethod.valueOf(httpMethod.getName()));
		    			if(op == null){ 
		    				throw new SwaggerBuilderException("Select Operation method: "+oprEntry.getKey() +" "+httpMethod.getName()+" does not exist");
		    			}
		    		}
		    	}	            
		    }
    	 }
    }
	
	
}
