package com.zallador.security.jaas.login;

import java.security.cert.X509Certificate;

/**
 * What a client presented to log in: a user name and password (with an optional domain), or a
 * certificate chain, or a SAML assertion. Login modules read it from the shared state.
 */
public class SagCredentials {

    private String userName;
    private char[] password;
    private String domainName;
    private X509Certificate[] x509CertChain;
    private String samlAssertion;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /** "domain\\user" when a domain is set, else the user name. */
    public String getQualifiedName() {
        if (userName == null) {
            return null;
        }
        return (domainName == null || domainName.length() == 0) ? userName : domainName + "\\" + userName;
    }

    public X509Certificate[] getX509CertChain() {
        return x509CertChain;
    }

    public void setX509CertChain(X509Certificate[] chain) {
        this.x509CertChain = chain;
    }

    public String getSamlAssertion() {
        return samlAssertion;
    }

    public void setSamlAssertion(String samlAssertion) {
        this.samlAssertion = samlAssertion;
    }
}
