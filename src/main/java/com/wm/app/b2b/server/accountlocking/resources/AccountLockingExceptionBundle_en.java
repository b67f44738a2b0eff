package com.wm.app.b2b.server.accountlocking.resources;

/**
 * Simply adds _en to the name of the displayable resource bundle.
 */
public class AccountLockingExceptionBundle_en extends AccountLockingExceptionBundle {
}
