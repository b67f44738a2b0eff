package com.wm.app.b2b.server.auth;

import com.wm.security.auth.ModuleFactory;

public class BasicModuleFactory implements ModuleFactory {

    /** Module instance handed out by this factory */
    protected com.wm.security.auth.Module _instance = new BasicModule();

    /**
     *
     * Constructor for BasicModuleFactory
     *
     */
    public BasicModuleFactory() {
    }

    /**
     * Get the current instance associated with this factory.
     * <p>
     * In the case of a factory that supports reconfiguration (e.g.
     * LDAP connection information), its
     * responsibility to return an updated instance - or the same instance
     * if no changes have occurred.
     * <p>
     *
     * @return module instance of this factory
     *
     *
     */
    @Override
    public com.wm.security.auth.Module getInstance() {
        return _instance;
    }
}
