package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.util.List;
import java.util.Locale;

/**
 * A trigger condition: the message types (each with a filter) that it subscribes to and the
 * service that it invokes when a message satisfies it.
 */
public interface ICondition {

    /** "simple" or "join". */
    String getType();

    String getName();

    NSName getServiceName();

    /** The message types of the condition, in order. */
    List<String> getMessageTypes();

    List<MessageTypeFilterPair> getMessageTypeFilterPairs();

    /** The message types that need a subscription, each once. */
    List<String> getSubscriptionEntries();

    /** The type/filter pairs that need a subscription, one for each message type. */
    List<MessageTypeFilterPair> getSubscriptionEntryFilterPairs();

    boolean isSatisfied(IMessage msg);

    boolean isSatisfied(IMessage msg, Locale locale);
}
