package com.zallador.is.oauth.config;

import com.zallador.util.IDataMap;

import java.io.Serializable;

/**
 * What an authorization code was issued for, kept until the client exchanges it for a token: the
 * client, the redirect URI and scope of the request, the resource owner who approved it and the
 * PKCE code challenge.
 */
public class AuthCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String authCode;
    private String clientId;
    private String redirectUri;
    private String scope;
    private String resourceOwner;
    private String codeChallenge;
    private String codeChallengeMethod;

    /** Takes client_id, redirect_uri and scope of the approval request. */
    public AuthCode(IDataMap pipe) {
        clientId = pipe.getAsNonEmptyString("client_id");
        redirectUri = pipe.getAsNonEmptyString("redirect_uri");
        scope = pipe.getAsNonEmptyString("scope");
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getScope() {
        return scope;
    }

    public String getResourceOwner() {
        return resourceOwner;
    }

    public void setResourceOwner(String resourceOwner) {
        this.resourceOwner = resourceOwner;
    }

    public String getCodeChallenge() {
        return codeChallenge;
    }

    public void setCodeChallenge(String codeChallenge) {
        this.codeChallenge = codeChallenge;
    }

    public String getCodeChallengeMethod() {
        return codeChallengeMethod;
    }

    public void setCodeChallengeMethod(String codeChallengeMethod) {
        this.codeChallengeMethod = codeChallengeMethod;
    }
}
