package com.pcbsys.nirvana.nSpace;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import java.util.Hashtable;

/**
 * Stand-in for NirvanaContextFactory of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class NirvanaContextFactory implements InitialContextFactory {

    /** The naming context is kept on the realm, which cannot be reached from here. */
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Object url = environment == null ? null : environment.get(Context.PROVIDER_URL);
        throw new NamingException("Realm unreachable: " + url);
    }
}
