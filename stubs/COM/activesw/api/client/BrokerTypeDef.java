/*
 * Stand-in for the Broker client library's BrokerTypeDef (COM.activesw.api.client), which no
 * public registry serves: the definition of an event type as a Broker holds it.
 */
package COM.activesw.api.client;

public class BrokerTypeDef {

    private final String typeName;

    public BrokerTypeDef(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}
