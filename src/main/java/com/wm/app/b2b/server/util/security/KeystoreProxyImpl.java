/*
 * Connects the keystore manager to server password storage through a private-constructor singleton
 * that init registers with ISKeyStoreManager. Store, retrieve and remove calls are forwarded to
 * OutboundPasswordManager, and package lookups go to OutboundPasswordAdministrator. Tenant and
 * stage IDs come from the current invocation state.
 */
package com.wm.app.b2b.server.util.security;

import com.talrero.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.passman.PasswordManagerException;
import com.wm.security.keystore.IKeystoreProxy;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ServerException;
import com.wm.util.security.WmSecureString;

public class KeystoreProxyImpl implements IKeystoreProxy {

    private KeystoreProxyImpl() {

    }

    public static class Holder {
	private static KeystoreProxyImpl instance = new KeystoreProxyImpl();
    }

    /**
     * Registers the singleton first, then loads all stores. A ServerException from either step is
     * logged rather than thrown.
     */
    public static void init() {
	try {
	    ISKeyStoreManager keyMgr = ISKeyStoreManager.getInstance();
	    keyMgr.registerKeystoreProxy(Holder.instance);
	    keyMgr.loadAllStores();
	} catch (ServerException e) {
	    Server.logError(e);
	}
    }

    public void storePassword(String packageName, String handle, String password) throws PasswordManagerException {
	OutboundPasswordManager.storePassword(packageName, handle, new WmSecureString(password));

    }

    public WmSecureString retrivePassword(String packageName, String handle) throws PasswordManagerException {
	return OutboundPasswordManager.retrievePassword(packageName, handle);
    }

    public void removePassword(String packageName, String handle) throws PasswordManagerException {
	OutboundPasswordManager.removePassword(packageName, handle);

    }

    public PasswordManager getPackagePasswordManager(String packageName) throws PasswordManagerException {
	return OutboundPasswordAdministrator.getPkgPassMan(packageName);
    }

    public boolean inILive() {
	return Server.inILive();
    }

    public String getTenantId() {
	return InvokeState.getCurrentState().getTenantID();
    }

    public String getStageId() {
	return InvokeState.getCurrentState().getStageID();
    }

    /**
     * Returns a name only in ILive mode with both IDs present; for example, tenant "t1" and stage
     * "s2" give "pkg_t1_s2". In every other case it returns null.
     */
    public String getTenantPackageName() {
	if (inILive() && getTenantId() != null && getStageId() != null) {
	    return "pkg_" + getTenantId() + "_" + getStageId();
	}
	return null;
    }

}
