/*
 * Provider node type: NSType "restDescriptor"/"openAPIProvider". It also reads
 * "generatedResources" from the definition and resolves incoming requests to operations. matchPath
 * gives the request URI a leading '/' and tests it against each stored path template, turned into
 * a regular expression by TemplateTree, in the paths map's order, returning the first match.
 * getMatchingOperation and getAllowedMethodsForRequest both start from that PathItem and then look
 * at its operations by HTTP method.
 */
package com.wm.lang.ns.openapi;

import com.wm.util.Values;
import com.wm.lang.ns.*;
import com.wm.lang.ns.openapi.models.Components;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.openapi.models.PathItem;
import com.wm.lang.ns.rsd.SecurityRequirement;
import java.util.*;

/**
 * An OpenAPI provider descriptor: the API this server serves, an operation a service for each path and method.
 */
public class NSProviderDescriptor extends APIDescriptor {
    private java.util.Map<String, com.wm.lang.ns.NSName> generatedCallbackServices;
    private String resourceGrouping;
    private String sourceUri;
    private String untitledPrefix;


    public static final NSType TYPE = NSType.create("restDescriptor", "openAPIProvider");

    protected NSProviderDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
        // Field initializers run before this line, so the empty map declared below is replaced
        // here. The inherited getValues writes no key for this map; an original
        // "generatedResources" entry reaches its output only through the nodeValues copy.
        generatedResources = names(vals, "generatedResources");
    }

    public NSProviderDescriptor(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSProviderDescriptor create(Namespace ns, Values vals) {
        return new NSProviderDescriptor(ns, vals);
    }

    /** The node that the given document describes. */
    public static NSProviderDescriptor create(Namespace ns, com.wm.data.IData data) {
        return create(ns, Values.use(data));
    }

    private PathItem matchPath(String requestUri) throws com.wm.app.b2b.client.InvalidRequestException {
        if (paths != null && requestUri != null) {
            // "orders/1" becomes "/orders/1", since templates are matched from the leading '/'.
            String uri = requestUri.startsWith("/") ? requestUri : "/" + requestUri;
            for (PathItem p : paths.values()) {
                // String.matches needs the whole URI to match. "/orders/{id}" becomes a quoted
                // "/orders/" followed by ([^/]+), so "/orders/42" matches but "/orders/42/items"
                // and "/orders/42/" do not. Items with a null path are skipped.
                if (p.getPath() != null && uri.matches(TemplateTree.getRegularizedTemplate(p.getPath()))) {
                    return p;
                }
            }
        }
        // Also thrown when paths or requestUri is null.
        throw new com.wm.app.b2b.client.InvalidRequestException("No path of " + getNSName() + " matches " + requestUri);
    }

    /**
     * The operation for the request; InvalidRequestException when no path matches,
     * UnsupportedOperationException when the path has no operation for the method.
     */
    public com.wm.lang.ns.openapi.models.Operation getMatchingOperation(String requestUri, com.wm.net.HTTPMethod method)
            throws com.wm.app.b2b.client.InvalidRequestException {
        PathItem p = matchPath(requestUri);
        // A null operations map counts as no operation for any method, so the request ends in the
        // unchecked UnsupportedOperationException.
        com.wm.lang.ns.openapi.models.Operation op = p.getOperations() == null ? null : p.getOperations().get(method);
        if (op == null) {
            throw new UnsupportedOperationException(method + " " + requestUri);
        }
        return op;
    }

    /**
     * The methods the path of the request accepts, comma separated (as the Allow header lists them).
     */
    public String getAllowedMethodsForRequest(String requestUri, com.wm.net.HTTPMethod method)
            throws com.wm.app.b2b.client.InvalidRequestException {
        PathItem p = matchPath(requestUri);
        StringBuilder sb = new StringBuilder();
        if (p.getOperations() != null) {
            // Names follow the operations map's key order, giving for example "GET, POST". A path
            // without operations gives an empty string.
            for (com.wm.net.HTTPMethod m : p.getOperations().keySet()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(m.name());
            }
        }
        return sb.toString();
    }
    private List<SecurityRequirement> security = new ArrayList<>();
    private Map<String, NSName> generatedResources = new LinkedHashMap<>();

    public List<SecurityRequirement> getSecurity() {
        return security;
    }







    public Map<String, NSName> getGeneratedResources() {
        return generatedResources;
    }





    public void setGeneratedCallbackServices(java.util.Map<String, com.wm.lang.ns.NSName> generatedCallbackServices) {
        this.generatedCallbackServices = generatedCallbackServices;
    }

    public void setGeneratedDoctypes(java.util.Map<String, com.wm.lang.ns.NSName> generatedDoctypes) {
        this.generatedDoctypes = generatedDoctypes;
    }

    public void setGeneratedResources(Map<String, NSName> generatedResources) {
        this.generatedResources = generatedResources;
    }

    public void setGeneratedServices(java.util.Map<String, com.wm.lang.ns.NSName> generatedServices) {
        this.generatedServices = generatedServices;
    }

    public void setResourceGrouping(String resourceGrouping) {
        this.resourceGrouping = resourceGrouping;
    }

    public void setSourceUri(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    public void setSwaggerUrl(String swaggerUrl) {
        this.swaggerUrl = swaggerUrl;
    }

    public void setUntitledPrefix(String untitledPrefix) {
        this.untitledPrefix = untitledPrefix;
    }
}
