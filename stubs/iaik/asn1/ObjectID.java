// Stand-in for the IAIK security toolkit (iaik), which no registry serves.
package iaik.asn1;

/**
 * Stand-in for the IAIK toolkit's ASN.1 object identifier: the dotted OID and its short name.
 */
public class ObjectID {

    public static final ObjectID commonName = new ObjectID("2.5.4.3", "CN");

    private final String id;
    private final String shortName;

    public ObjectID(String id, String shortName) {
        this.id = id;
        this.shortName = shortName;
    }

    public String getID() {
        return id;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean equals(Object o) {
        return o instanceof ObjectID && id.equals(((ObjectID) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return shortName;
    }
}
