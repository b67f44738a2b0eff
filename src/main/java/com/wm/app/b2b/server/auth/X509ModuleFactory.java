/*
 * Supplies one X509Module created in the constructor, and every getInstance call on a factory
 * returns that same module.
 */
package com.wm.app.b2b.server.auth;

import com.wm.security.auth.ModuleFactory;

/**
 * Module factory used to instantiate X509Module instances.
 * 
 */
public class X509ModuleFactory implements ModuleFactory {

    protected com.wm.security.auth.Module instance;

    public X509ModuleFactory () {

        this.instance = new X509Module();

    }

    @Override
    public com.wm.security.auth.Module getInstance() {

        return this.instance;
    }

}
