package com.wm.lang.ns.openapi;

import com.wm.util.Values;
import com.wm.lang.ns.*;
import java.util.*;

/**
 * APIDescriptor of the namespace model, as its callers use it.
 */
public class APIDescriptor extends NSNode {

    /** The definition the node was made from. */
    protected Values nodeValues;

    protected APIDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
        nodeValues = vals;
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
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
    protected Map<String, com.wm.lang.ns.openapi.models.PathItem> paths;
    protected Map<String, com.wm.lang.ns.NSName> generatedDoctypes;
    protected com.wm.lang.ns.openapi.models.Components components;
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
}
