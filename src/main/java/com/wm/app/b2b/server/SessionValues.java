/*
 * Converts a server Session into a flat Values map keyed by fixed strings, and rebuilds fields and
 * a Session from such a map or from its binary encoding. The Session constructor copies the
 * session's entries, adds its bookkeeping data (ID, name, start, user, last call, timeout, calls,
 * version) under the key constants, and mirrors each into a typed field. The byte[] and Values
 * constructors obtain a map and then fill the fields through restoreFields. getSession reverses
 * the process, and getValuesPreCoded produces a map holding only the bookkeeping keys plus, when
 * other entries exist, the whole map packed as bytes under EncodedKey, which the Values
 * constructor unpacks.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.RPCBinCoder2;

import java.io.IOException;
import java.util.Date;

public class SessionValues {
    /**
     * Writers and readers share these key strings, so renaming one stops restoreFields and
     * getSession from finding entries stored under the earlier name.
     */
    protected static final String SessionIDKey = "SessionIDKey123";
    protected static final String NameKey      = "NameKey123";
    protected static final String StartKey     = "StartKey123";
    protected static final String UserKey      = "UserKey123";
    protected static final String LastCallKey  = "LastCallKey123";
    protected static final String TimeoutKey   = "TimeoutKey123";
    protected static final String CallsKey     = "CallsKey123";
    protected static final String EncodedKey   = "EncodedKey123";
    protected static final String VersionKey   = "Version123";

    private String sessionID;
    private String name;
    private long start;
    private String user;
    private long lastCall;
    private long timeout;
    private int calls;
    private int version;

    /**
     * None of the constructors fill this field; it changes only through setEncoding.
     */
    private byte[] encoding;
    private Values values;

    public SessionValues(Session sess) throws NullPointerException {
        if (sess == null)
            throw new NullPointerException();

        values = new Values();
        // The session's own entries are copied first, so the bookkeeping puts below replace any
        // entry that already uses one of the key names.
        values.copyFrom(sess);
        
        values.put(SessionIDKey, sess.getSessionID());
        setSessionID(sess.getSessionID());
        values.put(NameKey, sess.getName());
        setName(sess.getName());
        // Start and user are stored only when present, so the map may lack StartKey or UserKey;
        // restoreFields then leaves start at 0.
        if (sess.getStart() != null) {
            values.put(StartKey, Long.valueOf(sess.getStart().getTime()));
            setStart(sess.getStart().getTime());
        }
        if (sess.getUser() != null) {
            values.put(UserKey, sess.getUser().getName());
            setUser(sess.getUser().getName());
        }
        values.put(LastCallKey, Long.valueOf(sess.getLast()));
        setLastCall(sess.getLast());
        values.put(TimeoutKey, Long.valueOf(sess.getTimeout()));
        setTimeout(sess.getTimeout());
        values.put(CallsKey, Integer.valueOf(sess.getCalls()));
        setCalls(sess.getCalls());
        values.put(VersionKey, Integer.valueOf(sess.getVersion()));
        setVersion(sess.getVersion());
    }

    /**
     * An empty array is rejected here, and a null array fails on the length check with a
     * NullPointerException.
     */
    public SessionValues(byte[] encoding) throws Exception {
        if (encoding.length == 0)
            throw new Exception("SessionValues(byte[]): Invalid argument");

        try {
            RPCBinCoder2 rpc = new RPCBinCoder2(new ServerReferenceManager());
            rpc.setEncodeUnkAsString(false);
            values = rpc.decodeFromBytes(encoding);
        }
        catch (Exception x) {
            throw x;
        }
        restoreFields();
    }

    public SessionValues(Values v) throws Exception {
        if (v == null || v.isEmpty())
            throw new Exception("SessionValues(Values): Invalid argument");

        // When the packed bytes decode, the decoded map replaces the given one entirely. Any
        // failure, including a value under EncodedKey that is not a byte[], falls back to using
        // the given map as it is.
        if (v.containsKey(EncodedKey)) {
            try {
                byte[] encoded = (byte[])v.get(EncodedKey);
                IDataBinCoder idbc = new IDataBinCoder();
                IData idt = idbc.decodeFromBytes(encoded);
                values = Values.use(idt);
            }
            catch (Throwable x) {
                values = v;
            }
        }
        else
            values = v;
        restoreFields();
    }

    private void restoreFields() {
        setSessionID(values.getString(SessionIDKey));
        setName(values.getString(NameKey));
        // Each Long or Integer cast throws ClassCastException if the stored value has another
        // type. A missing key leaves its field at its current value, which is 0 for a new object.
        Long l = (Long)values.get(StartKey);
        if (l != null) setStart(l.longValue());
        setUser(values.getString(UserKey));
        l = (Long)values.get(LastCallKey);
        if (l != null) setLastCall(l.longValue());
        l = (Long)values.get(TimeoutKey);
        if (l != null) setTimeout(l.longValue());
        Integer i = (Integer)values.get(CallsKey);
        if (i != null) setCalls(i.intValue());
        i = (Integer)values.get(VersionKey);
        if (i != null) setVersion(i.intValue());
    }

    public void setVersion(int vers) {
        version = vers;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns null if building the Session, looking up the user or setting any field throws.
     */
    public Session getSession() {
        Session sess = null;

        try {
            sess = new Session(getSessionID(), getTimeout(), getName());
            // If any arbitrary data exists, copy them.
            try {
                // Arbitrary entries are kept while the bookkeeping keys are stripped. A failure
                // here is swallowed, so the session keeps whatever was copied and the fields below
                // are still set.
                sess.copyFrom(values);
                // Remove the bookkeeping keys, don't want to propagate these fields.
                sess.remove(SessionIDKey);
                sess.remove(NameKey);
                sess.remove(StartKey);
                sess.remove(UserKey);
                sess.remove(LastCallKey);
                sess.remove(TimeoutKey);
                sess.remove(CallsKey);
                sess.remove(VersionKey);
            }
            catch (Exception x) {}

            sess.setUser(UserManager.getUser(getUser()));
            // A start that was never set gives a Date at time 0.
            sess.setStart(new Date(getStart()));
            sess.setLast(getLastCall());
            sess.setCalls(getCalls());
            sess.setVersion(getVersion());
            sess.setDirty(false);
        }
        catch (Exception x) {
            sess = null;
        }
        return sess;
    }

    /**
     * True once more than the property value has passed since the last call recorded for the
     * session.
     */
    public boolean hasTimedOut() {
        // Uses the system-property interval, not the session's own timeout field. With a last call
        // at 1,000,000 ms and the default 60 minutes, this turns true once the clock passes
        // 4,600,000 ms.
        return System.currentTimeMillis() > getLastCall() + getClusterSessionTimeout();
    }

    /**
     * Reads the system property, in minutes with a default of 60, and returns it as an interval in
     * milliseconds; a value of 60 gives 3,600,000 ms.
     */
    private static long getClusterSessionTimeout() {
        // By default if a server doesn't get an update for a session for
        // this amount of time, it considers it expired
        long pTimeout = Long.getLong("watt.server.cluster.SessTimeout", 60);
        return 60000 * pTimeout;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getID() {
        // Alias of getSessionID.
        return getSessionID();
    }

    public void setSessionID(String val) {
        sessionID = val;
    }

    public String getName() {
        return name;
    }

    public void setName(String val) {
        name = val;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long val) {
        start = val;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String val) {
        user = val;
    }

    public long getLastCall() {
        return lastCall;
    }

    public void setLastCall(long val) {
        lastCall = val;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long val) {
        timeout = val;
    }

    public int getCalls() {
        return calls;
    }

    public void setCalls(int val) {
        calls = val;
    }

    public byte[] getEncoding() {
        return encoding;
    }

    public void setEncoding(byte[] val) {
        encoding = val;
    }

    public Values getValues() {
        return values;
    }

    /**
     * Each bookkeeping entry is copied to v. Any other key, including an existing EncodedKey,
     * marks user data, and then the whole map, bookkeeping keys included, is encoded into v under
     * EncodedKey. For example, the eight keys plus a "cart" entry give v nine entries, and its
     * bytes hold all of them.
     */
    protected Values getValuesPreCoded() {
        boolean hasUserData = false;
        Values v = new Values();
        IData idata = values.getIData();
        IDataCursor idc = idata.getCursor();
        while (idc.next()) {
            if (SessionIDKey.equals(idc.getKey())) {
                v.put(SessionIDKey, idc.getValue());
            }
            else if (NameKey.equals(idc.getKey())) {
                v.put(NameKey, idc.getValue());
            }
            else if (StartKey.equals(idc.getKey())) {
                v.put(StartKey, idc.getValue());
            }
            else if (UserKey.equals(idc.getKey())) {
                v.put(UserKey, idc.getValue());
            }
            else if (LastCallKey.equals(idc.getKey())) {
                v.put(LastCallKey, idc.getValue());
            }
            else if (TimeoutKey.equals(idc.getKey())) {
                v.put(TimeoutKey, idc.getValue());
            }
            else if (CallsKey.equals(idc.getKey())) {
                v.put(CallsKey, idc.getValue());
            }
            else if (VersionKey.equals(idc.getKey())) {
                v.put(VersionKey, idc.getValue());
            }
            else {
                hasUserData = true;
            }
        }
        // If encoding throws IOException, v is returned with only the bookkeeping keys and no
        // EncodedKey entry.
        if (hasUserData) {
            try {
                IDataBinCoder codec = new IDataBinCoder();
                byte[] encoding = codec.encodeToBytes(idata);
                v.put(EncodedKey, encoding);
            }
            catch (IOException iox) {}
        }
        return v;
    }
}
