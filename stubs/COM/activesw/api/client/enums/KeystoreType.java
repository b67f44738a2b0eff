/*
 * Stand-in for the Broker client library's keystore file types (COM.activesw.api.client.enums),
 * which no public registry serves.
 */
package COM.activesw.api.client.enums;

public enum KeystoreType {
    PKCS12,
    JKS
}
