package com.wm.app.b2b.server.mon;

/**
 * The service that a monitored object stands for no longer exists on the server.
 */
public class InexistentServiceException extends ISMException {

    private static final long serialVersionUID = 1L;

    private final String name;

    public InexistentServiceException(String name) {
        super("No such service: " + name);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
