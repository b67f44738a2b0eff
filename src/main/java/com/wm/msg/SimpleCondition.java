/*
 * Matches a message against an ordered list of type/filter pairs and names the service to invoke.
 * A message satisfies the condition when some pair has the message's type and that pair's filter
 * accepts the message data. Pairs of other types are skipped, and a filter that throws counts as
 * no match. Subscription lists keep one entry per message type, taken from the first pair listed
 * for it.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A condition that invokes its service for each message of one of its types that passes the
 * type's filter.
 */
public class SimpleCondition implements ICondition {

    protected final String _name;
    protected final NSName _serviceName;
    protected final List<MessageTypeFilterPair> _pairs;

    public SimpleCondition(String name, NSName serviceName, List<MessageTypeFilterPair> pairs) {
        _name = name;
        _serviceName = serviceName;
        // A null list becomes empty, so the getters and isSatisfied never see null. A given list
        // is kept as it is, not copied, and getMessageTypeFilterPairs returns that same list.
        _pairs = pairs == null ? new ArrayList<MessageTypeFilterPair>() : pairs;
    }

    public String getType() {
        return "simple";
    }

    public String getName() {
        return _name;
    }

    public NSName getServiceName() {
        return _serviceName;
    }

    public List<String> getMessageTypes() {
        List<String> types = new ArrayList<String>(_pairs.size());
        for (MessageTypeFilterPair pair : _pairs) {
            types.add(pair.getMessageType());
        }
        return types;
    }

    public List<MessageTypeFilterPair> getMessageTypeFilterPairs() {
        return _pairs;
    }

    public List<String> getSubscriptionEntries() {
        return new ArrayList<String>(subscriptions().keySet());
    }

    public List<MessageTypeFilterPair> getSubscriptionEntryFilterPairs() {
        return new ArrayList<MessageTypeFilterPair>(subscriptions().values());
    }

    private Map<String, MessageTypeFilterPair> subscriptions() {
        Map<String, MessageTypeFilterPair> m = new LinkedHashMap<String, MessageTypeFilterPair>();
        for (MessageTypeFilterPair pair : _pairs) {
            // Pairs without a type are left out, and later pairs of a repeated type are dropped;
            // the LinkedHashMap keeps first-seen order. Example: pairs A/f1, B/f2, A/f3 give
            // entries A and B with filters f1 and f2.
            if (pair.getMessageType() != null && !m.containsKey(pair.getMessageType())) {
                m.put(pair.getMessageType(), pair);
            }
        }
        return m;
    }

    public boolean isSatisfied(IMessage msg) {
        return isSatisfied(msg, null);
    }

    public boolean isSatisfied(IMessage msg, Locale locale) {
        if (msg == null || msg.getType() == null) {
            return false;
        }
        Object data = msg.getData();
        for (MessageTypeFilterPair pair : _pairs) {
            if (!msg.getType().equals(pair.getMessageType())) {
                continue;
            }
            try {
                // Data that is not IData is passed as null, so the filter rejects it unless its
                // expression is empty.
                if (pair.getFilter().isSatisfied(data instanceof IData ? (IData) data : null, locale)) {
                    return true;
                }
            } catch (Exception e) {
                // a filter that does not evaluate does not match
            }
        }
        return false;
    }

    public String toString() {
        return getType() + " condition " + _name + " -> " + _serviceName;
    }
}
