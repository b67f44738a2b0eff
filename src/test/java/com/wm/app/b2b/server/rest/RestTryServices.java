package com.wm.app.b2b.server.rest;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** The Java services of the test package RestTry (its node.ndf files name this class). */
public final class RestTryServices {

    private RestTryServices() {
    }

    public static void get(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "got", "item " + IDataUtil.getString(c, "id"));
        c.destroy();
    }

    public static void post(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "created", IDataUtil.getString(c, "name"));
        c.destroy();
    }

    public static void getItem(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "name", "item " + IDataUtil.getString(c, "id"));
        IDataUtil.put(c, "extra", "not in the output signature");
        c.destroy();
    }
}
