package com.wm.app.b2b.server.resubmit;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.store.IMessageCB;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

/**
 * Listener of the resubmit store: runs the service of each stored ResubmitData again, with its
 * pipeline, as the user that ran it first.
 */
public class ResubmitDataListener implements IMessageListener {

    public void handleMessage(Object msg, IMessageState state, IMessageCB cb) throws Exception {
        if (!(msg instanceof ResubmitData)) {
            return;
        }
        ResubmitData data = (ResubmitData) msg;
        if (data._service_name == null) {
            return;
        }
        User previous = InvokeState.getCurrentUser();
        User user = (data._user == null) ? null : UserManager.getUser(data._user);
        if (data._user != null && user == null) {
            return;
        }
        try {
            if (user != null) {
                InvokeState.setCurrentUser(user);
            }
            IData pipeline = (data._pipeline == null) ? IDataFactory.create() : data._pipeline;
            Service.doInvoke(NSName.create(data._service_name), pipeline);
        } finally {
            InvokeState.setCurrentUser(previous);
        }
    }
}
