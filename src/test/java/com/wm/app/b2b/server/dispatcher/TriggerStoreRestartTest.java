package com.wm.app.b2b.server.dispatcher;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.store.IConsumer;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The trigger store in the home keeps a document that its trigger has not run yet (it runs no
 * thread at once) across the server's stop: the file that the stop closed holds it.
 */
public class TriggerStoreRestartTest {

    @TempDir
    static Path home;

    @Test
    void aDocumentNotYetRunOutlivesTheStop() throws Exception {
        Path pkg = home.resolve("packages/HoldTry");
        Files.createDirectories(pkg);
        Files.writeString(pkg.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">1.0</value>\n</Values>\n");
        PublishTriggerTest.write(pkg, "Held", PublishTriggerTest.record("Held"));
        PublishTriggerTest.write(pkg, "hold", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n</Values>\n");
        PublishTriggerTest.write(pkg, "onHold", PublishTriggerTest.trigger("pubtry:hold", "N/A", "pubtry:Held")
                .replace("<record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n",
                        "<record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n    <value name=\"isConcurrent\">true</value>\n"
                                + "    <value name=\"maxConcurrentThreads\">0</value>\n"));
        BehindLicence.start(home);
        try {
            PublishTriggerTest.beginBehindTheLicenceCheck();
            DispatchFacade.publish(NSName.create("pubtry:Held"), PublishTriggerTest.doc("h1", "held"), true);
        } finally {
            BehindLicence.stop();
        }

        Properties props = new Properties();
        props.setProperty("fsdata.dbGroup", home.resolve("DocumentStore").toString());
        props.setProperty("fsdata.dbName", "TriggerStore");
        ITSFactory factory = TransientStoreFactory.create(props, 1);
        IConsumer consumer = factory.getEndpoint("TriggerEndPoint").getConsumer("TriggerConsumer");
        String name = null;
        for (String n : consumer.getMessageStoreList()) {
            name = n.contains("onHold") ? n : name;
        }
        assertNotNull(name, String.join(",", consumer.getMessageStoreList()));
        IMessageStore store = consumer.getMessageStore(name);
        String[] ids = store.getMsgIds();
        assertEquals(1, ids.length);
        DispatcherMessage m = (DispatcherMessage) store.peekMessage(ids[0]);
        assertEquals("pubtry:Held", m.getType());
        assertEquals("h1", IDataUtil.getString(((IData) m.getData()).getCursor(), "id"));
        factory.close();
    }
}
