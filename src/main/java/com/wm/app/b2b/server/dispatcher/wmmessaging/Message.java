/*
 * Generic holder for a received message: the native event of type T plus its id, type, decoded
 * IData and delivery count. Subclasses fill these in through the protected fields.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.data.IData;
import com.wm.msg.IMessage;

public abstract class Message<T> implements IMessage {

    protected T _event;
    protected String _msgID;
    protected String _type;
    protected IData _data;
    protected int _deliveryCount;

    @Override
    public String getMsgID() {
        return _msgID;
    }

    @Override
    public String getType() {
        return _type;
    }

    @Override
    public Object getData() {
        return _data;
    }

    public IData getIData() {
        return _data;
    }

    public int getDeliveryCount() {
        return _deliveryCount;
    }

    public T getMessage() {
        return _event;
    }
}
