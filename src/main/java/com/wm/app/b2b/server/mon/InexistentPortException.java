package com.wm.app.b2b.server.mon;

/**
 * The port that a monitored object stands for no longer exists on the server.
 */
public class InexistentPortException extends ISMException {

    private static final long serialVersionUID = 1L;

    private final String name;

    public InexistentPortException(String name) {
        super("No such port: " + name);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
