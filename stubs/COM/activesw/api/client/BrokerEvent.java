/*
 * Stand-in for the Broker client library's BrokerEvent (COM.activesw.api.client), which no public
 * registry serves. An event is held in process: its type name and its encoded body (the bytes
 * given to fromBinData and returned by toBinData), and the named fields set on it in process;
 * a field never set is not found.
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

    /** The last part of the scoped type name ("Scope::Name" gives "Name"). */
    public String getBaseTypeName() {
        if (typeName == null) {
            return null;
        }
        int i = typeName.lastIndexOf("::");
        return i < 0 ? typeName : typeName.substring(i + 2);
    }

    public void setUCStringField(String name, String value) throws BrokerException {
        fields.put(name, value);
    }

    public java.util.Date getDateField(String name) throws BrokerException {
        return (java.util.Date) field(name, java.util.Date.class);
    }

    /** Elements offset to offset+max of a string sequence field; max -1 for all the rest. */
    public String[] getStringSeqField(String name, int offset, int max) throws BrokerException {
        return slice((String[]) field(name, String[].class), offset, max);
    }

    public BrokerEvent[] getStructSeqFieldAsEvents(String name, int offset, int max) throws BrokerException {
        return slice((BrokerEvent[]) field(name, BrokerEvent[].class), offset, max);
    }

    /**
     * Replaces max elements (all the rest for -1) of a struct sequence field from offset on with
     * the first count events (all for -1) of the given array.
     */
    public void setStructSeqFieldFromEvents(String name, int offset, int max, int count, BrokerEvent[] value)
            throws BrokerException {
        BrokerEvent[] src = value == null ? new BrokerEvent[0] : value;
        int n = count < 0 ? src.length : Math.min(count, src.length);
        java.util.List<BrokerEvent> seq = new java.util.ArrayList<BrokerEvent>();
        Object old = fields.get(name);
        if (old instanceof BrokerEvent[]) {
            seq.addAll(java.util.Arrays.asList((BrokerEvent[]) old));
        }
        if (offset < 0 || offset > seq.size()) {
            throw new BrokerException(BrokerException.BAD_ARGUMENT, 0, "Bad offset " + offset);
        }
        int to = max < 0 ? seq.size() : Math.min(seq.size(), offset + max);
        seq.subList(offset, to).clear();
        seq.addAll(offset, java.util.Arrays.asList(src).subList(0, n));
        fields.put(name, seq.toArray(new BrokerEvent[0]));
    }

    private static <T> T[] slice(T[] all, int offset, int max) throws BrokerException {
        if (offset < 0 || offset > all.length) {
            throw new BrokerException(BrokerException.BAD_ARGUMENT, 0, "Bad offset " + offset);
        }
        int end = max < 0 ? all.length : Math.min(all.length, offset + max);
        return java.util.Arrays.copyOfRange(all, offset, end);
    }

    private final java.util.Map<String, Object> fields = new java.util.HashMap<String, Object>();

    private Object field(String name, Class<?> type) throws BrokerException {
        Object v = fields.get(name);
        if (!type.isInstance(v)) {
            throw new BrokerFieldNotFoundException("Event " + typeName + " has no " + type.getSimpleName() + " field " + name);
        }
        return v;
    }
}
