package com.zallador.security.identity;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;

import java.util.Map;

/** Issues signed security tokens (SAML assertions) for users and turns trusted ones back into identities. */
public interface InternalSecurityTokenService {

    /** The identity that the assertion states, after its signature and validity are checked. */
    SagSecurityToken parseAssertion(String assertion) throws SagGeneralSecurityException;

    String issueAssertion(String userId, String[] groups) throws SagGeneralSecurityException;

    String issueAssertion(String userId, String[] groups, Map<String, String> roles, Map<String, String> attributes)
            throws SagGeneralSecurityException;
}
