package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.util.lifecycle.LifecycleEvent;

/**
 * Watches a message request: when it is cancelled, killed or times out, the client gets a
 * reply to its message with the event's error before the connection is closed.
 */
public class HTTPMessageLifecycleListener extends HTTPLifecycleListener {

    private final ServerHTTPLink link;
    private final WmMessage request;

    public HTTPMessageLifecycleListener(ProtocolState state, ServerHTTPLink link, WmMessage request) {
        super(state);
        this.link = link;
        this.request = request;
    }

    @Override
    public void update(LifecycleEvent e) {
        if (e != null && link != null && request != null) {
            IData out = IDataFactory.create();
            IDataCursor c = out.getCursor();
            IDataUtil.put(c, "$error", e.getLocalizedMessage());
            IDataUtil.put(c, "$errorType", e.getClass().getName());
            c.destroy();
            try {
                link.send(WmMessage.createCorelatedMessage(request, out));
            } catch (Exception ignore) {
                // the client may already be gone
            }
        }
        super.update(e);
    }
}
