package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.data.IData;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSRecord;

/**
 * Converts documents to and from the events of the messaging server.
 */
public abstract class MessageCoder {

    public abstract UMMessage decode(nConsumeEvent event, String pdtName) throws MessagingCoderException;

    public abstract nConsumeEvent encode(IData msg, String msgId, String pubId, String destId, String tag)
            throws MessagingCoderException;

    /** The coder for documents of no particular type: IData bytes. */
    public static MessageCoder createMessageCoder() {
        return new DefaultMessageCoder();
    }

    /** The coder for documents of the type: protocol buffers when the type says so, else IData bytes. */
    public static MessageCoder createMessageCoder(NSRecord pubRecord) {
        EventDescription ed = pubRecord == null ? null : pubRecord.getEventDescription();
        if (ed != null && ed.isUseProtoBuf()) {
            return new ProtobufMessageCoder(pubRecord);
        }
        return new DefaultMessageCoder();
    }
}
