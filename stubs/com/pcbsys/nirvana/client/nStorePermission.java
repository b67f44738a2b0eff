package com.pcbsys.nirvana.client;

/**
 * Stand-in for nStorePermission of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nStorePermission {

    private final String _subject;
    private final long _mask;

    private nStorePermission(String subject, long mask) {
        _subject = subject;
        _mask = mask;
    }

    /** Permission for user@host (wildcards allowed) with the permission mask. */
    public static nStorePermission createForUser(String subject, long mask) {
        return new nStorePermission(subject, mask);
    }

    public String getSubject() { return _subject; }
    public long getMask() { return _mask; }
}
