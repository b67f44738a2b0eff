// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms.impl;

import com.talrero.jms.WmMessage;

/**
 * Base of the messages of the Broker JMS provider. The application may suggest the message id
 * that the message is sent with.
 */
public abstract class WmMessageImpl implements WmMessage {

    private String _messageIDHint;

    public void setJMSMessageIDHint(String id) {
        _messageIDHint = id;
    }

    public String getJMSMessageIDHint() {
        return _messageIDHint;
    }
}
