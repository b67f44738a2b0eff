package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nRealmUnreachableException;
import com.pcbsys.nirvana.client.nSessionAttributes;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for nRealmNode of the administration API of the Universal Messaging (Nirvana) server,
 * which no package registry serves. Written from what this program calls; there is no realm
 * server to reach from here, so connecting fails.
 */
public class nRealmNode {

    /** The access control list of a realm, by subject. */
    public static class ACL {
        private final Map<String, nRealmACLEntry> _entries = new HashMap<String, nRealmACLEntry>();

        public Object find(String subject) {
            return _entries.get(subject);
        }
    }

    private final nSessionAttributes _attributes;
    private final ACL _acl = new ACL();

    /** Connects to the realm; no realm can be reached from this stand-in. */
    public nRealmNode(nSessionAttributes attributes) throws nBaseClientException {
        _attributes = attributes;
        throw new nRealmUnreachableException("Realm unreachable: " + attributes);
    }

    public ACL getACLs() {
        return _acl;
    }

    public void modACLEntry(nRealmACLEntry entry) throws nBaseClientException {
        throw new nRealmUnreachableException("Realm unreachable: " + _attributes);
    }

    public void close() {
    }
}
