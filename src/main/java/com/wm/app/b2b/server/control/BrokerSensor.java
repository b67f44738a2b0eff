package com.wm.app.b2b.server.control;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportObserver;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches whether the configured Broker can be reached. A daemon thread probes it every polling
 * interval; each change of state is passed to the registered transport observers, and callers
 * that need the Broker can wait until it is back.
 */
public class BrokerSensor implements Runnable {

    /** Milliseconds between two probes. */
    public static final long DEFAULT_POLLING_INTERVAL = 5000L;

    private final ServerController _controller;
    private final List<BrokerTransportObserver> _observers = new CopyOnWriteArrayList<BrokerTransportObserver>();
    private final Object _lock = new Object();
    private final long _pollingInterval;
    private volatile boolean _connected = false;
    private volatile Thread _thread;

    public BrokerSensor(ServerController controller) {
        _controller = controller;
        _pollingInterval = Long.getLong("watt.server.broker.sensor.pollingInterval", DEFAULT_POLLING_INTERVAL);
    }

    public synchronized void start() {
        if (_thread != null) {
            return;
        }
        _thread = new Thread(this, "BrokerSensor");
        _thread.setDaemon(true);
        _thread.start();
    }

    public synchronized void stop() {
        Thread t = _thread;
        _thread = null;
        if (t != null) {
            t.interrupt();
        }
        synchronized (_lock) {
            _lock.notifyAll();
        }
    }

    public boolean isConnected() {
        return _connected;
    }

    public long getBrokerPollingInterval() {
        return _pollingInterval;
    }

    public void registerObserver(BrokerTransportObserver observer) {
        if (observer != null && !_observers.contains(observer)) {
            _observers.add(observer);
        }
    }

    public void unRegisterObserver(BrokerTransportObserver observer) {
        _observers.remove(observer);
    }

    /**
     * Blocks while the Broker is not reachable; returns at once when it is, or when the sensor is
     * stopped or the caller interrupted (the interrupt is kept on the thread for the caller).
     */
    public void waitIfNotConnected() {
        synchronized (_lock) {
            try {
                while (!_connected && _thread != null) {
                    _lock.wait(_pollingInterval);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void run() {
        while (_thread == Thread.currentThread()) {
            boolean now = probe();
            if (now != _connected) {
                _connected = now;
                synchronized (_lock) {
                    _lock.notifyAll();
                }
                for (BrokerTransportObserver o : _observers) {
                    o.update(now);
                }
            }
            try {
                Thread.sleep(_pollingInterval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Opens and drops a client connection to the configured Broker. */
    private boolean probe() {
        if (!Configurator.isBrokerConfigured()) {
            return false;
        }
        IData props = Configurator.getTransportProps();
        String host = find(props, "brokerHost");
        if (host == null) {
            return false;
        }
        String name = find(props, "brokerName");
        try {
            BrokerClient client = BrokerClient.newOrReconnect(host, name, "IS-BrokerSensor", "IS-Sensors", "BrokerSensor", null);
            client.destroy();
            return true;
        } catch (BrokerException e) {
            return false;
        }
    }

    /** The first string value under key, searched depth first through nested IData. */
    private static String find(IData data, String key) {
        if (data == null) {
            return null;
        }
        IDataCursor c = data.getCursor();
        try {
            while (c.next()) {
                Object v = c.getValue();
                if (key.equals(c.getKey()) && v instanceof String) {
                    return (String) v;
                }
                if (v instanceof IData) {
                    String s = find((IData) v, key);
                    if (s != null) {
                        return s;
                    }
                }
            }
        } finally {
            c.destroy();
        }
        return null;
    }
}
