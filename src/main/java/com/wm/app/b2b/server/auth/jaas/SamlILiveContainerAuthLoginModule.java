/*
 * A JAAS login module that turns a SAML assertion string into a SagSecurityToken and succeeds only
 * when the token has both a tenant ID and a user principal name. authenticate leaves the token in
 * the shared state: under the container key when a tenant ID is present, and under the plain
 * SagSecurityToken key otherwise. On success it also sets a flag for later modules. commit reads
 * the container-key token, registers its user with ILiveContainerUserManager and copies that
 * user's name into the shared SagCredentials.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.app.b2b.server.ilive.ILiveContainerUserManager;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import javax.security.auth.login.LoginException;

public class SamlILiveContainerAuthLoginModule extends AbstractLoginModule {

    /**
     * Shared-state key set to "true" after a successful authenticate, so other modules in the same
     * login can check it.
     */
    protected final static String IS_SAML_ILIVE_CONTAINER_AUTH_LM_SUCCESS = "IS_SamlILiveContainerAuthLoginModule_Success";

    @Override
    public boolean commit() throws LoginException {
        // userId is assigned here rather than in authenticate, from the user the container manager
        // registers for the token. With no token or no user, there is no commit.
        SagSecurityToken token = (SagSecurityToken) sharedState.get("SagSecurityToken_iLiveContainer");
        if (token != null) {
            User user = ILiveContainerUserManager.addUser(token);
            if (user != null) {
                userId = user.getName();
                SagCredentials sagCreds = (SagCredentials) sharedState.get("com.zallador.security.jaas.sagcredentials");
                sagCreds.setUserName(userId);
                return super.commit();
            }
        }
        return false;
    }

    protected boolean authenticate(SagCredentials userCreds) throws LoginException {
        boolean retVal = false;
        // Passes the basic login module's success key to continueWithAuthentication, and skips
        // this module when that check says not to continue.
        if (!continueWithAuthentication(new String[] { "IS_BasicLoginModule_Success"})) {
            return false;
        }

        String userName = null;
        String tenantId = null;
        if ((userCreds instanceof ISCredentials)) {
            String samlAssertion = (String) ((ISCredentials) userCreds).getSamlAssertion();

            if (samlAssertion != null) {
                try {
                    SAMLOSGiManager manager = SAMLOSGiManager.instance();
                    String assertion = samlAssertion;
                    SagSecurityToken token = manager.getSagSecurityToken(assertion);
                    tenantId = SamlILiveAuthUtil.getTenantID(token);
                    userName = SamlILiveAuthUtil.getUserPrincipalName(token);
                    if(Strings.isEmpty(tenantId)){
                        // A token without a tenant is stored under the plain key for other
                        // modules. This module then returns false, because tenantId stays empty.
                        sharedState.put("SagSecurityToken", token);
                    }else {
                        sharedState.put("SagSecurityToken_iLiveContainer", token);
                    }
                }
                catch (Exception e) {
                    JournalLogger.logError(12, 12, this.userId, e);
                    if(JournalLogger.isLogEnabled(12, 6)) {
                        e.printStackTrace();
                        Server.logError(e);
                    }
                    // A failure to build the token clears userId and fails the whole login instead
                    // of returning false.
                    this.userId = null;
                    throw new LoginException(e.getLocalizedMessage());
                }
            }
        }

        if(!Strings.isEmpty(tenantId) && !Strings.isEmpty(userName)){
            retVal = true;
            JournalLogger.log(9, 12, 6, userName );
            sharedState.put(IS_SAML_ILIVE_CONTAINER_AUTH_LM_SUCCESS, "true");
        }
        return retVal;
    }
}
