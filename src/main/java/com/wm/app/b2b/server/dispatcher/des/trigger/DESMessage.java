/*
 * Adapts a DES consumer event to the dispatcher's Message type, keeping the event, its event ID as
 * message ID, a type name and an IData document.
 */
package com.wm.app.b2b.server.dispatcher.des.trigger;

import com.wm.app.b2b.server.dispatcher.wmmessaging.Message;
import com.wm.data.IData;
import com.wm.msg.Header;
import com.wm.util.Values;

public class DESMessage extends Message<DESConsumerEvent> {

    public DESMessage(DESConsumerEvent event, String type, IData doc) {
        super();
        _event = event;
        _msgID = event.getEventId();
        _type = type;
        _data = doc;
    }

    /**
     * Header and value lookups return null and setData ignores its argument.
     */
    public Header getHeader(String name) {
        return null;
    }

    public Header[] getHeaders() {
        return null;
    }

    public void setData(Object data) {

    }

    public String getUId() {
        return _msgID;
    }

    @Override
    public Values getValues() {
        return null;
    }

    @Override
    public int getDeliveryCount() {
        // Fixed at one, so every message counts as a first delivery.
        return 1;
    }

    public boolean isRedelivered() {
        return false;
    }


}
