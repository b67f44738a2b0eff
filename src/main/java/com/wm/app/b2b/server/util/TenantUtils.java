package com.wm.app.b2b.server.util;

import com.wm.app.b2b.server.InvokeState;
import com.wm.util.text.Strings;

public class TenantUtils {

    private static String ENV_TENANT_ID = "TENANT_ID";
    private static String ENV_ACCOUNT_ID = "ACCOUNT_ID";
    private static String ENV_NAME = "ENV_NAME";
    private static String ENV_STAGE_ID = "STAGE_ID";
	
	/**
	 * Report the environment name or tenant id in that order of precedence.
	 * 
	 * <p>
	 * 
	 * First, check the global per-request storage.
	 * 
	 * <p>
	 * 
	 * Next, check the client environment.
	 * 
	 * @return if non-null, environment name or tenant ID of the current
	 *         invocation if TOS is being executed in a multitenant environment
	 *         
	 * @exclude
	 */
	 public static String getEnvNameOrTenantId() {
		// Environment name takes precedence over tenant ID; request state is checked before the
		// process environment at each stage.
		String envName = "";
		InvokeState invokeState = InvokeState.getCurrentState();
		if(invokeState != null){
			envName = invokeState.getEnvName();
		}
		if(envName == null || Strings.isEmpty(envName)){
			// System.getenv returns null when unset, so the result may be null.
			envName = System.getenv(TenantUtils.ENV_NAME);
		}
		if(envName == null || Strings.isEmpty(envName)){
			if(invokeState != null){
				// Tenant ID is consulted only when neither source gave an environment name.
				envName = invokeState.getTenantID();
			}
			if(envName == null || Strings.isEmpty(envName)){
				envName = System.getenv(TenantUtils.ENV_TENANT_ID);
			}
		}
		return envName;
	}
	
	 /**
	  * Reports the account ID of the current invocation if TOS is being
	  * executed in a multitenant environment
	  * 
	  * @return account identifier
	  */
	 public static String getAccountId () {
		 InvokeState invokeState = InvokeState.getCurrentState();
		 String accId = "";
		 if(invokeState != null){
			 accId = invokeState.getAccountID();
		 }
		 // Empty is tested with String.isEmpty here, the others use Strings.isEmpty; the result is
		 // null when neither source has a value.
		 if(accId == null || accId.isEmpty()){
			 accId = System.getenv(TenantUtils.ENV_ACCOUNT_ID);
		 }
		 return accId;
	 }
	 
	/**
	 * Reports the tenant ID of the current invocation if TOS is being executed in a multitenant
	 * environment. 
	 *<br/>
	 * First, check the global per-request storage 
	 * Next, check the client environment.
	 *
	 * @return if non-null, tenant ID of the current invocation if TOS is being executed in a multitenant environment
	 *         
	 * @exclude
	 */
	public static String getTenantId() {
		String tenantId = "";
		InvokeState invokeState = InvokeState.getCurrentState();
		if(invokeState != null) {
			tenantId = invokeState.getTenantID();
		}
		// With no current invocation state the environment variable is the only source.
		if(tenantId == null || Strings.isEmpty(tenantId)) {
			tenantId = System.getenv(TenantUtils.ENV_TENANT_ID);
		}
		return tenantId;
	}
	
	/**
	 * Report the environment name.
	 * 
	 * <p>
	 * 
	 * First, check the global per-request storage.
	 * 
	 * <p>
	 * 
	 * Next, check the client environment.
	 * 
	 * @return if non-null, environment name of the current invocation if TOS is being executed 
	 * in a multitenant environment
	 * 
	 */
	 public static String getEnvName() {
		String envName = "";
		InvokeState invokeState = InvokeState.getCurrentState();
		if(invokeState != null){
			envName = invokeState.getEnvName();
		}
		if(envName == null || Strings.isEmpty(envName)){
			envName = System.getenv(TenantUtils.ENV_NAME);
		}
		return envName;
	}
	 
	 
	/**
	 * Gets the stage ID.
	 * 
	 * First check is made at the global per-request storage 
	 * Next, a check to be made on the client environment
	 * 
	 * @return stage identifier
	 */
    public static String getStageId() {
        String stageId = "";
        InvokeState invokeState = InvokeState.getCurrentState();
        if(invokeState != null) {
            stageId = invokeState.getStageID();
        }
        // Falls back to the STAGE_ID variable; returns null if that is unset too.
        if(stageId == null || Strings.isEmpty(stageId)) {
            stageId = System.getenv(TenantUtils.ENV_STAGE_ID);
        }
        return stageId;
    }
}
