package com.zallador.client;

/**
 * The facts of the current invocation that the server hands to client code it calls: the user,
 * and in a cloud deployment the tenant, environment, stage, account and realm URLs.
 */
public class ServerInvokeState {

    private String userName;
    private String tenantId;
    private String envName;
    private String stage;
    private String accountId;
    private String realmUrls;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String envName) {
        this.envName = envName;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getRealmUrls() {
        return realmUrls;
    }

    public void setRealmUrls(String realmUrls) {
        this.realmUrls = realmUrls;
    }
}
