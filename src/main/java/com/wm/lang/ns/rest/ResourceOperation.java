package com.wm.lang.ns.rest;

import java.util.Collections;
import java.util.List;

import com.wm.net.HTTPMethod;
import com.wm.util.Values;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * An operation of a REST resource: the URL template it answers ("/orders/{id}"), the HTTP methods
 * and the service that runs it. The template's {names} match one path segment each.
 */
public class ResourceOperation {

    private String serviceName;
    private final Set<HTTPMethod> httpMethods = new LinkedHashSet<>();
    private final String urlTemplate;
    private final Pattern pattern;

    public ResourceOperation(String urlTemplate, String serviceName, Set<HTTPMethod> methods) {
        this.urlTemplate = urlTemplate == null ? "" : urlTemplate;
        this.serviceName = serviceName;
        if (methods != null) {
            httpMethods.addAll(methods);
        }
        this.pattern = Pattern.compile(this.urlTemplate.replaceAll("\\{[^}/]+\\}", "([^/]+)"));
    }

    /** An operation for the HTTP methods named in the list (any case). */
    public ResourceOperation(String urlTemplate, String serviceName, List<String> methods) {
        this(urlTemplate, serviceName, toMethods(methods));
    }

    /** An operation for one HTTP method named in any case. */
    public ResourceOperation(String urlTemplate, String serviceName, String method) {
        this(urlTemplate, serviceName, toMethods(Collections.singletonList(method)));
    }

    private static Set<HTTPMethod> toMethods(List<String> names) {
        Set<HTTPMethod> m = new LinkedHashSet<>();
        for (String n : names) {
            m.add(HTTPMethod.valueOf(n.toUpperCase()));
        }
        return m;
    }

    public static ResourceOperation create(Values v) {
        Set<HTTPMethod> m = new LinkedHashSet<>();
        String[] names = v.getStringArray("methods");
        if (names != null) {
            for (String n : names) {
                m.add(HTTPMethod.valueOf(n.toUpperCase()));
            }
        }
        return new ResourceOperation(v.getString("urlTemplate"), v.getString("serviceName"), m);
    }

    public Values getValues() {
        Values v = new Values();
        v.put("urlTemplate", urlTemplate);
        v.put("serviceName", serviceName);
        String[] names = new String[httpMethods.size()];
        int i = 0;
        for (HTTPMethod m : httpMethods) {
            names[i++] = m.name();
        }
        v.put("methods", names);
        return v;
    }

    public Set<HTTPMethod> getHttpMethods() {
        return httpMethods;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }
}
