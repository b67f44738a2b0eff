// Stand-in for the IAIK security toolkit (iaik), which no registry serves.
package iaik.x509;

/** Stand-in for the IAIK toolkit's error of an extension that cannot be decoded. */
public class X509ExtensionInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public X509ExtensionInitException(String message) {
        super(message);
    }
}
