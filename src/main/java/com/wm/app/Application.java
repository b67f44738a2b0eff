package com.wm.app;

/**
 * The application as a whole: gives the class loader that loaded the server's own classes, for
 * threads that serve a request outside the server's own thread pool.
 */
public final class Application {

    private Application() {
    }

    public static ClassLoader getApplicationClassLoader() {
        return Application.class.getClassLoader();
    }
}
