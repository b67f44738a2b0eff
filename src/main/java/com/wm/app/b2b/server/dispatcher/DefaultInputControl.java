package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.store.IConsumer;

/**
 * Input control of the default inbound store: how many documents from the messaging server are
 * taken into the store at once.
 */
public class DefaultInputControl extends InputControl {

    private final IDispatcherManager _dm;
    private final IConsumer _consumer;

    public DefaultInputControl(IDispatcherManager dm, IConsumer consumer) {
        super("DefaultInputControl", Configurator.getDefaultHighMark(), Configurator.getDefaultLowMark());
        _dm = dm;
        _consumer = consumer;
    }

    public IConsumer getConsumer() {
        return _consumer;
    }

    public synchronized void resume() throws com.wm.control.ControlException {
        super.resume();
        // wake the readers that wait for intake to resume
        if (_dm != null) {
            _dm.getMessageArrivalLatch(false).semPost();
        }
    }
}
