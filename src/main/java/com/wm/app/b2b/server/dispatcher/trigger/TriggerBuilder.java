package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.control.ControlException;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds what a trigger needs to run: its message stores, its output (and, for a Broker
 * trigger, input) control, its subscriptions on the transport, and its entries in the map from
 * message type to subscribed triggers.
 */
public class TriggerBuilder {

    private final Trigger _trigger;

    public TriggerBuilder(Trigger trigger) {
        _trigger = trigger;
    }

    /** Creates (or reopens) the persistent and the volatile store of the trigger. */
    public void buildMessageStores(boolean inboundQueuing) throws CommException {
        ProcessingState ps = _trigger.getProcessingState();
        String name = _trigger.getName();
        ps.setMessageStore(PersistenceManager.createTriggerMsgStore(name, false));
        if (!inboundQueuing) {
            ps.setVolatileMessageStore(PersistenceManager.createTriggerMsgStore(name, true));
        }
    }

    /** Registers the trigger's output control and, unless it is local, its input control. */
    public void buildControlObjects() throws ControlException, CommException {
        TriggerDispatcherStrategy tds = TriggerDispatcherStrategy.getInstance();
        if (tds.find(_trigger.getName()) == null) {
            tds.register(new TriggerOutputControl(_trigger, _trigger.getMaxConcurrentThreads(),
                    DispatcherManager.getDispatcherManager(Configurator.isExactlyOnceSupported() ? "EXACTLY_ONCE" : "DEFAULT")));
        }
        if (!_trigger.isLocalTrigger()) {
            InboundBrokerDocStrategy ibds = InboundBrokerDocStrategy.getInstance();
            if (ibds.find(_trigger.getName()) == null) {
                ibds.register(new TriggerInputControl(_trigger, _trigger.getMaxDocsPrefetch(), _trigger.getMinDocsPrefetch()));
            }
        }
    }

    /** Subscribes the trigger's message types, with their filters, on its Broker client. */
    public void buildTransportComponent() throws CommException {
        BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory(BrokerTransportFactory.FACTORY_TYPE);
        if (btf == null || _trigger.getConditions() == null) {
            return;
        }
        String clientId = btf.resolveTriggerName(_trigger.getNSName());
        for (ICondition condition : _trigger.getConditions()) {
            for (MessageTypeFilterPair pair : condition.getSubscriptionEntryFilterPairs()) {
                btf.createSubscription(clientId, pair.getMessageType(), pair.getFilter());
            }
        }
    }

    /** Adds the trigger to the list of subscribers of each of its message types. */
    @SuppressWarnings("unchecked")
    public static void buildDocumentSubscriptions(Trigger trigger, int managerState, Map messageMap) throws CommException {
        ICondition[] conditions = trigger.getConditions();
        if (conditions == null) {
            return;
        }
        synchronized (messageMap) {
            for (ICondition condition : conditions) {
                for (String type : condition.getSubscriptionEntries()) {
                    List<Trigger> list = (List<Trigger>) messageMap.get(type);
                    if (list == null) {
                        list = new ArrayList<Trigger>();
                        messageMap.put(type, list);
                    }
                    synchronized (list) {
                        if (!list.contains(trigger)) {
                            list.add(trigger);
                        }
                    }
                }
            }
        }
        trigger.getProcessingState().startMessageStores(managerState);
    }
}
