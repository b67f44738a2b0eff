package com.wm.app.store;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

    @Test
    void aMessageNotAcknowledgedIsReadAgainWithItsDeliveryCount() throws Exception {
        ITSFactory factory = TransientStoreFactory.create(new Properties(), 2);
        IMessageStore store = factory.createEndpoint("ep").createConsumer("c", (byte) 2).createMessageStore("s", (byte) 2);
        factory.startAll();
        store.persist("m1", 1, doc("one"));
        assertNotNull(store.nextMessage(1000));
        store.nackMessage("m1");
        Object again = store.nextMessage(1000);
        assertEquals("one", IDataUtil.getString(((IData) again).getCursor(), "field"), "a message given back is read again");
        assertEquals(1, store.peekMsgState("m1").getDeliveryCount(), "one redelivery");
    }

    @Test
    void aPersistentStoreKeepsAnUnreadMessageAcrossARestart(@TempDir Path dir) throws Exception {
        Properties props = new Properties();
        props.setProperty("fsdata.dbGroup", dir.toString());
        props.setProperty("fsdata.dbName", "TriggerStore");
        ITSFactory factory = TransientStoreFactory.create(props, 1);
        IMessageStore store = factory.createEndpoint("ep").createConsumer("c", (byte) 2).createMessageStore("s", (byte) 2);
        factory.startAll();
        store.persist("m1", 1, doc("kept"));
        store.persist("m2", 2, doc("read"));
        assertNotNull(store.nextMessage(1000));
        store.ackMessage("m2");
        factory.quiesce();
        factory.close();
        assertTrue(Files.exists(dir.resolve("TriggerStore.fsd")));

        ITSFactory again = TransientStoreFactory.create(props, 1);
        IMessageStore reopened = again.getEndpoint("ep").getConsumer("c").getMessageStore("s");
        again.startAll();
        Object read = reopened.nextMessage(1000);
        assertNotNull(read, "the unread message outlives the restart");
        assertEquals("kept", IDataUtil.getString(((IData) read).getCursor(), "field"));
        reopened.ackMessage("m1");
        assertNull(reopened.nextMessage(100));
        again.quiesce();
        again.close();
    }

    @Test
    void aStoreNotClosedProperlyOpensAgainWhenWarningsContinue(@TempDir Path dir) throws Exception {
        Properties props = new Properties();
        props.setProperty("fsdata.dbGroup", dir.toString());
        props.setProperty("fsdata.dbName", "TriggerStore");
        props.setProperty(TransientStoreFactory.WARNONOPEN, TransientStoreFactory.CONTINUE);
        com.wm.driver.data.fs.FSData.create(props); // left open, as after a crash

        ITSFactory factory = TransientStoreFactory.create(props, 1);
        IMessageStore store = factory.createEndpoint("ep").createConsumer("c", (byte) 2).createMessageStore("s", (byte) 2);
        factory.startAll();
        store.persist("m1", 1, doc("after"));
        assertEquals("after", IDataUtil.getString(((IData) store.nextMessage(1000)).getCursor(), "field"));
        factory.quiesce();
        factory.close();
    }

    static IData doc(String value) {
        IData doc = IDataFactory.create();
        IDataUtil.put(doc.getCursor(), "field", value);
        return doc;
    }
}
