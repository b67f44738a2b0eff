package com.wm.app.store;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** The local (volatile) store the dispatcher keeps its documents in: persist, read, acknowledge. */
class MessageStoreTest {

    @Test
    void persistReadAndAcknowledge() throws Exception {
        ITSFactory factory = TransientStoreFactory.create(new Properties(), 2);
        IEndPoint ep = factory.createEndpoint("ep");
        IConsumer consumer = ep.createConsumer("c", (byte) 2);
        IMessageStore store = consumer.createMessageStore("s", (byte) 2);
        factory.startAll();
        IData doc = IDataFactory.create();
        IDataUtil.put(doc.getCursor(), "field", "value");
        store.persist("m1", 1, doc);

        Object read = store.nextMessage(1000);
        assertEquals("value", IDataUtil.getString(((IData) read).getCursor(), "field"));
        store.ackMessage("m1");
        assertNull(store.nextMessage(100), "an acknowledged message is not read again");
    }
}
