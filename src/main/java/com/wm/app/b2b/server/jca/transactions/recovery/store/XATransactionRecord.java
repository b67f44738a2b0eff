package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The recovery record of one global XA transaction: its xid, the resources taking part, the log of
 * its global states (the last one is current), the state of each resource and the reason why its
 * recovery failed. The store keeps it as an IData with the keys below.
 */
public class XATransactionRecord {

    public static final String KEY_XID = "XID";
    public static final String KEY_XARESOURCES = "XARESOURCES";
    public static final String KEY_GBL_TX_STATUS = "GBL_TX_STATUS";
    public static final String KEY_RESOURCE_TX_STATUS = "RESOURCE_TX_STATUS";
    public static final String KEY_RESOLUTION_ERROR = "RESOLUTION_ERROR";

    /** No status recorded yet. */
    public static final int NO_STATUS = -1;

    private final String _xid;
    private final Vector _resources = new Vector();
    private final Vector _globalStatusLog = new Vector();
    private final Map<String, Integer> _resourceStatus = new LinkedHashMap<String, Integer>();
    private String _resolutionError;

    public XATransactionRecord(String xid) {
        _xid = xid;
    }

    /** Reads a record that getAsData wrote (or that the store wrote on the start of a transaction). */
    public XATransactionRecord(IData data) {
        IDataCursor c = data.getCursor();
        try {
            _xid = IDataUtil.getString(c, KEY_XID);
            addAll(_resources, IDataUtil.get(c, KEY_XARESOURCES));
            addAll(_globalStatusLog, IDataUtil.get(c, KEY_GBL_TX_STATUS));
            IData res = IDataUtil.getIData(c, KEY_RESOURCE_TX_STATUS);
            if (res != null) {
                IDataCursor rc = res.getCursor();
                while (rc.next()) {
                    _resourceStatus.put(rc.getKey(), Integer.valueOf(String.valueOf(rc.getValue())));
                }
                rc.destroy();
            }
            _resolutionError = IDataUtil.getString(c, KEY_RESOLUTION_ERROR);
        } finally {
            c.destroy();
        }
    }

    private static void addAll(Vector to, Object from) {
        if (from instanceof Vector) {
            to.addAll((Vector) from);
        } else if (from instanceof Object[]) {
            for (Object o : (Object[]) from) {
                to.add(o);
            }
        }
    }

    public String getXid() {
        return _xid;
    }

    public void addXAResource(String resource) {
        if (!_resources.contains(resource)) {
            _resources.add(resource);
        }
    }

    public Vector getXAResourceList() {
        return _resources;
    }

    /** The current global status: the last one logged, or NO_STATUS. */
    public int getGlobalTXStatus() {
        if (_globalStatusLog.isEmpty()) {
            return NO_STATUS;
        }
        return Integer.parseInt(String.valueOf(_globalStatusLog.lastElement()));
    }

    public void setGlobalTXStatus(int status) {
        _globalStatusLog.add(String.valueOf(status));
    }

    public int getResourceTXStatus(String resource) {
        Integer s = _resourceStatus.get(resource);
        return s == null ? NO_STATUS : s.intValue();
    }

    public void setResourceTXStatus(String resource, int status) {
        addXAResource(resource);
        _resourceStatus.put(resource, Integer.valueOf(status));
    }

    /** Each resource taking part, with its status (NO_STATUS where none is recorded). */
    public HashMap getParticipatingResources() {
        HashMap map = new HashMap();
        for (Iterator it = _resources.iterator(); it.hasNext();) {
            String r = String.valueOf(it.next());
            map.put(r, Integer.valueOf(getResourceTXStatus(r)));
        }
        return map;
    }

    public String getResolutionError() {
        return _resolutionError;
    }

    public void setResolutionError(String error) {
        _resolutionError = error;
    }

    public IData getAsData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_XID, _xid);
        IDataUtil.put(c, KEY_XARESOURCES, new Vector(_resources));
        IDataUtil.put(c, KEY_GBL_TX_STATUS, new Vector(_globalStatusLog));
        if (!_resourceStatus.isEmpty()) {
            IData res = IDataFactory.create();
            IDataCursor rc = res.getCursor();
            for (Map.Entry<String, Integer> e : _resourceStatus.entrySet()) {
                IDataUtil.put(rc, e.getKey(), String.valueOf(e.getValue()));
            }
            rc.destroy();
            IDataUtil.put(c, KEY_RESOURCE_TX_STATUS, res);
        }
        if (_resolutionError != null) {
            IDataUtil.put(c, KEY_RESOLUTION_ERROR, _resolutionError);
        }
        c.destroy();
        return data;
    }

    public String toString() {
        return _xid + " " + _globalStatusLog + " " + _resourceStatus;
    }
}
