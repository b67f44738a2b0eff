/*
 * Carries a parsed SAML security token into iLive user setup. addUser copies the token's tenant,
 * stage, environment, account and realm URL attributes into the current thread's InvokeState, then
 * hands the token to ILiveUserManager, so that state is already in place when the manager runs.
 * Realm URLs come from the token attribute when it is present, otherwise from an HTTP request
 * header. The other static helpers read a token's tenant ID and principal name and log its
 * attributes.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.ilive.ILiveUserManager;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.util.Map;

public class SamlILiveAuthUtil {

    private static final String TENANT_ID  = "tenantID";
    private static final String STAGE_ID   = "stageID";
    private static final String ENV_NAME   = "envName";
    private static final String ACCOUNT_ID = "accountId";
    private static final String REALM_URLS = "realmURLs";
    
    /**
     * Returns the added user. Returns null for a null token, for a token without a non-empty
     * tenantID, or after any exception, which is logged as critical with the principal's qualified
     * name or the text null.
     */
    public static User addUser(SagSecurityToken token){
        logSamlAttributes(token);
        if(token == null)
            return null;
        try{
            Map<String, String> attributes = token.getAttributes();
            String tenantID = attributes.get(TENANT_ID);
            if(tenantID != null && !tenantID.isEmpty()){
                String stageID = attributes.get(STAGE_ID);
                
                // A token without a stage attribute is placed in the stage named default.
                if(stageID == null)
                    stageID = "default";
                InvokeState.getCurrentState().setTenantID(tenantID);
                InvokeState.getCurrentState().setStageID(stageID);
                InvokeState.getCurrentState().setEnvName(attributes.get(ENV_NAME));
                InvokeState.getCurrentState().setAccountID(attributes.get(ACCOUNT_ID));

                /**
                 * Handle the RealmURLs attribute. 
                 */
                String realmURLs = attributes.get(REALM_URLS);
                // The token attribute takes precedence, and the X-ILIVE-REALM-URLS request header
                // is consulted only when the attribute is missing or empty. An empty header value
                // leaves the realm URLs unset.
                if(!Strings.isEmpty(realmURLs))
                {
                    InvokeState.getCurrentState().setRealmURLs(realmURLs);
                }
                else
                {
                    ProtocolInfoIf protocolInfoIf = InvokeState.getCurrentState().getProtocolInfoIf();
                    HttpHeader req_header = (HttpHeader) protocolInfoIf.getProtocolProperty("Req_Header");
                    if (req_header != null) {
                        realmURLs = req_header.getFieldValue("X-ILIVE-REALM-URLS");
                        if(!Strings.isEmpty(realmURLs)) {
                            JournalLogger.logInfo(9999, 21, String.format("RealmURLs found in header %s", realmURLs));
                            InvokeState.getCurrentState().setRealmURLs(realmURLs); // override
                        }
                    }
                }
                
                return ILiveUserManager.addUser(token);
            }
        }catch(Exception e){
            String userID = "null";
            if(token != null) {
                SagUserPrincipal userPrinciple = token.getSagUserPrincipal();
                if( userPrinciple != null) {
                    userID = userPrinciple.getQualifiedName();
                }
            }

            JournalLogger.logCritical(42, 12, 
                                      new String[] {userID, e.getLocalizedMessage(), Server.getErrorText(e)});
        }

        return null;
    }

    public static String getTenantID(SagSecurityToken token){
        if(token != null) {
            Map<String, String> attributes = token.getAttributes();
            String tenantID = attributes.get(TENANT_ID);
            return tenantID;
        }
        return null;
    }

    /**
     * Returns the name of the token's user principal, or null for a null token.
     */
    public static String getUserPrincipalName(SagSecurityToken token){
        if(token != null) {
            return token.getSagUserPrincipal().getName();
        }
        return null;
    }
    
    public static void logSamlAttributes(SagSecurityToken token) {
        if( token == null) {
            logMessage("token is null!");
            return;
        }
        
        Map<String, String> attributes = token.getAttributes();
        StringBuilder message = new StringBuilder("logSamlAttributes>>> printing attributes : \n");
        // Each entry is written as a tab followed by name=value, with no line break between
        // entries.
        for(String attribName : attributes.keySet()) {
            message.append("\t").append(attribName).append("=").append(attributes.get(attribName));
        }
   
        logMessage(message.toString());
    }
    
    /**
     * Every helper message goes to the journal with the same fixed log codes.
     */
    public static void logMessage(String message){
        JournalLogger.log(9999, 21, 5, message);
    }
}
