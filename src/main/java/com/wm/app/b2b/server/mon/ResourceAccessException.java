package com.wm.app.b2b.server.mon;

/**
 * The caller may not read or change the named resource: the service behind it denied access.
 */
public class ResourceAccessException extends ISMException {

    private static final long serialVersionUID = 1L;

    private final String resource;

    public ResourceAccessException(String resource) {
        super("Access denied to resource " + resource);
        this.resource = resource;
    }

    public String getResource() {
        return resource;
    }
}
