package com.talrero.jms;

import javax.jms.Queue;

/**
 * A queue of the Broker JMS provider.
 */
public interface WmQueue extends Queue {
}
