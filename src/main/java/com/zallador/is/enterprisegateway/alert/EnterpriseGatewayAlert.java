/*
 * Carries one flagged request's details for the alert senders. The constructor copies the remote
 * address and URL from the HTTP state, and the setters fill in the rule, filter, action, request
 * type and time. clone gives a copy the alert processor can keep while the caller reuses its own.
 */
package com.zallador.is.enterprisegateway.alert;

import com.wm.app.b2b.server.HTTPState;

/**
 * What is reported when an enterprise gateway rule or one of its filters flags a request: the
 * rule and filter, the failure, and the request's address, URL and time.
 */
public class EnterpriseGatewayAlert implements Cloneable {

    private String reqIP;
    private String reqURL;
    private String reqTime;
    private String ruleName;
    private String alertAction;
    private String requestType;
    private String failedFilterName;
    private String failedFilterMessage;

    public EnterpriseGatewayAlert(HTTPState httpState) {
        // With no HTTP state the address and URL stay null, and no setter can fill them later.
        if (httpState != null) {
            reqIP = httpState.getRemoteAddr();
            reqURL = httpState.getHttpRequestUrl();
        }
    }

    public String getReqIP() {
        return reqIP;
    }

    public String getReqURL() {
        return reqURL;
    }

    public String getReqTime() {
        return reqTime;
    }

    public void setReqTime(String reqTime) {
        this.reqTime = reqTime;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getAlertAction() {
        return alertAction;
    }

    public void setAlertAction(String alertAction) {
        this.alertAction = alertAction;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getFailedFilterName() {
        return failedFilterName;
    }

    public void setFailedFilterName(String failedFilterName) {
        this.failedFilterName = failedFilterName;
    }

    public String getFailedFilterMessage() {
        return failedFilterMessage;
    }

    public void setFailedFilterMessage(String failedFilterMessage) {
        this.failedFilterMessage = failedFilterMessage;
    }

    /**
     * Object.clone copies each field; all fields are immutable Strings, so the copy shares no
     * state that can change.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
