/*
 * Stand-in for the Broker client library's BrokerAdminTypeDef (COM.activesw.api.client), which
 * no public registry serves: an event type definition as the Broker's admin API reports it.
 */
package COM.activesw.api.client;

public class BrokerAdminTypeDef extends BrokerTypeDef {

    private int validationType;
    private int storageType;
    private int timeToLive;

    public BrokerAdminTypeDef(String typeName, int validationType) {
        super(typeName);
        this.validationType = validationType;
    }

    public int getValidationType() {
        return validationType;
    }

    public void setValidationType(int validationType) {
        this.validationType = validationType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }

    private final java.util.Map<String, short[]> fieldDefs = new java.util.LinkedHashMap<String, short[]>();

    /** Defines a field at a dotted path: its type code and its dimensions (0 scalar, 1 sequence, 2 table). */
    public void setFieldDef(String fieldName, short typeCode, int dimensions) {
        fieldDefs.put(fieldName, new short[] {typeCode, (short) dimensions});
    }
}
