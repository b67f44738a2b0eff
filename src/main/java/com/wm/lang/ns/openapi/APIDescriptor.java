package com.wm.lang.ns.openapi;

import com.wm.util.Values;
import com.wm.lang.ns.*;
import java.util.*;

/**
 * An OpenAPI descriptor node: its paths, components and the services, document types and resources generated for it.
 */
public class APIDescriptor extends NSNode implements com.wm.lang.ns.rsd.BaseRestDescriptor {
    private com.wm.lang.ns.openapi.models.Info info;
    private java.util.Map<String, Object> extensions;
    private com.wm.lang.ns.rsd.RestExternalDoc restExternalDoc;
    private java.util.Map<String, com.wm.lang.ns.rsd.RestTag> restTags;
    private java.util.List<com.wm.lang.ns.rsd.SecurityRequirement> security;
    private String version;


    /** The definition the node was made from. */
    protected Values nodeValues;

    protected APIDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
        nodeValues = vals;
        Values ps = vals == null ? null : vals.getValues("paths");
        if (ps != null) {
            for (String p : ps.getValueKeys()) {
                paths.put(p, com.wm.lang.ns.openapi.models.PathItem.create(p, ps.getValues(p)));
            }
        }
        generatedServices = names(vals, "generatedServices");
        generatedDoctypes = names(vals, "generatedDoctypes");
        swaggerUrl = vals == null ? null : vals.getString("swaggerUrl");
    }

    private static Values namesValues(Map<String, com.wm.lang.ns.NSName> m) {
        Values v = new Values();
        if (m != null) {
            for (Map.Entry<String, com.wm.lang.ns.NSName> e : m.entrySet()) {
                if (e.getValue() != null) {
                    v.put(e.getKey(), e.getValue().getFullName());
                }
            }
        }
        return v;
    }

    /** Whether the stored paths keep each operation's parameters, body and responses. */
    protected boolean keepsOperationDetails() {
        return false;
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        Values ps = new Values();
        for (Map.Entry<String, com.wm.lang.ns.openapi.models.PathItem> e : paths.entrySet()) {
            ps.put(e.getKey(), e.getValue().getValues(keepsOperationDetails()));
        }
        v.put("paths", ps);
        v.put("generatedServices", namesValues(generatedServices));
        v.put("generatedDoctypes", namesValues(generatedDoctypes));
        if (swaggerUrl != null) {
            v.put("swaggerUrl", swaggerUrl);
        }
        if (nodeValues != null) {
            for (String k : nodeValues.getValueKeys()) {
                if (!v.containsKey(k)) {
                    v.put(k, nodeValues.get(k));
                }
            }
        }
        return v;
    }
    protected Map<String, com.wm.lang.ns.NSName> generatedServices;
    protected Map<String, com.wm.lang.ns.openapi.models.PathItem> paths = new LinkedHashMap<>();
    protected java.util.List<com.wm.lang.ns.openapi.models.Server> servers = new java.util.ArrayList<>();
    protected Map<String, com.wm.lang.ns.NSName> generatedDoctypes;
    protected com.wm.lang.ns.openapi.models.Components components = new com.wm.lang.ns.openapi.models.Components();
    protected String swaggerUrl;

    /** The OpenAPI document of a descriptor: where it was read from and its text. */
    public static class OpenAPISource {
        private final String location;
        private final String source;

        public OpenAPISource(String location, String source) {
            this.location = location;
            this.source = source;
        }

        public String getLocation() {
            return location;
        }

        public String getSource() {
            return source;
        }
    }

    protected OpenAPISource openAPISource;

    public OpenAPISource getOpenAPISource() {
        return openAPISource;
    }

    /**
     * Reads the OpenAPI document of the descriptor: the file at path, or the openapi.json,
     * openapi.yaml or openapi.yml in the folder at path.
     */
    public void loadOpenAPISource(String path) throws java.io.IOException {
        java.io.File f = new java.io.File(path);
        if (f.isDirectory()) {
            java.io.File found = null;
            for (String n : new String[] {"openapi.json", "openapi.yaml", "openapi.yml"}) {
                java.io.File c = new java.io.File(f, n);
                if (c.isFile()) {
                    found = c;
                    break;
                }
            }
            if (found == null) {
                throw new java.io.FileNotFoundException("No OpenAPI document in " + f);
            }
            f = found;
        }
        openAPISource = new OpenAPISource(f.getPath(),
                new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8));
    }

    protected static Map<String, com.wm.lang.ns.NSName> names(Values vals, String key) {
        Map<String, com.wm.lang.ns.NSName> m = new LinkedHashMap<>();
        Values v = vals == null ? null : vals.getValues(key);
        if (v != null) {
            for (String k : v.getValueKeys()) {
                m.put(k, com.wm.lang.ns.NSName.create(v.getString(k)));
            }
        }
        return m;
    }

    public Map<String, com.wm.lang.ns.NSName> getGeneratedServices() {
        return generatedServices;
    }

    public Map<String, com.wm.lang.ns.openapi.models.PathItem> getPaths() {
        return paths;
    }

    public Map<String, com.wm.lang.ns.NSName> getGeneratedDoctypes() {
        return generatedDoctypes;
    }

    public com.wm.lang.ns.openapi.models.Components getComponents() {
        return components;
    }

    public String getSwaggerUrl() {
        return swaggerUrl;
    }

    public void setComponents(com.wm.lang.ns.openapi.models.Components components) {
        this.components = components;
    }

    public void setExtensions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setRestExternalDoc(com.wm.lang.ns.rsd.RestExternalDoc restExternalDoc) {
        this.restExternalDoc = restExternalDoc;
    }

    public void setRestTags(java.util.Map<String, com.wm.lang.ns.rsd.RestTag> restTags) {
        this.restTags = restTags;
    }

    public void setSecurity(java.util.List<com.wm.lang.ns.rsd.SecurityRequirement> security) {
        this.security = security;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void addPath(String path, com.wm.lang.ns.openapi.models.PathItem pathItem) {
        paths.put(path, pathItem);
    }

    /** Replaces the paths by a new map (a new empty one for null); the old map is left as it was. */
    public void setPaths(Map<String, com.wm.lang.ns.openapi.models.PathItem> paths) {
        this.paths = paths == null ? new LinkedHashMap<>() : paths;
    }

    public java.util.List<com.wm.lang.ns.openapi.models.Server> getServers() {
        return servers;
    }

    public void addServer(com.wm.lang.ns.openapi.models.Server server) {
        servers.add(server);
    }

    public void setInfo(com.wm.lang.ns.openapi.models.Info info) {
        this.info = info;
    }
}
