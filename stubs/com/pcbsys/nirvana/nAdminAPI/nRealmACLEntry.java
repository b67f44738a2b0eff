package com.pcbsys.nirvana.nAdminAPI;

/**
 * Stand-in for nRealmACLEntry of the administration API of the Universal Messaging (Nirvana) server,
 * which no package registry serves. Written from what this program calls; there is no realm
 * server to reach from here, so connecting fails.
 */
public class nRealmACLEntry {

    private final String _subject;
    private boolean _fullPrivileges;

    public nRealmACLEntry(String subject) {
        _subject = subject;
    }

    public String getSubject() { return _subject; }
    public void setFullPrivileges(boolean on) { _fullPrivileges = on; }
    public boolean getFullPrivileges() { return _fullPrivileges; }
}
