package com.wm.app.b2b.server.mon;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * One user of the server, as the user list service reports it.
 */
public class StructUserInfo {

    private final IData data;

    private StructUserInfo(IData data) {
        this.data = data;
    }

    /** One entry for each element of the service's "users" list. */
    static StructUserInfo[] create() throws ISMException {
        IData out = Util.serviceInvoke(ISServer.svc_getUsers, null);
        IData[] list = null;
        if (out != null) {
            IDataCursor c = out.getCursor();
            if (c.first("users") && c.getValue() instanceof IData[])
                list = (IData[]) c.getValue();
            c.destroy();
        }
        if (list == null)
            return new StructUserInfo[0];
        StructUserInfo[] result = new StructUserInfo[list.length];
        for (int i = 0; i < list.length; i++)
            result[i] = new StructUserInfo(list[i]);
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
