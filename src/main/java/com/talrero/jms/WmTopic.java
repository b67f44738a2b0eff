package com.talrero.jms;

import javax.jms.Topic;

/**
 * A topic of the Broker JMS provider.
 */
public interface WmTopic extends Topic {
}
