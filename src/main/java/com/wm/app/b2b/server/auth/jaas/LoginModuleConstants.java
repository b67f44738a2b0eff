/*
 * Holds two string constants naming a security token and its iLive container form.
 */
package com.wm.app.b2b.server.auth.jaas;

public interface LoginModuleConstants {
	
	public static final String SAG_SECURITY_TOKEN = "SagSecurityToken";
	public static final String SAG_SECURITY_TOKEN_ILIVE_CONTAINER = "SagSecurityToken_iLiveContainer";
	
}
