package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSName;
import com.wm.net.HTTPMethod;
import com.wm.util.Values;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A path of an OpenAPI document and its operations by HTTP method.
 */
public class PathItem {
    private String description;
    private java.util.Map<String, Object> extensions;
    private java.util.List<Parameter> parameters;
    private String ref;
    private java.util.List<Server> servers;
    private String summary;


    private String path;
    private Map<HTTPMethod, Operation> operations = new LinkedHashMap<>();

    public PathItem() {
    }

    public PathItem(String path) {
        this.path = path;
    }

    /**
     * The path with its operations as a descriptor stores them: each HTTP method name with the
     * operation's serviceNSName and resourceNSName (and parameters, requestBody and responses when stored).
     */
    public static PathItem create(String path, Values v) {
        PathItem p = new PathItem(path);
        if (v != null) {
            for (String m : v.getValueKeys()) {
                Values o = v.getValues(m);
                HTTPMethod method;
                try {
                    method = HTTPMethod.valueOf(m.toUpperCase());
                } catch (IllegalArgumentException e) {
                    continue;
                }
                if (o != null) {
                    Operation op = new Operation();
                    op.setServiceNSName(NSName.create(o.getString("serviceNSName")));
                    op.setResourceNSName(NSName.create(o.getString("resourceNSName")));
                    op.setPath(path);
                    Values[] params = o.getValuesArray("parameters");
                    for (int i = 0; params != null && i < params.length; i++) {
                        op.getParameters().add(Parameter.create(params[i]));
                    }
                    op.setRequestBody(RequestBody.create(o.getValues("requestBody")));
                    op.setResponses(Responses.create(o.getValues("responses")));
                    p.operations.put(method, op);
                }
            }
        }
        return p;
    }

    public Values getValues() {
        return getValues(false);
    }

    /** As getValues, with each operation's parameters, requestBody and responses when details is true. */
    public Values getValues(boolean details) {
        Values v = new Values();
        for (Map.Entry<HTTPMethod, Operation> e : operations.entrySet()) {
            Values o = new Values();
            Operation op = e.getValue();
            if (op.getServiceNSName() != null) {
                o.put("serviceNSName", op.getServiceNSName().getFullName());
            }
            if (op.getResourceNSName() != null) {
                o.put("resourceNSName", op.getResourceNSName().getFullName());
            }
            if (details && op.getParameters() != null && !op.getParameters().isEmpty()) {
                Values[] params = new Values[op.getParameters().size()];
                for (int i = 0; i < params.length; i++) {
                    params[i] = op.getParameters().get(i).getValues();
                }
                o.put("parameters", params);
            }
            if (details && op.getRequestBody() != null) {
                o.put("requestBody", op.getRequestBody().getValues());
            }
            if (details && op.getResponses() != null) {
                o.put("responses", op.getResponses().getValues());
            }
            v.put(e.getKey().name(), o);
        }
        return v;
    }

    public String getPath() {
        return path;
    }

    public Map<HTTPMethod, Operation> getOperations() {
        return operations;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void setParameters(java.util.List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setServers(java.util.List<Server> servers) {
        this.servers = servers;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void addOperation(HTTPMethod method, Operation operation) {
        operations.put(method, operation);
    }

    /** Replaces the operations by a new map (a new empty one for null); the old map is left as it was. */
    public void setOperations(Map<HTTPMethod, Operation> operations) {
        this.operations = operations == null ? new LinkedHashMap<>() : operations;
    }
}
