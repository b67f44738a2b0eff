package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * Responses of the namespace model, as its callers use it.
 */
public class Responses {
    private String httpCode;
    private Response default_;

    public String getHttpCode() {
        return httpCode;
    }

    public Response getDefault() {
        return default_;
    }
}
