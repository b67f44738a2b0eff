/*
 * Stand-in for the Broker client library's BrokerAdminTypeDef (COM.activesw.api.client), which
 * no public registry serves: an event type definition as the Broker's admin API reports it.
 */
package COM.activesw.api.client;

public class BrokerAdminTypeDef extends BrokerTypeDef {

    private final int validationType;

    public BrokerAdminTypeDef(String typeName, int validationType) {
        super(typeName);
        this.validationType = validationType;
    }

    public int getValidationType() {
        return validationType;
    }
}
