package com.wm.lang.ns.openapi.models;

import com.wm.util.Values;
import java.util.*;

/**
 * The responses of an OpenAPI operation by HTTP status code, and the default one.
 */
public class Responses {
    private java.util.Map<String, Object> extensions;

    protected Map<String, Response> httpCode = new LinkedHashMap<>();
    private Response default_;

    public Map<String, Response> getHttpCode() {
        return httpCode;
    }

    public Response getDefault() {
        return default_;
    }

    public void setDefault(Response defaultResponse) {
        this.default_ = defaultResponse;
    }

    public void setExtentions(java.util.Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    public void addHttpCode(String code, Response response) {
        httpCode.put(code, response);
    }

    /** The responses as a descriptor stores them: the default one and each one by status code. */
    public Values getValues() {
        Values v = new Values();
        if (default_ != null) {
            v.put("default", default_.getValues());
        }
        Values codes = new Values();
        for (Map.Entry<String, Response> e : httpCode.entrySet()) {
            if (e.getValue() != null) {
                codes.put(e.getKey(), e.getValue().getValues());
            }
        }
        v.put("httpCode", codes);
        return v;
    }

    /** The responses that getValues stored; null for null. */
    public static Responses create(Values v) {
        if (v == null) {
            return null;
        }
        Responses r = new Responses();
        r.setDefault(Response.create(v.getValues("default")));
        Values codes = v.getValues("httpCode");
        for (String k : codes == null ? new String[0] : codes.getValueKeys()) {
            r.addHttpCode(k, Response.create(codes.getValues(k)));
        }
        return r;
    }
}
