package com.zallador.security.jaas.util;

import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import javax.security.auth.Subject;

/**
 * Reads the user, group and role principals of an authenticated subject.
 */
public class SINUtils {

    private SINUtils() {
    }

    /** The subject's user principals (subclasses included); null without a subject. */
    public static SagUserPrincipal[] getSagUserPrincipals(Subject subject) {
        return subject == null ? null : subject.getPrincipals(SagUserPrincipal.class).toArray(new SagUserPrincipal[0]);
    }

    public static SagGroupPrincipal[] getSagGroupPrincipals(Subject subject) {
        return subject == null ? null : subject.getPrincipals(SagGroupPrincipal.class).toArray(new SagGroupPrincipal[0]);
    }

    public static SagRolePrincipal[] getSagRolePrincipals(Subject subject) {
        return subject == null ? null : subject.getPrincipals(SagRolePrincipal.class).toArray(new SagRolePrincipal[0]);
    }
}
