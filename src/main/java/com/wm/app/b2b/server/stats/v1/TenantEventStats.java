/*
 * Adds tenant, stage and sub-domain labels to EventStats; none of the labels changes any counter.
 */
package com.wm.app.b2b.server.stats.v1;

/**
 * Event statistics tagged with tenant, stage and sub-domain.
 */
public class TenantEventStats extends EventStats {
    /**
     * Stays null until its setter is called; TenantServiceStats sets all three labels in its
     * constructor.
     */
    private String tenantID;
    private String stageID;
    private String subDomain;

    public String getTenantID() {
        return tenantID;
    }

    public void setTenantID(String tenantID) {
        this.tenantID = tenantID;
    }

    public String getStageID() {
        return stageID;
    }

    public void setStageID(String stageID) {
        this.stageID = stageID;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain (String subDomain) {
        this.subDomain = subDomain;
    }
}
