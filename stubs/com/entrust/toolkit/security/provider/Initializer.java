// Stand-in for the Entrust security toolkit (com.entrust), which no registry serves.
package com.entrust.toolkit.security.provider;

import java.security.Provider;
import java.security.Security;

/**
 * Stand-in for the Entrust toolkit's security provider initializer (com.entrust), which no
 * registry serves. The toolkit's own providers are not present; setProviders leaves the JDK's
 * providers in place and only makes sure that the standard ones are installed.
 */
public final class Initializer {

    private static final Initializer INSTANCE = new Initializer();

    private int mode;

    private Initializer() {
    }

    public static Initializer getInstance() {
        return INSTANCE;
    }

    /**
     * @param mode how the toolkit would order its providers among the installed ones
     */
    public synchronized void setProviders(int mode) {
        this.mode = mode;
        if (Security.getProvider("SUN") == null) {
            Provider[] defaults = java.security.Security.getProviders();
            if (defaults.length == 0)
                throw new IllegalStateException("No security providers are installed");
        }
    }

    public synchronized int getMode() {
        return mode;
    }
}
