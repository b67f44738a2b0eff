/*
 * Holds a verified token's user, roles, attributes and end of validity. The constructor copies the
 * roles array, the attribute map and the date, so later changes to the caller's objects do not
 * reach the token. Null roles or attributes become empty. The role and date getters return new
 * objects each call.
 */
package com.zallador.security.identity;

import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The identity that a verified security token (a SAML assertion) states: the user, the user's
 * roles and the token's attributes.
 */
public class SagSecurityToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SagUserPrincipal user;
    private final SagRolePrincipal[] roles;
    private final Map<String, String> attributes;
    private final Date notAfter;

    /** notAfter: the end of the token's validity (null: no end stated). */
    public SagSecurityToken(SagUserPrincipal user, SagRolePrincipal[] roles, Map<String, String> attributes, Date notAfter) {
        this.notAfter = notAfter == null ? null : new Date(notAfter.getTime());
        this.user = user;
        this.roles = roles == null ? new SagRolePrincipal[0] : roles.clone();
        // LinkedHashMap keeps the attributes in the order the given map iterates them.
        this.attributes = attributes == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(attributes);
    }

    public SagUserPrincipal getSagUserPrincipal() {
        return user;
    }

    public SagRolePrincipal[] getSagRolePrincipals() {
        return roles.clone();
    }

    public Date getNotAfter() {
        // A token with no stated end reports Date(Long.MAX_VALUE), which is later than any current
        // time.
        return notAfter == null ? new Date(Long.MAX_VALUE) : new Date(notAfter.getTime());
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        // Only the role count and the attribute names are printed, not the attribute values.
        return "SagSecurityToken[user=" + (user == null ? null : user.getQualifiedName()) + ", roles=" + roles.length
                + ", attributes=" + attributes.keySet() + "]";
    }
}
