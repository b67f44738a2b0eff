/*
 * Maps messaging events to documents and back for JMS text messages. decode builds an IData with
 * three parts: body/string holding the event bytes read as UTF-8, _properties copying every event
 * property when present, and _env with eventID and recvTime. It then wraps that IData, the event,
 * the type name and the redelivery count in a UMMessage. encode reads only body/string, turns it
 * into UTF-8 bytes and sends it with empty properties.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventProperties;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Coder of the events that JMS clients send as text messages: the document holds the text as
 * body/string, the event properties as _properties, and the event id and receive time in _env.
 */
public class JMSMessageCoder extends MessageCoder {

    public UMMessage decode(nConsumeEvent event, String pdtName) throws MessagingCoderException {
        byte[] buffer = event.getEventData();
        // An event without data is rejected here rather than decoded to an empty string.
        if (buffer == null) {
            throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "JMSMessageCoder#decode event data");
        }
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IData body = IDataFactory.create();
        IDataCursor bc = body.getCursor();
        IDataUtil.put(bc, "string", new String(buffer, StandardCharsets.UTF_8));
        bc.destroy();
        IDataUtil.put(c, "body", body);
        nEventProperties props = event.getProperties();
        // When the event has no properties, _properties is left out entirely rather than set to an
        // empty document.
        if (props != null) {
            IData properties = IDataFactory.create();
            IDataCursor pc = properties.getCursor();
            for (String key : props.getKeys()) {
                IDataUtil.put(pc, key, props.get(key));
            }
            pc.destroy();
            IDataUtil.put(c, "_properties", properties);
        }
        IData env = IDataFactory.create();
        IDataCursor ec = env.getCursor();
        IDataUtil.put(ec, "eventID", event.getEventID());
        // recvTime comes from the event timestamp, which the Date constructor reads as
        // milliseconds since the epoch.
        IDataUtil.put(ec, "recvTime", new Date(event.getTimestamp()));
        ec.destroy();
        IDataUtil.put(c, "_env", env);
        c.destroy();

        UMMessage umMessage = new UMMessage();
        umMessage.setType(pdtName);
        umMessage.setIData(data);
        umMessage.setMessage(event);
        // A missing header counts as zero redeliveries.
        umMessage.setDeliveryCount(event.getHeader() == null ? 0 : event.getHeader().getRedeliveredCount());
        return umMessage;
    }

    /** Sends body/string of the document as the text of the event. */
    public nConsumeEvent encode(IData msg, String msgId, String pubId, String destId, String tag) throws MessagingCoderException {
        IDataCursor c = msg.getCursor();
        IData body = IDataUtil.getIData(c, "body");
        c.destroy();
        String text = null;
        if (body != null) {
            IDataCursor bc = body.getCursor();
            text = IDataUtil.getString(bc, "string");
            bc.destroy();
        }
        // A missing body and a body without string fail with the same error.
        if (text == null) {
            throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "body/string");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        nEventProperties props = new nEventProperties();
        // With a null msgId the event is built without an id; otherwise msgId becomes the event's
        // id.
        return msgId == null ? new nConsumeEvent(props, bytes) : new nConsumeEvent(msgId, props, bytes);
    }
}
