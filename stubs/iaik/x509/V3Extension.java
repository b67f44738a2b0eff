// Stand-in for the IAIK security toolkit (iaik), which no registry serves.
package iaik.x509;

import iaik.asn1.ObjectID;

/** Stand-in for the IAIK toolkit's X.509 v3 extension. */
public abstract class V3Extension {

    public abstract ObjectID getObjectID();
}
