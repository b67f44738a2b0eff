/*
 * Checks a parsed OpenAPI model against a fixed series of document rules and throws
 * InvalidDocumentException with a bundle message at the first rule that fails. validate() runs
 * every check in order. Paths are checked for ambiguity, then path and query parameters, then
 * tags, security schemes, duplicate paths, servers and info contact details. Most per-path checks
 * walk each PathItem and its HTTP operations and gather offending names into a set or list, so one
 * message can report all of them. validateResponseCode is a static helper that callers use on
 * their own, and validateOperationExist checks a chosen set of path and method pairs against the
 * model.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.InvalidDocumentException;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.zallador.is.rest.swagger.SwaggerValidator;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.lang.ns.openapi.TemplateTree;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.net.HTTPMethod;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.servers.ServerVariables;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class APIValidator extends SwaggerValidator {

    /**
     * Source of every localized error message this class throws; each check looks up its own
     * message key here.
     */
    private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
    /**
     * Three alternatives matched against the whole code: three digits such as "200", two digits
     * then X such as "20X", or one digit then XX such as "2XX".
     */
    private static final String RESPONSE_CODE_PATTERN = "\\d\\d\\d|\\d\\dX|\\dXX";
    /**
     * Requires a local part and a domain made of letters, digits, underscore, hyphen or dot, then
     * a final dot and a final label of 2 to 5 letters only.
     */
    private static final String VALID_EMAIL_PATTERN = "^([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5})$";
    private static final String VALID_URL_PATTERN = "^((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+)([).!';/?:,][[:blank:|:blank:]])?$";

    private OpenAPI openAPIModel;
    /**
     * Errors already reported by the parser; if this list is non-empty, validate() rejects the
     * document before running any rule.
     */
    private List<String> parsingErrors;

    /**
     * Builds a validator with no parsing errors and no content, both passed on as null.
     */
    public APIValidator(OpenAPI openAPIModel) {
        this(openAPIModel, null);
    }

    /**
     * Same as the three-argument form with content set to null.
     */
    public APIValidator(OpenAPI openAPIModel, List<String> parsingErrors) {
        this(openAPIModel, parsingErrors, null);
    }

    /**
     * Passes content on to the superclass and keeps the model and parsing errors that validate()
     * reads.
     */
    public APIValidator(OpenAPI openAPIModel, List<String> parsingErrors, String content) {
        super(content, null);
        this.openAPIModel = openAPIModel;
        this.parsingErrors = parsingErrors;
    }

    /**
     * Validates the OpenAPI model
     */
    @Override
    public void validate() {

        // A missing model or any parser error stops validation at once; the message is the printed
        // list, which reads "null" when no list was given.
        if (openAPIModel == null || (parsingErrors != null && !parsingErrors.isEmpty())) {
            throw new InvalidDocumentException(String.valueOf(parsingErrors));
        }

        // Each check below throws on its first failure, so later checks only run on documents that
        // passed every earlier one.
        validatePathsForAmbiguity();

        validatePathParameters();

        validateQueryParameters();

        List<String> duplicateTags = validateDuplicateTagsInOperation();
        if (!duplicateTags.isEmpty()) {
            throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.102", new Object[] {duplicateTags}));
        }

        Components components = openAPIModel.getComponents();

        if (components != null && components.getSecuritySchemes() != null) {
            Collection<SecurityScheme> schemeValues = components.getSecuritySchemes().values();
            // Each declared scheme is checked on its own; the first bad one throws 166.113.
            schemeValues.forEach(this::validateSecurityScheme);
        }

        // Security names used at document level that do not exist in components.securitySchemes.
        Set<String> invalidGlobalSchemes = validateGlobalSchemes();
        if (!invalidGlobalSchemes.isEmpty()) {
            throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.114", new Object[] {invalidGlobalSchemes}));
        }

        // The same lookup as above, applied to the security list of every operation, with all
        // unknown names gathered into one set.
        Set<String> invalidSchemesInOperation = validateOperationSecuritySchemes();
        if (!invalidSchemesInOperation.isEmpty()) {
            throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.116", new Object[] {invalidSchemesInOperation}));
        }

        Set<String> duplicateGlobalSchemes = validateDuplicateGlobalSchemes();
        if (!duplicateGlobalSchemes.isEmpty()) {
            throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.115", new Object[] {duplicateGlobalSchemes}));
        }

        Set<String> duplicateInvalidSchemes = validateDuplicateSchemesInOperation();
        if (!duplicateInvalidSchemes.isEmpty()) {
            throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.117", new Object[] {duplicateInvalidSchemes}));
        }

        // The duplicate-path check comes from the superclass; an IOException there is reported as
        // its own message, 166.104.
        try {
            if (!validateSwaggerContainsNoDuplicatePaths()) {
                throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.34"));
            }
        } catch (IOException e) {
            throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.104"));
        }

        validateServer();

        validateServerVariables();

        validateEmail();

        validateURL();
    }

    /**
     * Collects, across all paths and all eight operation slots, the security names that operations
     * reference but that components does not define.
     */
    private Set<String> validateOperationSecuritySchemes() {
        Set<String> invalidSchemes = new HashSet();
        Paths paths = openAPIModel.getPaths();
        for (Map.Entry<String, PathItem> path : paths.entrySet()) {
            PathItem item = path.getValue();
            validateOperationSchemes(item.getGet(), invalidSchemes);
            validateOperationSchemes(item.getPost(), invalidSchemes);
            validateOperationSchemes(item.getPut(), invalidSchemes);
            validateOperationSchemes(item.getDelete(), invalidSchemes);
            validateOperationSchemes(item.getPatch(), invalidSchemes);
            validateOperationSchemes(item.getHead(), invalidSchemes);
            validateOperationSchemes(item.getTrace(), invalidSchemes);
            validateOperationSchemes(item.getOptions(), invalidSchemes);
        }
        return invalidSchemes;
    }

    /**
     * Rejects an HTTP scheme that is "basic", compared case-insensitively, but still carries a
     * bearerFormat.
     */
    public void validateSecurityScheme(SecurityScheme scheme) {
        if (scheme.getType().equals(SecurityScheme.Type.HTTP)
            && scheme.getScheme().equalsIgnoreCase("basic")
            && scheme.getBearerFormat() != null) {
            throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.113"));
        }
    }

    /**
     * Security names that appear in more than one requirement of the document-level security list.
     */
    private Set<String> validateDuplicateGlobalSchemes() {
        Set<String> invalidSchemes = new HashSet();
        getDuplicateInvalidSchemes(openAPIModel.getSecurity(), invalidSchemes);
        return invalidSchemes;
    }

    /**
     * When components or its securitySchemes map is absent, nothing is reported, because the
     * Optional chain skips the check.
     */
    private void getDuplicateInvalidSchemes(List<SecurityRequirement> security, Set<String> invalidSchemes) {
        if (security != null && !security.isEmpty()) {
            Optional<Map<String, SecurityScheme>> schemes = Optional.ofNullable(openAPIModel.getComponents()).map(Components::getSecuritySchemes);
            schemes.ifPresent(schms -> getSchemes(security, schms, invalidSchemes));
        }
    }

    /**
     * securitySet is new on each call, so a duplicate is counted only within one security list.
     * Example: requirements [{basic:[]},{basic:[]}] with basic of type HTTP add "basic". Only HTTP
     * and OAUTH2 schemes take part, and names with no matching scheme are skipped here.
     */
    private void getSchemes(List<SecurityRequirement> security, Map<String, SecurityScheme> schemes, Set<String> invalidSchemes) {
        Set<String> securitySet = new HashSet<>();
        for (SecurityRequirement requirement : security) {
            for (Map.Entry<String, List<String>> requirementEntry : requirement.entrySet()) {
                SecurityScheme scheme = schemes.get(requirementEntry.getKey());
                if (scheme != null
                    && (scheme.getType() == SecurityScheme.Type.HTTP || scheme.getType() == SecurityScheme.Type.OAUTH2)) {
                    String key = requirementEntry.getKey();
                    // A set add returns false on the second sighting, which marks the key as a
                    // duplicate.
                    if (!securitySet.add(key)) {
                        invalidSchemes.add(key);
                    }
                }
            }
        }
    }

    /**
     * Fills the set through getInvalidSchemes using the document's top-level security list.
     */
    private Set<String> validateGlobalSchemes() {
        Set<String> invalidSchemes = new HashSet();
        getInvalidSchemes(openAPIModel.getSecurity(), invalidSchemes);
        return invalidSchemes;
    }

    /**
     * Collects repeated tags from every operation of every path into one list, which may hold the
     * same tag more than once.
     */
    private List<String> validateDuplicateTagsInOperation() {
        List<String> invalidTags = new ArrayList<>();
        Paths paths = openAPIModel.getPaths();
        for (Map.Entry<String, PathItem> path : paths.entrySet()) {
            PathItem item = path.getValue();
            validateDuplicateTags(item.getGet(), invalidTags);
            validateDuplicateTags(item.getPost(), invalidTags);
            validateDuplicateTags(item.getPut(), invalidTags);
            validateDuplicateTags(item.getDelete(), invalidTags);
            validateDuplicateTags(item.getPatch(), invalidTags);
            validateDuplicateTags(item.getHead(), invalidTags);
            validateDuplicateTags(item.getTrace(), invalidTags);
            validateDuplicateTags(item.getOptions(), invalidTags);
        }
        return invalidTags;
    }

    private Set<String> validateDuplicateSchemesInOperation() {
        Set<String> invalidSchemes = new HashSet();
        Paths paths = openAPIModel.getPaths();
        for (Map.Entry<String, PathItem> path : paths.entrySet()) {
            PathItem item = path.getValue();
            validateDuplicateSchemes(item.getGet(), invalidSchemes);
            validateDuplicateSchemes(item.getPost(), invalidSchemes);
            validateDuplicateSchemes(item.getPut(), invalidSchemes);
            validateDuplicateSchemes(item.getDelete(), invalidSchemes);
            validateDuplicateSchemes(item.getPatch(), invalidSchemes);
            validateDuplicateSchemes(item.getHead(), invalidSchemes);
            validateDuplicateSchemes(item.getTrace(), invalidSchemes);
            validateDuplicateSchemes(item.getOptions(), invalidSchemes);
        }
        return invalidSchemes;
    }

    /**
     * Example: tags [a, b, a, a] give the set {a, b}; removing one a and one b from a copy leaves
     * [a, a]. So a tag used n times is reported n-1 times.
     */
    private void validateDuplicateTags(Operation operation, List<String> invalidTags) {
        if (operation != null) {
            List<String> tags = operation.getTags();
            if (tags != null && !tags.isEmpty()) {
                Set<String> tagsSet = new HashSet<>(tags);
                if (tags.size() != tagsSet.size()) {
                    // drop one occurrence of each tag, what remains are the duplicates
                    List<String> duplicates = new ArrayList<>(tags);
                    tagsSet.forEach(duplicates::remove);
                    invalidTags.addAll(duplicates);
                }
            }
        }
    }

    /**
     * Uses the same duplicate rule as the document level, applied to this operation's own security
     * list.
     */
    private void validateDuplicateSchemes(Operation operation, Set<String> invalidSchemes) {
        if (operation != null) {
            getDuplicateInvalidSchemes(operation.getSecurity(), invalidSchemes);
        }
    }

    private void validateOperationSchemes(Operation operation, Set<String> invalidSchemes) {
        if (operation != null) {
            getInvalidSchemes(operation.getSecurity(), invalidSchemes);
        }
    }

    /**
     * Looks each referenced name up in components.securitySchemes. If components or the map is
     * absent, no name is reported.
     */
    private void getInvalidSchemes(List<SecurityRequirement> security, Set<String> invalidSchemes) {
        if (security != null && !security.isEmpty()) {
            Optional<Map<String, SecurityScheme>> schemes = Optional.ofNullable(openAPIModel.getComponents()).map(Components::getSecuritySchemes);
            schemes.ifPresent(schms -> getInvalid(security, schms, invalidSchemes));
        }
    }

    /**
     * A name is invalid only when the schemes map has no entry for it; its scopes list is not
     * checked.
     */
    private void getInvalid(List<SecurityRequirement> security, Map<String, SecurityScheme> schemes, Set<String> invalidSchemes) {
        for (SecurityRequirement requirement : security) {
            for (Map.Entry<String, List<String>> requirementEntry : requirement.entrySet()) {
                SecurityScheme scheme = schemes.get(requirementEntry.getKey());
                if (scheme == null) {
                    invalidSchemes.add(requirementEntry.getKey());
                }
            }
        }
    }

    /**
     * Runs the deepObject check on the path-level parameters and on those of GET, PATCH, PUT,
     * POST, DELETE, HEAD and TRACE.
     */
    private void validateQueryParameters() {
        Paths paths = openAPIModel.getPaths();
        for (Map.Entry<String, PathItem> path : paths.entrySet()) {
            // Optional.of needs a non-null PathItem; map then skips any operation the path does
            // not define.
            Optional<PathItem> item = Optional.of(path.getValue());
            item.ifPresent(pathItem -> validateSchemaForDeepObjectStyle(pathItem.getParameters()));
            item.map(PathItem::getGet).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
            item.map(PathItem::getPatch).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
            item.map(PathItem::getPut).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
            item.map(PathItem::getPost).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
            item.map(PathItem::getDelete).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
            item.map(PathItem::getHead).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
            item.map(PathItem::getTrace).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
        }
    }

    /**
     * A parameter whose style is deepObject must have a schema of type "object", compared
     * case-insensitively. Parameters with no style are ignored, and the names of all failures in
     * this list go into one 166.133 message.
     */
    private void validateSchemaForDeepObjectStyle(List<Parameter> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            List<String> invalidParams = parameters.stream().filter(param -> param.getStyle() != null)
                .filter(param -> param.getStyle().equals(Parameter.StyleEnum.DEEPOBJECT))
                .filter(param -> param.getSchema() == null || !"object".equalsIgnoreCase(param.getSchema().getType()))
                .map(Parameter::getName)
                .collect(Collectors.toList());
            if (invalidParams != null && !invalidParams.isEmpty()) {
                throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.133", new Object[] {invalidParams}));
            }
        }
    }

    /**
     * Two templates whose regularized forms are equal count as ambiguous, and the message names
     * the second one met in the key set's order.
     */
    private void validatePathsForAmbiguity() {
        Paths paths = openAPIModel.getPaths();
        Set<String> pathTemplates = paths.keySet();
        Set<String> pathUrls = new HashSet<>();
        for (String template : pathTemplates) {
            // Regularization is left to TemplateTree, so what counts as the same route is decided
            // there.
            String regTemplate = TemplateTree.getRegularizedTemplate(template);
            if (!pathUrls.add(regTemplate)) {
                throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.131", new Object[] {template}));
            }
        }
    }

    /**
     * For each path, a "?" in the template is rejected first. The template's {name} placeholders
     * are then matched against the path-level parameter list and against each operation's list,
     * each list on its own.
     */
    private void validatePathParameters() {
        Paths paths = openAPIModel.getPaths();
        for (Map.Entry<String, PathItem> path : paths.entrySet()) {
            if (path.getKey().contains("?")) {
                throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.128", new Object[] {path.getKey()} ));
            }
            // Extracted once per path and shared by every list checked for that path.
            List<String> pathParams = extractDynamicParameters(path.getKey());
            Optional<PathItem> item = Optional.of(path.getValue());
            item.ifPresent(pathItem -> validatePathParameters(pathItem.getParameters(), pathParams));
            item.map(PathItem::getGet).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
            item.map(PathItem::getPatch).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
            item.map(PathItem::getPut).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
            item.map(PathItem::getPost).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
            item.map(PathItem::getDelete).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
            item.map(PathItem::getHead).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
            item.map(PathItem::getTrace).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
        }
    }


    /**
     * Reluctant matching yields each brace group separately. Example:
     * "/users/{id}/orders/{orderId}" gives [id, orderId], and "{}" gives an empty name. The
     * returned list is mutable, which the reverse check relies on.
     */
    private List<String> extractDynamicParameters(String path) {
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");
        Matcher mactcher = pattern.matcher(path);
        List<String> params = new LinkedList<>();
        while (mactcher.find()) {
            params.add(mactcher.group(1));
        }
        return params;
    }

    /**
     * Runs three checks in order on one list; an empty or null list skips all of them. Example,
     * with template names [id, orderId]: a path parameter marked required=false fails 166.103, a
     * path parameter "x" fails 166.127, and path parameters declaring only "id" fail 166.130 with
     * [orderId].
     */
    private void validatePathParameters(List<Parameter> params, List<String> pathParams) {
        if (params != null && !params.isEmpty()) {
            // Only an explicit false counts here; a parameter with required unset passes this
            // step.
            List<String> invalidparams = params.parallelStream()
                .filter(param -> RESTParamSourceType.PATH.getValue().equals(param.getIn()) && param.getRequired() != null && !param.getRequired())
                .map(Parameter::getName)
                .collect(Collectors.toList());
            if (!invalidparams.isEmpty()) {
                throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.103", new Object[] {invalidparams}));
            }

            // Every parameter declared "in: path" must appear as a placeholder in the template.
            List<String> invalidDefparams = params.parallelStream()
                .filter(param -> RESTParamSourceType.PATH.getValue().equals(param.getIn()) && !pathParams.contains(param.getName()))
                .map(Parameter::getName)
                .collect(Collectors.toList());
            if (!invalidDefparams.isEmpty()) {
                throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.127", new Object[] {invalidDefparams}));
            }
            // reverse check for parameters
            List<String> definedParams = params.parallelStream()
                .filter(param -> RESTParamSourceType.PATH.getValue().equals(param.getIn()))
                .map(Parameter::getName)
                .collect(Collectors.toList());

            // Any non-empty list that lacks a template name fails, even one holding only query
            // parameters, so an operation with its own parameters must declare every placeholder.
            if (!definedParams.containsAll(pathParams)) {
                // Shrinks the shared list to just the missing names for the message; the throw
                // right after means no later list sees the change.
                pathParams.removeAll(definedParams);
                throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.130", new Object[] {pathParams}));
            }
        }
    }

    /**
     * Checks the top-level servers only: a URL that is null, empty or the literal text "null"
     * fails with 166.112. After that, any URL containing a query string fails 166.118.
     */
    private void validateServer() {
        List<Server> servers = openAPIModel.getServers();
        if (servers != null) {
            List<Server> invalidServer = servers.parallelStream()
                .filter(server -> server.getUrl() == null || server.getUrl().equals("null") || server.getUrl().isEmpty())
                .collect(Collectors.toList());
            if (invalidServer != null && !invalidServer.isEmpty()) {
                throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.112"));
            }
            List<String> queryCheckList = servers.parallelStream()
                .filter(server -> server.getUrl() != null)
                .map(Server::getUrl)
                .filter(url -> url.contains("?"))
                .collect(Collectors.toList());
            if (queryCheckList != null && !queryCheckList.isEmpty()) {
                // The URLs are passed as the argument array itself, so each one fills its own
                // message placeholder.
                throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.118", queryCheckList.toArray()));
            }
        }
    }

    /**
     * A server variable that lists enum values must use one of them as its default. Example: enum
     * ["443", "8443"] with default "80" throws 166.136. Variables with no enum, and servers with
     * no variables, pass.
     */
    private void validateServerVariables() {
        Optional<List<Server>> servers = Optional.ofNullable(openAPIModel.getServers());
        if (servers.isPresent()) {
            for (Server server: servers.get()) {
                Optional<ServerVariables> variableMap = Optional.ofNullable(server.getVariables());

                if (variableMap.map(v -> v.values()
                    .stream()
                    .anyMatch(sv -> sv.getEnum() != null && !sv.getEnum().contains(sv.getDefault())))
                    .orElse(false)) {
                    throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.136"));
                }
            }
        }
    }

    /**
     * Only runs when info, contact and email are all present; the whole string must match
     * VALID_EMAIL_PATTERN or 166.119 names it.
     */
    private void validateEmail() {
        Optional<Info> info = Optional.ofNullable(openAPIModel.getInfo());
        Pattern pattern = Pattern.compile(VALID_EMAIL_PATTERN);
        Optional<String> email = info.map(Info::getContact)
            .map(Contact::getEmail);
        if (email.isPresent()) {
            Matcher matcher = pattern.matcher(email.get());
            if (!matcher.matches()) {
                throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.119", new Object[] {email.get()}));
            }
        }
    }

    /**
     * Contact and license URLs are each checked by building a java.net.URL, so a value with no
     * protocol, or one the JVM does not know, fails. Both cases throw 166.120 with the bad value.
     */
    private void validateURL() {
        Optional<Info> info = Optional.ofNullable(openAPIModel.getInfo());
        Pattern.compile(VALID_URL_PATTERN);
        Optional<String> contactUrl = info.map(Info::getContact)
            .map(Contact::getUrl);
        Optional<String> licenseUrl = info.map(Info::getLicense)
            .map(License::getUrl);

        if (contactUrl.isPresent()) {
            try {
                new URL(contactUrl.get());
            } catch (MalformedURLException e) {
                throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.120", new Object[] {contactUrl.get()}));
            }
        }

        if (licenseUrl.isPresent()) {
            try {
                new URL(licenseUrl.get());
            } catch (MalformedURLException e) {
                throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.120", new Object[] {licenseUrl.get()}));
            }
        }
    }

    /**
     * Validates the response code of a path
     *
     * @param responseCode The actual response code
     * @throws InvalidDocumentException if the response code is not valid
     */
    public static void validateResponseCode(String responseCode) {
        Pattern pattern = Pattern.compile(RESPONSE_CODE_PATTERN);
        Matcher matcher = pattern.matcher(responseCode);
        // The literal "default" is also accepted, in any case; anything else, such as "2000" or
        // "abc", throws 166.111.
        if (!(matcher.matches() || "default".equalsIgnoreCase(responseCode)))
            throw new InvalidDocumentException(BundleUtil.getString(
                    BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.111", new Object[] { responseCode }));
    }

    /**
     * For each selected path, the trimmed key must exist in the model's paths and every chosen
     * method must have an operation there; otherwise a SwaggerBuilderException names the path. A
     * null map passes.
     */
    @Override
    public void validateOperationExist(Map<String, Collection<HTTPMethod>> selectedOpr) throws SwaggerBuilderException {
        if (selectedOpr != null) {
            for (Map.Entry<String, Collection<HTTPMethod>> oprEntry : selectedOpr.entrySet()) {
                PathItem pathItem = openAPIModel.getPaths().get(oprEntry.getKey().trim());
                if (pathItem == null) {
                    throw new SwaggerBuilderException(
                            "Select Operation Path: " + oprEntry.getKey() + " does not exist");
                }

                // check if operation exist
                for (HTTPMethod httpMethod : oprEntry.getValue()) {
                    // The method name is turned into the swagger enum with valueOf, so it must
                    // equal a constant name exactly, such as "GET"; any other name makes valueOf
                    // throw IllegalArgumentException.
                    Operation op = pathItem.readOperationsMap()
                            .get(PathItem.HttpMethod.valueOf(httpMethod.getName()));
                    if (op == null) {
                        throw new SwaggerBuilderException(
                                "Select Operation : " + oprEntry.getKey() + " does not exist");
                    }
                }

            }
        }
    }

}
