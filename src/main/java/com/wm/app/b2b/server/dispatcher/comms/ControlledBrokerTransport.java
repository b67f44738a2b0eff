package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.data.IData;

/**
 * A Broker transport under control of the server controller: it can be suspended (the readers
 * stop taking events from it) and it limits how many events are taken at once.
 */
public class ControlledBrokerTransport extends BrokerTransport implements IControlObject {

    private static final int DEFAULT_MAX = 100;

    private final int _transportType;
    private String _identity;
    private int _max = DEFAULT_MAX;
    private int _min = 1;
    private int _stepSize = 10;
    private int _priority;
    private int _active;
    private boolean _suspended;

    public ControlledBrokerTransport(BrokerTransportFactory btf, IData props, int transportType, String id) throws TransportException {
        super();
        this.btf = btf;
        _transportType = transportType;
        _identity = id;
        createBrokerClient(btf, props, transportType);
    }

    public int getTransportType() {
        return _transportType;
    }

    public void setIdentity(String identity) {
        _identity = identity;
    }

    public String getIdentity() throws ControlException {
        return _identity;
    }

    /**
     * Brings the transport into the state its controls ask for: connected (reconnecting with its
     * settings when the connection was lost) and taking events unless it is suspended.
     */
    public void changeState() throws TransportException {
        if (!isConnected()) {
            reconnect(btf, _connectionProperties);
        }
        setGet_events_suspended(_suspended);
    }

    /** 1 when connected to the Broker, 0 when not. */
    public int getState() {
        return isConnected() ? 1 : 0;
    }

    public synchronized int getActive() throws ControlException {
        return _active;
    }

    /** Counts events taken from (positive) or finished with (negative) this transport. */
    public synchronized void addActive(int n) {
        _active = Math.max(0, _active + n);
    }

    public synchronized int getMax() throws ControlException {
        return _max;
    }

    public synchronized int getMin() throws ControlException {
        return _min;
    }

    public synchronized int getStepSize() throws ControlException {
        return _stepSize;
    }

    public synchronized int getPriority() throws ControlException {
        return _priority;
    }

    public synchronized boolean isActive() throws ControlException {
        return !_suspended && isConnected();
    }

    public synchronized boolean isSuspended() throws ControlException {
        return _suspended;
    }

    public synchronized void setMax(int max) throws ControlException {
        _max = Math.max(_min, max);
    }

    public synchronized void setMin(int min) throws ControlException {
        _min = Math.max(0, Math.min(min, _max));
    }

    public synchronized void setStepSize(int size) throws ControlException {
        _stepSize = size;
    }

    public synchronized void setPriority(int p) throws ControlException {
        _priority = p;
    }

    public void stepUp() throws ControlException {
        stepUp(_stepSize);
    }

    public synchronized void stepUp(int units) throws ControlException {
        setMax(_max + units);
    }

    public void stepDown() throws ControlException {
        stepDown(_stepSize);
    }

    public synchronized void stepDown(int units) throws ControlException {
        setMax(Math.max(1, _max - units));
    }

    /** Sets the maximum to the percentage of the default maximum. */
    public synchronized void stepTo(int percentage) throws ControlException {
        setMax(Math.max(1, Math.round(percentage / 100.0f * DEFAULT_MAX)));
    }

    public synchronized void suspend() throws ControlException {
        _suspended = true;
        setGet_events_suspended(true);
    }

    public synchronized void resume() throws ControlException {
        _suspended = false;
        setGet_events_suspended(false);
    }

    public synchronized void reset() throws ControlException {
        _max = DEFAULT_MAX;
        resume();
    }
}
