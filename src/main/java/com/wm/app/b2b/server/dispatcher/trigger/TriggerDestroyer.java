/*
 * Tears down a trigger's runtime pieces in three independent calls. The first unregisters its
 * controls and stops, and optionally deletes, its stores. The second removes it from the shared
 * message-type map and optionally cancels its Broker subscriptions. The third clears its
 * processed-message history. Errors go to the audit error log instead of being thrown, so callers
 * can run all three whatever fails.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.comms.BaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.store.IMessageStore;
import com.wm.control.IControl;
import com.wm.lang.ns.NSName;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;

import java.util.List;
import java.util.Map;

/**
 * Takes down what TriggerBuilder built: the trigger's stores, its controls, its subscriptions
 * and its entries in the message type map. Failures are logged; destroying always completes.
 */
public class TriggerDestroyer {

    private final Trigger _trigger;

    public TriggerDestroyer(Trigger trigger) {
        _trigger = trigger;
    }

    /** Stops the trigger's stores; with deleteData their content is deleted too. */
    public void destroyMessageStores(boolean deleteData) {
        ProcessingState ps = _trigger.getProcessingState();
        try {
            // Controls are looked up by trigger name, as TriggerBuilder registered them; a missing
            // one is skipped.
            IControl toc = TriggerDispatcherStrategy.getInstance().find(_trigger.getName());
            if (toc != null) {
                TriggerDispatcherStrategy.getInstance().unregister(toc);
            }
            IControl tic = InboundBrokerDocStrategy.getInstance().find(_trigger.getName());
            if (tic != null) {
                InboundBrokerDocStrategy.getInstance().unregister(tic);
            }
            stop(ps.getMessageStore());
            stop(ps.getVolatileMessageStore());
            if (deleteData) {
                // Deletes for both flags, whether or not a volatile store was built.
                PersistenceManager.deleteTriggerMsgStore(_trigger.getName(), false);
                PersistenceManager.deleteTriggerMsgStore(_trigger.getName(), true);
            }
        } catch (Exception e) {
            // A failure skips the rest of the try. For example, a control that fails to unregister
            // leaves the stores running. The references below are still cleared.
            AuditLogManager.errorLog(e);
        }
        // Cleared even after a failure, so the processing state keeps no store reference after
        // this call.
        ps.setMessageStore(null);
        ps.setVolatileMessageStore(null);
    }

    /**
     * Null and non-IMessageStore objects are ignored.
     */
    private static void stop(Object store) throws Exception {
        if (store instanceof IMessageStore) {
            ((IMessageStore) store).stop();
        }
    }

    /**
     * Removes the trigger from the subscriber lists of its message types; with
     * deleteSubscriptions its subscriptions on its Broker client are cancelled too.
     */
    public void destroyTransportComponent(boolean deleteSubscriptions, Map messageMap) {
        ICondition[] conditions = _trigger.getConditions();
        if (conditions == null) {
            return;
        }
        // Locks the map, then each list, in the same order as buildDocumentSubscriptions, so the
        // builder and the destroyer take these locks alike.
        synchronized (messageMap) {
            for (ICondition condition : conditions) {
                for (String type : condition.getSubscriptionEntries()) {
                    List list = (List) messageMap.get(type);
                    if (list != null) {
                        synchronized (list) {
                            // Removes one occurrence. The builder adds the trigger at most once
                            // per list, so this takes it out fully. Emptied lists stay in the map.
                            list.remove(_trigger);
                        }
                    }
                }
            }
        }
        // Without deleteSubscriptions, only the local map entries are removed; the transport
        // subscriptions stay.
        if (!deleteSubscriptions) {
            return;
        }
        BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory(BrokerTransportFactory.FACTORY_TYPE);
        if (btf == null) {
            return;
        }
        // The client id is resolved from the trigger's name the same way the builder resolved it
        // for createSubscription.
        BaseTransport bt = btf.getTransport(btf.resolveTriggerName(_trigger.getNSName()));
        // This check also covers a null transport.
        if (!(bt instanceof BrokerBaseTransport)) {
            return;
        }
        for (ICondition condition : conditions) {
            for (MessageTypeFilterPair pair : condition.getSubscriptionEntryFilterPairs()) {
                // Each cancellation is tried on its own, so one failure does not stop the others.
                try {
                    ((BrokerBaseTransport) bt).cancelSubscription(NSName.create(pair.getMessageType()), pair.getFilter());
                } catch (Exception e) {
                    AuditLogManager.errorLog(e);
                }
            }
        }
    }

    /** Forgets the ids of the documents the trigger has processed (only when deleteHistory). */
    public void destroyMessageHistory(boolean deleteHistory) {
        if (!deleteHistory) {
            return;
        }
        try {
            Object store = _trigger.getProcessingState().getMessageStore();
            if (store instanceof IMessageStore) {
                ((IMessageStore) store).setMsgHistLifetime(0);
            }
        } catch (Exception e) {
            AuditLogManager.errorLog(e);
        }
    }
}
