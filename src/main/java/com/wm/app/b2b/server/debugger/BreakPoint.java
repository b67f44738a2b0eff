package com.wm.app.b2b.server.debugger;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A breakpoint a debugging client sets on a step of a flow service: the client (host and port),
 * the service, the step's flow path and whether the step is a MAP. Kept as a "breakPoints" list
 * of records {hostName, port, serviceName, path, isMap}.
 */
public class BreakPoint {

    private final String hostName;
    private final int port;
    private final String serviceName;
    private final String path;
    private final boolean map;

    public BreakPoint(String hostName, int port, String serviceName, String path, boolean map) {
        this.hostName = hostName;
        this.port = port;
        this.serviceName = serviceName;
        this.path = path;
        this.map = map;
    }

    public boolean isMap() {
        return map;
    }

    public static List<BreakPoint> getBreakPoints(Values v) {
        List<BreakPoint> l = new ArrayList<BreakPoint>();
        Values[] a = v.getValuesArray("breakPoints");
        for (int i = 0; a != null && i < a.length; i++) {
            l.add(new BreakPoint(a[i].getString("hostName"), a[i].getInt("port", 0), a[i].getString("serviceName"),
                    a[i].getString("path"), a[i].getBoolean("isMap")));
        }
        return l;
    }

    public static IData getIData(List<BreakPoint> bps) {
        Values[] a = new Values[bps.size()];
        for (int i = 0; i < a.length; i++) {
            BreakPoint b = bps.get(i);
            a[i] = new Values(new Object[][] {{"hostName", b.hostName}, {"port", String.valueOf(b.port)},
                {"serviceName", b.serviceName}, {"path", b.path}, {"isMap", String.valueOf(b.map)}});
        }
        return new Values(new Object[][] {{"breakPoints", a}});
    }
}
