package com.wm.app.b2b.server.jms.message;

import com.wm.data.IData;

/**
 * A JMS message as documents: header (JMS standard header fields such as priority,
 * deliveryMode, timeToLive, and after sending JMSMessageID, JMSTimestamp...), properties and body.
 */
public class IDataMessage {

    private IData _header;
    private IData _properties;
    private IData _body;

    public IDataMessage() {
    }

    public IDataMessage(IData header, IData properties, IData body) {
        _header = header;
        _properties = properties;
        _body = body;
    }

    public IData getHeader() { return _header; }
    public void setHeader(IData header) { _header = header; }
    public IData getProperties() { return _properties; }
    public void setProperties(IData properties) { _properties = properties; }
    public IData getBody() { return _body; }
    public void setBody(IData body) { _body = body; }
}
