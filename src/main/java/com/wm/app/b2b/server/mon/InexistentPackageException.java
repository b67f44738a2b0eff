package com.wm.app.b2b.server.mon;

/**
 * The package that a monitored object stands for no longer exists on the server.
 */
public class InexistentPackageException extends ISMException {

    private static final long serialVersionUID = 1L;

    private final String name;

    public InexistentPackageException(String name) {
        super("No such package: " + name);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
