/*
 * Stand-in for the Broker client library's BrokerEvent (COM.activesw.api.client), which no public
 * registry serves. An event is held in process: its type name and its encoded body (the bytes
 * given to fromBinData and returned by toBinData). Named fields exist only on events that a
 * Broker builds, so none is found on these.
 */
package COM.activesw.api.client;

public class BrokerEvent {

    private final String typeName;
    private byte[] binData;
    private long receiptSequenceNumber;
    private int redeliveryCount = -1;

    public BrokerEvent(BrokerClient client, String typeName) {
        this.typeName = typeName;
    }

    public static BrokerEvent fromBinData(BrokerClient client, byte[] data, String typeName) throws BrokerException {
        BrokerEvent e = new BrokerEvent(client, typeName);
        e.binData = (data == null) ? new byte[0] : data.clone();
        return e;
    }

    public byte[] toBinData() {
        return (binData == null) ? new byte[0] : binData.clone();
    }

    public String getTypeName() {
        return typeName;
    }

    public long getReceiptSequenceNumber() {
        return receiptSequenceNumber;
    }

    /** -1 when the client does not count redeliveries. */
    public int getRedeliveryCount() {
        return redeliveryCount;
    }

    public String getStringField(String name) throws BrokerException {
        return (String) field(name, String.class);
    }

    /** The field at a dotted path, e.g. "Properties.ClientType". */
    public String getUCStringField(String path) throws BrokerException {
        BrokerEvent e = this;
        int dot;
        while ((dot = path.indexOf('.')) > 0) {
            e = (BrokerEvent) e.field(path.substring(0, dot), BrokerEvent.class);
            path = path.substring(dot + 1);
        }
        return (String) e.field(path, String.class);
    }

    public BrokerEvent getStructFieldAsEvent(String name) throws BrokerException {
        return (BrokerEvent) field(name, BrokerEvent.class);
    }

    private Object field(String name, Class<?> type) throws BrokerException {
        throw new BrokerFieldNotFoundException("Event " + typeName + " has no " + type.getSimpleName() + " field " + name);
    }
}
