package com.wm.app.b2b.server.mon;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * One user session of the server, as the session list service reports it.
 */
public class StructSessionInfo {

    private final IData data;

    private StructSessionInfo(IData data) {
        this.data = data;
    }

    /** One entry for each element of the service's "sessions" list. */
    static StructSessionInfo[] create() throws ISMException {
        IData out = Util.serviceInvoke(ISServer.svc_getSessionList, null);
        IData[] list = null;
        if (out != null) {
            IDataCursor c = out.getCursor();
            if (c.first("sessions") && c.getValue() instanceof IData[])
                list = (IData[]) c.getValue();
            c.destroy();
        }
        if (list == null)
            return new StructSessionInfo[0];
        StructSessionInfo[] result = new StructSessionInfo[list.length];
        for (int i = 0; i < list.length; i++)
            result[i] = new StructSessionInfo(list[i]);
        return result;
    }

    /** The values as the service returned them. */
    public IData getData() {
        return data;
    }

    public String toString() {
        return String.valueOf(data);
    }
}
