/*
 * Keeps a static registry of dispatcher frameworks. create adds each framework to it before wiring
 * the framework's outbound Dispatcher and two trigger store dispatchers. Key lookups walk the
 * registry under its lock. A string key is matched against the type or coder id, and any other key
 * against the framework's components; an unmatched key yields the first registered framework. The
 * async publisher starts as a store-backed fallback that only queues messages, until
 * setAsyncPublishers installs others.
 */
package com.wm.app.b2b.server.dispatcher.frameworks;

import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.Dispatcher;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.comms.BaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerStoreDispatcher;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.TSException;
import com.wm.util.sync.LatchedSemaphore;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The registry of dispatcher frameworks. A framework is found by its type, by the id of its
 * message coder, or by one of its components (e.g. a publisher).
 */
public class DispatcherManager implements IDispatcherManager {

    /**
     * create adds under the class lock, lookups lock this Vector, and list hands out a copy.
     */
    private static final Vector<DispatcherManager> _managers = new Vector<DispatcherManager>();

    private final String _type;
    private final IDispatcherMessageCoder _coder;
    /**
     * getMessageArrivalLatch returns this one for true and _volatileLatch for false.
     */
    private final LatchedSemaphore _persistentLatch = new LatchedSemaphore();
    private final LatchedSemaphore _volatileLatch = new LatchedSemaphore();
    private final Vector<IInboundDispatcher> _inbound = new Vector<IInboundDispatcher>();
    private final Vector<ITriggerOutputDispatcher> _triggerOutput = new Vector<ITriggerOutputDispatcher>();
    /**
     * Not final because create assigns it after construction, passing this manager to the
     * Dispatcher.
     */
    private IOutboundDispatcher _outbound;
    private IAsyncPublisher _publisher;
    /**
     * Null until setAsyncPublishers is called. getAsyncPosPublisher returns it as is, with no
     * store fallback.
     */
    private IAsyncPublisher _posPublisher;

    private DispatcherManager(String type) throws CommException {
        _type = type;
        // A CommException here leaves nothing registered, since the registry add in create happens
        // after construction.
        _coder = new BrokerEventCoder().create();
    }

    /** Creates and registers the framework of the given type with its outbound dispatcher and the dispatchers of the trigger stores. */
    public static synchronized IDispatcherManager create(String type) throws CommException {
        DispatcherManager dm = new DispatcherManager(type);
        // The manager is listed before its dispatchers are built. While they are constructed,
        // lookups can find it but _outbound is still null.
        _managers.add(dm);
        dm._outbound = new Dispatcher(dm);
        // The trigger store dispatchers are added in this order: flag false, then flag true.
        dm.addTriggerOutputDispatcher(new TriggerStoreDispatcher(false, dm));
        dm.addTriggerOutputDispatcher(new TriggerStoreDispatcher(true, dm));
        return dm;
    }

    public static Enumeration list() {
        // An enumeration already handed out does not see later registrations.
        return new Vector<DispatcherManager>(_managers).elements();
    }

    /**
     * The framework that a key belongs to: the id of its coder, its type, or one of its
     * components. With one framework, that one.
     */
    public static IDispatcherManager getDispatcherManager(Object key) {
        synchronized (_managers) {
            for (DispatcherManager dm : _managers) {
                if (dm.owns(key)) {
                    return dm;
                }
            }
            // Fallback for any unmatched key, including null. For example, with A then B
            // registered, an unknown key yields A; with none registered, the result is null.
            return _managers.isEmpty() ? null : _managers.get(0);
        }
    }

    private boolean owns(Object key) {
        if (key == null) {
            return false;
        }
        if (key instanceof String) {
            // A string key is compared only by equality with the type (e.g. "DEFAULT") or the
            // coder id, never with components.
            return key.equals(_type) || key.equals(_coder.getCoderId());
        }
        // Outbound dispatcher and publishers match by identity. Inbound and trigger dispatchers
        // match by equals, through Vector.contains.
        return key == _outbound || key == _publisher || key == _posPublisher || _inbound.contains(key)
                || _triggerOutput.contains(key);
    }

    public String getType() {
        return _type;
    }

    public IOutboundDispatcher getOutboundDispatcher() {
        return _outbound;
    }

    /**
     * The publisher of outbound documents. Without a Broker publisher, the documents are kept in
     * the default outbound store (the client side queue) until one is set.
     */
    public synchronized IAsyncPublisher getAsyncPublisher() throws CommException {
        // Builds the fallback once under this object's lock. After that, the cached one, or one
        // set by setAsyncPublishers, is returned.
        if (_publisher == null) {
            ISimpleQueue store = PersistenceManager.getDefaultSimpleQueue();
            if (store == null) {
                // Nothing is cached on this failure, so the next call looks for the default store
                // again.
                throw new CommException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_DELIVER, "",
                        new Object[] { "Broker", "Publish" });
            }
            _publisher = new StorePublisher(store);
        }
        return _publisher;
    }

    /** Keeps outbound documents in a store while there is no transport to send them through. */
    private static class StorePublisher implements IAsyncPublisher {
        private final ISimpleQueue _store;

        StorePublisher(ISimpleQueue store) {
            _store = store;
        }

        public void init() {
        }

        public void start() {
        }

        public void stop() {
        }

        /** Nothing can be sent without a transport. */
        public boolean publish(DispatcherMessage msg) {
            // A false result tells the caller the message was not sent. It can be kept through
            // persistOutboundMessage.
            return false;
        }

        public boolean storeIsDrained() throws CommException {
            try {
                return _store.isEmpty();
            } catch (TSException e) {
                throw new PersistenceException(e);
            }
        }

        public void persistOutboundMessage(String msgId, long seqno, DispatcherMessage msg) throws CommException {
            try {
                // Stores the message itself; msgId and seqno are not used here.
                _store.put(msg);
            } catch (TSException e) {
                throw new PersistenceException(e);
            }
        }

        public int getMessageCount() {
            try {
                return _store.size();
            } catch (TSException e) {
                // A store failure is reported as -1, because the interface method declares no
                // exception.
                return -1;
            }
        }
    }

    public IAsyncPublisher getAsyncPosPublisher() throws CommException {
        return _posPublisher;
    }

    /** Sets the publishers that send through the transport. */
    public void setAsyncPublishers(IAsyncPublisher publisher, IAsyncPublisher posPublisher) {
        // Replaces any store fallback created earlier. Messages already in that store stay there.
        // Passing null lets getAsyncPublisher build a fallback again.
        _publisher = publisher;
        _posPublisher = posPublisher;
    }

    public void addInboundDispatcher(IInboundDispatcher d) {
        _inbound.add(d);
    }

    public void addTriggerOutputDispatcher(ITriggerOutputDispatcher d) {
        _triggerOutput.add(d);
    }

    public TransportFactory getTransportFactory() {
        return CommsFactory.getFactory(BrokerTransportFactory.FACTORY_TYPE);
    }

    public BaseTransport getTransport(String id) {
        TransportFactory tf = getTransportFactory();
        // Null when no Broker transport factory is registered with CommsFactory.
        return tf == null ? null : tf.getTransport(id);
    }

    public IDispatcherMessageCoder getDispatcherMessageCoder() {
        return _coder;
    }

    public LatchedSemaphore getMessageArrivalLatch(boolean persistent) {
        return persistent ? _persistentLatch : _volatileLatch;
    }

    public Enumeration getInboundDispatchers() {
        // A copy, as in list, so callers can enumerate while dispatchers are being added.
        return new Vector<IInboundDispatcher>(_inbound).elements();
    }

    public Enumeration getTriggerOutputDispatchers() {
        return new Vector<ITriggerOutputDispatcher>(_triggerOutput).elements();
    }
}
