/*
 * Stand-in for the Broker client library's truststore file types (COM.activesw.api.client.enums),
 * which no public registry serves.
 */
package COM.activesw.api.client.enums;

public enum TruststoreType {
    JKS,
    PKCS12
}
