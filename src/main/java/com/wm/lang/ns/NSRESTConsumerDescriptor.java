package com.wm.lang.ns;

import com.wm.util.Values;
import com.wm.lang.ns.rsd.RESTOperation;
import java.util.*;

/**
 * A REST consumer descriptor: a REST API elsewhere, with the services and document types generated to call it.
 */
public class NSRESTConsumerDescriptor extends RESTDescriptor {

    public static final NSType TYPE = NSType.create("restDescriptor", "consumerDescriptor");

    protected NSRESTConsumerDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
    }

    public NSRESTConsumerDescriptor(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSRESTConsumerDescriptor create(Namespace ns, Values vals) {
        return new NSRESTConsumerDescriptor(ns, vals);
    }

    /** The node that the given document describes. */
    public static NSRESTConsumerDescriptor create(Namespace ns, com.wm.data.IData data) {
        return create(ns, Values.use(data));
    }
    private Map<String, NSName> generatedDoctypes = new LinkedHashMap<>();
    private Map<String, NSName> generatedServices = new LinkedHashMap<>();
    private Map<String, Collection<RESTOperation>> pathOperations = new LinkedHashMap<>();

    public Map<String, NSName> getGeneratedDoctypes() {
        return generatedDoctypes;
    }

    public Map<String, NSName> getGeneratedServices() {
        return generatedServices;
    }

    public Map<String, Collection<RESTOperation>> getPathOperations() {
        return pathOperations;
    }

    private Map<String, Collection<com.wm.net.HTTPMethod>> selectedOperations = new LinkedHashMap<>();
    private Map<String, com.wm.lang.ns.rsd.RestTag> restTags = new LinkedHashMap<>();

    public void setGeneratedDoctypes(Map<String, NSName> generatedDoctypes) {
        this.generatedDoctypes = generatedDoctypes;
    }

    public void setGeneratedServices(Map<String, NSName> generatedServices) {
        this.generatedServices = generatedServices;
    }

    public void setPathOperations(Map<String, Collection<RESTOperation>> pathOperations) {
        this.pathOperations = pathOperations;
    }

    /** The operations chosen for generation, as HTTP methods by path. */
    public void setSelectedOperations(Map<String, Collection<com.wm.net.HTTPMethod>> selectedOperations) {
        this.selectedOperations = selectedOperations;
    }

    public void setRESTDefinitions(Map<String, com.wm.lang.ns.rsd.RESTDefinition> definitions) {
        this.restDefinitions = definitions;
    }

    public void setRestTags(Map<String, com.wm.lang.ns.rsd.RestTag> restTags) {
        this.restTags = restTags;
    }

    /** The Swagger document of a descriptor: where it was read from and its text. */
    public static class SwaggerSource {
        private final String location;
        private final String source;

        public SwaggerSource(String location, String source) {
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

    private SwaggerSource swaggerSource;

    public SwaggerSource getSwaggerSource() {
        return swaggerSource;
    }

    /**
     * Reads the Swagger document of the descriptor: the file at path, or the swagger.json,
     * swagger.yaml or swagger.yml in the folder at path.
     */
    public void loadSwaggerSource(String path) throws java.io.IOException {
        java.io.File f = new java.io.File(path);
        if (f.isDirectory()) {
            java.io.File found = null;
            for (String n : new String[] {"swagger.json", "swagger.yaml", "swagger.yml"}) {
                java.io.File c = new java.io.File(f, n);
                if (c.isFile()) {
                    found = c;
                    break;
                }
            }
            if (found == null) {
                throw new java.io.FileNotFoundException("No Swagger document in " + f);
            }
            f = found;
        }
        swaggerSource = new SwaggerSource(f.getPath(),
                new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8));
    }




}
