package com.wm.app.b2b.server.accountlocking.resources;

/**
 * Simply adds _en to the name of the default resource bundle.
 */
public class AccountLockingBundle_en extends AccountLockingBundle {
}
