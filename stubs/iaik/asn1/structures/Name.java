// Stand-in for the IAIK security toolkit (iaik), which no registry serves.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.Principal;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the IAIK toolkit's X.500 distinguished name: it wraps the JDK's principal and
 * reads its relative distinguished names.
 */
public class Name implements Principal {

    private final X500Principal principal;
    private final String name;

    public Name(X500Principal principal, String name) {
        this.principal = principal;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The value of the first attribute of the type (e.g. ObjectID.commonName), or null. */
    public String getRDN(ObjectID type) {
        try {
            List<Rdn> rdns = new LdapName(principal.getName(X500Principal.RFC2253)).getRdns();
            // LdapName lists the RDNs from the last to the first; the first one of the name is wanted
            for (int i = rdns.size() - 1; i >= 0; i--) {
                Rdn rdn = rdns.get(i);
                if (rdn.getType().equalsIgnoreCase(type.getShortName()) || rdn.getType().equals(type.getID())) {
                    return String.valueOf(rdn.getValue());
                }
            }
        } catch (InvalidNameException e) {
            return null;
        }
        return null;
    }

    public boolean equals(Object o) {
        return o instanceof Name && principal.equals(((Name) o).principal);
    }

    public int hashCode() {
        return principal.hashCode();
    }

    public String toString() {
        return name;
    }
}
