// Stand-in for the IAIK security toolkit (iaik), which no registry serves.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the IAIK toolkit's subject alternative name extension (2.5.29.17). */
public class SubjectAltName extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");

    private static final String[] TYPES = { "otherName", "rfc822Name", "dNSName", "x400Address",
            "directoryName", "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };

    private final List<String> names = new ArrayList<>();

    /** The entries as the JDK gives them: lists of the type number and the value. */
    public SubjectAltName(Collection<List<?>> entries) {
        for (List<?> e : entries) {
            int type = (Integer) e.get(0);
            String typeName = type >= 0 && type < TYPES.length ? TYPES[type] : String.valueOf(type);
            Object value = e.get(1);
            names.add(typeName + ": " + (value instanceof byte[] ? "(encoded)" : String.valueOf(value)));
        }
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        return String.join(", ", names);
    }
}
