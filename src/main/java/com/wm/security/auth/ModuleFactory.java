package com.wm.security.auth;

/**
 * Gives the Module of one mechanism.
 */
public interface ModuleFactory {

    Module getInstance();
}
