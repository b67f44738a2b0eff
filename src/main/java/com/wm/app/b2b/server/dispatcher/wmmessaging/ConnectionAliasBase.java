/*
 * Keeps an enable flag and a run state for a connection alias, and leaves the real transport work
 * to subclass hooks. startConnection and stopConnection are synchronized. They move _state through
 * STARTING to STARTED, or through STOPPING to STOPPED, around the start() and stop() hooks, then
 * notify observers with the new state. The enabled flag is saved to and read from IData along with
 * the superclass fields, and together with _state it decides isConnected and canStart. Subclasses
 * also supply the listener for a trigger.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

public abstract class ConnectionAliasBase extends ConnectionAlias {

    private boolean enabled;
    /**
     * Package-visible and set to STOPPED at creation, so a new alias can be started once it is
     * enabled.
     */
    RUNTIME_STATE _state = RUNTIME_STATE.STOPPED;

    ConnectionAliasBase() throws MessagingSubsystemException {
        init();
    }

    protected void init() throws MessagingSubsystemException {

    }

    /**
     * Chains to the no-argument constructor so that the init() hook runs before the data-driven
     * init(data).
     */
    ConnectionAliasBase(IData data) throws Exception {
        this();
        init(data);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isConnected() {
        // Both conditions must hold: an enabled alias that is still STARTING, or a STARTED alias
        // that has been disabled, reports not connected.
        return enabled && _state.equals(RUNTIME_STATE.STARTED);
    }

    @Override
    public boolean canStart() {
        return !isConnected();
    }

    @Override
    protected synchronized void startConnection() throws Exception {
        if (!isEnabled()) {
            return;
        }
        // Only a STOPPED alias may start; in any other state the call is logged and left alone, so
        // repeated calls never run start() twice.
        if (!_state.equals(RUNTIME_STATE.STOPPED)) {
            JournalLogger.logInfo(998, 153, "Unable to start connection alias " + getName()
                    + ". Connection alias is not stopped. Current _state = " + _state);
            return;
        }
        _state = RUNTIME_STATE.STARTING;

        // An exception from start() propagates before the error reset and the state change below.
        start();

        setLastError(null);
        setFailedAttempts(0);

        _state = RUNTIME_STATE.STARTED;
        JournalLogger.logInfo(7, 153, getName());

        super.setChanged();
        super.notifyObservers(RUNTIME_STATE.STARTED);
    }

    protected void start() throws MessagingSubsystemException {
    }

    @Override
    protected synchronized void stopConnection() {
        // Unlike start, there is no enabled or state check here, so stopping an alias that is
        // already stopped still calls stop() and notifies observers.
        _state = RUNTIME_STATE.STOPPING;
        stop();
        _state = RUNTIME_STATE.STOPPED;
        JournalLogger.logInfo(6, 153, getName());

        super.setChanged();
        super.notifyObservers(RUNTIME_STATE.STOPPED);
    }

    protected void stop() {

    }

    @Override
    public long getCSQCount() {
        return 0;
    }

    @Override
    public void updateFromData(IData data) throws MessagingSubsystemException, ServerException {
        setFromData(data);
    }

    @Override
    public IData getAsData(boolean includeRuntimeData) {
        final IData data = super.getAsData(includeRuntimeData);
        if (data != null) {
            final IDataCursor cr = data.getCursor();
            IDataUtil.put(cr, "enabled", String.valueOf(enabled));
            // The runtime state is exported by its enum name, for example "STARTED".
            IDataUtil.put(cr, "_state", _state.name());
            cr.destroy();
        }
        return data;
    }

    @Override
    protected void setFromData(IData data) throws MessagingSubsystemException {
        IDataCursor cr = data.getCursor();
        // A missing "enabled" key reads as false, so the alias is disabled; the flag is set before
        // the superclass fields are loaded.
        enabled = IDataUtil.getBoolean(cr, "enabled", false);
        cr.destroy();

        super.setFromData(data);
    }

    public abstract AbstractListener createListener(Trigger trigger, ControlledTriggerSvcThreadPool threadPool)
            throws CommException;
}
